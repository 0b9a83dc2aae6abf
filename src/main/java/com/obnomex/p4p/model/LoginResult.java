/*
 * Keeps the logins that grant document access and decides, through checkLogin, which of them are
 * active. A check asks the subclass's verifyLogin. A valid result stamps the time, adds the login
 * to the shared static list, writes the state file and posts the change. restore brings a stored
 * login back at start from that file without asking the service, and needsRecheck then says
 * whether checkLogin should run. Subclasses supply verifyLogin, readState and writeState, and the
 * state file always holds the timestamp first and their data after it.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A login of the user with an account that grants access to documents. Active logins are listed
 * in getActiveLogins. A login is checked with checkLogin (in the background): a valid check makes
 * it active and stores its state (writeState), which restore reads back at the next start; an
 * invalid check ends it. Every change is posted as "evLoginStateChanged" and, because
 * AccessManager asks the active logins, as a change of access ("evDocAccessUpdated").
 */
public abstract class LoginResult {

    /**
     * The result of verifyLogin; checkLogin also maps a thrown RuntimeException or a null result
     * to FAILED_TO_CHECK, and unlike INVALID that never ends a login.
     */
    public enum LoginStatus {
        VALID, INVALID, FAILED_TO_CHECK
    }

    /** A stored login is checked again when its last valid check is older than this. */
    protected static final long RECHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Guarded by the class lock, which setActive, getActiveLogins and isActive all take; setActive
     * removes before adding, so a login is listed at most once, and making an active login active
     * again moves it to the end.
     */
    private static final List<LoginResult> activeLogins = new ArrayList<LoginResult>();

    /**
     * Picks the state file in getStateFile, so two logins of the same type read and write one
     * file.
     */
    protected final int type;
    protected final boolean interactive;

    /**
     * True while the check runs for a login the user has just entered and that is not active yet,
     * false for the (daily) re-check of an active or restored login: only the latter ends a login
     * the user did not ask to end, so only then is a failure news to the user.
     */
    protected boolean hitDaily;

    /** Time of the last valid check; 0 before the first. */
    private long lastValidCheckMillis;

    public LoginResult(int type, boolean interactive) {
        this.type = type;
        this.interactive = interactive;
    }

    /**
     * A copy, so callers can iterate while a check on another thread changes the list.
     */
    public static synchronized List<LoginResult> getActiveLogins() {
        return new ArrayList<LoginResult>(activeLogins);
    }

    protected static synchronized void setActive(LoginResult login, boolean active) {
        activeLogins.remove(login);
        if (active) activeLogins.add(login);
    }

    /**
     * Grants nothing by default; subclasses decide.
     */
    public boolean hasAccess(Document document) {
        return false;
    }

    /** This login is among the active ones. */
    public boolean isActive() {
        // The same class lock as setActive; checkLogin holds the instance lock first and then
        // takes this one, so code that holds the class lock should not wait for a login's instance
        // lock.
        synchronized (LoginResult.class) {
            return activeLogins.contains(this);
        }
    }

    /**
     * Asks the account service whether the login holds (blocking; not on the main thread). VALID
     * makes the login active and stores it; INVALID ends an active login (clearLogin); a failed
     * check leaves the login as it was and stores what the check refreshed.
     */
    public synchronized LoginStatus checkLogin() {
        // Read before verifyLogin so the outcome is judged against the state before the check,
        // e.g. whether an INVALID result has anything to end.
        boolean wasActive = isActive();
        // Example: an interactive login the user has just entered and that is not yet active gives
        // true; a restored login, already active, gives false.
        hitDaily = interactive && !wasActive;
        LoginStatus status;
        // verifyLogin declares no checked exceptions, so only unchecked ones can arrive here; they
        // count as a failed check, not as INVALID.
        try {
            status = verifyLogin();
        } catch (RuntimeException e) {
            status = LoginStatus.FAILED_TO_CHECK;
        }
        if (status == null) {
            status = LoginStatus.FAILED_TO_CHECK;
        }
        switch (status) {
            case VALID:
                // Stamped before persist so the file carries the new time; needsRecheck then stays
                // false for the next 24 hours unless getValidTill has passed.
                lastValidCheckMillis = System.currentTimeMillis();
                // Made active before notifyStateChanged so that listeners already find it in
                // getActiveLogins.
                setActive(this, true);
                persist();
                notifyStateChanged();
                break;
            case INVALID:
                // INVALID for a login that is not active changes nothing, and a stored file is
                // left as it is.
                if (wasActive) {
                    clearLogin();
                }
                break;
            default:
                // A failed check keeps an active login active and stores the old timestamp, so
                // once the interval has passed needsRecheck keeps returning true.
                if (wasActive) {
                    persist();
                }
                break;
        }
        return status;
    }

    /** Asks the account service; called by checkLogin. */
    protected abstract LoginStatus verifyLogin();

    /** Reads what writeState wrote; false when the data can't be used. */
    protected abstract boolean readState(DataInput input) throws IOException;

    protected abstract boolean writeState(DataOutput output) throws IOException;

    /** Ids of the products through which this login grants document; none by default. */
    public String[] getAccessProductIds(Document document) {
        return new String[0];
    }

    /** End of the access this login grants, or null when unknown. */
    protected Date getValidTill() {
        return null;
    }

    /** A line about the account for the user, or null. */
    protected String getAccountInfo() {
        return null;
    }

    /**
     * Whether checkLogin should run again: never checked, the last valid check is older than a day,
     * or the access has run out.
     */
    public boolean needsRecheck() {
        long now = System.currentTimeMillis();
        // Example: lastValidCheckMillis 0 gives true; a check 25 hours ago gives true, because 25
        // h is more than 24 h; a check 23 hours ago gives false unless a getValidTill before now
        // says the access has ended.
        if (lastValidCheckMillis <= 0 || now - lastValidCheckMillis > RECHECK_INTERVAL_MILLIS) {
            return true;
        }
        Date validTill = getValidTill();
        return validTill != null && validTill.getTime() < now;
    }

    /** Ends the login on this device: no longer active, its stored state removed. */
    public void logout() {
        end();
    }

    /** Ends the login without asking the account service (it is no longer valid). */
    public void clearLogin() {
        end();
    }

    private void end() {
        // Reset so that needsRecheck returns true if this object is checked again.
        lastValidCheckMillis = 0;
        // Read before setActive so that the event is posted only when an active login was really
        // ended.
        boolean wasActive = isActive();
        setActive(this, false);
        File file = getStateFile();
        // When the file can't be deleted now, it is marked for deletion when the VM exits.
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
        if (wasActive) {
            notifyStateChanged();
        }
    }

    /** Stores the login's state (writeState), so that restore can bring it back. */
    public synchronized void persist() {
        File file = getStateFile();
        // The data goes to a sibling ".tmp" file first and is renamed over the state file
        // afterwards, so a write that stops halfway leaves the earlier file untouched.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                // The layout is a long timestamp, then the subclass's data; restore reads them
                // back in this same order.
                out.writeLong(lastValidCheckMillis);
                writeState(out);
            } finally {
                out.close();
            }
            // When the rename fails, the temporary file is removed and the earlier state file
            // stays as it was.
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            // Any IOException only removes the temporary file; the caller is not told.
            tmp.delete();
        }
    }

    /**
     * Reads the state persist stored; the login is then active again. False when there is no
     * usable stored state.
     */
    public synchronized boolean restore() {
        File file = getStateFile();
        // No file, because it was never persisted or end removed it, gives false and leaves the
        // object unchanged.
        if (!file.isFile()) {
            return false;
        }
        boolean ok;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // Overwritten even when readState then returns false, so the object keeps the read
                // timestamp while staying inactive.
                lastValidCheckMillis = in.readLong();
                ok = readState(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A read error leaves the login inactive and the file in place.
            ok = false;
        }
        if (ok) {
            // Active again without asking the service; the restored timestamp decides what
            // needsRecheck reports.
            setActive(this, true);
            notifyStateChanged();
        }
        return ok;
    }

    /** Where the state of logins of this type is kept. */
    protected File getStateFile() {
        File dir = new File(App.get().getFilesDir(), "logins");
        // Created on every call so that persist can open its output stream without first checking
        // the folder.
        dir.mkdirs();
        return new File(dir, "login-" + type + ".state");
    }

    protected void notifyStateChanged() {
        // The login event goes out first, then App.notifyAccessChanged, so access is recomputed
        // from the logins already changed.
        EventBus.post("evLoginStateChanged", this);
        App.get().notifyAccessChanged();
    }

    /**
     * Records whether the users uids hold a subscription under key (e.g.
     * "MOL_&lt;app id&gt;_&lt;user id&gt;_Abo").
     */
    public static void setAboState(int[] uids, String key, boolean subscribed) {
        SharedPreferences.Editor editor = App.getPrefsEditor();
        for (int uid : uids) {
            // One entry per uid under "key#uid", e.g. key "K" with uids {3, 7} writes "K#3" and
            // "K#7"; an empty array writes nothing. apply stores asynchronously.
            editor.putBoolean(key + "#" + uid, subscribed);
        }
        editor.apply();
    }
}
