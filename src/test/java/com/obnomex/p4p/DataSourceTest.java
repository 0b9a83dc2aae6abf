/*
 * Runs DataSource loads against the server from StandIn.start(), each with a Text loader that
 * turns the reply into a string. A first load fills the cache under the source's name. A second
 * source with the same name and date counts as up to date at once, loads from the cache, and
 * announces itself through the evP4PDataSourceLoaded event. The file also checks that a second
 * load is refused while one is still reading, and that an address that cannot be requested ends as
 * FAILED_SERVER.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.datasource.DataSource;

import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** Server data is read through a file cache that serves it again while the server is away. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    static class Text extends DataSource.Loader {
        String text;

        @Override
        public void load(long availableBytes, InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            text = out.toString("UTF-8");
        }
    }

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Test
    public void aServerReplyIsCachedAndReadBackFromTheCache() {
        String url = App.get().getServerUrl() + "pages/impressum";
        Date serverDate = new Date();
        // The name "imprint" is what the second source below shares; its request address differs.
        DataSource<Text> fromServer = new DataSource<>("imprint", App.get().getRequestFactory().get(url), serverDate);
        // Before the first load nothing is cached under this name, so the source is not up to
        // date.
        assertFalse(fromServer.isUpToDate());
        assertTrue(fromServer.loadSync(new Text(), false));
        assertEquals(DataSource.LoadState.LOADED_SERVER, fromServer.getState());
        assertTrue(fromServer.isUpToDate());
        String served = fromServer.getData().text;
        assertTrue(served.contains("Impressum"));

        AtomicReference<Object> loaded = new AtomicReference<>();
        EventBus.register("evP4PDataSourceLoaded", (e, source) -> {
            loaded.set(source);
            return true;
        });
        // Same name and date as above, so isUpToDate is true before this source has loaded
        // anything.
        DataSource<Text> fromCache = new DataSource<>("imprint", App.get().getRequestFactory().get(url + "-gone"), serverDate);
        assertTrue(fromCache.isUpToDate());
        fromCache.loadAsync(new Text(), Executors.newSingleThreadExecutor());
        // The event's data is the source that finished, so the wait ends only for this source.
        StandIn.await(() -> loaded.get() == fromCache);
        assertEquals(DataSource.LoadState.LOADED_CACHE, fromCache.getState());
        assertEquals(served, fromCache.getData().text);
    }

    @Test
    public void aLoadIsRefusedWhileTheCacheIsStillRead() throws InterruptedException {
        CountDownLatch reading = new CountDownLatch(1), goOn = new CountDownLatch(1);
        // Counts down reading once the load has started, then blocks until goOn, so the second
        // load below is tried while this one is in progress.
        Text slow = new Text() {
            @Override
            public void load(long availableBytes, InputStream in) {
                reading.countDown();
                try {
                    goOn.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        DataSource<Text> source = new DataSource<>("imprint-slow", App.get().getRequestFactory().get(App.get().getServerUrl() + "pages/impressum"), new Date());
        // loadAsync returns true when the load is accepted and handed to the executor.
        assertTrue(source.loadAsync(slow, Executors.newSingleThreadExecutor()));
        reading.await();
        // Refused, because the first load is still inside slow.load.
        boolean second = source.loadSync(new Text(), false);
        // Released before the assertion so that a failing assertion cannot leave the worker
        // blocked for good.
        goOn.countDown();
        assertFalse(second);
        StandIn.await(() -> source.getState() == DataSource.LoadState.LOADED_CACHE);
        // getData returns the very loader object given to the load that ran.
        assertSame(slow, source.getData());
    }

    @Test
    public void aRequestThatCannotBeMadeEndsTheLoadAsFailed() {
        // an address without its scheme
        DataSource<Text> source = new DataSource<>("imprint-bad", App.get().getRequestFactory().get("127.0.0.1/pages/impressum"), new Date());
        assertFalse(source.loadSync(new Text(), false));
        assertEquals(DataSource.LoadState.FAILED_SERVER, source.getState());
    }
}
