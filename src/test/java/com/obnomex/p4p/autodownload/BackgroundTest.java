/*
 * Drives the app's background paths. A push handled by GCMIntentService starts
 * AutoDownloadService, which downloads the pushed issue over Wi-Fi and posts a success
 * notification. The download counter offers auto delete at the tenth download. The network monitor
 * posts each connectivity change, and GlobalAppMonitor reports the app in front while any activity
 * is started. Services are built by hand from the intents Robolectric records, and the network is
 * set through the shadow ConnectivityManager.
 */
package com.obnomex.p4p.autodownload;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static de.oblelia.epaper.StandIn.answer;
import static de.oblelia.epaper.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.GCMIntentService;
import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

/** Auto download after a push, auto delete, the network and foreground monitors. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    /**
     * A negative type leaves no active network, so the app sees itself offline; any other value
     * becomes a connected network of that type.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void push(Intent push) {
        // Creates the service and runs one start command with the push intent.
        Robolectric.buildService(GCMIntentService.class, push.setClass(App.get(), GCMIntentService.class)).create().startCommand(0, 1);
    }

    private static ZipDownload download(int id) {
        return App.get().getDownload(App.get().getIssueManager().findDocument(id));
    }

    @Test
    public void aNewIssuePushLoadsTheIssueOnWifiAndNotifies() {
        MainActivity main = StandIn.launch();
        // Opens the menu and its auto-download page and switches auto download on, so the push
        // below leads to a download.
        tap(main, R.id.mainTopBar_menuBtn);
        tap(main, R.id.menu_autoDownloadBtn);
        tap(main, R.id.autodownload_switch);
        network(ConnectivityManager.TYPE_WIFI);

        // The push carries content-available and the single issue id 1003, whose download is
        // awaited below.
        push(new Intent().putExtra("apps", "{\"content-available\":1}").putExtra("payload", "{\"issueIds\":[1003]}"));
        Intent start = shadowOf(App.get()).getNextStartedService();
        // The push starts AutoDownloadService with ACTION_INIT_APP; Robolectric only records that
        // start, so the service is created from the intent here.
        assertEquals(AutoDownloadService.ACTION_INIT_APP, start.getAction());
        ServiceController<AutoDownloadService> started = Robolectric.buildService(AutoDownloadService.class, start).create().startCommand(0, 1);
        AutoDownloadService service = started.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // started again before the app is ready, as by a second push: one stop check stays scheduled
        ScheduledFuture<?> check = service.periodicTask;
        started.startCommand(0, 2);
        // The second start replaces the earlier scheduled check, which ends up cancelled.
        assertTrue(check.isCancelled());

        StandIn.await(() -> download(1003).getState() == ZipDownload.DONE);
        // The expected notification text holds the issue's date in dd.MM.yyyy with the default
        // locale.
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(App.get().getIssueManager().findDocument(1003).getDate());
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.await(() -> {
            Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
            return n != null && App.get().getString(R.string.autoDownloadNotifyDownloadSuccess, day).equals(String.valueOf(shadowOf(n).getContentText()));
        });
    }

    @Test
    public void theTenthDownloadOffersAutoDeleteWhichThenRemovesOldIssues() {
        // With eight counted already, the first download here makes nine and the next one ten.
        App.getPrefsEditor().putInt("prefAutoDeleteIssueDownloaded", 8).commit();   // eight downloads before
        MainActivity main = StandIn.launch();
        tap(main, R.id.kiosk_mainCover_dateButton);
        PopupWindow calendar = shadowOf(App.get()).getLatestPopupWindow();
        ListView days = calendar.getContentView().findViewById(R.id.kiosk_calendar_listView);
        days.performItemClick(days.getAdapter().getView(2, null, days), 2, 2);   // the free issue of the day before yesterday
        StandIn.await(() -> true);
        tap(main, R.id.kiosk_mainItem);
        // The first tap starts the download; the counter rising past 8 shows it was counted.
        StandIn.await(() -> App.getPrefs().getInt("prefAutoDeleteIssueDownloaded", 0) > 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(9, App.getPrefs().getInt("prefAutoDeleteIssueDownloaded", 0));   // one download counts once
        // Removing the issue lets the next tap download it again, which counts as the tenth
        // download.
        download(1003).remove();
        tap(main, R.id.kiosk_mainItem);
        // Accepts the offer whose text names 10 downloads.
        answer(App.get().getString(R.string.autodelete_popup, 10), BUTTON_POSITIVE);
        assertEquals(ZipDownload.DONE, download(1003).getState());

        StandIn.await(() -> main.findViewById(R.id.autodelete_switch) != null);   // the menu opens on its page
        tap(main, R.id.autodelete_switch);
        while (App.get().getAutoDeleteCount() > 1) tap(main, R.id.autodelete_minusBtn);
        push(new Intent().putExtra("message", "Neue Ausgabe"));   // the app loads its data again
        // With auto delete on and one issue kept, the reload removes issue 1003.
        StandIn.await(() -> download(1003).getState() == ZipDownload.NONE);
    }

    @Test
    public void theNetworkMonitorPostsEachChangeOfTheNetwork() {
        StandIn.awaitInit();
        List<Object> types = new ArrayList<>();
        EventReceiver receiver = (e, d) -> types.add(d);
        EventBus.register("evNetworkMonitorStatusUpdate", receiver);
        network(ConnectivityManager.TYPE_WIFI);
        // Each connectivity broadcast makes the monitor read the active network and post its type
        // as the event data.
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.await(() -> types.size() == 1);
        network(-1);
        // With no active network and EXTRA_NO_CONNECTIVITY set, the posted type is NONE.
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        StandIn.await(() -> types.size() == 2);
        assertEquals(List.of(NetworkMonitor.NetworkType.WIFI, NetworkMonitor.NetworkType.NONE), types);
        // Uses receiver at the end so the local stays reachable while the events are awaited.
        assertNotNull(receiver);
    }

    @Test
    public void theAppIsInFrontWhileAnyOfItsScreensIs() {
        StandIn.awaitInit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.await(() -> GlobalAppMonitor.hasActiveComponents());
        InappBrowserActivity.start(main.get(), App.get().getServerUrl() + "pages/agb", "AGB", true);
        ActivityController<InappBrowserActivity> browser = Robolectric.buildActivity(InappBrowserActivity.class,
                shadowOf(App.get()).getNextStartedActivity()).setup();
        browser.pause().stop().destroy();
        StandIn.await(() -> true);
        // The main activity is still started after the browser is destroyed, so the app still
        // counts as in front.
        assertTrue(GlobalAppMonitor.hasActiveComponents());
        main.pause().stop();
        // Only once the last started activity is stopped does hasActiveComponents turn false.
        StandIn.await(() -> !GlobalAppMonitor.hasActiveComponents());
        assertFalse(GlobalAppMonitor.hasActiveComponents());
    }
}
