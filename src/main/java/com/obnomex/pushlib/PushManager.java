/*
 * Keeps topics and per-user auto download flags in insertion-ordered maps; the constructor loads
 * them from the preferences and save writes them back. register is the only creator of the
 * instance. It makes a new one when none exists or when App.get() returns another application
 * object than the one the instance belongs to. It then sets the URL and app id from the
 * configuration, adds the current user and saves. Changes made through the Topic or Subscription
 * setters are kept and sent only at the next save.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.AppState;
import com.obnomex.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's push registration with the app server: which topics it wants pushes for and, per
 * user, whether a push may start the automatic download. Settings are kept in the app's
 * preferences; register (at each app init) and save send them to the server's
 * "push/register" endpoint. Until the first register there is no PushManager.
 */
public class PushManager {

    /**
     * Holds JSON of the form {"topics":{name:bool},"autoDownload":{userId:bool}}, written by
     * toJson and read by load.
     */
    private static final String PREF_SETTINGS = "pushlib_settings";

    /** A push topic (e.g. the new issue of a region); topics are on until switched off. */
    public static class Topic {
        protected final String name;
        protected boolean enabled = true;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The push settings of one user of the device. */
    public static class Subscription {
        protected final String userId;
        protected boolean autoDownload;

        Subscription(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        /** Whether a push for a new issue may start its download in the background. */
        public boolean isAutoDownload() {
            return autoDownload;
        }

        public void setAutoDownload(boolean autoDownload) {
            this.autoDownload = autoDownload;
        }
    }

    private static PushManager instance;

    /**
     * Insertion order makes the topics form field list topics in the order they were first seen.
     */
    private final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();
    private String registerUrl;
    private String appId;
    /** The app whose settings these are (another application object in the process has its own). */
    private final App app = App.get();

    private PushManager() {
        load();
    }

    /** The push manager, or null before the app has registered for push. */
    public static synchronized PushManager getInstance() {
        // An instance made for another application object is hidden, so callers get null until
        // register creates a new one.
        return instance != null && instance.app == App.get() ? instance : null;
    }

    /**
     * Registers the device for push with the server of state's configuration (in the background),
     * creating the push manager and the current user's subscription on first use.
     */
    public static void register(AppState state) {
        if (state == null || state.getConfig() == null) {
            return;
        }
        PushManager manager;
        synchronized (PushManager.class) {
            if (instance == null || instance.app != App.get()) {
                instance = new PushManager();
            }
            manager = instance;
        }
        // A missing or empty configured server falls back to the app's server URL.
        String server = state.getConfig().getServerUrl();
        if (server == null || server.length() == 0) {
            server = App.get().getServerUrl();
        }
        synchronized (manager) {
            // A server ending in "api" and one ending in "api/" both give "api/push/register".
            manager.registerUrl = (server.endsWith("/") ? server : server + "/") + "push/register";
            manager.appId = state.getConfig().getAppId();
            String userId = App.get().getUserSession().getProfile().getUserId();
            // A user who already has a subscription keeps their auto download setting.
            if (!manager.subscriptions.containsKey(userId)) {
                manager.subscriptions.put(userId, new Subscription(userId));
            }
        }
        // Runs outside the class lock; save takes the manager's own lock.
        manager.save();
    }

    /** The topic of that name, created (on) when it is new. */
    public synchronized Topic getTopic(String name) {
        Topic topic = topics.get(name);
        if (topic == null) {
            topic = new Topic(name);
            topics.put(name, topic);
        }
        return topic;
    }

    /** The push settings of the user, or null when the user has not registered on this device. */
    public synchronized Subscription getSubscription(String userId) {
        return subscriptions.get(userId);
    }

    /** Keeps the settings and sends them to the server (in the background). */
    public void save() {
        final String url;
        final Map<String, String> form = new HashMap<String, String>();
        synchronized (this) {
            // Preferences are written before anything is sent, so settings are kept even when no
            // request goes out.
            App.getPrefsEditor().putString(PREF_SETTINGS, toJson().toString()).apply();
            url = registerUrl;
            // Topics a (on), b (off) and c (on) give "a,c"; with none on, the field is empty.
            StringBuilder enabled = new StringBuilder();
            for (Topic t : topics.values()) {
                if (!t.enabled) continue;
                if (enabled.length() > 0) enabled.append(',');
                enabled.append(t.name);
            }
            Subscription current = subscriptions.get(App.get().getUserSession().getProfile().getUserId());
            form.put("appid", appId);
            form.put("udid", AppSettings.getInstance().getDeviceHash());
            form.put("platform", "android");
            form.put("topics", enabled.toString());
            // A current user without a subscription is sent as "0".
            form.put("autoDownload", current != null && current.autoDownload ? "1" : "0");
        }
        // The request is built under the lock, but the network call runs on the executor outside
        // it.
        if (url == null) {
            return;
        }
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                RequestHelper.post(url, form);
            }
        });
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject t = new JSONObject();
            for (Topic topic : topics.values()) t.put(topic.name, topic.enabled);
            JSONObject s = new JSONObject();
            for (Subscription sub : subscriptions.values()) s.put(sub.userId, sub.autoDownload);
            json.put("topics", t).put("autoDownload", s);
        } catch (JSONException e) {
            // Rethrown unchecked so save and its callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    private void load() {
        try {
            // With nothing stored, the default "{}" leaves both maps empty.
            JSONObject json = new JSONObject(App.getPrefs().getString(PREF_SETTINGS, "{}"));
            JSONObject t = json.optJSONObject("topics");
            for (Iterator<String> it = t != null ? t.keys() : null; it != null && it.hasNext(); ) {
                String name = it.next();
                // Through getTopic the topic is created; a value that is missing or not a boolean
                // counts as on.
                getTopic(name).enabled = t.optBoolean(name, true);
            }
            JSONObject s = json.optJSONObject("autoDownload");
            for (Iterator<String> it = s != null ? s.keys() : null; it != null && it.hasNext(); ) {
                String userId = it.next();
                Subscription sub = new Subscription(userId);
                // A value that is missing or not a boolean counts as off here.
                sub.autoDownload = s.optBoolean(userId);
                subscriptions.put(userId, sub);
            }
        } catch (JSONException e) {
            // Stored text that is not valid JSON drops everything, including entries already read;
            // topics then start on again and no user has a subscription.
            topics.clear();
            subscriptions.clear();
        }
    }
}
