/*
 * Wraps a user id in a Profile that lasts for the session and derives a non-negative number from
 * it.
 */
package com.obnomex.p4p;

/**
 * The user of the app on this device (the current account of shared.accounts.core.AccountManager,
 * whose settings are active).
 */
public class UserSession {

    /** Who the user is: the account's id, and a number derived from it. */
    public static class Profile {
        protected final String userId;

        public Profile(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        /** A non-negative number for the user, the same for the same user id. */
        public int getUid() {
            // The mask clears the sign bit, so a negative hash becomes positive: a hashCode of -5
            // (0xFFFFFFFB) gives 0x7FFFFFFB = 2147483643. Different ids can share a uid.
            return userId.hashCode() & 0x7fffffff;
        }
    }

    protected final Profile profile;

    public UserSession(String userId) {
        this.profile = new Profile(userId);
    }

    public Profile getProfile() {
        return profile;
    }
}
