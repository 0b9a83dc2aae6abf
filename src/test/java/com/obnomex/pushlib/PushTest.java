/*
 * Robolectric tests of push handling. A push Intent is handed straight to GCMIntentService, and
 * the result is read from the shadow NotificationManager and from the requests StandIn has
 * recorded: registration, config reloads and confirmations. The server is started once for the
 * class, and the recorded lists keep growing from test to test. So each check compares a count
 * taken before an action with the count after it, never an absolute number. The second test works
 * the push settings page by tapping the menu, its two switches and a system dialog.
 */
package com.obnomex.pushlib;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static de.oblelia.epaper.StandIn.answer;
import static de.oblelia.epaper.StandIn.requests;
import static de.oblelia.epaper.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;

import de.oblelia.epaper.GCMIntentService;
import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;

/** A push reaching the app's push service, its notification and confirmation; push settings. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Runs once for the class, so both tests share one StandIn server and one growing request
     * record.
     */
    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    /**
     * The NotificationManager is shadowed by Robolectric, so tests can read posted notifications
     * by id and switch system notifications off.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the Intent the service gets for an incoming message: the text under "message" and a
     * JSON object with the trackId under "acction". For example, trackId t1 gives
     * {"trackId":"t1"}. The service is created and handed this Intent with start id 1; callers
     * read its notification right after, without waiting.
     */
    private static void push(String message, String trackId) {
        Intent push = new Intent(App.get(), GCMIntentService.class).putExtra("message", message)
                .putExtra("acction", "{\"trackId\":\"" + trackId + "\"}");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
    }

    /**
     * Scans every recorded confirm POST for the form field trackId=<id>, so a confirmation counts
     * however many others came before it.
     */
    private static boolean confirmed(String trackId) {
        for (String r : requests("POST /msg/pushmsg/confirm")) if (r.contains("trackId=" + trackId)) return true;
        return false;
    }

    @Test
    public void theAppRegistersAndAPushReloadsItsDataNotifiesAndIsConfirmedWhenOpened() {
        // Gives the app a connected Wi-Fi network before the activity starts.
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Marked before the activity is built, so the activity does not start with onboarding.
        OnboardingFragment.markOnboardingShown();
        // The first registration after launch will sit at this index in the list, which the
        // assertion below reads.
        int registrations = requests("POST /push/register").size();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.await(() -> requests("POST /push/register").size() > registrations);
        assertTrue(requests("POST /push/register").get(registrations).contains("appid=de.oblelia.epaper"));

        // With the app in front a push reloads the data and shows no notification.
        int loads = requests("GET /app/config").size();
        // The activity is resumed here, so this push must reload /app/config and leave
        // NOTIFICATION_ID empty.
        push("Eilmeldung", "t0");
        StandIn.await(() -> requests("GET /app/config").size() > loads);
        assertNull(shadowOf(notifications()).getNotification(PushService.NOTIFICATION_ID));

        // In the background it shows one; its tap brings the app back, which confirms the push.
        main.pause().stop();
        push("Die neue Ausgabe ist da.", "t1");
        Notification n = shadowOf(notifications()).getNotification(PushService.NOTIFICATION_ID);
        assertEquals("Die neue Ausgabe ist da.", shadowOf(n).getContentText().toString());
        // The PendingIntent's saved Intent is what a tap on the notification would start; the test
        // delivers it itself.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Hands the tap's Intent to the existing activity and brings it back to the front, which
        // must send the confirm request for t1.
        main.newIntent(open).start().resume();
        StandIn.await(() -> confirmed("t1"));
        // t0 arrived while the app was in front and showed no notification, so it is never
        // confirmed.
        assertFalse(confirmed("t0"));
    }

    @Test
    public void pushSettingsSendTheNewsChannelAndTheIssueTopic() {
        MainActivity main = StandIn.launch();
        tap(main, R.id.mainTopBar_menuBtn);
        tap(main, R.id.menu_pushBtn);
        CompoundButton news = main.findViewById(R.id.push_p4pswitch);
        CompoundButton issues = main.findViewById(R.id.push_pdfswitch);
        // Waits for the news switch to become enabled before its checked state is read.
        StandIn.await(() -> news.isEnabled());
        assertTrue(news.isChecked());
        int posted = requests("POST /channels").size();
        tap(main, R.id.push_p4pswitch);
        StandIn.await(() -> requests("POST /channels").size() > posted);
        List<String> posts = requests("POST /channels");
        // The newest channels POST must carry the URL-encoded JSON member "inapp":0 for news
        // switched off. The body doubles as the failure message.
        assertTrue(posts.get(posts.size() - 1), posts.get(posts.size() - 1).contains("%22inapp%22%3A0"));
        assertFalse(news.isChecked());

        // The issue switch is tied to the app's push topic. Switching it off is checked directly
        // on PushManager's topic, with no request awaited.
        String topic = BaseApp.getInstance().getPushTopic();
        assertTrue(issues.isChecked());
        tap(main, R.id.push_pdfswitch);
        assertFalse(PushManager.getInstance().getTopic(topic).isEnabled());

        // Notifications off in the system: the page offers the system's settings of the app.
        shadowOf(notifications()).setNotificationsEnabled(false);
        // Switching issues on while system notifications are blocked shows the
        // push_system_disabled dialog instead. Its neutral button opens the app's notification
        // settings, and the switch stays off.
        tap(main, R.id.push_pdfswitch);
        answer(App.get().getString(R.string.push_system_disabled), BUTTON_NEUTRAL);
        Intent settings = shadowOf(App.get()).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("de.oblelia.epaper", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(issues.isChecked());
    }
}
