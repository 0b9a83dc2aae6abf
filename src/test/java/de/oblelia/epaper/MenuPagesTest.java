/*
 * Drives the menu pages and the rating prompt of the launched MainActivity through clicks, typed
 * text and dialog answers, then checks views, App and AppSettings values, started intents and the
 * requests the server recorded. Pages are opened with menuPage and worked through StandIn's tap,
 * type and answer, each of which idles the main looper before returning; StandIn.await covers what
 * the app updates later. StandIn.start builds its server only once, so requests from earlier
 * launches and tests stay recorded, which is why checks compare with a count taken before acting
 * or read the newest entry.
 */
package de.oblelia.epaper;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static de.oblelia.epaper.StandIn.answer;
import static de.oblelia.epaper.StandIn.requests;
import static de.oblelia.epaper.StandIn.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.Document;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The pages of the menu and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    /**
     * Runs before any test launches the app, because start() sets the p4p.serverUrl property that
     * points the app at the server.
     */
    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    /**
     * Formats a string resource with the App context, so expected texts are the ones screens and
     * dialogs show.
     */
    private static String text(int id, Object... args) {
        return App.get().getString(id, args);
    }

    /**
     * Launches the app with onboarding and first-start texts already done, opens the menu from the
     * top bar and taps an entry; each tap idles the main looper, so the page is shown on return.
     */
    private static MainActivity menuPage(int button) {
        MainActivity main = StandIn.launch();
        tap(main, R.id.mainTopBar_menuBtn);
        tap(main, button);
        return main;
    }

    private static void type(MainActivity main, int field, String value) {
        ((TextView) main.findViewById(field)).setText(value);
    }

    @Test
    public void choosingALocalEditionDisablesItsRowAndTheKioskFollows() {
        MainActivity main = menuPage(R.id.menu_regionBtn);
        RecyclerView rows = main.findViewById(R.id.region_recyclerView);
        // Row 1 is the second listed region; choosing it must disable that row while row 0 becomes
        // enabled, so the disabled row marks the selection.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        StandIn.await(() -> !rows.findViewHolderForAdapterPosition(1).itemView.isEnabled());
        assertTrue(rows.findViewHolderForAdapterPosition(0).itemView.isEnabled());
        assertEquals("Kreisausgabe Nord", BaseApp.getInstance().getRegionManager().getSelectedRegion().getName());
        // The kiosk's region label follows the choice later, so it is awaited instead of read at
        // once.
        StandIn.await(() -> "Kreisausgabe Nord".equals(((TextView) main.findViewById(R.id.issue_regionTextView)).getText().toString()));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        StandIn.await(() -> !rows.findViewHolderForAdapterPosition(0).itemView.isEnabled());
        assertTrue(rows.findViewHolderForAdapterPosition(1).itemView.isEnabled());
    }

    @Test
    public void autoDeleteIsSwitchedOnAndItsDaysCounted() {
        MainActivity main = menuPage(R.id.menu_autoDeleteBtn);
        // With auto-delete off, the plus button starts disabled; switching auto-delete on enables
        // it.
        assertFalse(main.findViewById(R.id.autodelete_plusBtn).isEnabled());
        tap(main, R.id.autodelete_switch);
        assertTrue(App.get().isAutoDeleteEnabled());
        // The starting day count comes from stored settings, so the checks are made relative to
        // it.
        int days = App.get().getAutoDeleteCount();
        tap(main, R.id.autodelete_plusBtn);
        assertEquals(days + 1, App.get().getAutoDeleteCount());
        assertEquals(text(R.string.autodelete_value_label_multiple, days + 1),
                ((TextView) main.findViewById(R.id.autodelete_valueTxt)).getText().toString());
        // Tapping minus once per day from days + 1 would end at 0, yet the label must read 1 in
        // its singular form: with 3 stored days, plus gives 4 and four minus taps stop at 1.
        for (int i = 0; i < days + 1; i++) tap(main, R.id.autodelete_minusBtn);
        assertEquals(text(R.string.autodelete_value_label_single, 1),
                ((TextView) main.findViewById(R.id.autodelete_valueTxt)).getText().toString());
    }

    @Test
    public void theAutoDownloadSwitchStaysOnAndIsSentWithThePushRegistration() {
        MainActivity main = menuPage(R.id.menu_autoDownloadBtn);
        CompoundButton toggle = main.findViewById(R.id.autodownload_switch);
        assertTrue(toggle.isEnabled());
        // Auto-download starts off in a fresh app, with its switch enabled.
        assertFalse(toggle.isChecked());
        tap(main, R.id.autodownload_switch);

        assertTrue(toggle.isChecked());
        assertTrue(AutoDownloadService.isEnabled());
        // Switching re-registers for push; the newest POST /push/register must carry
        // autoDownload=1, as registrations from launches stay in the list.
        StandIn.await(() -> requests("POST /push/register").get(requests("POST /push/register").size() - 1).contains("autoDownload=1"));
    }

    @Test
    public void restoreAsksTheStoreAndStoreSubscriptionsOpenTheStore() {
        MainActivity main = StandIn.launch();
        // Counts config loads before restoring, since launches already fetched the config.
        int loads = requests("GET /app/config").size();
        tap(main, R.id.mainTopBar_menuBtn);
        tap(main, R.id.menu_restoreBtn);
        // Restoring ends with a completion dialog closed by its neutral button, after which the
        // config has been fetched again.
        answer(text(R.string.abo_restore_comlpeted), BUTTON_NEUTRAL);
        assertTrue(requests("GET /app/config").size() > loads);
        assertTrue(main.findViewById(R.id.menu_restoreBtn).isEnabled());

        tap(main, R.id.menu_googlePlaySubscriptionsBtn);
        Intent store = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());
    }

    @Test
    public void aCouponOfTheServerOpensItsProfile() {
        MainActivity main = menuPage(R.id.menu_couponBtn);
        type(main, R.id.coupon_editText, "WINTER1");
        tap(main, R.id.coupon_sendBtn);
        answer(text(R.string.coupon_failed_too_short), BUTTON_NEGATIVE);
        type(main, R.id.coupon_editText, "SOMMER2026");
        tap(main, R.id.coupon_sendBtn);
        // A code of sufficient length that the server does not accept fails, and document 1001
        // stays locked.
        answer(text(R.string.coupon_failed), BUTTON_NEGATIVE);
        Document city = App.get().getIssueManager().findDocument(1001);
        assertFalse(App.get().getAccessManager().hasAccess(city));

        tap(main, R.id.menu_couponBtn);   // the failed code closed the page
        type(main, R.id.coupon_editText, "MAI+2027");
        tap(main, R.id.coupon_sendBtn);
        answer(text(R.string.coupon_success), BUTTON_NEGATIVE);
        assertTrue(App.get().getAccessManager().hasAccess(city));
    }

    @Test
    public void aCustomerIdIsRegisteredMailedAndUnregistered() {
        MainActivity main = menuPage(R.id.menu_appIdBtn);
        type(main, R.id.appid_editText, "123456789");
        tap(main, R.id.appid_registerButton);
        // Nine characters are rejected as too short, twelve are accepted.
        answer(text(R.string.settAppIdEnterIdTooShort), BUTTON_NEGATIVE);
        type(main, R.id.appid_editText, "1234567890AB");
        tap(main, R.id.appid_registerButton);
        answer(text(R.string.settAppIdDeviceRegisterSuccess), BUTTON_NEGATIVE);
        assertEquals("1234567890AB", ((TextView) main.findViewById(R.id.appid_appIdTextView)).getText().toString());
        assertEquals("1234567890AB", AppSettings.getInstance().getCustomerId());

        tap(main, R.id.appid_sendEmailButton);
        Intent mail = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1234567890AB"));

        // Both unregister actions ask for confirmation first (positive button), then report
        // success; after the single-device one the stored id is cleared.
        tap(main, R.id.appid_unregisterAllButton);
        answer(text(R.string.settAppIdSureUnregisterAllDevices), BUTTON_POSITIVE);
        answer(text(R.string.settAppIdUnregisterAllDevicesSuccess), BUTTON_NEGATIVE);
        tap(main, R.id.appid_unregisterButton);
        answer(text(R.string.settAppIdSureUnregisterDevice), BUTTON_POSITIVE);
        answer(text(R.string.settAppIdUnregisterDeviceSuccess), BUTTON_NEGATIVE);
        assertNull(AppSettings.getInstance().getCustomerId());
        // The first key check the server recorded carries the registered id as key.
        assertTrue(requests("POST /appid/checkkey").get(0).contains("key=1234567890AB"));
    }

    @Test
    public void feedbackGoesToTheConfiguredAddressOrSaysThereIsNoMailApp() {
        MainActivity main = menuPage(R.id.menu_feedbackBtn);
        // Opening feedback starts the mail intent at once, with no page in between, addressed to
        // the configured recipient.
        Intent mail = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"leserservice@oblelia.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With checkActivities(true) Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, as on a device without a mail app; the app must then show the
        // NoEmail dialog instead.
        shadowOf(App.get()).checkActivities(true);
        tap(main, R.id.mainTopBar_menuBtn);
        tap(main, R.id.menu_feedbackBtn);
        answer(text(R.string.NoEmail), BUTTON_NEUTRAL);
    }

    @Test
    public void afterTenMinutesOfUseTheRatingPromptLeadsToTheStore() {
        // Seeds the rating preferences as if this version had already run: spTimeRunningStart
        // counts use in milliseconds, 10 × 60 × 1000 = 600000, ten minutes, stored beside the
        // current version code.
        App.get().getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE).edit()
                .putInt("spAppVersion", AppSettings.getAppVersionCode(App.get()))
                .putLong("spTimeRunningStart", 10 * 60 * 1000L).commit();
        StandIn.launch();
        // Accepting the first question leads to the second, whose positive button opens the store
        // page of this package.
        answer(text(R.string.ratingDialog1Title), BUTTON_POSITIVE);
        answer(text(R.string.ratingDialog2Msg), BUTTON_POSITIVE);
        Intent store = shadowOf(App.get()).getNextStartedActivity();
        assertEquals("market://details?id=de.oblelia.epaper", store.getDataString());
    }

    @Test
    public void timeInTheBackgroundDoesNotCountForTheRatingPrompt() throws InterruptedException {
        MainActivity main = StandIn.launch();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);   // the user leaves the app
        SharedPreferences rating = App.get().getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE);
        rating.edit().putLong("spTimeRunningStart", 10 * 60 * 1000L).commit();   // ten minutes of use
        // Six seconds pass while paused: the stored 600000 ms must stay unchanged and no prompt
        // may appear, so paused time neither counts nor triggers the prompt.
        Thread.sleep(6000);
        assertEquals(10 * 60 * 1000L, rating.getLong("spTimeRunningStart", 0));
        assertNotEquals(text(R.string.ratingDialog1Title), StandIn.dialogText());
        // Only after resuming does the prompt appear; declining it leads to the feedback question.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        answer(text(R.string.ratingDialog1Title), BUTTON_NEGATIVE);
        answer(text(R.string.ratingDialog3Msg), BUTTON_NEGATIVE);   // no feedback either
    }
}
