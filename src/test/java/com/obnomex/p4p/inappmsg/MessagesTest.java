package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.model.AppMessages;
import com.obnomex.uilib.InappMessageDialogFragment;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

/** J51-J53, J70: hello/update and in-app messages from the config, the message dialog, the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Before
    public void load() {
        StandIn.awaitInit();
    }

    @Test
    public void helloAndUpdateTextsAreNewUntilShown() {
        AppMessages m = App.get().getAppState().getConfig().getAppMessages();
        assertTrue(m.getHelloText().contains("Willkommen"));
        assertTrue(m.getUpdateText().contains("neue Version"));
        assertTrue(m.hasNewHello());
        m.markHelloShown();
        assertFalse(m.hasNewHello());
        assertTrue(m.hasNewUpdate());
        m.markUpdateShown();
        assertFalse(m.hasNewUpdate());
    }

    @Test
    public void inappMessagesAreNewUntilShownAndParcel() {
        InappMessageManager manager = InappMessageManager.getInstance();
        ArrayList<InappMessage> all = manager.getAllMessages();
        assertEquals(2, all.size());
        assertEquals("HTML", all.get(0).getType());
        assertTrue(all.get(0).getHtml().contains("Vorlesefunktion"));
        assertEquals("PLAIN", all.get(1).getType());
        assertEquals(2, manager.getNewMessages().size());

        manager.markShown(null, all.get(0));
        assertEquals(1, manager.getNewMessages().size());
        assertEquals("m2", manager.getNewMessages().get(0).getId());
        assertEquals(2, manager.getAllMessages().size());

        Parcel p = Parcel.obtain();
        all.get(1).writeToParcel(p, 0);
        p.setDataPosition(0);
        InappMessage back = InappMessage.CREATOR.createFromParcel(p);
        assertEquals(all.get(1).getText(), back.getText());
        assertNull(back.getUrl());
    }

    @Test
    public void theDialogPagesThroughTheMessagesAndMarksThemShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", R.layout.in_app_message_dialog2);
        args.putParcelableArrayList("pendingMessages", InappMessageManager.getInstance().getAllMessages());
        InappMessageDialogFragment dialog = new InappMessageDialogFragment();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "inapp");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = dialog.getView();
        TextView count = root.findViewById(R.id.InAppMsgToolbarCountTxt);
        assertEquals("1 / 2", count.getText().toString());
        WebView web = root.findViewById(R.id.HelloMessageDialog_HelloWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Vorlesefunktion"));

        root.findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
        assertEquals("2 / 2", count.getText().toString());
        TextView text = root.findViewById(R.id.inAppMsgTxt);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().contains("Wochenmagazin"));
        assertTrue(InappMessageManager.getInstance().getNewMessages().isEmpty());

        root.findViewById(R.id.InAppMsgToolbarBtnLeft).performClick();
        assertEquals("1 / 2", count.getText().toString());
    }

    @Test
    public void theInappBrowserShowsThePageWithItsTitle() {
        InappBrowserActivity.checkManifestDeclared(App.get());
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String url = App.get().getServerUrl() + "pages/agb";
        InappBrowserActivity.start(from, url, "AGB", true);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(InappBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("EXTRA_URL"));

        InappBrowserActivity browser = Robolectric.buildActivity(InappBrowserActivity.class, started).setup().get();
        assertEquals("AGB", ((TextView) browser.findViewById(R.id.webViewTitleTextView)).getText().toString());
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

        // Links in message views open here: an http link goes to a new browser screen.
        WebView messageView = new WebView(from);
        InappBrowserActivity.UrlWebViewClient client = InappBrowserActivity.setUrlClient(messageView, "Nachricht", true);
        assertTrue(client.shouldOverrideUrlLoading(messageView, "http://example.org/x"));
        assertFalse(client.shouldOverrideUrlLoading(messageView, "about:blank"));

        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
