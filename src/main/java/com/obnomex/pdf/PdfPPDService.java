package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.obnomex.pdf.engine.PdfFile;
import com.obnomex.util.RequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Page-by-page download (PPD) of an issue into its folder: first the index (index.json), then
 * page files (page_&lt;n&gt;.pdf, as the index names them), the requested pages first. An issue
 * is given by its folder or its index file (the key) and by the base URL of the issue on the
 * server (&lt;base&gt;/index.json, &lt;base&gt;/pages/&lt;n&gt;.pdf with n from 1); a second base
 * URL (source, e.g. a CDN) is tried first when given. Progress goes out as a broadcast that the
 * receivers of registerListener pass on to their listeners: onPpdUpdate(rangeFrom, rangeTo,
 * guaranteed), where guaranteed[i] tells whether page i is on disk and rangeFrom..rangeTo are the
 * pages the update is about (an empty range when it only tells the state). Each issue is loaded
 * by one thread of its own. The reader opens an issue once its index is stored.
 */
public class PdfPPDService {

    private static final String TAG = "PdfPPDService";

    public static final String ACTION_UPDATE = "com.obnomex.pdf.PPD_UPDATE";
    static final String EXTRA_DIR = "ppdDir";
    static final String EXTRA_URL = "ppdUrl";
    static final String EXTRA_FROM = "ppdFrom";
    static final String EXTRA_TO = "ppdTo";
    static final String EXTRA_VALID = "ppdValid";

    /** Told about the pages of an issue that are on disk. */
    public interface PdfPpdListener {

        default void onPpdUpdate(int rangeFrom, int rangeTo, boolean[] guaranteed) {
            onPagesRendered(rangeFrom, rangeTo, guaranteed);
        }

        /** Another name of onPpdUpdate. */
        default void onPagesRendered(int rangeFrom, int rangeTo, boolean[] guaranteed) {
        }
    }

    /**
     * Passes the updates of one issue to its listener, on the main thread. A listener that throws
     * IllegalStateException is unregistered.
     */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        private final Context context;
        private final String key;
        private final PdfPpdListener listener;

        PPDBroadcastReceiver(Context context, String key, PdfPpdListener listener) {
            this.context = context;
            this.key = key;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            if (!key.equals(intent.getStringExtra(EXTRA_DIR)) && !key.equals(intent.getStringExtra(EXTRA_URL))) {
                return;
            }
            boolean[] valid = intent.getBooleanArrayExtra(EXTRA_VALID);
            try {
                listener.onPpdUpdate(intent.getIntExtra(EXTRA_FROM, 0), intent.getIntExtra(EXTRA_TO, -1),
                        valid != null ? valid : new boolean[0]);
            } catch (IllegalStateException e) {
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException gone) {
                    // unregistered already
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "PPD listener failed", e);
            }
        }
    }

    /** The download of one issue. */
    private static class Download implements Runnable {
        final Context context;
        final File dir;
        final File indexFile;
        String source;
        String url;
        boolean secure;
        boolean allPages;
        boolean[] valid;
        final Map<Integer, Boolean> failedPages = new HashMap<Integer, Boolean>();
        PdfFile index;
        final LinkedHashSet<Integer> requested = new LinkedHashSet<Integer>();
        Thread thread;

        Download(Context context, File dir, File indexFile) {
            this.context = context.getApplicationContext();
            this.dir = dir;
            this.indexFile = indexFile;
        }

        String pageName(int page) {
            PdfFile.PageInfo info = index != null ? index.getPageInfo(page) : null;
            return info != null && info.getFile() != null ? info.getFile() : "page_" + (page + 1) + ".pdf";
        }

        @Override
        public void run() {
            try {
                if (!readIndex()) {
                    Log.w(TAG, "no index for " + dir);
                    return;
                }
                broadcast(0, -1);
                while (true) {
                    int page;
                    synchronized (this) {
                        page = nextPage();
                        if (page < 0) {
                            thread = null;
                            return;
                        }
                    }
                    boolean ok = loadPage(page);
                    synchronized (this) {
                        valid[page] = ok;
                        failedPages.put(page, !ok);
                    }
                    broadcast(page, page);
                }
            } finally {
                synchronized (this) {
                    thread = null;
                }
            }
        }

        /** The next page to load, requested ones first; -1 when there is none. */
        private int nextPage() {
            while (!requested.isEmpty()) {
                Integer page = requested.iterator().next();
                requested.remove(page);
                if (page < valid.length && !valid[page]) return page;
            }
            if (allPages) {
                for (int i = 0; i < valid.length; i++) {
                    if (!valid[i] && !Boolean.TRUE.equals(failedPages.get(i))) return i;
                }
            }
            return -1;
        }

        private boolean readIndex() {
            synchronized (this) {
                if (index != null) return true;
            }
            if (!indexFile.exists()) {
                byte[] data = fetch("/index.json");
                if (data == null) return false;
                try {
                    store(data, indexFile);
                } catch (IOException e) {
                    Log.w(TAG, "cannot store " + indexFile, e);
                    return false;
                }
            }
            try {
                PdfFile read = new PdfFile(dir, indexFile);
                synchronized (this) {
                    index = read;
                    valid = new boolean[read.getPageCount()];
                    for (int i = 0; i < valid.length; i++) {
                        valid[i] = isPdf(new File(dir, pageName(i)), secure);
                    }
                }
                return true;
            } catch (IOException e) {
                Log.w(TAG, "bad index " + indexFile, e);
                return false;
            }
        }

        private boolean loadPage(int page) {
            byte[] data = fetch("/pages/" + (page + 1) + ".pdf");
            if (data == null || !isPdf(data, secure)) return false;
            try {
                store(data, new File(dir, pageName(page)));
                return true;
            } catch (IOException e) {
                Log.w(TAG, "cannot store page " + page + " of " + dir, e);
                return false;
            }
        }

        /** path from the source, else from the url; null when neither has it. */
        private byte[] fetch(String path) {
            String[] bases;
            synchronized (this) {
                bases = new String[] {source, url};
            }
            for (String base : bases) {
                if (base == null) continue;
                String address = base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
                try (Response r = RequestHelper.getClient().newCall(new Request.Builder().url(address).build()).execute()) {
                    if (r.isSuccessful() && r.body() != null) return r.body().bytes();
                } catch (IOException | IllegalArgumentException e) {
                    Log.w(TAG, "cannot load " + address, e);
                }
            }
            return null;
        }

        private void broadcast(int from, int to) {
            boolean[] copy;
            synchronized (this) {
                copy = valid.clone();
            }
            Intent intent = new Intent(ACTION_UPDATE);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_DIR, dir.getAbsolutePath());
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_FROM, from);
            intent.putExtra(EXTRA_TO, to);
            intent.putExtra(EXTRA_VALID, copy);
            context.sendBroadcast(intent);
        }
    }

    private static final Map<String, Download> downloads = new HashMap<String, Download>();

    public static PPDBroadcastReceiver registerListener(Context context, File key, PdfPpdListener listener) {
        return registerListener(context, key.getAbsolutePath(), listener);
    }

    /**
     * Passes the updates of the issue to listener until the receiver is unregistered
     * (Context.unregisterReceiver). key is the folder, its index file or its base URL.
     */
    public static PPDBroadcastReceiver registerListener(Context context, String key, PdfPpdListener listener) {
        String match = key == null ? "" : key.contains("://") ? key : dirOf(new File(key)).getAbsolutePath();
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(context, match, listener);
        IntentFilter filter = new IntentFilter(ACTION_UPDATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before Android 13 only the app itself, which holds this permission, reaches it
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        return receiver;
    }

    public static void startDownload(Context context, String key, String source, String url, boolean secure,
                                     boolean retryFailed) {
        startDownload(context, new File(key), source, url, secure, retryFailed);
    }

    /**
     * Loads every page of the issue that is not on disk, after the requested ones, and first tells
     * the listeners which pages are there. key is the folder or index file; url and
     * source the base URLs (either may be null; with none only the state is told).
     * With secure, only a complete PDF (header and end marker) counts as a page. With retryFailed,
     * pages that failed before are tried again.
     */
    public static void startDownload(Context context, File key, String source, String url, boolean secure,
                                     boolean retryFailed) {
        Download d = download(context, key, source, url, secure);
        synchronized (d) {
            d.allPages = true;
            if (retryFailed) d.failedPages.clear();
            ensureRunning(d, true);
        }
    }

    public static void requestPages(Context context, String key, String source, String url, boolean secure,
                                    int[] pages) {
        requestPages(context, new File(key), source, url, secure, pages);
    }

    /** Loads the pages (raw indexes; negative entries are skipped) before any other page. */
    public static void requestPages(Context context, File key, String source, String url, boolean secure,
                                    int[] pages) {
        Download d = download(context, key, source, url, secure);
        synchronized (d) {
            LinkedHashSet<Integer> order = new LinkedHashSet<Integer>();
            for (int p : pages) {
                if (p >= 0) {
                    order.add(p);
                    d.failedPages.remove(p);
                }
            }
            order.addAll(d.requested);
            d.requested.clear();
            d.requested.addAll(order);
            ensureRunning(d, false);
        }
    }

    private static void ensureRunning(Download d, boolean tellState) {
        if (d.thread == null) {
            d.thread = new Thread(d, TAG + " " + d.dir.getName());
            d.thread.setDaemon(true);
            d.thread.start();
        } else if (tellState && d.valid != null) {
            d.broadcast(0, -1);
        }
    }

    private static Download download(Context context, File key, String source, String url, boolean secure) {
        File dir = dirOf(key);
        File indexFile = key.getName().endsWith(".json") ? key : new File(dir, PdfFile.INDEX_NAME);
        synchronized (downloads) {
            Download d = downloads.get(dir.getAbsolutePath());
            if (d == null) {
                d = new Download(context, dir, indexFile);
                downloads.put(dir.getAbsolutePath(), d);
            }
            synchronized (d) {
                if (source != null) d.source = source;
                if (url != null) d.url = url;
                d.secure = secure;
            }
            return d;
        }
    }

    private static File dirOf(File key) {
        return key.getName().endsWith(".json") ? key.getAbsoluteFile().getParentFile() : key.getAbsoluteFile();
    }

    private static void store(byte[] data, File file) throws IOException {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(data);
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot rename " + part);
        }
    }

    private static boolean isPdf(File file, boolean complete) {
        if (!file.isFile()) return false;
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[5];
            if (in.read(head) != 5 || !new String(head, StandardCharsets.US_ASCII).equals("%PDF-")) return false;
        } catch (IOException e) {
            return false;
        }
        if (!complete) return true;
        try {
            return isPdf(Files.readAllBytes(file.toPath()), true);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isPdf(byte[] data, boolean complete) {
        if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) return false;
        if (!complete) return true;
        int from = Math.max(0, data.length - 1024);
        return new String(data, from, data.length - from, StandardCharsets.US_ASCII).contains("%%EOF");
    }
}
