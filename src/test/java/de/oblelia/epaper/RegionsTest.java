/*
 * Checks how IssueCategoryFilter splits the server's profiles into visible regions, magazines and
 * brochures, which region it treats as selected, and which supplements it links to an issue. Each
 * test gets a new filter, and load() fills it with updateRegions only after StandIn.awaitInit,
 * when the app state from the server exists.
 */
package de.oblelia.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The server's profiles sorted into regions, magazines and brochures; the chosen region. */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    private final IssueCategoryFilter regions = new IssueCategoryFilter();

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Before
    public void load() {
        StandIn.awaitInit();
        regions.updateRegions(App.get().getAppState());
    }

    private static List<String> names(List<Profile> profiles) {
        List<String> names = new ArrayList<>();
        for (Profile p : profiles) names.add(p.getName());
        return names;
    }

    @Test
    public void profilesAreSortedByTheirCategory() {
        // Order and names come from the server data StandIn copies; the default region here is the
        // first visible one.
        assertEquals(List.of("Stadtausgabe", "Kreisausgabe Nord"), names(regions.getVisibleRegions()));
        assertEquals(List.of("Wochenmagazin"), names(regions.getMagazineRegions()));
        assertEquals(List.of("Prospekte"), names(regions.getBrochureRegions()));
        assertEquals("Stadtausgabe", regions.getDefaultRegion().getName());
    }

    @Test
    public void theChosenRegionIsKeptAndAnnounced() {
        // Before any choice, the selected region is the very default object, not an equal copy.
        assertSame(regions.getDefaultRegion(), regions.getSelectedRegion());
        List<Object> announced = new ArrayList<>();
        EventBus.register("evRegionChanged", (e, data) -> announced.add(data));
        Profile north = regions.getVisibleRegions().get(1);
        regions.saveSelectedRegion(north);
        // The event arrives later, so it is awaited; its data is the chosen Profile itself.
        StandIn.await(() -> !announced.isEmpty());
        assertSame(north, regions.getSelectedRegion());
        assertSame(north, announced.get(0));
    }

    @Test
    public void aStoredRegionCountsByItsWholeNameInAnyCaseAndAGoneOneMatchesNoIssue() {
        // A stored code matching the whole name in another case still selects the region:
        // STADTAUSGABE matches Stadtausgabe.
        App.getPrefsEditor().putString("selectedRegionCode", "STADTAUSGABE").commit();
        assertTrue(regions.isSelectedRegion(regions.getDefaultRegion()));
        Document north = regions.getRegionIssues(regions.getVisibleRegions().get(1)).get(0);
        // A stored name that no listed profile has makes findMatchingIssue return null for any
        // issue.
        App.getPrefsEditor().putString("selectedRegionCode", "Altausgabe").commit();   // not in the listing any more
        assertNull(regions.findMatchingIssue(north));
    }

    @Test
    public void supplementsBelongToTheIssuesTheyHadAppearedBy() {
        List<Document> city = regions.getRegionIssues(regions.getDefaultRegion());
        // The counts follow the server data: the first city issue has two magazines and one
        // brochure, the second none, the third one magazine.
        assertEquals(2, regions.getMagazineIssues(city.get(0)).size());
        assertEquals(1, regions.getMagazineIssues(city.get(2)).size());
        assertEquals(1, regions.getBrochureIssues(city.get(0)).size());
        assertEquals(0, regions.getBrochureIssues(city.get(1)).size());
    }
}
