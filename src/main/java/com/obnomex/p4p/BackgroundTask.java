package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Work for the server: doInBackground runs off the main thread, onPostExecute on it.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
