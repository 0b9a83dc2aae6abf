/*
 * Launches the app and checks the dialog that InappMessageManager shows for the server
 * configuration's new in-app messages. Two messages are paged with a counter, the first in a
 * WebView and the second as text. Once both are seen none count as new. A link in a message opens
 * InappBrowserActivity on that address, and after a reload of the app no dialog appears again.
 */
package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The new in-app messages of the server's configuration paged in their dialog; its links in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Test
    public void newMessagesArePagedOnceAndTheirLinksOpenTheInappBrowser() {
        MainActivity main = StandIn.launch();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(InappMessageManager.DIALOG_TAG);
        View root = dialog.getView();
        TextView count = root.findViewById(R.id.InAppMsgToolbarCountTxt);
        // The counter reads position / total; here it shows the first of two messages.
        assertEquals("1 / 2", count.getText().toString());
        WebView web = root.findViewById(R.id.HelloMessageDialog_HelloWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Vorlesefunktion"));
        // The right button moves to the next message and updates the counter.
        root.findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
        assertEquals("2 / 2", count.getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.inAppMsgTxt)).getText().toString().contains("Wochenmagazin"));
        // Once shown, both messages no longer count as new.
        assertTrue(InappMessageManager.getInstance().getNewMessages().isEmpty());

        // A link in the message opens the in-app browser on its page.
        String page = App.get().getServerUrl() + "pages/agb";
        // Returning true means the client takes the link itself and starts the browser instead of
        // loading the page in the message.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
        Intent started = shadowOf(App.get()).getNextStartedActivity();
        InappBrowserActivity browser = Robolectric.buildActivity(InappBrowserActivity.class, started).setup().get();
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        // Back in the browser with no page history closes it.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        // The next state of the app brings no message that is new.
        root.findViewById(R.id.HelloMessageDialog_CloseButton).performClick();
        // The dialog is removed in a later step, so the test waits before it reloads.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag(InappMessageManager.DIALOG_TAG) == null);
        App.get().reload();
        StandIn.awaitInit();
        // After the reload no message is new, so the dialog is not added again.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag(InappMessageManager.DIALOG_TAG));
    }
}
