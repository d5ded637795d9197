/*
 * Drives AudioService by calling onStartCommand directly and records each local broadcast as
 * "ACTION" or "ACTION:value", so tests compare exact event sequences. Robolectric's
 * ShadowMediaPlayer stands in for playback. After each intent the main looper is idled so posted
 * work and broadcasts finish before assertions run, and take drains the recorded events between
 * steps.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback service as the screens use it: bound with START, a playlist set, then intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.ixlerel.dev14133.app171910.";
    /**
     * Nothing listens at this address; the shadow player is told below to throw for it.
     */
    private static final String BAD_URL = "http://127.0.0.1:8765/missing.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // The host's part: every data source lasts 1.5 s, the bad one fails
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(duration, preparationDelay): a zero delay lets preparation finish as soon as
        // the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // setDataSource on this source throws the given IOException, which the service must turn
        // into an ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("not found"));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // The filter carries CATEGORY_DEFAULT so broadcasts that add that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the broadcast name, e.g. "…broadcast.STATE_CHANGED" becomes
                // "STATE_CHANGED".
                String action = i.getAction().substring((P + "broadcast.").length());
                // The first extra present wins, in the order state, now-playing text, seek
                // position, error message. With none of them the value is null and only the action
                // is recorded, as with TRACK_CHANGED.
                String value = i.hasExtra(P + "extra.STATE") ? i.getStringExtra(P + "extra.STATE")
                        : i.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : i.hasExtra(P + "extra.SEEK_POSITION") ? String.valueOf(i.getIntExtra(P + "extra.SEEK_POSITION", -1))
                        : i.getStringExtra(P + "extra.ERROR_MESSAGE");
                // An empty value still adds the colon, as in "NOW_PLAYING_TEXT_CHANGED:" after
                // stop.
                events.add(value == null ? action : action + ":" + value);
            }
        }, filter);

        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Tests use the instance the binder hands out, as screens do.
        service = ((LocalBinder<AudioService>) created.onBind(start)).serviceReference.get();
        // 489's tracks without its list entry (last), which only the playlist manager expands
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(
                tracks(R.array.Audioplayer_1581679489_c9a6b6fb95_track_files), tracks(R.array.Audioplayer_1581679489_c9a6b6fb95_track_titles),
                tracks(R.array.Audioplayer_1581679489_c9a6b6fb95_track_descriptions), tracks(R.array.Audioplayer_1581679489_c9a6b6fb95_track_types));
        // Asset track files resolve under this folder.
        expander.path = "Audioplayer_1581679489_c9a6b6fb95/playlist_0";
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    @Test
    public void playPauseNextPreviousSeekStop() {
        // Index 1 selects the second track, so the text becomes "Track two" between Preparing and
        // Playing.
        send(service.getPlayAction(), 1);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Track two, STATE_CHANGED:Playing]", take());
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Duration comes from the 1500 ms the shadow reports.
        assertEquals(1500, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED:Paused]", take());
        send(service.getPlayAction(), -1);
        assertEquals("[STATE_CHANGED:Playing]", take());

        send(service.getNextAction(), -1);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Track three, STATE_CHANGED:Playing]", take());
        send(service.getPreviousAction(), -1);
        assertEquals("Track two", service.getNowPlayingText());
        // Drains the previous-track events so the seek assertion sees only its own broadcast.
        take();

        service.seekTo(700);
        // Seek completion is posted to the main looper, and idling delivers POSITION_CHANGED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[POSITION_CHANGED:700]", take());
        // At least 700, since playback may have advanced past the seek target.
        assertTrue(service.getCurrentPosition() >= 700);

        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED:Stopped, NOW_PLAYING_TEXT_CHANGED:]", take());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After stop there is no prepared player, so the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // Index 3 is the last of the four tracks, so its end stops playback under the repeat mode
        // in effect.
        send(service.getPlayAction(), 3);
        endTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track after completion, so track 0 plays on.
        send(service.getPlayAction(), 0);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("Track one", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        endTrack();
        // ALL_TRACKS wraps from the last track (3) to the first (0).
        assertEquals("Track one", service.getNowPlayingText());

        // Shuffled, the service follows the new order
        playlist.shuffle();
        int index = playlist.getCurrentIndex();
        endTrack();
        // The next track is taken in the shuffled order; e.g. at index 3 of 4 it is item 0.
        assertEquals(playlist.getItem((index + 1) % playlist.size()), service.getCurrentItem());
    }

    @Test
    public void failingTrackBroadcastsError() {
        // A one-track playlist whose only source is the failing URL.
        playlist = new Playlist.PlaylistExpander("bad", null).addTracks(new String[]{BAD_URL},
                new String[]{"Missing"}, new String[]{""}, new String[]{"url"}).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("ERROR:Unable to play Missing"));
        assertTrue(service.isStopped());
        // One failure is counted and the player is left unprepared.
        assertEquals(1, service.errorCount);
        assertFalse(service.isPrepared());
    }

    private String[] tracks(int array) {
        // Makes each array exactly four entries long, cutting longer arrays and padding shorter
        // ones with null.
        return Arrays.copyOf(context.getResources().getStringArray(array), 4);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            // A negative index sends no TRACK_INDEX, so the service acts on its current track.
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        // Advancing 1600 ms passes the 1500 ms duration, so the track's completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    private String take() {
        String s = events.toString();
        events.clear();
        return s;
    }
}
