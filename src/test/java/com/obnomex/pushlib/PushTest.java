package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;

import de.oblelia.epaper.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PublisherServer;

/** J56, J58: push registration with the server, an incoming push, and the push a notification opened. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static PublisherServer server;

    /** The app's push service as a test would supply it. */
    public static class TestPushService extends PushService {
        static final List<String> messages = new ArrayList<>();
        static final List<Map<String, String>> payloads = new ArrayList<>();

        @Override
        public Class<?> getMainActivityClass() {
            return InappBrowserActivity.class;
        }

        @Override
        public String getAppName(Context ctx) {
            return "E-Paper";
        }

        @Override
        public int getNotificationIcon() {
            return android.R.drawable.stat_notify_more;
        }

        @Override
        public boolean isAppInForeground() {
            return false;
        }

        @Override
        public void onPushMessage(String msg, Map<String, String> payload) {
            messages.add(msg);
            payloads.add(payload);
        }
    }

    @BeforeClass
    public static void server() throws IOException {
        server = StandIn.start();
    }

    @Before
    public void load() {
        StandIn.awaitInit();
    }

    private static List<String> registrations() {
        List<String> out = new ArrayList<>();
        for (String r : server.requests()) if (r.startsWith("POST /push/register ")) out.add(r);
        return out;
    }

    @Test
    public void theDeviceRegistersItsTopicsAndAutoDownload() {
        int before = registrations().size();
        PushManager.register(App.get().getAppState());
        PushManager push = PushManager.getInstance();
        assertNotNull(push);
        String user = App.get().getUserSession().getProfile().getUserId();
        assertNotNull(push.getSubscription(user));
        assertNull(push.getSubscription("someone-else"));
        StandIn.await(() -> registrations().size() > before);

        assertTrue(push.getTopic("stadt").isEnabled());
        push.getTopic("news").setEnabled(false);
        push.getSubscription(user).setAutoDownload(true);
        int saved = registrations().size();
        push.save();
        StandIn.await(() -> registrations().size() > saved);
        String last = registrations().get(registrations().size() - 1);
        assertTrue(last, last.contains("topics=stadt"));
        assertFalse(last, last.contains("news"));
        assertTrue(last, last.contains("autoDownload=1") && last.contains("appid=de.oblelia.epaper") && last.contains("udid="));
        assertTrue(App.getPrefs().getString("pushlib_settings", "").contains("\"news\":false"));
    }

    @Test
    public void anIncomingPushIsHandledAndNotified() {
        TestPushService.messages.clear();
        Intent push = new Intent();
        push.putExtra("message", "Die neue Ausgabe ist da.");
        push.putExtra("payload", "{\"documentId\":1001}");
        push.putExtra("acction", "{\"trackId\":\"t1\"}");
        Robolectric.buildService(TestPushService.class, push).create().startCommand(0, 1);

        assertEquals(List.of("Die neue Ausgabe ist da."), TestPushService.messages);
        Map<String, String> payload = TestPushService.payloads.get(0);
        JSONObject data = PushService.parsePayload(payload);
        assertEquals(1001, data.optInt("documentId"));
        assertNull(PushService.parsePayload(new HashMap<>()));

        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals("Die neue Ausgabe ist da.", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra(PushService.EXTRA_FROM_PUSH, false));

        // The notification opens the app: the push is handled once and its opening confirmed.
        Activity activity = Robolectric.buildActivity(InappBrowserActivity.class, open).setup().get();
        assertTrue(PushHandler.handlePendingPush(activity));
        assertFalse(PushHandler.handlePendingPush(activity));
        StandIn.await(() -> {
            for (String r : server.requests()) if (r.startsWith("POST /msg/pushmsg/confirm") && r.contains("trackId=t1")) return true;
            return false;
        });
    }
}
