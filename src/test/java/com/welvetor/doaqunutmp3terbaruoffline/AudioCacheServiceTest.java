/*
 * Robolectric tests that drive AudioCacheService the way the platform would: commands arrive
 * through startService, and the test binds to read state directly. The helper services that the
 * service starts in turn are run by the test itself. A local HttpServer provides real downloads,
 * so request counts and file contents can be checked. await ties this together by serving every
 * queued startService intent, idling the main looper so broadcasts and main-thread callbacks
 * arrive, and sleeping so IntentService worker threads can finish. Assertions read only the
 * broadcasts sent under the AudioCache.broadcast. prefix.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra keys and actions are rebuilt from this prefix because the services keep their own
     * constants private.
     */
    private static final String PREFIX = "com.welvetor.doaqunutmp3terbaruoffline.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * The filename the service uses for save and load when no FILENAME_PARAM is given, as the save
     * and stop assertions check.
     */
    private static final String DEFAULT_FILENAME = "com.welvetor.doaqunutmp3terbaruoffline_cache.dat";
    private static final String URI = "http://host/a.mp3";
    /**
     * Served for every path except /page.mp3; downloaded files must match it byte for byte.
     */
    private static final byte[] AUDIO = {73, 68, 51, 4, 0, 0, 0, 0, 0, 10, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps one controller per service class name, so a second command reaches the same instance,
     * as it would with a real started service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts HTTP requests so the tests can show that a cache hit does not fetch again. The
     * handler runs on the server's own thread, which is why the counter is atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /** Serves AUDIO as audio/mpeg, /page.mp3 as text/html and /missing.mp3 as 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and served reads it back to build uris.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Only /missing.mp3 gets 404, and it still sends the AUDIO body as audio/mpeg, so its
            // error must come from the status code alone.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String served(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }

    /** Plays the host: runs a started service's command, creating the service when none runs. */
    private Service serve(Intent intent) throws Exception {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // The first intent is also the one the controller is built with, and create runs
            // onCreate once.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        // Every command, including the first, goes through onStartCommand with flags 0 and start
        // id 1.
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    /** Serves every recorded startService and delivers broadcasts until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // Runs at most 1000 rounds of about 10 ms, roughly ten seconds, before the assertion below
        // fails. Services started while serving are drained in the same round, so chains of
        // started services advance on each pass.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                serve(next);
            }
            // Delivers queued broadcasts and main-thread callbacks such as AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Intent> sent(String action) {
        // Matches the exact action, so DOWNLOADED does not also count
        // FileDownloader.broadcast.DOWNLOADED.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> (PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService startAndBind() throws Exception {
        // ACTION_INIT only gets the service created, and the await waits until serve has built it.
        app.startService(command(AudioCacheService.ACTION_INIT));
        await(() -> running.containsKey(AudioCacheService.class.getName()));
        final Service started = running.get(AudioCacheService.class.getName()).get();
        // Binding calls onBind directly on the running instance. The returned ServiceBinder hands
        // back the same object the commands reach.
        return ((ServiceBinder<AudioCacheService>) started.onBind(command(null))).getService();
    }

    private void stopService() {
        // Destroys and forgets the instance so the next startAndBind builds a new one.
        running.remove(AudioCacheService.class.getName()).destroy();
    }

    @Test
    public void boundServiceReportsStatusChangeToListenerAndByBroadcast() throws Exception {
        final AudioCacheService service = startAndBind();
        final List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        // A single setter call must reach both the listener, synchronously, and a STATUS_CHANGE
        // broadcast whose FILENAME_PARAM extra holds the uri.
        service.setStatus(URI, CacheItem.CacheStatus.QUEUED);

        assertEquals(List.of(URI + " QUEUED"), heard);
        final Intent change = sent("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(URI, change.getStringExtra(AudioCacheService.FILENAME_PARAM));
        // The write created the entry, yet downloaded stays false.
        assertTrue(service.hasItem(URI));
        assertFalse(service.isCached(URI));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(URI).getStatus());
    }

    @Test
    public void downloadFetchesOnceThenAnswersFromCacheUntilOverwrite() throws Exception {
        final AudioCacheService service = startAndBind();
        final List<CacheItem.CacheStatus> statuses = new ArrayList<>();
        service.setListener((uri, status) -> statuses.add(status));
        final String uri = served("/a.mp3");

        app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, uri).putExtra(PREFIX + "extra.AUTOPLAY", true));
        await(() -> sent("DOWNLOADED").size() == 1);

        // The listener sees exactly these three statuses, in this order.
        assertEquals(List.of(CacheItem.CacheStatus.QUEUED, CacheItem.CacheStatus.DOWNLOADING, CacheItem.CacheStatus.DOWNLOADED), statuses);
        final String path = service.getFilePath(uri);
        // The file sits in the cache folder and keeps the .mp3 extension taken from the uri.
        assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        final Intent downloaded = sent("DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra(TO_PATH));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

        // A second request without overwrite is answered from the cache: ALREADY_IN_CACHE, status
        // READY and the same path, with the request count still at 1.
        app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, uri));
        await(() -> sent("ALREADY_IN_CACHE").size() == 1);
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertEquals(path, sent("ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));
        assertEquals(1, requests.get());

        // download returns true when it accepts a request. This one fetches again, so the server
        // sees a second request and the file gets a new path.
        assertTrue(service.download(uri, true, false));
        await(() -> sent("DOWNLOADED").size() == 2);
        assertNotEquals(path, service.getFilePath(uri));
        assertEquals(2, requests.get());

        // An empty uri is refused at once with false.
        assertFalse(service.download("", false, false));
    }

    @Test
    public void downloadOfHtmlOrMissingPageEndsInErrorWithNoFile() throws Exception {
        final AudioCacheService service = startAndBind();
        int errors = 0;
        for (String page : new String[] {"/page.mp3", "/missing.mp3"}) {
            final String uri = served(page);
            // Keeps a running total: the HTML page gives the first ERROR and the 404 the second.
            // The total is copied into a final local so the lambda can use it.
            final int expected = ++errors;

            app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, uri));
            await(() -> sent("ERROR").size() == expected);

            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            // A failed download leaves neither the target nor its .part file behind.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getPartialPath(uri)).exists());
        }
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesCachedFileAndLeavesItemReady() throws Exception {
        final AudioCacheService service = startAndBind();
        final File file = new File(service.getCacheDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // Marks a hand-made file as cached without downloading it.
        service.setFilePath(URI, file.getPath());
        service.setDownloaded(URI, true);

        app.startService(command(AudioCacheService.ACTION_DELETE).putExtra(FROM_URI, URI));
        await(() -> sent("DELETED").size() == 1);

        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // After the delete, the item stays known with status READY and downloaded cleared, and the
        // DELETED broadcast names both the uri and the path.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(URI));
        assertEquals(URI, sent("DELETED").get(0).getStringExtra(FROM_URI));
        assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(TO_PATH));
        // A second delete is refused because the item is no longer cached.
        assertFalse(service.deleteCachedFile(URI));

        // A delete still running when the service is destroyed finishes without a crash.
        Files.write(file.toPath(), AUDIO);
        service.setDownloaded(URI, true);
        // Accepted because the item is marked as cached again, and the file was written back so
        // there is something to delete.
        assertTrue(service.deleteCachedFile(URI));
        stopService();
        await(() -> sent("DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void deleteThatFailsSendsErrorAndKeepsItemCached() throws Exception {
        final AudioCacheService service = startAndBind();
        final File folder = new File(service.getCacheDirectory(), "a.mp3");
        // A non-empty directory at the cached path makes File.delete fail, which forces the
        // failure path.
        new File(folder, "inside").mkdirs();
        service.setFilePath(URI, folder.getPath());
        service.setDownloaded(URI, true);

        app.startService(command(AudioCacheService.ACTION_DELETE).putExtra(FROM_URI, URI));
        await(() -> sent("ERROR").size() == 1);

        final Intent error = sent("ERROR").get(0);
        // The message is the string resource formatted with the path, and the FILE extra holds the
        // uri.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(URI, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(service.isCached(URI));
        assertTrue(sent("DELETED").isEmpty());
    }

    @Test
    public void savedCacheLoadsIntoNewServiceAndIsSavedBackOnStop() throws Exception {
        AudioCacheService service = startAndBind();
        service.setFilePath(URI, "/cache/a.mp3");
        service.setDownloaded(URI, true);
        service.setStatus(URI, CacheItem.CacheStatus.DOWNLOADED);

        app.startService(command(AudioCacheService.ACTION_SAVE_CACHE));
        // Without FILENAME_PARAM the save uses the default name, and the file appears in the app's
        // files folder.
        await(() -> sent("SAVED").size() == 1);
        assertEquals(DEFAULT_FILENAME, sent("SAVED").get(0).getStringExtra(AudioCacheService.FILENAME_PARAM));
        assertTrue(app.getFileStreamPath(DEFAULT_FILENAME).exists());
        stopService();

        service = startAndBind();
        // A fresh instance starts with an empty cache; only LOAD_CACHE brings the saved entry
        // back.
        assertFalse(service.hasItem(URI));
        app.startService(command(AudioCacheService.ACTION_LOAD_CACHE));
        await(() -> sent("LOADED").size() == 1);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(URI));
        assertEquals("/cache/a.mp3", service.getFilePath(URI));
        assertTrue(service.isCached(URI));

        stopService();
        // Stopping queues a save to the default file. The test reads that intent from the queue
        // directly, without serving it.
        final Intent saveBack = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saveBack.getComponent().getClassName());
        assertEquals(DEFAULT_FILENAME, saveBack.getStringExtra(AudioCacheService.FILENAME_PARAM));
    }

    @Test
    public void loadOfMissingFileSendsErrorAndKeepsCache() throws Exception {
        final AudioCacheService service = startAndBind();
        service.setStatus(URI, CacheItem.CacheStatus.READY);

        // Loading a file that does not exist sends ERROR and leaves the current entries as they
        // were.
        app.startService(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.FILENAME_PARAM, "missing.dat"));
        await(() -> sent("ERROR").size() == 1);

        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(URI));
        assertTrue(sent("LOADED").isEmpty());
    }

    @Test
    public void loadAskedDuringSaveStartsOnlyAfterSaved() throws Exception {
        final AudioCacheService service = startAndBind();
        service.setStatus(URI, CacheItem.CacheStatus.READY);

        // Uses serve rather than startService, so each command runs now and the await does not
        // serve anything in between.
        serve(command(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.FILENAME_PARAM, "wait.dat"));
        serve(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.FILENAME_PARAM, "wait.dat"));
        final Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // The save is queued but the load is not, because the loader must wait for the save to
        // finish.
        assertNull(shadowOf(app).peekNextStartedService());

        serve(saver);
        // Serving the saver sends SAVED, after which the load runs and sends LOADED. The READY
        // entry written earlier survives the round trip.
        await(() -> sent("LOADED").size() == 1);
        assertEquals(1, sent("SAVED").size());
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(URI));
    }
}
