package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A login of the user with an account that grants access to documents. Active logins are listed
 * in getActiveLogins.
 */
public abstract class LoginResult {

    public enum LoginStatus {
        VALID, INVALID, FAILED_TO_CHECK
    }

    private static final List<LoginResult> activeLogins = new ArrayList<LoginResult>();

    protected final int type;
    protected final boolean interactive;

    public LoginResult(int type, boolean interactive) {
        this.type = type;
        this.interactive = interactive;
    }

    public static synchronized List<LoginResult> getActiveLogins() {
        return new ArrayList<LoginResult>(activeLogins);
    }

    protected static synchronized void setActive(LoginResult login, boolean active) {
        activeLogins.remove(login);
        if (active) activeLogins.add(login);
    }

    public boolean hasAccess(Document document) {
        return false;
    }
}
