/*
 * Drives each of five playlist manager intent services through one shared scenario, against a
 * local HTTP server that serves an M3U playlist. The run helper registers a local-broadcast
 * receiver that collects every reply in received. It then sends EXPAND with saving, LOAD of the
 * saved file, LOAD of a missing file, LOAD of a file aged two days, SAVE with no playlist, and
 * EXPAND after CANCEL, checking the reply at each index and the manager's status. The managers
 * differ only in the expected track list and in whether status is read through readStatus or
 * getStatus.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each playlist manager: EXPAND (and save), LOAD fresh / missing / stale, SAVE with no playlist, EXPAND after CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and write; action and broadcast names use a
     * per-manager prefix instead, built in run.
     */
    private static final String EXTRA = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.";
    /**
     * Element 0 is the resource stem used for the array lookups and the save file name; the rest
     * are the expanded playlist's URIs in order, so here the playlist must hold 6 tracks.
     */
    private static final String[] SCREEN_489 = {"Audioplayer_1581679489_c9a6b6fb95", "track_1.wav", "track_2.wav", "track_3.wav", "http://127.0.0.1:8765/live",
            "http://127.0.0.1:8765/one.wav", "http://127.0.0.1:8765/sub/two.wav"};
    /**
     * Same layout as SCREEN_489; here the second track is a URL on the local server, and 5 tracks
     * are expected.
     */
    private static final String[] SCREEN_910 = {"Audioplayer_1581679910_823c7f424f", "track_1.wav",
            "http://127.0.0.1:8765/track_2.wav", "http://127.0.0.1:8765/live", "http://127.0.0.1:8765/one.wav", "http://127.0.0.1:8765/sub/two.wav"};
    /** The list entry is replaced by the server's M3U entries. */
    private static final String[] SCREEN_153 = {"Audioplayer_1581680153_82fc7faa47", "track_1.wav",
            "http://127.0.0.1:8765/one.wav", "http://127.0.0.1:8765/sub/two.wav", "http://127.0.0.1:8765/live"};

    /**
     * Its class name is what an expanded playlist must record as its owner.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order across all steps of run; the asserts index into it, so one extra or
     * missing broadcast shifts every later index.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 8765 is fixed because the expected URIs spell it out; if it is busy, create throws
        // and the test fails before the scenario starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,Server one\none.wav\n\nhttp://127.0.0.1:8765/sub/two.wav\n"
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body bytes, so the client reads the whole playlist
            // and then sees end of stream.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, freeing the port for the next test's server.
        server.stop(0);
    }

    @Test
    public void manager489() throws Exception {
        // Each test passes the manager class, its expected list and its static accessors as method
        // references, so run does not depend on the manager type.
        run(Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.class, SCREEN_489,
                Audioplayer_1581679489_c9a6b6fb95_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581679489_c9a6b6fb95_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void manager713() throws Exception {
        // Expects the SCREEN_153 list and reads the status through getStatus.
        run(Audioplayer_1581679713_0aad7dea81_PlaylistManager.class, SCREEN_153,
                Audioplayer_1581679713_0aad7dea81_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581679713_0aad7dea81_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1581679713_0aad7dea81_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void manager910() throws Exception {
        run(Audioplayer_1581679910_823c7f424f_PlaylistManager.class, SCREEN_910,
                Audioplayer_1581679910_823c7f424f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581679910_823c7f424f_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1581679910_823c7f424f_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void manager153() throws Exception {
        run(Audioplayer_1581680153_82fc7faa47_PlaylistManager.class, SCREEN_153,
                Audioplayer_1581680153_82fc7faa47_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581680153_82fc7faa47_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1581680153_82fc7faa47_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void manager983() throws Exception {
        run(Audioplayer_1581757983_d4d0f22414_PlaylistManager.class, SCREEN_153,
                Audioplayer_1581757983_d4d0f22414_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581757983_d4d0f22414_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1581757983_d4d0f22414_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    /**
     * setCurrent, current and status reach the manager's static accessors, so the playlist and
     * status carry over between the short-lived service instances that handle builds.
     */
    private void run(Class<? extends IntentService> manager, String[] screen, Consumer<Playlist> setCurrent,
                     Supplier<Playlist> current, Supplier<PlaylistStatus> status) throws Exception {
        // For Audioplayer_1581679489_c9a6b6fb95_PlaylistManager this gives
        // com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager., to
        // which action and broadcast names are appended.
        String prefix = "com.ixlerel.dev14133.app171910." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        String arrays = screen[0];
        String file = arrays + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        // Subscribes to all five replies, so an unexpected reply also lands in received and breaks
        // the index checks.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Lets replies that carry the default category still match; an intent with a category the
        // filter lacks would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // EXPAND a placeholder, as the screens hand it over, then save it
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
        // The placeholder carries only an id, which EXPAND must keep and report back as
        // PLAYLIST_ID.
        placeholder.path = arrays + "/playlist_0";
        // Set as current before the intent, as a screen would do.
        setCurrent.accept(placeholder.build());
        // Passes the four array ids found by name and asks for a save right after expanding, which
        // is why PLAYLIST_SAVED must follow PLAYLIST_EXPANDED.
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", id(arrays + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(arrays + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(arrays + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(arrays + "_track_types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(manager, expand);
        // Expanding and saving answer in that order: index 0 is EXPANDED and index 1 is SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(arrays + "/playlist_0", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status.get());
        Playlist expanded = current.get();
        // The owner is the class of the context given to PlaylistExpander, here the application.
        assertEquals(context.getClass().getName(), expanded.ownerClassName);
        // Tracks are checked in order against screen[1..]; for SCREEN_489 that is 6 tracks.
        assertEquals(screen.length - 1, expanded.size());
        for (int i = 0; i < screen.length - 1; i++) {
            assertEquals(screen[i + 1], expanded.getItemUri(i));
        }

        // LOAD the saved file: the same tracks and id
        setCurrent.accept(null);
        handle(manager, new Intent(prefix + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", file));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        assertEquals(arrays + "/playlist_0", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file just written counts as FRESH; hasSameOrder then compares the loaded URIs with
        // expanded position by position.
        assertEquals(PlaylistStatus.FRESH, status.get());
        assertEquals(true, current.get().hasSameOrder(expanded));

        // LOAD a missing file
        handle(manager, new Intent(prefix + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", "none.json"));
        // Reply index 3; the reason travels in the STATUS extra.
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(3).getAction());
        assertEquals("NOT_FOUND", received.get(3).getStringExtra(EXTRA + "STATUS"));

        // LOAD a file written two days ago, with the default maximum age of one day
        File saved = context.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(manager, new Intent(prefix + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", file));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(4).getAction());
        assertEquals("STALE", received.get(4).getStringExtra(EXTRA + "STATUS"));

        // SAVE with no playlist
        setCurrent.accept(null);
        // With no current playlist, SAVE replies ERROR with ERROR_SAVING; the size check then
        // confirms exactly six replies so far.
        handle(manager, new Intent(prefix + "action.SAVE", null, context, manager).putExtra(EXTRA + "FILENAME", file));
        assertEquals(prefix + "broadcast.ERROR", received.get(5).getAction());
        assertEquals("ERROR_SAVING", received.get(5).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.get());
        assertEquals(6, received.size());

        // EXPAND reaching a service that a CANCEL has reached: reported cancelled, once
        setCurrent.accept(expanded);
        // The service is created with EXPAND, but CANCEL reaches it through onStartCommand before
        // handleIntent processes EXPAND on that same instance.
        IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(manager, expand).create();
        cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        cancelled.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "broadcast.ERROR", received.get(6).getAction());
        // Exactly one ERROR for the cancelled EXPAND, with no EXPANDED or SAVED reply.
        assertEquals(7, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
    }

    /**
     * Each intent gets a new service whose onHandleIntent runs synchronously; idling the main
     * looper then delivers the posted local broadcasts into received before the caller asserts.
     */
    private void handle(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int id(String name) {
        // getIdentifier returns 0 when the app package holds no array of that name.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }
}
