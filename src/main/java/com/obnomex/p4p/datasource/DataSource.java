/*
 * Caches one key's server responses in two files that take turns, and loads a Loader subclass
 * either from that cache or through an HTTP request. selectFiles reads from the file with the
 * newer last-modified time (activeFile) and points writeFile at the other one, so a download that
 * fails leaves the earlier copy readable. loadSync builds a request whose Loader copies the
 * response body into writeFile while parsing it. onServerResult then stamps that file with the
 * server date, or with zero on failure, and selects the files again. loadAsync reads the optimized
 * file first and falls back to the active file, and the volatile state field keeps a second load
 * from starting while one is running.
 */
package com.obnomex.p4p.datasource;

import android.os.Environment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * This {@link DataSource} is capable of updating itself from the server using the
 * {@link P4PHttp.RequestBuilder} supplied in the Constructor. Server responses are cached in files whose
 * last-modified time follows the server date, so {@link #isUpToDate()} tells whether the Cache is fresh.
 * Subclass {@link Loader} and implement {@link Loader#load(long, InputStream)}. You can also
 * override {@link Loader#loadFromCache(long, InputStream)} to read the optimized cache file.
 */
public class DataSource<T extends DataSource.Loader> implements EventReceiver {

    /**
     * loadSync and loadAsync both set LOADING, and neither starts again while it is set. The
     * *_SERVER values come from onServerResult or from a request that could not be built, and the
     * *_CACHE values come from the cache task in loadAsync.
     */
    public static enum LoadState {
        UNKNOWN,
        LOADING,
        LOADED_SERVER,
        LOADED_CACHE,
        FAILED_SERVER,
        FAILED_CACHE
    }

    protected String key;
    protected P4PHttp.RequestBuilder requestBuilder;

    /**
     * cacheDate is the last-modified time of activeFile, or 0 when neither cache file exists;
     * isUpToDate compares it with serverDate.
     */
    protected Date serverDate, cacheDate;
    protected P4PHttp.Request request;
    protected T data;
    /**
     * key-opt-0 is only read in this class, while key-0 and key-1 swap roles as the read and write
     * targets each time selectFiles runs.
     */
    protected File optimizedFile, primaryFile, secondaryFile;
    protected File activeFile, writeFile;
    /**
     * It is volatile because loadAsync's task may change it on the executor thread while other
     * threads call getState.
     */
    protected volatile LoadState state = LoadState.UNKNOWN;

    protected Class dataClass;
    protected int loadCount = 0;
    protected int requestCount = 0;

    public DataSource(String key, P4PHttp.RequestBuilder requestBuilder, Date dateServer) {
        this.key = key;
        this.requestBuilder = requestBuilder;

        // Drops milliseconds, so 1234567 ms becomes 1234000. A file that onServerResult stamps
        // with this value can then compare equal to it in isUpToDate even where the file system
        // stores only whole seconds.
        dateServer = new Date((dateServer.getTime() / 1000) * 1000L);
        this.serverDate = dateServer;

        // Uses internal cache storage when external storage is emulated and the external cache
        // otherwise. The result of mkdirs is not checked.
        final File cacheDir = new File((isStorageEmulated()) ? App.get().getCacheDir() : App.get().getExternalCacheDir(), "tmgs");
        if (!cacheDir.isDirectory() || !cacheDir.exists())
            cacheDir.mkdirs();

        optimizedFile = new File(cacheDir, key + "-opt-" + 0);
        primaryFile = new File(cacheDir, key + "-" + 0);
        secondaryFile = new File(cacheDir, key + "-" + 1);

        // This must run before any load, because it sets activeFile, writeFile and cacheDate from
        // whatever cache files already exist.
        selectFiles();
    }

    /**
     * On success the finished writeFile gets the server date, which makes it the newest file;
     * selectFiles then swaps it into activeFile and isUpToDate becomes true. On failure the
     * partial file is stamped 0, so selectFiles keeps reading the other file. The timestamp has to
     * be set before selectFiles runs.
     */
    private void onServerResult(final boolean success) {
        if (success) {
            FileUtil.setLastModified(writeFile, serverDate.getTime());
            selectFiles();
            state = LoadState.LOADED_SERVER;
        } else {
            FileUtil.setLastModified(writeFile, 0);
            state = LoadState.FAILED_SERVER;
        }
    }

    /**
     * Returns null when nothing is cached. It passes the same CACHE_KEY bytes to FileUtil as
     * openWriteStream does, so reading matches writing.
     */
    private InputStream openActiveStream() throws FileNotFoundException, UnsupportedEncodingException {
        if (activeFile == null || !activeFile.exists())
            return null;
        return FileUtil.openRead(activeFile, AppEnvironment.AppVersion.CACHE_KEY.getBytes("US-ASCII"));
    }

    /**
     * Creates the file if it is missing and then opens it with the same CACHE_KEY bytes that are
     * used for reading.
     */
    private OutputStream openWriteStream() throws FileNotFoundException, UnsupportedEncodingException, IOException {
        if (writeFile == null)
            return null;
        if (!writeFile.exists())
            writeFile.createNewFile();
        return FileUtil.openWrite(writeFile, AppEnvironment.AppVersion.CACHE_KEY.getBytes("US-ASCII"));
    }

    private InputStream openOptimizedStream() throws FileNotFoundException, UnsupportedEncodingException {
        if (optimizedFile == null || !optimizedFile.exists())
            return null;
        return FileUtil.openRead(optimizedFile, AppEnvironment.AppVersion.CACHE_KEY.getBytes("US-ASCII"));
    }

    // The newer of the two cache files is read from, the other one is written to
    private void selectFiles() {
        // On a tie, including both files missing (0 and 0), secondaryFile is read and primaryFile
        // is written, and cacheDate becomes 0.
        long d1, d2;
        d1 = (primaryFile.exists()) ? FileUtil.getLastModified(primaryFile) : 0;
        d2 = (secondaryFile.exists()) ? FileUtil.getLastModified(secondaryFile) : 0;
        if (d1 > d2) {
            cacheDate = new Date(d1);
            activeFile = primaryFile;
            writeFile = secondaryFile;
        } else {
            cacheDate = new Date(d2);
            activeFile = secondaryFile;
            writeFile = primaryFile;
        }
    }


    public T getData() {
        return data;
    }

    @Override
    public boolean onEvent(String event, Object sender) {
        // Reacts only to completion of the request that loadSync started with async=true. It
        // returns false for that request and true for any other sender.
        if (sender != null && sender == request) {
            final boolean success = request.getResult().isSuccess();

            onServerResult(success);

            if (success) {
                // Copying state lets the Loader's getState show the server result. On failure data
                // becomes null, so getData returns null.
                data.state = state;
            } else {
                data = null;
            }
            EventBus.post("evP4PDataSourceLoaded", this);
            return false;
        }
        return true;
    }

    public LoadState getState() {
        return state;
    }

    /**
     * With no cache, cacheDate is 0, so this is false for any positive serverDate.
     */
    public boolean isUpToDate() {
        return cacheDate.getTime() >= serverDate.getTime();
    }

    /**
     * Returns <code>false</code> if data is already in loading. Use getData() <bold>after</bold> load state become
     * loaded
     */
    public boolean loadAsync(final T loader, final Executor receiveWorker) {
        // Starts only when no load is running and a loader is given. Once started, the method
        // returns true even if reading the cache fails later.
        if (state != LoadState.LOADING && loader != null) {
            state = LoadState.LOADING;

            dataClass = loader.getClass();
            loadCount++;

            try {
                data = loader;
                data.fromCache = true;

                final Runnable loadCache = new Runnable() {
                    @Override
                    public void run() {
                        //Load from Cache; the state stays LOADING until the cache is read
                        InputStream stream = null;
                        // A missing file has length 0 and is skipped. The default loadFromCache
                        // throws, which sets FAILED_CACHE and falls through to the active file.
                        if (optimizedFile != null && optimizedFile.length() > 0) {
                            try {
                                stream = openOptimizedStream();
                                data.loadFromCache(optimizedFile.length(), stream);
                                state = LoadState.LOADED_CACHE;
                            } catch (Throwable ex) {
                                state = LoadState.FAILED_CACHE;
                            } finally {
                                try {
                                    stream.close();
                                } catch (Throwable ex) {
                                }
                            }
                        }

                        //Cache Optimized File Not Exists
                        if (state != LoadState.LOADED_CACHE) {
                            // Reached when there is no optimized file or when loadFromCache
                            // failed; here the Loader parses the raw response that was cached
                            // earlier.
                            try {
                                stream = openActiveStream();
                                data.load(activeFile.length(), stream);
                                state = LoadState.LOADED_CACHE;
                                data.state = state;
                            } catch (Throwable ex) {
                                data = null;
                                state = LoadState.FAILED_CACHE;

                                // Stamping the failed file with 0 makes the next selectFiles
                                // prefer the other file and makes isUpToDate report stale.
                                FileUtil.setLastModified(activeFile, 0);
                            } finally {
                                try {
                                    stream.close();
                                } catch (Throwable ex) {
                                }
                            }
                        }

                        // The event is posted only on the executor path. When receiveWorker is
                        // null the cache has already been read by the time loadAsync returns, so
                        // the caller can check getState directly.
                        if (receiveWorker != null)
                            EventBus.post("evP4PDataSourceLoaded", DataSource.this);
                    }
                };

                // With a null executor the cache is read on the calling thread.
                if (receiveWorker == null)
                    loadCache.run();
                else
                    receiveWorker.execute(loadCache);

            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return true;
        }

        return false;
    }

    public boolean isStorageEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    /**
     * Despite the name, async=true only starts the request, and the result arrives through
     * onEvent. Returns false while already loading, or when the request cannot be built or run.
     */
    public boolean loadSync(T loader, final boolean async) {

        // The check and the assignment below are not atomic, so two threads calling at the same
        // moment can both pass.
        if (state == LoadState.LOADING) {
            return false;
        }

        state = LoadState.LOADING;

        dataClass = loader.getClass();
        requestCount++;

        try {

            data = loader;
            data.requestTime = System.currentTimeMillis();
            data.fromCache = false;
            data.key = key;

            // The write stream is opened only when the interceptor receives a response, which
            // avoids touching writeFile for a request that never completes.
            data.setStreamProvider(new OutputStreamProvider() {
                @Override
                public OutputStream open() throws IOException {
                    return openWriteStream();
                }
            });

            //execute http-request
            request = requestBuilder.withData(data).build();

            // Registration has to come before execute; a completion event posted before
            // registering would never reach onEvent.
            if (async) {
                //write and read concurrently
                EventBus.register("P4PHttp_asyncReqDone", DataSource.this);

                request.execute();
            } else {
                //Execute synchronously
                final boolean success = request.getResult().isSuccess();

                // Same handling as onEvent, but no loaded event is posted because the caller is
                // already waiting for the result here.
                onServerResult(success);

                if (success) {
                    data.state = state;
                } else {
                    data = null;
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
            // The request could not be built or run: this load failed, and a later one may start.
            state = LoadState.FAILED_SERVER;
            data = null;
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Needs a prior loadAsync or loadSync call, since dataClass is set only there.
        return "P4PDataSource{" + dataClass.getSimpleName() + "-" + getState().name() + "-" + (isUpToDate() ? "-UpToDate" : "Old") + '}';
    }

    /**
     * As a P4PHttp.Interceptor it receives the response in intercept, which copies the body to the
     * stream from streamProvider while load parses it. loadAsync calls load or loadFromCache
     * directly on cached files.
     */
    public static abstract class Loader implements P4PHttp.Interceptor {

        protected LoadState state;
        protected String key;
        /**
         * Set only by loadSync; when it is null, responses are parsed without being cached.
         */
        OutputStreamProvider streamProvider;
        OutputStream cacheSink;

        protected boolean fromCache = false;

        protected long requestTime = 0;

        @Override
        public final P4PHttp.Response intercept(P4PHttp.Response t) {
            try {

                InputStream in = null;


                // An HttpEntity reports a negative length when the size is unknown, and that value
                // is passed to load unchanged.
                long contentLength = t.getRawResponse().getEntity().getContentLength();
                in = t.getRawResponse().getEntity().getContent();
                if (streamProvider != null) cacheSink = streamProvider.open();
                // Copy the response into the cache file while it is being read
                if (cacheSink != null) in = new TeeInputStream(in, cacheSink);

                // load reads through the tee, so every byte it consumes is also written to the
                // cache file.
                load(contentLength, in);

            } catch (Throwable ex) {
                // Failures are recorded on the response through fail, and the entity is closed
                // either way.
                t.fail(ex);
            } finally {
                t.getRawResponse().getEntity().close();
            }

            // Closes the cache file even when load stopped before the end of the stream, which
            // TeeInputStream would not detect. Close errors are ignored.
            if (cacheSink != null) try {
                cacheSink.close();
            } catch (Throwable ex) {
            }
            return t;
        }

        public LoadState getState() {
            return state;
        }

        public abstract void load(long availableBytes, final InputStream in) throws IOException, ParseException;

        /**
         * The default throws, so loadAsync falls back to load on the active file.
         */
        public void loadFromCache(long availableBytes, final InputStream in) throws Exception {
            throw new Exception();
        }

        void setStreamProvider(OutputStreamProvider streamProvider) {
            this.streamProvider = streamProvider;
        }

    }

    /**
     * Writes each byte read to sink through a 16 KB buffer. At end of stream it flushes, closes
     * and drops the sink, so later reads copy nothing.
     */
    private static class TeeInputStream extends BufferedInputStream {

        protected OutputStream sink;

        TeeInputStream(InputStream in, OutputStream sink) {
            super(in, 16384);
            this.sink = sink;
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (sink != null) {
                sink.flush();
                sink.close();
                sink = null;
            }
        }

        @Override
        public boolean markSupported() {
            // Marking is disabled because a reset would replay bytes that were already copied and
            // write them to the cache twice.
            return false;
        }

        @Override
        public int read() throws IOException {
            final int c = super.read();
            if (sink != null) {
                if (c < 0) {
                    sink.flush();
                    sink.close();
                    sink = null;
                } else {
                    sink.write(c);
                }
            }
            return c;
        }

        // The superclass routes this call through read(byte[], int, int), which already copies to the sink
        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero count, for example when length is 0, writes nothing and keeps the sink open.
            final int count = super.read(buffer, offset, length);
            if (sink != null) {
                if (count < 0) {
                    sink.flush();
                    sink.close();
                    sink = null;
                } else {
                    sink.write(buffer, offset, count);
                }
            }
            return count;
        }

    }

}
