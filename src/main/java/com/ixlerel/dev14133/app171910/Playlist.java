/*
 * Keeps an ordered list of tracks with a current index, moves that index for previous and next
 * according to the repeat mode, and carries descriptive fields with the list. PlaylistExpander
 * gathers tracks from parallel resource or string arrays. In build it makes a Playlist, fetching
 * each LIST track as an M3U file over HTTP and putting its entries in its place. PlaylistFile
 * writes a Playlist as one JSON object to app-private storage and reads it back, with a volatile
 * state that another thread can poll or set to CANCELLED. Only Playlist and its nested classes
 * touch the items list and currentIndex.
 */
package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes, and the metadata
 * the playlist managers copy from one list to the next. A track is an asset (under {@link #folder}),
 * a file or URL, a live stream, or a list to fetch (type LIST), which expanding replaces by its
 * entries.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL moves on and wraps around; END_OF_TRACK follows the repeat mode. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** The path-like key "<Activity>/playlist_0". */
    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String source;
    public long creationTime;
    public String imageUrl;
    public String language;
    public String metadata;
    public int flags;
    public String options;
    public String extras;
    /** The class name of the screen that owns this list: the notification opens it. */
    public String ownerClassName;
    /** The asset sub-folder that asset tracks live in. */
    public String folder = "audio";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem and isCurrentIndex treat any index outside the
     * list as none.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True when a track of the arrays is a list to fetch. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Types and files are read in parallel by position, so files needs at least as many
        // entries as types; a LIST entry with an empty file does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.LIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared. The lists are compared as they are: nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list is ignored, and the current index keeps its old value.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The position of this very item, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // whose uri is null; the first match wins.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // After reordering, the current track is looked up again so it stays current; with no
        // current track the index is left as it was.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves the index back one, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Worked: with 5 tracks, index 3 goes to 2, index 0 wraps to 4, and -1 (no current
            // track) also becomes 4.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * Moves the index on. At the end of a track ONE_TRACK stays, ALL_TRACKS wraps after the last
     * and OFF stops there (returns false).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK) {
            // ONE_TRACK replays by leaving the index where it is; with no valid current index it
            // falls through and moves on like the other modes.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            // OFF on the last track returns false and leaves the index on that track.
            if (currentIndex == items.size() - 1 && repeatMode == RepeatMode.OFF) {
                return false;
            }
        }
        // MANUAL reaches here in every repeat mode. Worked: with 3 tracks, index 2 wraps to 0 and
        // -1 becomes 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /** The same list: the same id. */
    public boolean isSameList(Playlist other) {
        // Only the ids are compared, so two lists that both have a null id count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same contents: the same tracks, in any order. */
    public boolean matches(Object other) {
        // Compares the two lists as multisets using isSameAs. Each matched track is removed from
        // the copy, so duplicates must occur equally often; [a, a, b] against [a, b, b] fails at
        // the second a.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        List<AudioItem> rest = new ArrayList<>(((Playlist) other).items);
        for (AudioItem item : items) {
            int i = 0;
            while (i < rest.size() && !item.isSameAs(rest.get(i))) {
                i++;
            }
            if (i == rest.size()) {
                return false;
            }
            rest.remove(i);
        }
        return true;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Goes position by position through AudioItem.areSame and stops at the first
            // difference.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from track arrays. build() fetches each list track (a plain M3U over HTTP)
     * and puts its entries in its place; it may be cancelled from another thread meanwhile.
     */
    public static class PlaylistExpander {
        public String path;
        public String ownerClassName;
        public String name;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String source;
        public long creationTime;
        public String imageUrl;
        public String language;
        public String metadata;
        public int flags;
        public String options;
        public String extras;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel and the state checks can come from another thread while build or
         * addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // This constructor sets only the owner class name; path and name stay null unless
            // assigned.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // The other arrays are indexed by the files position, so each must be at least as long
            // as files; a cancel stops adding at the next track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /** The playlist, or null when a list could not be fetched or the expander was cancelled. */
        public Playlist build() {
            // started makes isPending false; running is reset in the finally block on every exit,
            // including null returns and thrown exceptions.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist(path, name);
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.source = source;
                playlist.creationTime = creationTime;
                playlist.imageUrl = imageUrl;
                playlist.language = language;
                playlist.metadata = metadata;
                playlist.flags = flags;
                playlist.options = options;
                playlist.extras = extras;
                playlist.ownerClassName = ownerClassName;
                playlist.loadMode = loadMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (AudioItem track : tracks) {
                    // Cancel is checked between tracks and once more at the end, so a cancel
                    // during a fetch takes effect after that fetch returns.
                    if (cancelled) {
                        return null;
                    }
                    if (track.type == AudioItem.Type.LIST) {
                        // The list track is replaced by its entries; a list with no entries simply
                        // disappears.
                        playlist.items.addAll(fetchList(track));
                    } else {
                        playlist.items.add(track);
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                // Any failed fetch, a malformed entry URL included, discards the whole build, not
                // only that list.
                return null;
            } finally {
                running = false;
            }
        }

        private static List<AudioItem> fetchList(AudioItem list) throws IOException {
            // Entries are resolved against the list's own URL, so a relative line such as b.mp3
            // points into the directory the list came from.
            URL base = new URL(list.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<AudioItem> entries = new ArrayList<>();
            try {
                // Only 200 is accepted; any other code, even another 2xx, fails the fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(list.uri + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // The title is the text after the first comma: "#EXTINF:215,Some Song" gives
                    // "Some Song". It applies only to the next entry line and is then cleared;
                    // with no comma it is null.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(base, line).toString(),
                                TextUtils.isEmpty(title) ? list.title : title, list.description, AudioItem.Type.URL));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending until addTracks or build first runs, or until the expander is cancelled.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * The whole playlist as a JSON file in app-private storage, with the time it was written.
     */
    public static class PlaylistFile {

        public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread stops the read loop in load.
         */
        public volatile StorageState state = StorageState.PENDING;
        /** Epoch ms when the file was written. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            // An IOException from opening or reading is thrown to the caller, and state stays
            // RUNNING.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The state is checked before each read; a cancel stops reading, skips parsing and
                // leaves state CANCELLED and the old playlist in place.
                while (state != StorageState.CANCELLED && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == StorageState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, the three mode names, items and each track's type are required. A
                // missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException; both end in FAILED with the old playlist kept, though
                // timestamp may already hold the new value. Other keys fall back to null, 0 or -1,
                // which suits save, since org.json's put drops a key whose value is null.
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.category = json.optString("category", null);
                p.source = json.optString("source", null);
                p.creationTime = json.optLong("creationTime");
                p.imageUrl = json.optString("imageUrl", null);
                p.language = json.optString("language", null);
                p.metadata = json.optString("metadata", null);
                p.flags = json.optInt("flags");
                p.options = json.optString("options", null);
                p.extras = json.optString("extras", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // Not checked against the number of tracks; an index outside the list makes
                // getCurrentItem return null.
                p.currentIndex = json.optInt("currentIndex", -1);
                playlist = p;
                state = StorageState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = StorageState.FAILED;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                state = StorageState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                json.put("source", playlist.source);
                json.put("creationTime", playlist.creationTime);
                json.put("imageUrl", playlist.imageUrl);
                json.put("language", playlist.language);
                json.put("metadata", playlist.metadata);
                json.put("flags", playlist.flags);
                json.put("options", playlist.options);
                json.put("extras", playlist.extras);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                json.put("items", tracks);
                // Read back from the JSON so the field holds exactly the stored time.
                timestamp = json.getLong("timestamp");
                text = json.toString();
            } catch (JSONException e) {
                // Raised before the file is opened, so an error here leaves any existing file
                // untouched; state stays RUNNING.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an existing file of that name; state becomes DONE only after
            // the stream is closed.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = StorageState.DONE;
        }

        /**
         * Returns the loaded or given playlist; it is null for a PlaylistFile made without one
         * that has not yet loaded successfully.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }
    }
}
