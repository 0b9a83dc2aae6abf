package com.obnomex.p4p.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.AppState;

import de.oblelia.epaper.R;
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
import java.util.List;

/** J71: the web login of the configuration's SSO section: login page, redirect with the customer's ids. */
@RunWith(RobolectricTestRunner.class)
public class SsoTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Before
    public void load() {
        StandIn.awaitInit();
    }

    private static AppState stateWithSso() throws Exception {
        JSONObject config = new JSONObject(App.get().getAppState().getConfigJson().toString());
        config.put("sections", new JSONObject().put("SSO", new JSONObject()
                .put("baseUrl", "http://sso.example/").put("login", "login").put("logout", "status/{udid}/{p4pssoId}")));
        return new AppState(config, App.get().getAppState().getContentJson());
    }

    @Test
    public void withoutAnSsoSectionThereIsNoWebLogin() {
        assertNull(App.get().getSsoManager());
    }

    @Test
    public void theWebLoginStoresTheCustomerAndCloses() throws Exception {
        App.get().setCurrentState(stateWithSso());
        SsoManager sso = App.get().getSsoManager();
        assertNotNull(sso);
        assertEquals("http://sso.example/login", sso.getLoginUrl());
        assertFalse(sso.isLoggedIn());

        Intent intent = new Intent(App.get(), SSOWebViewActivity.class)
                .putExtra("EXTRA_TITLE", "Anmelden").putExtra("EXTRA_ENTRY_POINT", "login");
        SSOWebViewActivity activity = Robolectric.buildActivity(SSOWebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("http://sso.example/login", shadowOf(web).getLastLoadedUrl());

        List<Object> events = new ArrayList<>();
        EventReceiver receiver = (e, d) -> events.add(d);
        EventBus.register("evSsoStateChanged", receiver);
        assertFalse(activity.webViewClient.shouldOverrideUrlLoading(web, "http://sso.example/form"));
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(web, "http://sso.example/webview/1234567890AB/anna/tok1"));
        assertTrue(activity.isFinishing());
        StandIn.await(() -> !events.isEmpty());
        assertEquals("1234567890AB", AppSettings.getInstance().getCustomerId());
        assertEquals("anna", AppSettings.getInstance().getAccountName());
        assertEquals("tok1", App.get().getDeviceInfo().getAppToken());
        assertTrue(sso.isLoggedIn());
        assertNotNull(receiver);
    }
}
