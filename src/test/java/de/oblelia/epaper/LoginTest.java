package de.oblelia.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.p4p.model.PurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** J42-J46: subscription login against the stand-in's account service, access, state, logout, payment sync. */
@RunWith(RobolectricTestRunner.class)

public class LoginTest {

    private static PublisherServer server;

    @BeforeClass
    public static void server() throws IOException {
        server = StandIn.start();
    }

    @Before
    public void load() {
        StandIn.awaitInit();
    }

    @After
    public void endLogins() {
        for (LoginResult l : LoginResult.getActiveLogins()) l.clearLogin();
        StandIn.await(() -> true);
    }

    private static Document doc(int id) {
        return App.get().getIssueManager().findDocument(id);
    }

    private static List<String> requests(String prefix) {
        List<String> out = new ArrayList<>();
        for (String r : server.requests()) if (r.startsWith(prefix)) out.add(r);
        return out;
    }

    @Test
    public void aSubscriberLogsInAndGetsTheEditionsAndTickets() {
        List<Object> changes = new ArrayList<>();
        EventReceiver receiver = (e, d) -> changes.add(d);   // the bus holds receivers weakly
        EventBus.register("evLoginStateChanged", receiver);
        int tokenCalls = requests("POST /abo/oauth/token").size();

        ExternalAboManager anna = (ExternalAboManager) BaseApp.getInstance().createAboAction("anna@example.org", "geheim1");
        assertFalse(App.get().getAccessManager().hasAccess(doc(1001)));
        assertEquals(LoginResult.LoginStatus.VALID, anna.checkLogin());

        assertEquals(List.of(anna), LoginResult.getActiveLogins());
        assertEquals("anna@example.org", anna.getUsername());
        assertTrue(App.get().getAccessManager().hasAccess(doc(1001)));   // edition "stadt"
        assertTrue(App.get().getAccessManager().hasAccess(doc(1004)));
        assertTrue(App.get().getAccessManager().hasAccess(doc(2001)));   // single ticket
        assertFalse(App.get().getAccessManager().hasAccess(doc(2002)));  // Nord without ticket
        assertEquals(1, anna.getAccessProductIds(doc(1001)).length);
        assertTrue(anna.getAccessProductIds(doc(1001))[0].startsWith("MOLErasmoAbo.1."));

        List<String> token = requests("POST /abo/oauth/token");
        assertEquals(tokenCalls + 1, token.size());
        String form = token.get(token.size() - 1);
        assertTrue(form, form.contains("grant_type=password") && form.contains("client_id=epaper-android")
                && form.contains("username=anna%40example.org") && form.contains("device_id="));
        assertFalse(requests("GET /abo/entitlements/products").isEmpty());
        assertFalse(requests("GET /abo/entitlements/tickets").isEmpty());

        StandIn.await(() -> changes.contains(anna));
        assertNotNull(receiver);
    }

    @Test
    public void aUserWithoutEntitlementOrWithAWrongPasswordIsNotLoggedIn() {
        ExternalAboManager ben = new ExternalAboManager("ben@example.org", "geheim2");
        assertEquals(LoginResult.LoginStatus.INVALID, ben.checkLogin());
        assertEquals(200, ben.getLastResponseCode());
        assertFalse(ben.isActive());

        ExternalAboManager wrong = new ExternalAboManager("anna@example.org", "falsch");
        assertEquals(LoginResult.LoginStatus.INVALID, wrong.checkLogin());
        assertEquals(401, wrong.getLastResponseCode());
        assertTrue(LoginResult.getActiveLogins().isEmpty());
        assertFalse(App.get().getAccessManager().hasAccess(doc(1001)));
    }

    @Test
    public void tooManyDevicesIsReportedAs423() {
        ExternalAboManager clara = new ExternalAboManager("clara@example.org", "geheim3");
        List<LoginResult.LoginStatus> done = new ArrayList<>();
        new LoginTask(clara, new LoginTask.LoginCallback() {
            @Override
            public void onLoginStarted(LoginResult result) {
                assertSame(clara, result);
            }

            @Override
            public void onLoginFinished(LoginResult.LoginStatus status, LoginResult result) {
                done.add(status);
            }
        }).execute((Void) null);
        StandIn.await(() -> !done.isEmpty());
        assertEquals(List.of(LoginResult.LoginStatus.INVALID), done);
        assertEquals(423, clara.getLastResponseCode());
        assertFalse(clara.isActive());
    }

    @Test
    public void theLoginIsStoredWithoutPasswordAndRestored() throws IOException {
        ExternalAboManager anna = new ExternalAboManager("anna@example.org", "geheim1");
        assertEquals(LoginResult.LoginStatus.VALID, anna.checkLogin());
        File state = new File(new File(App.get().getFilesDir(), "logins"), "login-0.state");
        assertTrue(state.isFile());
        String bytes = new String(Files.readAllBytes(state.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(bytes.contains("anna@example.org"));
        assertFalse(bytes.contains("geheim1"));

        setActiveOff(anna);
        ExternalAboManager restored = new ExternalAboManager();
        assertTrue(restored.restore());
        assertTrue(restored.isActive());
        assertEquals("anna@example.org", restored.getUsername());
        assertTrue(App.get().getAccessManager().hasAccess(doc(1001)));
        assertTrue(App.get().getAccessManager().hasAccess(doc(2001)));
        assertFalse(restored.needsRecheck());

        // A re-check of the restored login needs no password: it uses its token.
        int tokenCalls = requests("POST /abo/oauth/token").size();
        assertEquals(LoginResult.LoginStatus.VALID, restored.checkLogin());
        assertEquals(tokenCalls, requests("POST /abo/oauth/token").size());
    }

    /** Takes a login out of the active list without touching its stored state (a new start). */
    private static void setActiveOff(LoginResult login) {
        new LoginResult(0, false) {
            {
                setActive(login, false);
            }

            @Override
            protected LoginStatus verifyLogin() {
                return LoginStatus.INVALID;
            }

            @Override
            protected boolean readState(java.io.DataInput input) {
                return false;
            }

            @Override
            protected boolean writeState(java.io.DataOutput output) {
                return false;
            }
        };
    }

    @Test
    public void logoutRevokesTheTokenAndEndsTheAccess() {
        ExternalAboManager anna = new ExternalAboManager("anna@example.org", "geheim1");
        assertEquals(LoginResult.LoginStatus.VALID, anna.checkLogin());
        int revokes = requests("POST /abo/oauth/revoke").size();
        anna.logout();
        StandIn.await(() -> requests("POST /abo/oauth/revoke").size() > revokes && anna.getUsername() == null);
        String revoke = requests("POST /abo/oauth/revoke").get(revokes);
        assertTrue(revoke, revoke.contains("refresh_token=") && revoke.contains("client_secret="));
        assertFalse(anna.isActive());
        assertFalse(App.get().getAccessManager().hasAccess(doc(1001)));
        assertFalse(new File(new File(App.get().getFilesDir(), "logins"), "login-0.state").exists());
    }

    @Test
    public void aLoginTheServiceNoLongerKnowsIsLoggedOut() throws IOException {
        ExternalAboManager anna = new ExternalAboManager("anna@example.org", "geheim1");
        assertEquals(LoginResult.LoginStatus.VALID, anna.checkLogin());
        Robolectric.buildActivity(P4PActivity.class).setup();
        File users = new File(StandIn.data(), "users.json");
        String original = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
        try {
            Files.write(users.toPath(), original.replace("anna@example.org", "anna.alt@example.org").getBytes(StandardCharsets.UTF_8));
            assertEquals(LoginResult.LoginStatus.INVALID, anna.checkLogin());
            assertEquals(401, anna.getLastResponseCode());
        } finally {
            Files.write(users.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(anna.isActive());
        assertFalse(App.get().getAccessManager().hasAccess(doc(1001)));

        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(App.get().getString(R.string.login_invalid_auto_logged_out, 401), message.getText().toString());
    }

    @Test
    public void storePurchasesAreReportedToTheService() {
        Document issue = doc(1002);
        App.get().getPurchaseManager().add(new PurchaseManager.IssuePurchase(issue.getProductId(), issue.getId(), issue.getDate()));
        int syncs = requests("POST /abo/payments/sync").size();
        ExternalAboManager anna = new ExternalAboManager("anna@example.org", "geheim1");
        assertEquals(LoginResult.LoginStatus.VALID, anna.checkLogin());
        StandIn.await(() -> requests("POST /abo/payments/sync").size() > syncs);
        String sync = requests("POST /abo/payments/sync").get(syncs);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(issue.getReleaseDate());
        assertTrue(sync, sync.contains("\"product_id\":\"rz_epaper_stadt_" + day + "\""));
        assertTrue(sync, sync.contains("\"abo_duration\":86400"));
        assertTrue(sync, sync.contains("\"region_id\":1"));
    }
}
