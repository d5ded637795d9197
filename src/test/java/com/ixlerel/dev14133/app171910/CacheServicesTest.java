/*
 * Drives the download and cache services end to end against an in-process HTTP server and checks
 * the local broadcasts they send. setUp starts the server, records every listed broadcast into
 * seen, and swaps the AsyncTask executor for a paused one. Because nothing runs on its own, each
 * test calls settle to pump the main looper, the paused executor and the queue of started services
 * until all are idle. Two latches hold the /slow.mp3 response so a download can be cancelled
 * mid-flight, and tearDown releases them and destroys every cache service that was started.
 */
package com.ixlerel.dev14133.app171910;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/** The download and cache services, started by intents, against a small HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Prefix shared by every action and extra name the services use; actions() strips it so
     * assertions can list short names.
     */
    private static final String X = "com.ixlerel.dev14133.app171910.";
    private static final byte[] AUDIO = new byte[2_500_000]; // past one 2 MB progress step
    private static final String[] BROADCASTS = {
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
            "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
            "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED",
            "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR",
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR"};

    static {
        // Fills the payload with a non-constant pattern so a truncated or reordered file fails the
        // byte comparison; (byte)(i * 31) wraps mod 256, e.g. i = 9 gives 279, stored as 23.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
    }

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written by the server's pool threads in serve and read by the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Counts requests that reached serve, so a test can show that a download made no new request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * requested opens once the /slow.mp3 handler is entered; release lets that handler go on to
     * send its body.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Holds every recorded broadcast in arrival order; tests clear it between phases so that
     * actions() shows only the latest phase.
     */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    /**
     * AsyncTask work queued here runs only when settle calls runAll, so tests decide when
     * background tasks happen.
     */
    private PausedExecutorService background;
    /**
     * Each cache service built by startCache, kept so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system pick a free port; base reads the chosen port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> serve(ex, "audio/mpeg", AUDIO.length, AUDIO));
        // The declared length of 13 is the byte count of "<html></html>" (6 + 7).
        server.createContext("/page.html", ex -> serve(ex, "text/html", 13, "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            requested.countDown();
            try {
                // Blocks for up to 10 seconds until the test or tearDown counts release down; the
                // request is served even if that wait times out.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Four copies of the payload make a 10,000,000-byte body, so the download is still
            // running when a cancel arrives.
            serve(ex, "audio/mpeg", 4L * AUDIO.length, AUDIO, AUDIO, AUDIO, AUDIO);
        });
        // A cached pool stops a held /slow.mp3 request from blocking other requests to the server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) filter.addAction(X + action);
        // Broadcasts that carry the default category still match this filter; those with no
        // category match in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Runs first so a server thread held in the /slow.mp3 handler ends instead of waiting out
        // its 10 seconds.
        release.countDown();
        for (ServiceController<AudioCacheService> cache : started) cache.destroy(); // their receivers outlive the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * Sends status 200 with a declared length that must equal the total bytes of parts; it also
     * counts the request and keeps its Accept header for later checks.
     */
    private void serve(HttpExchange ex, String type, long length, byte[]... parts) throws IOException {
        requests.incrementAndGet();
        acceptHeader = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, length);
        try (OutputStream out = ex.getResponseBody()) {
            for (byte[] part : parts) out.write(part);
        } catch (IOException ignored) {
            // the client stopped reading
        }
    }

    /** Broadcast actions seen since the last clear, without the package prefix. */
    private List<String> actions() {
        final List<String> list = new ArrayList<>();
        for (Intent intent : seen) list.add(intent.getAction().substring(X.length()));
        return list;
    }

    /**
     * Returns the most recent broadcast with that action, or null if none was seen.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : seen) if (intent.getAction().equals(X + action)) found = intent;
        return found;
    }

    /**
     * Lists the STATUS extra of each STATUS_CHANGE broadcast for one key, in order, so a test can
     * check a sequence such as QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statusChanges(String key) {
        final List<String> list = new ArrayList<>();
        for (Intent intent : seen) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(X + "extra.FILE"))) {
                list.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }
        return list;
    }

    /** Runs, as Android would, the work the services handed on: broadcasts, delete tasks and the
     * intents started for the IntentServices (created, given their intent, destroyed). */
    private void settle() {
        // Loops because handling one started service can queue broadcasts, tasks or further
        // services; it stops only when the started-service queue is empty.
        while (true) {
            // Idles the main looper both before and after the background tasks, because those
            // tasks post their results back to the main thread.
            shadowOf(getMainLooper()).idle();
            background.runAll();
            shadowOf(getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            final String name = intent.getComponent().getClassName();
            // A started intent for any other class is taken off the queue but not run.
            if (name.equals(FileDownloader.class.getName())) handle(FileDownloader.class, intent, FileDownloader::onHandleIntent);
            else if (name.equals(AudioCacheLoader.class.getName())) handle(AudioCacheLoader.class, intent, AudioCacheLoader::onHandleIntent);
            else if (name.equals(AudioCacheSaver.class.getName())) handle(AudioCacheSaver.class, intent, AudioCacheSaver::onHandleIntent);
            else if (name.equals(AudioCacheUpdater.class.getName())) handle(AudioCacheUpdater.class, intent, AudioCacheUpdater::onHandleIntent);
        }
    }

    /**
     * Mimics the IntentService lifecycle on the test thread: create, one intent given straight to
     * onHandleIntent, then destroy.
     */
    private <T extends IntentService> void handle(Class<T> type, Intent intent, BiConsumer<T, Intent> work) {
        final IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create();
        work.accept(controller.get(), intent);
        controller.destroy();
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        // Recorded before startCommand (flags 0, start id 1) so tearDown destroys the service even
        // if the start fails.
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        started.add(cache);
        return cache.startCommand(0, 1);
    }

    private Intent cacheIntent(String action) {
        return new Intent(app, AudioCacheService.class).setAction(X + "AudioCache.action." + action);
    }

    /**
     * A null from or to leaves that extra out, which is how the invalid-parameter cases are built.
     */
    private Intent downloaderIntent(String from, File to) {
        final Intent intent = new Intent(app, FileDownloader.class);
        if (from != null) intent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        if (to != null) intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /** Runs the download on a thread of its own, as the downloader's worker would, and waits until
     * the server holds its request. The service's own worker stands paused, as busy with it. */
    private Thread startHeldDownload(FileDownloader downloader, Intent intent) throws InterruptedException {
        // Pauses the downloader's own service looper, found by reflection, so intents delivered to
        // it later (such as CANCEL) queue there and are not handled.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        final Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Fails the test if the server does not receive the request within 10 seconds.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivers what the worker has posted to the main thread so far, such as the DOWNLOADING
        // broadcast.
        shadowOf(getMainLooper()).idle();
        return worker;
    }

    /** Delivers the CANCEL intent, then destroys the service as Android does after its stopSelf
     * (the queued CANCEL intent goes with the worker's looper), lets the server go on and waits
     * for the download to end. */
    private void cancelHeldDownload(IntentServiceController<FileDownloader> controller, Thread worker, Intent cancel)
            throws InterruptedException {
        // Start id 2 follows the held request's start.
        controller.get().onStartCommand(cancel, 0, 2);
        controller.destroy();
        // Lets the server send the rest of the body only after the service is destroyed, so the
        // worker sees the cancel before the data ends.
        release.countDown();
        // Waits up to 10 seconds; the next line fails if the download is still running after that.
        worker.join(10000);
        assertFalse(worker.isAlive());
        settle();
    }

    @Test
    public void fileDownloaderFetchesRefusesAndSkips() throws Exception {
        final File target = new File(app.getFilesDir(), "a.mp3");
        // A full download: expects one PROGRESS step, then DOWNLOADED with the exact bytes written
        // and the Accept header passed on to the server.
        handle(FileDownloader.class, downloaderIntent(base + "/track.mp3", target), FileDownloader::onHandleIntent);
        settle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), actions());
        // 2,500,000 bytes passes 2 MB (2,097,152) once, so one PROGRESS broadcast reports about 2
        // MB, give or take one 16 KB read.
        assertEquals(2 * 1024 * 1024, last("FileDownloader.broadcast.PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0), 16384);
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", acceptHeader);

        // Leaving out the source or the target must each give a single ERROR with the
        // invalid-parameters text.
        for (Intent invalid : new Intent[] {downloaderIntent(null, target), downloaderIntent(base + "/track.mp3", null)}) {
            seen.clear();
            handle(FileDownloader.class, invalid, FileDownloader::onHandleIntent);
            settle();
            assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR"), actions());
            assertEquals(app.getString(R.string.error_invalid_parameters), seen.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        }

        seen.clear();
        final File page = new File(app.getFilesDir(), "page.mp3");
        // The server answers with text/html, which the intent lists as unacceptable, so the test
        // expects ERROR naming the type and no file written.
        handle(FileDownloader.class, downloaderIntent(base + "/page.html", page), FileDownloader::onHandleIntent);
        settle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR"), actions());
        assertTrue(seen.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());

        seen.clear();
        // With overwrite off and the target already present, the download reports DOWNLOADED
        // straight away, and the request count must not change.
        final int fetched = requests.get();
        handle(FileDownloader.class, downloaderIntent(base + "/track.mp3", target).putExtra(FileDownloader.EXTRA_OVERWRITE, false),
                FileDownloader::onHandleIntent);
        settle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED"), actions());
        assertEquals(fetched, requests.get());
    }

    /** Downloads uri through the cache service, as a screen's DOWNLOAD intent does. */
    private void download(ServiceController<AudioCacheService> cache, String uri) {
        // Start id 2 follows the START command's id 1.
        cache.withIntent(cacheIntent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);
        settle();
    }

    @Test
    public void cacheServiceDownloadsIntoItsDirectoryAndPlays() throws Exception {
        final ServiceController<AudioCacheService> cache = startCache(cacheIntent("START"));
        final AudioCacheService service = cache.get();
        // The cache file must be selected before the download so the item is recorded against it.
        service.selectFile("audio_cache.dat");
        final String uri = base + "/track.mp3";
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.withIntent(cacheIntent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay)).startCommand(0, 2);
        settle();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
        final String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));

        seen.clear();
        // A second request for a key already cached must report ALREADY_IN_CACHE, start no
        // downloader and stop the foreground state.
        download(cache, uri);
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertFalse(actions().contains("FileDownloader.broadcast.DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());

        seen.clear();
        // The query string makes a new key, so this download is saved through AudioCacheSaver.
        download(cache, base + "/track.mp3?again");
        assertTrue(actions().contains("AudioCacheSaver.broadcast.SAVED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final ServiceController<AudioCacheService> cache = startCache(cacheIntent("START"));
        final String uri = base + "/track.mp3";
        download(cache, uri);
        final File file = new File(cache.get().getFilePath(uri));
        assertTrue(file.exists());
        // Start id 3 follows the START command and the download.
        cache.withIntent(cacheIntent("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 3);
        settle();
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackAndAMissingFileIsAnError() {
        final ServiceController<AudioCacheService> first = startCache(cacheIntent("START"));
        first.get().setItemFlag("a", true);
        first.get().setItemProgressStatus("a", 1200, CacheItem.CacheItemStatus.PAUSED);
        first.withIntent(cacheIntent("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat")).startCommand(0, 2);
        // Spins until the millisecond clock ticks, so the change to "b" is timestamped after the
        // first save request and the ONLY_IF_CHANGED save at 320 still writes.
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() == now; ) {
            // a change made later than the save request
        }
        first.get().setItemStatus("b", CacheItem.CacheItemStatus.QUEUED);
        settle();
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        seen.clear();
        first.withIntent(cacheIntent("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 3);
        settle();
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        // Taken out of started so tearDown does not destroy it a second time.
        started.remove(first);
        first.destroy();
        AudioCacheService.registerCache("saved.dat", null); // a new process starts with no maps

        final ServiceController<AudioCacheService> second =
                startCache(cacheIntent("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        settle();
        assertTrue(actions().contains("AudioCacheLoader.broadcast.LOADED"));
        final AudioCacheMap loaded = AudioCacheService.getRegisteredCache("saved.dat");
        assertTrue(loaded.isCached("a"));
        // The value stored by setItemProgressStatus (1200) and the PAUSED status must both survive
        // the save and load.
        assertEquals(1200, loaded.getItem("a").value);
        assertEquals(CacheItem.CacheItemStatus.PAUSED, loaded.getStatus("a"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, loaded.getStatus("b"));
        // "b" has a status but was never flagged, so it loads as not cached.
        assertFalse(loaded.isCached("b"));

        seen.clear();
        second.withIntent(cacheIntent("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "absent.dat")).startCommand(0, 2);
        settle();
        // A missing file gives FILE_NOT_FOUND from the loader, then ERROR from the cache, and
        // nothing else.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), actions());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        final ServiceController<AudioCacheService> cache = startCache(cacheIntent("START"));
        final String uri = base + "/track.mp3";
        cache.get().selectFile("first.dat");
        cache.withIntent(cacheIntent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);
        // Switching files before settle runs the download means that the result belongs to
        // first.dat, so AudioCacheUpdater must write it there.
        cache.get().selectFile("second.dat"); // before the download ends
        settle();
        assertTrue(actions().contains("AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        // A fresh map loaded from disk shows what the updater saved to first.dat.
        final AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first.dat", null);
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, first.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
        assertFalse(cache.get().hasCacheItem(uri));

        // Each pass removes one of the three required extras; any one of them missing must give
        // only an updater ERROR.
        for (String missing : new String[] {"extra.AUDIO_CACHE_FILENAME", "extra.KEY", "extra.PATH"}) {
            seen.clear();
            final Intent request = new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                    .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "first.dat").putExtra(X + "extra.KEY", uri)
                    .putExtra(X + "extra.PATH", "/x.mp3");
            request.removeExtra(X + missing);
            handle(AudioCacheUpdater.class, request, AudioCacheUpdater::onHandleIntent);
            settle();
            assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.ERROR"), actions());
        }

        // A download for the second file that fails after a switch back to the first still ends
        final String page = base + "/page.html";
        // The failing page download is requested for second.dat and the switch back comes before
        // it runs; the item must still leave the pending list and the foreground state must stop.
        cache.withIntent(cacheIntent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, page)).startCommand(0, 3);
        cache.get().selectFile("first.dat");
        settle();
        assertTrue(actions().contains("FileDownloader.broadcast.ERROR"));
        assertFalse(cache.get().isPendingDownload(page));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void legacyCacheFileIsMergedAndDeleted() throws Exception {
        final AudioCacheMap legacy = new AudioCacheMap();
        // Builds a cache file under the name that mergeAndDeleteFile is later asked to merge.
        legacy.setDownloaded("old", true);
        legacy.setStatus("old", CacheItem.CacheItemStatus.DOWNLOADED);
        legacy.save(app, "Screen_cache.dat", null);
        final AudioCacheService service = startCache(cacheIntent("START")).get();
        service.selectFile("audio_cache.dat");
        // An entry made before the merge must keep its QUEUED status after it.
        service.setItemStatus("new", CacheItem.CacheItemStatus.QUEUED);
        settle();
        service.mergeAndDeleteFile("Screen_cache.dat");
        settle();
        assertTrue(actions().contains("AudioCache.broadcast.LOADED"));
        assertTrue(service.isCached("old"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem("new").status);
        assertFalse(app.getFileStreamPath("Screen_cache.dat").exists());

        // Once the first call has settled for an absent file, a second call for it starts no
        // service.
        service.mergeAndDeleteFile("Gone_cache.dat");
        settle();
        service.mergeAndDeleteFile("Gone_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadStopsTheDownloader() throws Exception {
        final ServiceController<AudioCacheService> cache = startCache(cacheIntent("START"));
        final String uri = base + "/slow.mp3";
        cache.withIntent(cacheIntent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);
        // Taken off the queue by hand instead of through settle, so the download can be run held
        // on its own thread.
        final Intent request = shadowOf(app).getNextStartedService();
        final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        final Thread worker = startHeldDownload(downloader.get(), request);
        // While the server holds the request the cache item shows DOWNLOADING.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, cache.get().getCacheItem(uri).status);
        cache.get().cancelDownload(uri);
        // cancelDownload queued a CANCEL intent for the downloader; it is delivered here to the
        // held service.
        cancelHeldDownload(downloader, worker, shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.get().getCacheItem(uri).status);
        assertFalse(actions().contains("FileDownloader.broadcast.DOWNLOADED"));
        // A cancelled download must leave no file at the cache path.
        assertFalse(new File(cache.get().getFilePath(uri)).exists());

        // A cancel with no extras cancels whatever runs; a cancel that reaches the worker is no request
        seen.clear();
        final Intent cancelAll = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // The cancel goes to a new, idle service first (start id 1) and then reaches
        // onHandleIntent; only one CANCELLED broadcast may come of the two.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(cancelAll, 0, 1);
        handle(FileDownloader.class, cancelAll, FileDownloader::onHandleIntent);
        settle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), actions());
    }

    @Test
    public void cancelDuringASaveReportsCancelled() {
        final Intent cancel = new Intent(X + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class);
        final IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class).create();
        // Overrides save so that a cancel arrives while the save is running, which a real save is
        // too fast to allow.
        AudioCacheService.registerCache("held.dat", new AudioCacheMap() {
            @Override public void save(Context context, String filename, CancelableTask cancelable) throws IOException {
                saver.get().onStartCommand(cancel, 0, 2); // on the main thread while the worker saves
                saver.destroy(); // as Android does after the stopSelf
                super.save(context, filename, cancelable);
            }
        });
        // Runs the save on the test thread; the overridden save delivers the cancel partway
        // through.
        saver.get().onHandleIntent(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "held.dat"));
        handle(AudioCacheSaver.class, cancel, AudioCacheSaver::onHandleIntent); // the queued CANCEL
        settle();
        // The save that was interrupted must report only CANCELLED, not SAVED.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.CANCELLED"), actions());
    }
}
