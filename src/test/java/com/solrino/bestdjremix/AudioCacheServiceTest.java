/*
 * Drives AudioCacheService through onStartCommand intents and its binder methods, against an HTTP
 * server on a free local port that serves audio, HTML, 404 and slow answers. Local broadcasts from
 * the service are collected in arrival order. Services that the code under test starts are run by
 * this class, one instance per class. Most tests start work and then poll with await, which runs
 * started services, lets background threads progress and idles the main looper, until an expected
 * broadcast or state appears or 30 s pass. Tests cover downloading, cancelling, deleting, saving
 * and loading caches, switching caches mid-download, and eviction.
 */
package com.solrino.bestdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService through its intents and binder; each service it starts is run here, and
 * tracks come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 5000 zero bytes, used as every track body; tests compare file length with it.
     */
    private static final byte[] BODY = new byte[5000];

    private Application app;
    private String tmpDir;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Every broadcast received, in order; find returns the earliest match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so each later intent for the same class reaches the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every controller built, whether by bind or by runStartedServices, so that tearDown can
     * destroy them all.
     */
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    /**
     * Shared by start and runStartedServices so that start ids keep increasing across both.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // As on Android, where java.io.tmpdir is the app's cache directory.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port; base reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 200 answer with an HTML content type and the usual body, which the service is
            // expected to reject as a track.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Sends a little at a time, for at most ten seconds.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 200; i++) {
                        out.write(BODY, 0, 100);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else {
                    exchange.sendResponseHeaders(200, BODY.length);
                    out.write(BODY);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        // A cached pool serves the slow answer without holding up other requests; shutdownNow in
        // tearDown interrupts its sleep.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Without the default category in the filter, any broadcast that carries that category
        // would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : created) {
            controller.destroy();
        }
        server.stop(0);
        executor.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * A new AudioCacheService, as a bound client gets it.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // create alone is enough for onBind to return the ServiceBinder, so the test holds the
        // same instance a bound client would.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        created.add(controller);
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        // Calls onStartCommand directly on this instance, rather than queueing a start through the
        // application.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs, each on its one instance, the services started since the last call.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every start is run only
        // once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                // The class is read from the intent's component, so the first intent for a class
                // creates its controller.
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
                created.add(controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Each round runs newly started services, sleeps 10 ms so that download threads progress,
        // then idles the main looper to deliver posted work and broadcasts. 3000 rounds give about
        // 30 s.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            runStartedServices();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private Intent find(String action, String uri) {
        for (Intent intent : broadcasts) {
            // A null uri matches any broadcast with that action.
            if (intent.getAction().equals(action) && (uri == null || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitBroadcast(String action, String uri) throws Exception {
        await(() -> find(action, uri) != null);
        return find(action, uri);
    }

    private String download(AudioCacheService service, String uri) throws Exception {
        start(service, AudioCacheService.BROADCAST_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // The path comes from the DOWNLOADED broadcast, so the caller gets the file the service
        // reports.
        return awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadFetchesTheFileOnceThenFindsItInTheCache() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "track.mp3";
        String path = download(service, uri);

        assertTrue(service.isDownloaded(uri));
        assertEquals(service.getFilePath(uri), path);
        assertEquals(BODY.length, new File(path).length());

        start(service, AudioCacheService.BROADCAST_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // The second request must be answered from the cache with the same path.
        assertEquals(path, awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A call that starts no download leaves the foreground again.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithNoUriLeavesTheForeground() {
        AudioCacheService service = bind();
        // An empty URI is expected to return false without starting anything.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInError() throws Exception {
        AudioCacheService service = bind();
        for (String uri : new String[]{base + "page.html", base + "missing.mp3"}) {
            // Cleared each round so that the first URI's ERROR broadcast cannot satisfy the wait
            // for the second.
            broadcasts.clear();
            start(service, AudioCacheService.BROADCAST_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
            awaitBroadcast(AudioCacheService.BROADCAST_ERROR, null);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsASlowDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "slow.mp3";
        start(service, AudioCacheService.BROADCAST_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        File file = new File(service.getFilePath(uri));
        // Waits until bytes are on disk, so the cancel lands while the slow answer is still
        // streaming.
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING && file.length() > 0);

        service.cancelDownload(uri);
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "track.mp3";
        String path = download(service, uri);

        start(service, AudioCacheService.BROADCAST_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        assertEquals(path, awaitBroadcast(AudioCacheService.BROADCAST_DELETED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheIsSelectedBackInANewService() throws Exception {
        AudioCacheService first = bind();
        String uri = base + "track.mp3";
        String path = download(first, uri);
        start(first, AudioCacheService.BROADCAST_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved");
        // Waits for the saved broadcast so that the file exists before the second service reads
        // it.
        awaitBroadcast(AudioCacheService.BROADCAST_SAVED, null);
        // Forgets the map, so the new service reads the file.
        AudioCacheService.registerCache("saved", null);

        AudioCacheService second = bind();
        second.selectCache("saved");
        awaitBroadcast(AudioCacheService.BROADCAST_LOADED, null);
        assertTrue(second.isDownloaded(uri));
        assertEquals(path, second.getFilePath(uri));
    }

    @Test
    public void loadAndMergeTakesInTheOtherCacheAndDeletesItsFile() throws Exception {
        // The other cache is written as a file before the service exists, so loadAndMerge has to
        // read it from disk.
        File other = app.getFileStreamPath("other");
        AudioCacheMap otherMap = new AudioCacheMap(10, null);
        otherMap.setFileName("http://localhost/old.mp3", "old.mp3");
        otherMap.setDownloaded("http://localhost/old.mp3", true);
        otherMap.write(other);
        AudioCacheService service = bind();
        String uri = base + "track.mp3";
        download(service, uri);

        service.loadAndMerge("other");
        awaitBroadcast(AudioCacheService.BROADCAST_LOADED, null);
        assertTrue(service.isDownloaded("http://localhost/old.mp3"));
        assertTrue(service.isDownloaded(uri));
        // The merged-in cache file is expected to be deleted once its items are taken in.
        await(() -> !other.exists());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "track.mp3";
        service.selectCache("before");
        start(service, AudioCacheService.BROADCAST_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // The switch happens while the download is still running.
        service.selectCache("after");

        String path = awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Reads the saved file for before, to check that the finished download was written there
        // and not into the current cache.
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("before"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void failedDownloadOfACacheSwitchedAwayFromCanBeStartedAgain() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "missing.mp3";
        service.selectCache("failed-before");
        // true means the download was queued; the server answers 404 for this path.
        assertTrue(service.download(uri));
        service.selectCache("failed-after");
        // Foreground stopping marks the end of the failed work, after which the URI must no longer
        // count as queued in the current cache.
        await(() -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isQueued(uri));
    }

    @Test
    public void selectingANewCacheKeepsTheUnnamedCachesItems() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "track.mp3";
        download(service, uri);
        // The cache in use before any selection has no name; the test expects its items to carry
        // over into the newly selected cache.
        service.selectCache("new-after-unnamed");
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void itemDroppedPastCapacityLosesItsFile() throws Exception {
        // Capacity 1, so the second download must push out the first and delete its file.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        AudioCacheService service = bind();
        service.selectCache("small");
        String uri = base + "track.mp3";
        String path = download(service, uri);

        assertTrue(service.download(base + "other.mp3"));
        assertNotNull(awaitBroadcast(AudioCacheService.BROADCAST_DELETED, uri));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }
}
