/*
 * Runs ConnectTask and PageLoadTask against the server after the app's first load has finished,
 * waiting for their callbacks. Connecting the second profile's latest document must grant access
 * to it and post evDocAccessUpdated. Loading the first profile's "impressum" page must give a
 * successful result with its title.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;

import de.oblelia.epaper.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The account sync and page tasks against the server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Before
    public void load() {
        // Each test needs the profiles and documents the app's first load provides, so it waits
        // for that load first.
        StandIn.awaitInit();
    }

    @Test
    public void connectingADocumentsAccountUnlocksIt() {
        Profile north = App.get().getIssueManager().getProfiles().get(1);
        Document doc = north.getLatestDocument();
        assertFalse(App.get().getAccessManager().hasAccess(doc));
        List<String> events = new ArrayList<>();
        EventReceiver receiver = (e, d) -> events.add(e);   // the bus holds receivers weakly
        EventBus.register("evDocAccessUpdated", receiver);
        List<Object> connected = new ArrayList<>();
        new ConnectTask(doc, "arg", false, new ConnectListener() {
            @Override
            public void onConnected(Document document, Object arg) {
                connected.add(arg);
            }

            @Override
            public void onConnectFailed(Document document, Object arg, boolean failed) {
                connected.add("failed " + failed);
            }
        }).execute();
        // Waits for both the listener's callback and the bus event, which can come in either
        // order.
        StandIn.await(() -> !connected.isEmpty() && !events.isEmpty());
        // Exactly one success callback and no failure callback, which would have added a "failed"
        // entry instead.
        assertEquals(List.of("arg"), connected);
        assertTrue(App.get().getAccessManager().hasAccess(doc));
        // Uses receiver at the end so the local stays reachable until the event has arrived.
        assertNotNull(receiver);
    }

    @Test
    public void aProfilePageIsLoaded() {
        List<ServerApi.Result<ServerApi.PageData>> pages = new ArrayList<>();
        Profile city = App.get().getIssueManager().getProfiles().get(0);
        // The page name goes into execute(), and the result arrives in pages through the callback.
        new PageLoadTask(city, null, pages::add).execute("impressum");
        StandIn.await(() -> !pages.isEmpty());
        assertTrue(pages.get(0).success);
        assertEquals("Impressum", pages.get(0).data.title);
    }
}
