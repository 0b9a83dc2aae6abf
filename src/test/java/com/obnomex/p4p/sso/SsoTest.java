/*
 * Runs the web login of SSOWebViewActivity against the server. The login page is loaded, its form
 * is posted as a browser would, and the app's redirect address sso/webview/customer/account/token
 * is handed to the activity's WebViewClient. That redirect stores customer id, account name and
 * app token and closes the screen, after which a GET to sso/status/ checks the session.
 * evSsoStateChanged is posted for each change, and the test counts those events.
 */
package com.obnomex.p4p.sso;

import static de.oblelia.epaper.StandIn.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.util.RequestHelper;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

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

/** The web login of the configuration's SSO section: the redirect stores the ids, closing checks the session. */
@RunWith(RobolectricTestRunner.class)
public class SsoTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    /**
     * Starts the login screen with its title and builds the activity from the intent that
     * Robolectric recorded.
     */
    private static SSOWebViewActivity open() {
        SSOWebViewActivity.start(App.get(), "Anmelden");
        Intent started = shadowOf(App.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SSOWebViewActivity.class, started).setup().get();
    }

    @Test
    public void theWebLoginStoresTheCustomerAndTheSessionIsCheckedWhenItCloses() {
        StandIn.awaitInit();
        List<Object> events = new ArrayList<>();
        EventReceiver receiver = (e, d) -> events.add(d);
        EventBus.register("evSsoStateChanged", receiver);
        SSOWebViewActivity login = open();
        WebView web = login.findViewById(R.id.webView);
        String page = App.get().getServerUrl() + "sso/login";
        // The screen opens on the server's sso/login page and shows the title it was started with.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("Anmelden", ((TextView) login.findViewById(R.id.webViewTitleTextView)).getText().toString());

        // The page's form, as the browser sends it; the server answers with the app's redirect.
        Map<String, String> form = new HashMap<>();
        form.put("customerId", "1234567890AB");
        // The form carries the device's client id along with the customer id.
        form.put("udid", App.get().getDeviceInfo().getClientId());
        RequestHelper.post(page, form);
        // Returning true means the app takes the redirect itself instead of loading it in the
        // page.
        assertTrue(login.webViewClient.shouldOverrideUrlLoading(web, App.get().getServerUrl() + "sso/webview/1234567890AB/anna.beispiel/tok1"));
        assertTrue(login.isFinishing());
        StandIn.await(() -> events.size() == 2);   // logged in; the session holds
        assertEquals("1234567890AB", AppSettings.getInstance().getCustomerId());
        assertEquals("anna.beispiel", AppSettings.getInstance().getAccountName());
        assertEquals("tok1", App.get().getDeviceInfo().getAppToken());
        // The last status request ends with the stored account name.
        assertTrue(requests("GET /sso/status/").get(requests("GET /sso/status/").size() - 1).endsWith("/anna.beispiel"));

        // A login the server does not know ends when the screen closes.
        SSOWebViewActivity again = open();
        again.webViewClient.shouldOverrideUrlLoading(web, App.get().getServerUrl() + "sso/webview/1234567890AB/fremd/tok2");
        // An account the server does not know brings two more events and leaves no account name
        // stored.
        StandIn.await(() -> events.size() == 4 && AppSettings.getInstance().getAccountName() == null);
        assertNull(AppSettings.getInstance().getAccountName());

        // A link to another site whose path holds webview/ is an ordinary page: it logs nobody in.
        SSOWebViewActivity other = open();
        // Returning false means the address is not the server's own, so the page loads as usual.
        assertFalse(other.webViewClient.shouldOverrideUrlLoading(web, "https://hilfe.example.org/webview/1234567890AB/anna.beispiel"));
        assertNull(AppSettings.getInstance().getAccountName());
    }
}
