/*
 * Tracks one zip that load fetches with the shared OkHttp client and unpacks into a sibling folder
 * ending in .part, which replaces targetDir only after every entry and a marker file holding the
 * version are written. The marker is what tells a later instance that the files are stored. start
 * moves NONE to QUEUED and hands load to an executor, load moves to LOADING and then to DONE or
 * NONE, and Task.stop can set NONE from another thread. CountingStream reports progress to
 * listeners while the bytes arrive.
 */
package com.obnomex.util.download.zip;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtil;
import com.obnomex.util.Logger;
import com.obnomex.util.RequestHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A document's zip on the server, unpacked into its own folder. State 0 none, 1 queued, 2 loading,
 * 3 stored. Every change is posted as getEventName() with a copy of this download as it was then
 * (state and progress of that moment, the download's task); the end of a load also as
 * "evZipDirReady" (stored) or "evZipDirDlError" (failed or stopped), and removing the folder as
 * "evZipDirRemoved".
 */
public class ZipDownload {

    /**
     * Values of state; the constructor sets DONE when the marker file exists.
     */
    public static final int NONE = 0, QUEUED = 1, LOADING = 2, DONE = 3;

    /**
     * Written last into the unpacked folder with the version as text; it marks a complete unpack
     * and is left out of listFiles.
     */
    private static final String MARKER = ".complete";

    /** The running transfer of a download; stop cancels it. */
    public class Task {
        /**
         * Volatile because stop runs on another thread while load and CountingStream check the
         * flag between reads and entries.
         */
        volatile boolean stopped;

        public void stop() {
            synchronized (ZipDownload.this) {
                stopped = true;
                // A stored download stays DONE; stopping it then changes nothing and posts
                // nothing.
                if (state == DONE) return;
                // The state goes to NONE at once, so start accepts a new call right away.
                state = NONE;
            }
            // Posted after the lock is released.
            post();
        }
    }

    protected final String key;
    protected final String url;
    protected final File targetDir;
    /**
     * Volatile because the loading thread writes state, loaded and total while getters and
     * snapshot copies read them on other threads.
     */
    protected volatile int state;
    protected volatile long loaded;
    protected volatile long total;
    /**
     * Set by start; load clears it when it ends, if it still holds that load's task.
     */
    protected Task task;

    public ZipDownload(String key, String url, File targetDir, long expectedSize) {
        this.key = key;
        this.url = url;
        this.targetDir = targetDir;
        this.total = expectedSize;
        // A folder stored in an earlier run is recognised by its marker alone.
        this.state = new File(targetDir, MARKER).exists() ? DONE : NONE;
    }

    /** A copy of live as it is now. */
    protected ZipDownload(ZipDownload live) {
        key = live.key;
        url = live.url;
        targetDir = live.targetDir;
        // state and task are copied together under the lock so the pair matches; loaded and total
        // are read afterwards and may be slightly newer.
        synchronized (live) {
            state = live.state;
            task = live.task;
        }
        loaded = live.loaded;
        total = live.total;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return "pdfZipEvent-" + key;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public int getState() {
        return state;
    }

    /** Progress scaled to 0..scale. */
    public int getProgress(int scale) {
        if (state == DONE) return scale;
        // Integer arithmetic on the long counts: 3,000,000 of 12,000,000 bytes at scale 20 give 5.
        // An unknown total gives 0, and the result never exceeds scale.
        return total > 0 ? (int) Math.min(scale, loaded * scale / total) : 0;
    }

    /** The version stored with the files, 0 when none is stored. */
    public int getVersion() {
        try {
            // The marker text is the version start was given, parsed after trimming; a missing or
            // unreadable marker gives 0.
            return Integer.parseInt(new String(Files.readAllBytes(new File(targetDir, MARKER).toPath())).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /** The current task; with create a new one when there is none. */
    public synchronized Task getTask(boolean create) {
        if (task == null && create) task = new Task();
        return task;
    }

    /** The stored files whose names start with prefix and end with suffix (either may be null). */
    public File[] listFiles(String prefix, String suffix) {
        List<File> files = new ArrayList<File>();
        File[] all = targetDir.listFiles();
        if (all != null) {
            for (File f : all) {
                // Only regular files directly in targetDir count, not those in subfolders, and
                // never the marker.
                if (f.isFile() && !f.getName().equals(MARKER) && (prefix == null || f.getName().startsWith(prefix))
                        && (suffix == null || f.getName().endsWith(suffix))) files.add(f);
            }
        }
        return files.toArray(new File[0]);
    }

    /** Loads and unpacks the zip on executor; false when it is already loading or stored. */
    public synchronized boolean start(Executor executor, final int version) {
        // QUEUED and LOADING refuse as well as DONE; a stored download must be removed before it
        // loads again.
        if (state != NONE) return false;
        // Each start makes a new task and passes it to load, so load and its stream check that
        // task's flag even after the task field changes.
        final Task t = new Task();
        task = t;
        state = QUEUED;
        loaded = 0;
        // Posted before the executor runs, so listeners see QUEUED first.
        post();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(t, version);
            }
        });
        return true;
    }

    /** Deletes the stored files. */
    public synchronized void remove() {
        // Deletes targetDir only; the removal event carries this instance itself, not a copy.
        FileUtil.deleteRecursive(targetDir);
        state = NONE;
        loaded = 0;
        task = null;
        EventBus.post("evZipDirRemoved", this);
    }

    protected void load(Task t, int version) {
        // The zip is unpacked into a sibling folder named after targetDir plus .part, so a failed
        // or stopped load never touches the stored files; leftovers from an earlier run are
        // deleted first.
        File tmp = new File(targetDir.getPath() + ".part");
        FileUtil.deleteRecursive(tmp);
        try (Response r = RequestHelper.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            // A length sent by the server replaces the expected size; an unknown length (-1) keeps
            // it.
            if (r.body().contentLength() > 0) total = r.body().contentLength();
            synchronized (this) {
                // A download stopped while its request was on the way is not reported as loading.
                if (t.stopped) throw new IOException("stopped");
                // LOADING is set under the lock that stop takes, so a stop either came first and
                // is caught by the check above, or comes later and sets NONE over LOADING.
                state = LOADING;
            }
            post();
            tmp.mkdirs();
            // CountingStream sits below the buffer, so it counts the compressed bytes as they
            // arrive, matching the content length used as total.
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new CountingStream(r.body().byteStream(), t)))) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    File out = new File(tmp, e.getName());
                    // An entry whose resolved path leaves the .part folder is skipped, so a name
                    // like ../x writes nothing outside it.
                    if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) continue;
                    if (e.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are made for files whose folder entry comes later or is
                    // missing from the zip.
                    out.getParentFile().mkdirs();
                    try (OutputStream o = new FileOutputStream(out)) {
                        // ZipInputStream reports the end at the end of each entry, so copy writes
                        // only that entry's data.
                        FileUtil.copy(zip, o);
                    }
                }
            }
            // A stop during the last entry is checked again before the marker makes the folder
            // count as complete.
            if (t.stopped) throw new IOException("stopped");
            // The marker is written last in .part, so a folder holding it holds every entry.
            try (OutputStream o = new FileOutputStream(new File(tmp, MARKER))) {
                o.write(String.valueOf(version).getBytes());
            }
            // The old folder is removed so the rename can put .part in its place; a failed rename
            // counts as a failed load.
            FileUtil.deleteRecursive(targetDir);
            if (!tmp.renameTo(targetDir)) throw new IOException("cannot store " + targetDir);
            state = DONE;
        } catch (IOException e) {
            Logger.logError("ZipDownload", "download of " + key + " failed", e);
            FileUtil.deleteRecursive(tmp);
            state = NONE;
        }
        synchronized (this) {
            // Clears only this load's own task; a task made after it is left.
            if (task == t) task = null;
        }
        // A stopped load already posted NONE from stop, so it posts again only if it still
        // finished; the end event below follows in every case.
        if (!t.stopped || state == DONE) post();
        // Carries the live instance, not a copy.
        EventBus.post(state == DONE ? "evZipDirReady" : "evZipDirDlError", this);
    }

    protected void post() {
        // Listeners get a snapshot copy, so later changes on the loading thread do not alter what
        // an event reported.
        EventBus.post(getEventName(), new ZipDownload(this));
    }

    /** Counts what is read and posts progress about every 5 %. */
    private class CountingStream extends FilterInputStream {
        private final Task t;
        /**
         * The last 0..20 step posted; starting at -1 makes the first bytes always post.
         */
        private int lastStep = -1;

        CountingStream(InputStream in, Task t) {
            super(in);
            this.t = t;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before every read, so a stop ends the transfer at the next read with an
            // IOException that load treats as a failure.
            if (t.stopped) throw new IOException("stopped");
            int n = super.read(b, off, len);
            if (n > 0) {
                loaded += n;
                // Posts when the 0..20 step changes: with a total of 1,000,000 bytes, about every
                // 50,000 bytes.
                int step = getProgress(20);
                if (step != lastStep) {
                    lastStep = step;
                    post();
                }
            }
            return n;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Single-byte reads go through the counting read; the byte is masked to 0..255 so it
            // cannot be mistaken for the -1 end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }
    }
}
