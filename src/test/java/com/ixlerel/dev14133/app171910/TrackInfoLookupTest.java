/*
 * Tests the background metadata lookups: StreamInfoFetchTask reading a stream server's status
 * page, and AssetMetadataTask and UrlMetadataTask reading what the media retriever reports. Async
 * tasks run on a paused executor, so runTasks first runs the background work and then idles the
 * main looper to deliver results. Listener logs every callback in calls and keeps the last
 * LoadResult.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /**
     * Installed as the AsyncTask executor, so background work runs only when runTasks calls
     * runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<String> calls = new ArrayList<>();
    private LoadResult result;
    private HttpServer server;
    private String base;

    /** What a screen hands in: records the calls in order. */
    private final class Listener implements StreamInfoFetchTask.ResultListener, AudioItem.MetadataResultListener {
        @Override
        public void onResult(LoadResult r) {
            calls.add("result");
            result = r;
        }

        @Override
        public void onError(String uri, int code) {
            calls.add("error " + uri + " " + code);
        }

        @Override
        public void onMetadataResult(LoadResult r) {
            onResult(r);
        }
    }

    /** A server that answers every request with the given page. */
    private static HttpServer startServer(String page) throws Exception {
        // Port 0 lets the system choose a free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The title is everything after the sixth comma, and it holds an entity and a comma of its
        // own; the first test expects that whole tail, decoded.
        server = startServer("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Band &amp; Co - Song, Part 2</body></html>");
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void runTasks() {
        // The background step must finish before the main looper can deliver the post-execute
        // callback.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStatusPageTitleKeepsItsEntitiesAndCommas() {
        new StreamInfoFetchTask(new Listener()).execute(base + "/stream");
        runTasks();

        assertEquals("Band & Co - Song, Part 2", result.getSongTitle());
    }

    @Test
    public void aServerWithNoAnswerMarksTheStreamBad() throws Exception {
        // Starting and then stopping a server gives a port that is known but closed, so a
        // connection there fails.
        HttpServer other = startServer("");
        String stream = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
        other.stop(0);
        // The port is closed now: nothing answers.
        new StreamInfoFetchTask(new Listener()).execute(stream);
        runTasks();

        // A failed fetch calls onError with the URI and code -1, then still delivers the shared
        // empty LoadResult instance.
        assertEquals("[error " + stream + " -1, result]", calls.toString());
        assertSame(LoadResult.empty(), result);
    }

    @Test
    public void assetAndUrlTracksGiveWhatTheirMetadataHolds() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track_1.wav");
        // Robolectric has no decoder: its retriever serves what the host registers for a source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        String url = base + "/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote song");

        new AssetMetadataTask(new Listener()).execute(asset);
        runTasks();
        // 705600 is reported as 705, that is divided by 1000 with the remainder dropped; the asset
        // also gets serverStatus 1 and an empty title.
        assertEquals(705, result.bitrate);
        assertEquals(1, result.serverStatus);
        assertEquals("", result.getSongTitle());

        new UrlMetadataTask(new Listener()).execute(url);
        runTasks();
        assertEquals("Remote song", result.getSongTitle());
        // A URL source with only a title registered gives that title and bitrate 0.
        assertEquals(0, result.bitrate);

        // A source with no metadata gives the empty result.
        new UrlMetadataTask(new Listener()).execute(base + "/other.mp3");
        runTasks();
        assertSame(LoadResult.empty(), result);
        assertEquals("[result, result, result]", calls.toString());
    }
}
