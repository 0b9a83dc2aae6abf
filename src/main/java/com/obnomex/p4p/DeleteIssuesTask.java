/*
 * Removes each given document's stored download, one after another, on a background thread. The
 * listener is told of start and end on the main thread, and the event is posted only when notify
 * was set.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes the stored files of documents in the background and posts "evArchivDeleteTaskDone".
 */
public class DeleteIssuesTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        void onTaskStarted(DeleteIssuesTask task);

        void onTaskDone(DeleteIssuesTask task);
    }

    private final List<Document> documents;
    private final Listener listener;
    private final boolean notify;

    /** With notify, the end is also posted as "evArchivDeleteTaskDone". */
    public DeleteIssuesTask(Collection<Document> documents, Listener listener, boolean notify) {
        // Copied, so a caller changing its collection after construction does not change what gets
        // deleted.
        this.documents = new ArrayList<Document>(documents);
        this.listener = listener;
        this.notify = notify;
    }

    @Override
    protected void onPreExecute() {
        // The listener may be null; AsyncTask runs this on the main thread before doInBackground.
        if (listener != null) listener.onTaskStarted(this);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Document d : documents) {
            App.get().getDownload(d).remove();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener hears of the end before the event goes out.
        if (listener != null) listener.onTaskDone(this);
        if (notify) EventBus.post("evArchivDeleteTaskDone", null);
    }
}
