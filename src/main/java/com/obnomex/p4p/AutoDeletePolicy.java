/*
 * Template for pruning stored issues. run() checks the user's setting, then asks the subclass for
 * expired documents using server time and the retention count, then removes each one's download
 * and announces the run.
 */
package com.obnomex.p4p;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.Document;

import java.util.Date;
import java.util.List;

/**
 * Deletes downloaded documents that are older than the days the user keeps them, when auto delete
 * is on; subclasses decide which documents have expired.
 */
public abstract class AutoDeletePolicy {

    protected abstract List<Document> getExpiredDocuments(Date today, int retentionDays);

    /** Deletes the expired documents and posts "evOldIssuesAutoDeleteTaskDone"; false when off. */
    public boolean run() {
        App app = App.get();
        if (!app.isAutoDeleteEnabled()) {
            return false;
        }
        for (Document d : getExpiredDocuments(app.getServerTime(), app.getAutoDeleteCount())) {
            app.getDownload(d).remove();
        }
        // Posted after every enabled run, even when nothing had expired.
        EventBus.post("evOldIssuesAutoDeleteTaskDone", null);
        return true;
    }
}
