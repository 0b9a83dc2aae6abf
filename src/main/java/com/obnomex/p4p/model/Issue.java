/*
 * Compares a listed document's version with the version of its stored download.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.util.download.zip.ZipDownload;

/**
 * A document as the app keeps it: the server's listing, compared with the copy stored on the
 * device.
 */
public class Issue extends Document {

    /** The stored copy is older than the version the server now lists. */
    public boolean isOutdated() {
        ZipDownload stored = App.get().getDownload(this);
        // Only a finished download counts, so an unfinished one is never outdated; a listed
        // version 3 against a stored 2 gives true.
        return stored.getState() == ZipDownload.DONE && stored.getVersion() < version;
    }

    /** The server has replaced the first edition of this issue by a newer one. */
    public boolean isUpdated() {
        return version > 1;
    }
}
