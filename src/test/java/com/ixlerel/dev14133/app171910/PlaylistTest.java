package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** The playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return new Playlist.PlaylistExpander(id, "name").addTracks(uris, titles, titles, types).build();
    }

    @Test
    public void sameListContentsAndOrder() {
        Playlist a = list("x", "/a", "/b", "/c");
        assertTrue(a.isSameList(list("x")));
        assertFalse(a.isSameList(list("y", "/a", "/b", "/c")));
        assertFalse(a.isSameList(null));
        assertTrue(a.matches((Object) list("y", "/c", "/a", "/b")));
        assertFalse(a.matches((Object) list("x", "/a", "/b", "/b")));
        assertTrue(a.hasSameOrder(list("y", "/a", "/b", "/c")));
        assertFalse(a.hasSameOrder(list("x", "/c", "/a", "/b")));
    }

    @Test
    public void indexMovesAndLookups() {
        Playlist p = list("x", "/a", "/b", "/c");
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(5);
        assertEquals(0, p.getCurrentIndex());

        // At the end of the last track: OFF stops, ALL_TRACKS wraps, ONE_TRACK stays
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());

        AudioItem twin = new AudioItem("/b", null, null, AudioItem.Type.FILE);
        assertEquals(-1, p.indexOf(twin));
        assertEquals(1, p.indexOf(p.getItem(1)));
        assertEquals(1, p.indexOfUri("/b"));
        assertEquals(-1, p.indexOfUri("/z"));

        AudioItem current = p.getItem(1);
        p.setCurrentIndex(1);
        p.shuffle();
        assertEquals(current, p.getCurrentItem());
        assertTrue(p.matches((Object) list("x", "/a", "/b", "/c")));
    }

    @Test
    public void jsonRoundTripAndBadFile() throws Exception {
        Playlist p = list("Screen/playlist_0", "/a", "http://127.0.0.1:8765/b.wav");
        p.getItem(1).type = AudioItem.Type.LIVE;
        p.getItem(1).artist = "Artist";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.ownerClassName = "Owner";
        p.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).save(context, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        Playlist q = file.getPlaylist(context);
        assertTrue(file.timestamp >= before);
        assertEquals("Screen/playlist_0", q.id);
        assertEquals("name", q.name);
        assertTrue(q.hasSameOrder(p));
        assertEquals("Artist", q.getItem(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals("Owner", q.ownerClassName);
        assertEquals(1, q.getCurrentIndex());

        // A file that is no playlist fails without an exception
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(context, "bad.json");
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(context));
    }

    @Test
    public void expandableWhenAListIsToFetch() {
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1581680153_82fc7faa47_track_types,
                R.array.Audioplayer_1581680153_82fc7faa47_track_files));
    }
}
