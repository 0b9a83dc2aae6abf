package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.PurchaseManager;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** J14, J16, J45, J48 (model): who may read an issue, its download, and the trial. */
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

    private Document free() {
        for (Document d : city) if (d.isFree()) return d;
        throw new AssertionError("no free issue");
    }

    @Test
    public void aFreeIssueIsDownloadedWithProgressAndStored() {
        Document doc = free();
        assertTrue(App.get().getAccessManager().hasAccess(doc));
        ZipDownload download = App.get().getDownload(doc);
        List<Integer> states = new ArrayList<>();
        EventBus.register(download.getEventName(), (e, d) -> states.add(((ZipDownload) d).getState()));

        assertTrue(App.get().startDownload(doc));
        assertFalse(App.get().startDownload(doc));
        StandIn.await(() -> download.getState() == ZipDownload.DONE && states.contains(ZipDownload.DONE));
        assertEquals(100, download.getProgress(100));
        assertTrue(new File(download.getTargetDir(), "index.json").isFile());
        assertEquals(doc.getPageCount(), download.listFiles("page_", ".pdf").length);

        download.remove();
        assertEquals(ZipDownload.NONE, download.getState());
    }

    @Test
    public void aPaidIssueNeedsAPurchase() {
        Document paid = city.get(0);
        assertFalse(paid.isFree());
        assertFalse(App.get().getAccessManager().hasAccess(paid));
        assertFalse(App.get().startDownload(paid));
        assertEquals(ZipDownload.NONE, App.get().getDownload(paid).getState());

        App.get().getPurchaseManager().add(new PurchaseManager.IssuePurchase(paid.getProductId(), paid.getId(), paid.getDate()));
        assertTrue(App.get().getAccessManager().hasAccess(paid));
        assertFalse(App.get().getAccessManager().hasAccess(city.get(1)));
    }
}
