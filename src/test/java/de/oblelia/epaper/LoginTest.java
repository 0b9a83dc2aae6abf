/*
 * Robolectric tests of the subscription login against StandIn's account service. Each test
 * launches MainActivity, fills in the login page and answers the dialog that follows, found by its
 * expected text. Results are checked three ways: menu views, the access manager's verdict on
 * specific documents, and request counts recorded by StandIn before and after an action.
 * LoginResult keeps active logins in a process-wide list, so the @After step clears them between
 * tests. Two tests briefly change StandIn's data files, config.json and users.json, and put them
 * back in finally blocks, so later tests see unchanged data.
 */
package de.oblelia.epaper;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static de.oblelia.epaper.StandIn.answer;
import static de.oblelia.epaper.StandIn.requests;
import static de.oblelia.epaper.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.LoginResult;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import lib.billing.store.AccountManager;

/** The subscription login from the menu against the stand-in's account service. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Started once for the class; the data files some tests move or rewrite live under
     * StandIn.data().
     */
    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    /** Logins are kept in a list of the process; each test starts without one. */
    @After
    public void endLogins() {
        // Ends every active login; otherwise a login from one test would still grant access in the
        // next.
        for (LoginResult l : LoginResult.getActiveLogins()) l.clearLogin();
        StandIn.await(() -> true);
    }

    /**
     * Looks up the document by id in the issue manager and asks the access manager whether the
     * current logins open it.
     */
    private static boolean access(int id) {
        Document doc = App.get().getIssueManager().findDocument(id);
        return App.get().getAccessManager().hasAccess(doc);
    }

    /**
     * Formats a string resource with arguments, so dialog texts can be matched as the app shows
     * them, e.g. login_invalid_auto_logged_out with 401.
     */
    private static String text(int id, Object... args) {
        return App.get().getString(id, args);
    }

    /** Opens the menu's login page and sends user and password. */
    private static void logIn(MainActivity main, String user, String password) {
        // Opens the menu, then its login page; the two fields are set directly rather than typed.
        tap(main, R.id.mainTopBar_menuBtn);
        tap(main, R.id.menu_loginBtn);
        ((TextView) main.findViewById(R.id.login_loginEditText)).setText(user);
        ((TextView) main.findViewById(R.id.login_passwordEditText)).setText(password);
        tap(main, R.id.login_loginBtn);
    }

    @Test
    public void aSubscriberLogsInAndMenuAndAccessFollow() {
        MainActivity main = StandIn.launch();
        // Document 1001 is closed before login; afterwards, access follows the account's edition
        // and tickets.
        assertFalse(access(1001));
        logIn(main, "anna@example.org", "geheim1");
        // The success dialog is found by its message and dismissed with its negative button.
        answer(text(R.string.login_success), BUTTON_NEGATIVE);

        assertEquals(View.GONE, main.findViewById(R.id.menu_loginBtn).getVisibility());
        assertEquals("Angemeldet als anna@example.org",
                ((TextView) main.findViewById(R.id.menu_loggedUserStatus)).getText().toString());
        assertTrue(access(1001));    // her edition "stadt"
        assertTrue(access(3001));    // the magazine of her edition
        assertTrue(access(2001));    // a single ticket of the Nord edition
        assertFalse(access(2002));   // Nord without a ticket
        // The last token request must be a password grant for the entered user, with the @
        // form-encoded as %40.
        String token = requests("POST /abo/oauth/token").get(requests("POST /abo/oauth/token").size() - 1);
        assertTrue(token, token.contains("grant_type=password") && token.contains("username=anna%40example.org"));
    }

    @Test
    public void wrongPasswordNoSubscriptionAndTooManyDevicesAreRefused() {
        MainActivity main = StandIn.launch();
        // Three accounts are refused in turn on the same page. A wrong password and an account
        // with no subscription both give login_invalid; too many devices gives its own message.
        logIn(main, "anna@example.org", "falsch");
        answer(text(R.string.login_invalid), BUTTON_NEGATIVE);
        ((TextView) main.findViewById(R.id.login_loginEditText)).setText("ben@example.org");
        ((TextView) main.findViewById(R.id.login_passwordEditText)).setText("geheim2");
        tap(main, R.id.login_loginBtn);
        answer(text(R.string.login_invalid), BUTTON_NEGATIVE);
        ((TextView) main.findViewById(R.id.login_loginEditText)).setText("clara@example.org");
        ((TextView) main.findViewById(R.id.login_passwordEditText)).setText("geheim3");
        tap(main, R.id.login_loginBtn);
        answer(text(R.string.login_failed_too_many_users), BUTTON_NEGATIVE);

        // After the refusals no login is active, nothing is open, and the button can be used
        // again.
        assertTrue(LoginResult.getActiveLogins().isEmpty());
        assertFalse(access(1001));
        assertTrue(main.findViewById(R.id.login_loginBtn).isEnabled());

        tap(main, R.id.login_remindBtn);   // forgot the password: the server's page
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("bigPopup");
        // The page opened in the bigPopup fragment is the server URL with pages/passwort appended.
        assertEquals(App.get().getServerUrl() + "pages/passwort", page.getArguments().getString("extraUrl"));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)   // the app starts in the test, after the configuration went
    public void tooManyDevicesIsToldAlsoAfterAStartWithoutConfiguration() throws IOException {
        // config.json is moved aside before the application exists, so the app starts without a
        // configuration. The finally block moves it back even when the start throws.
        File config = new File(StandIn.data(), "config.json"), away = new File(StandIn.data(), "config.away");
        Files.move(config.toPath(), away.toPath());   // the server gives no configuration at start
        MainActivity main;
        try {
            // With LazyApplication on, this call is what creates the application.
            RuntimeEnvironment.getApplication();   // the app starts: its start fails
            OnboardingFragment.markOnboardingShown();
            // Cleared before the activity is built, so its setup sees no pending tracking message.
            BaseApp.getInstance().getAnalyticsTracker().setTrackingMessagePending(false);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until the app no longer reports its init as pending, so the failed start has
            // settled before the login.
            StandIn.await(() -> !App.get().isInitPending(false));
        } finally {
            Files.move(away.toPath(), config.toPath());
        }
        // The app has no state after the failed start, yet the too-many-devices refusal must still
        // reach the user.
        assertNull(App.get().getAppState());
        logIn(main, "clara@example.org", "geheim3");
        answer(text(R.string.login_failed_too_many_users), BUTTON_NEGATIVE);
    }

    @Test
    public void theKioskButtonLogsInThroughTheMenuAndOutAfterConfirm() {
        MainActivity main = StandIn.launch();
        TextView kioskButton = main.findViewById(R.id.kiosk_loginButton);
        tap(main, R.id.kiosk_loginButton);   // no login: the menu's login page
        ((TextView) main.findViewById(R.id.login_loginEditText)).setText("anna@example.org");
        ((TextView) main.findViewById(R.id.login_passwordEditText)).setText("geheim1");
        tap(main, R.id.login_loginBtn);
        answer(text(R.string.login_success), BUTTON_NEGATIVE);
        assertEquals(text(R.string.kiosk_logout_button), kioskButton.getText().toString());
        // Revokes are counted before logout, which must add exactly one.
        int revokes = requests("POST /abo/oauth/revoke").size();

        tap(main, R.id.kiosk_loginButton);
        // With a login active the kiosk button logs out, once the logout_question dialog is
        // confirmed with its positive button.
        answer(text(R.string.logout_question), BUTTON_POSITIVE);
        // Logout finishes asynchronously; the menu's login button showing again marks its end.
        StandIn.await(() -> main.findViewById(R.id.menu_loginBtn).getVisibility() == View.VISIBLE);
        assertEquals(revokes + 1, requests("POST /abo/oauth/revoke").size());
        assertEquals(View.GONE, main.findViewById(R.id.logout_container).getVisibility());
        assertEquals(text(R.string.kiosk_login_button), kioskButton.getText().toString());
        assertFalse(access(1001));
    }

    @Test
    public void theStoredLoginComesBackAndEndsWithAMessageWhenTheServiceForgetsIt() throws IOException {
        MainActivity main = StandIn.launch();
        logIn(main, "anna@example.org", "geheim1");
        answer(text(R.string.login_success), BUTTON_NEGATIVE);
        // The login is stored as login-0.state under files/logins. It is read as ISO-8859-1 so any
        // bytes decode, and it must hold the user but not the password.
        File state = new File(new File(App.get().getFilesDir(), "logins"), "login-0.state");
        String stored = new String(Files.readAllBytes(state.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(stored.contains("anna@example.org") && !stored.contains("geheim1"));

        // What the app does at its next start (BaseApp.restoreLogins), then its re-check.
        LoginResult restored = BaseApp.getInstance().createAboAction();
        assertTrue(restored.restore());
        assertEquals("anna@example.org", ((ExternalAboManager) restored).getUsername());
        File users = new File(StandIn.data(), "users.json");
        String original = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
        try {
            // Renaming the user in users.json makes the service forget the stored login, so the
            // re-check is refused with 401 and the app logs out.
            Files.write(users.toPath(), original.replace("anna@example.org", "anna.alt@example.org").getBytes(StandardCharsets.UTF_8));
            int tokens = requests("POST /abo/oauth/token").size();
            // Runs the re-check of the restored login directly, with null as the task's second
            // argument.
            new LoginTask(restored, null).execute((Void) null);
            answer(text(R.string.login_invalid_auto_logged_out, 401), BUTTON_POSITIVE);
            assertEquals(tokens, requests("POST /abo/oauth/token").size());   // the stored token, no password
        } finally {
            Files.write(users.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        // The refusal ends the login and deletes its state file.
        assertFalse(restored.isActive());
        assertFalse(state.exists());
    }

    @Test
    public void aStorePurchaseIsReportedToTheServiceAtLogin() {
        MainActivity main = StandIn.launch();
        Document issue = App.get().getIssueManager().findDocument(1001);
        // Marks the single-issue product as bought in AccountManager before the buy popup opens.
        AccountManager.getInstance().markBought("de.oblelia.epaper.single");
        tap(main, R.id.issue_buyButton);
        View buy = main.getSupportFragmentManager().findFragmentByTag("bigPopup").getView().findViewById(R.id.buy_singleIssueButton);
        StandIn.await(buy::isEnabled);
        buy.performClick();
        // The purchase is done once 1001 is open and the popup has closed.
        StandIn.await(() -> access(1001) && main.getSupportFragmentManager().findFragmentByTag("bigPopup") == null);

        // The login that follows must report the earlier store purchase in a sync POST, counted
        // from here.
        int syncs = requests("POST /abo/payments/sync").size();
        logIn(main, "anna@example.org", "geheim1");
        answer(text(R.string.login_success), BUTTON_NEGATIVE);
        StandIn.await(() -> requests("POST /abo/payments/sync").size() > syncs);
        String sync = requests("POST /abo/payments/sync").get(syncs);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(issue.getReleaseDate());
        // The product id is rz_epaper_stadt_ plus the issue's release day as yyyyMMdd, and
        // abo_duration is 86400 seconds, one day.
        assertTrue(sync, sync.contains("\"product_id\":\"rz_epaper_stadt_" + day + "\"") && sync.contains("\"abo_duration\":86400"));
    }
}
