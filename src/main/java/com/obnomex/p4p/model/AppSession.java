/*
 * Lets AccessManager ask each registered source of access whether it covers a document and which
 * tokens prove that to the server.
 */
package com.obnomex.p4p.model;

/**
 * A source of access to documents besides the documents' own price.
 */
public interface AppSession {

    boolean isPurchased(Document document);

    /** Tokens that prove the access to the server; empty when there is none. */
    String[] getAccessTokens(Document document);
}
