/*
 * Callback pair for connecting a document's account: success or failure, each with the caller's
 * own argument passed back.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Document;

/**
 * Told the outcome of connecting a document's account (ConnectTask).
 */
public interface ConnectListener {

    void onConnected(Document document, Object arg);

    void onConnectFailed(Document document, Object arg, boolean failed);
}
