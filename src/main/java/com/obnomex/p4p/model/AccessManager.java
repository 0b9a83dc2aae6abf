/*
 * Checks the document's free flag first, then every active login, then each registered session,
 * and stops at the first that grants access.
 */
package com.obnomex.p4p.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides whether the user may read a document: it is free, an active login grants it, or one of
 * the registered sessions (purchases, coupons, parent issues) does.
 */
public class AccessManager {

    /**
     * Copy-on-write, so sessions can be added while hasAccess iterates without a
     * ConcurrentModificationException.
     */
    private final List<AppSession> sessions = new CopyOnWriteArrayList<AppSession>();

    public void addSession(AppSession session) {
        sessions.add(session);
    }

    public boolean hasAccess(Document document) {
        if (document == null) {
            return false;
        }
        if (document.isFree()) {
            return true;
        }
        // Logins are asked before sessions, and either one is enough.
        for (LoginResult login : LoginResult.getActiveLogins()) {
            if (login.hasAccess(document)) return true;
        }
        for (AppSession session : sessions) {
            if (session.isPurchased(document)) return true;
        }
        return false;
    }
}
