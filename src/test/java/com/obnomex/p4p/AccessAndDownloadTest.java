package com.obnomex.p4p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;

import de.oblelia.epaper.IssueCategoryFilter;
import de.oblelia.epaper.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** J45, J48 (model): the trial. Downloads and purchases: com.obnomex.epaper.OpenIssueTest. */
@RunWith(RobolectricTestRunner.class)
public class AccessAndDownloadTest {

    private List<Document> city;

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Before
    public void load() {
        StandIn.awaitInit();
        city = App.get().getIssueManager().getProfiles().get(0).getDocuments();
    }

    @Test
    public void aGrantedTrialOpensTheProfileForItsDays() {
        IssueCategoryFilter regions = new IssueCategoryFilter();
        regions.updateRegions(App.get().getAppState());
        List<String> finished = new ArrayList<>();
        EventReceiver receiver = (e, d) -> finished.add(e);    // the bus holds receivers weakly
        EventBus.register("evProbeAboFinished", receiver);
        Profile magazine = null;
        for (Profile p : App.get().getIssueManager().getProfiles()) if (regions.isMagazine(p)) magazine = p;

        regions.checkSubscriptions(App.get().getPurchaseManager());
        StandIn.await(() -> !finished.isEmpty());
        assertTrue(regions.isPraCheckDone());
        assertTrue(regions.consumePraMessage());
        assertTrue(App.get().getAccessManager().hasAccess(city.get(0)));
        assertFalse(App.get().getAccessManager().hasAccess(city.get(1)));
        assertFalse(App.get().getAccessManager().hasAccess(magazine.getLatestDocument()));
        assertNotNull(receiver);
    }
}
