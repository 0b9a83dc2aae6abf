/*
 * Keeps the current account's uid in the app preferences. getCurrent builds a new Account from the
 * stored uid on every call, so two calls give distinct objects with equal uids. setDefaultAccount
 * writes synchronously with commit. getInstance hands out one shared manager only once some uid is
 * stored, and returns null until then.
 */
package shared.accounts.core;

import android.content.Context;

import com.obnomex.p4p.App;

/**
 * The user accounts of this device. The current one names the user whose settings are active.
 */
public class AccountManager {

    public static class Account {
        protected final String uid;

        public Account(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;
        }
    }

    /** The current account, or null before a default account is set. */
    public static Account getCurrent() {
        String uid = App.getPrefs().getString("accountUid", null);
        return uid == null ? null : new Account(uid);
    }

    /** Makes uid the current account when there is none yet, or always with overwrite. */
    public static void setDefaultAccount(Context context, String uid, boolean overwrite) {
        // Without overwrite a stored uid is kept: with "u1" stored, setDefaultAccount(ctx, "u2",
        // false) changes nothing, while with overwrite "u2" replaces it.
        if (overwrite || getCurrent() == null) {
            App.getPrefsEditor().putString("accountUid", uid).commit();
        }
    }

    private static AccountManager instance;

    /** The account manager once the device's accounts are set up (a current account exists), else null. */
    public static synchronized AccountManager getInstance() {
        if (instance == null && getCurrent() != null) {
            instance = new AccountManager();
        }
        return instance;
    }
}
