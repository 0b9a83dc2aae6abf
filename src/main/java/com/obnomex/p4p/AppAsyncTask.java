/*
 * Runs one piece of work in three steps across threads. start() makes sure onPreExecute runs on
 * the main thread, hands doInBackground to the shared executor, and posts its Boolean result back
 * to the main thread for onPostExecute. Each start() call runs all three steps once more.
 */
package com.obnomex.p4p;

import android.os.Handler;
import android.os.Looper;

/**
 * A piece of background work of the app: start() runs onPreExecute on the main thread, then
 * doInBackground on the app's executor, then onPostExecute with its result on the main thread.
 */
public abstract class AppAsyncTask {

    /**
     * Bound to the main looper, so a posted begin and onPostExecute always run on the UI thread,
     * whichever thread called start().
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Boolean doInBackground();

    protected void onPostExecute(Boolean result) {
    }

    public void start() {
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                onPreExecute();
                App.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean result = doInBackground();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute(result);
                            }
                        });
                    }
                });
            }
        };
        // On the main thread, onPreExecute runs at once, before start() returns; from any other
        // thread it is queued on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            begin.run();
        } else {
            mainHandler.post(begin);
        }
    }
}
