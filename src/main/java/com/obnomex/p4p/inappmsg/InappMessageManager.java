/*
 * Reads in-app messages from the configuration JSON held by AppState and filters out those whose
 * ids are recorded as shown in the app preferences. The remaining messages, apart from coupons, go
 * to an InappMessageDialogFragment. markShown adds an id to the stored set. getNewMessages and
 * showNewMessages read the configuration and that set again on every call, so nothing is cached
 * between calls. All callers share one instance through getInstance.
 */
package com.obnomex.p4p.inappmsg;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.uilib.InappMessageDialogFragment;

import de.oblelia.epaper.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The in-app messages of the current app configuration ("messages": {"inapp": [...]}). A message
 * is new until it has been shown; the ids of shown messages are kept in the app's preferences.
 */
public class InappMessageManager {

    private static final String PREF_SHOWN_IDS = "inappMessagesShown";
    /**
     * Created eagerly. The class has no instance fields, so all state lives in the preferences and
     * the configuration.
     */
    private static final InappMessageManager instance = new InappMessageManager();

    public static InappMessageManager getInstance() {
        return instance;
    }

    /** All messages of the configuration, in its order; empty before the app has loaded one. */
    public ArrayList<InappMessage> getAllMessages() {
        ArrayList<InappMessage> messages = new ArrayList<InappMessage>();
        App app = App.get();
        // Any step of this chain may be missing; a missing link yields an empty list rather than
        // an error.
        AppState state = app != null ? app.getAppState() : null;
        JSONObject config = state != null ? state.getConfigJson() : null;
        JSONObject all = config != null ? config.optJSONObject("messages") : null;
        JSONArray inapp = all != null ? all.optJSONArray("inapp") : null;
        for (int i = 0; inapp != null && i < inapp.length(); i++) {
            JSONObject m = inapp.optJSONObject(i);
            // Array elements that are not objects are skipped, so the list can be shorter than the
            // array.
            if (m != null) messages.add(InappMessage.fromJson(m));
        }
        return messages;
    }

    /** The messages not shown yet. */
    public ArrayList<InappMessage> getNewMessages() {
        // The set is only read here. markShown copies it before changing it, because a set
        // returned by getStringSet must not be modified.
        Set<String> shown = App.getPrefs().getStringSet(PREF_SHOWN_IDS, new HashSet<String>());
        ArrayList<InappMessage> messages = new ArrayList<InappMessage>();
        for (InappMessage m : getAllMessages()) {
            // A message without an id can never be recorded as shown, so it counts as new on every
            // call.
            if (m.getId() == null || !shown.contains(m.getId())) messages.add(m);
        }
        return messages;
    }

    /** Notes that message has been shown (by source, which may be null); it is no longer new. */
    public void markShown(Object source, InappMessage message) {
        // Without an id there is nothing to record.
        if (message == null || message.getId() == null) return;
        // Synchronized so two concurrent calls cannot both read the old set, with the later write
        // dropping the other call's id.
        synchronized (this) {
            SharedPreferences prefs = App.getPrefs();
            Set<String> shown = new HashSet<String>(prefs.getStringSet(PREF_SHOWN_IDS, new HashSet<String>()));
            // The id is already recorded, so nothing needs to be written.
            if (!shown.add(message.getId())) return;
            // apply writes to disk in the background, but the in-memory preferences already return
            // the new set on the next getStringSet.
            prefs.edit().putStringSet(PREF_SHOWN_IDS, shown).apply();
        }
    }

    /** Tag of the dialog showNewMessages shows. */
    public static final String DIALOG_TAG = "inappMessages";

    /**
     * Shows the new messages (coupons aside: they are redeemed, not read) one page each in the
     * message dialog, unless it is on screen already; each is marked shown as its page shows.
     * False when there was nothing to show.
     */
    public boolean showNewMessages(FragmentActivity activity) {
        ArrayList<InappMessage> messages = new ArrayList<InappMessage>();
        for (InappMessage m : getNewMessages()) {
            // The constant is compared first, so a null type could not throw here.
            if (!"COUPON".equals(m.getType())) messages.add(m);
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Showing a dialog after the state was saved would throw when the transaction commits. The
        // tag check keeps a second dialog from opening over one already on screen.
        if (messages.isEmpty() || fm.isStateSaved() || fm.findFragmentByTag(DIALOG_TAG) != null) {
            return false;
        }
        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", R.layout.in_app_message_dialog2);
        // putParcelableArrayList takes an ArrayList of Parcelables; InappMessage's parcel support
        // carries each message into the dialog's arguments.
        args.putParcelableArrayList("pendingMessages", messages);
        InappMessageDialogFragment dialog = new InappMessageDialogFragment();
        dialog.setArguments(args);
        dialog.show(fm, DIALOG_TAG);
        return true;
    }
}
