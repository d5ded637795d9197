/*
 * Checks the Playlist rules directly: id and content comparisons, index wrapping and lookups,
 * shuffle keeping the current item, and a truncated JSON file failing without throwing. Playlists
 * are built through PlaylistExpander with "file" tracks and null titles and descriptions.
 */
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

    /**
     * The same null-filled array serves as titles and descriptions, so lists differ only in id and
     * URIs.
     */
    private static Playlist list(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return new Playlist.PlaylistExpander(id, "name").addTracks(uris, titles, titles, types).build();
    }

    @Test
    public void sameListContentsAndOrder() {
        // isSameList compares ids only (x with no tracks still counts), matches needs the same
        // URIs in any order, and hasSameOrder needs the same URIs in the same order whatever the
        // ids.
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
        // -1 means no current item; next from -1 gives 0, previous from 0 wraps to the last index
        // 2, next from 2 wraps to 0, and setCurrentIndex(5) leaves the index at 0.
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

        // indexOf does not find a separately built item with the same URI, while indexOfUri finds
        // /b at 1.
        AudioItem twin = new AudioItem("/b", null, null, AudioItem.Type.FILE);
        assertEquals(-1, p.indexOf(twin));
        assertEquals(1, p.indexOf(p.getItem(1)));
        assertEquals(1, p.indexOfUri("/b"));
        assertEquals(-1, p.indexOfUri("/z"));

        // After shuffle the current index may change but still points at the same item, and the
        // URIs remain the same set.
        AudioItem current = p.getItem(1);
        p.setCurrentIndex(1);
        p.shuffle();
        assertEquals(current, p.getCurrentItem());
        assertTrue(p.matches((Object) list("x", "/a", "/b", "/c")));
    }

    @Test
    public void aFileThatIsNoPlaylistFailsWithoutAnException() throws Exception {
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        // Loading the truncated document records a failure: hasFailed reports it and getPlaylist
        // yields null.
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(context, "bad.json");
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(context));
    }
}
