/*
 * Runs playlist loading, expanding and saving as queued background work on one worker thread, and
 * reports each outcome through local broadcasts. Callers send LOAD, EXPAND or SAVE intents, and
 * createLoadIntent builds a LOAD one. onHandleIntent handles them one at a time: loadPlaylist and
 * savePlaylist do the file work through a Playlist.PlaylistFile kept in loader, and EXPAND builds
 * tracks through a Playlist.PlaylistExpander kept in expander. The static currentPlaylist is the
 * shared result, which LOAD and EXPAND replace and SAVE writes out. Every status change goes
 * through setStatus, which also persists it so other components can check progress through
 * readStatus and the is... helpers.
 */
package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581757983_d4d0f22414_PlaylistManager extends IntentService {
    /**
     * Shared by every caller. A successful LOAD or EXPAND sets it, and so does setCurrentPlaylist.
     * EXPAND reads it as its input and SAVE reads it as what to write.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * Error and NOT_LOADED broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A CANCEL intent sets it. LOAD checks it after loading and EXPAND checks it before building.
     * Nothing here sets it back to false, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The file operation in progress, replaced by each load or save. Cancelling marks it by
     * assigning its state field directly.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1581757983_d4d0f22414_PlaylistManager() {
        super("Audioplayer_1581757983_d4d0f22414_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build the names the same way.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14133.app171910.Audioplayer_1581757983_d4d0f22414.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process. Every result below is sent through this
        // instance, and onCreate runs before any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so that leaving the service does not abandon a file
        // write. A pending or running load is marked cancelled instead.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while an earlier LOAD or EXPAND is still running on the worker thread.
        if ((null != intent) && (getActionPrefix() + "action.CANCEL")
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service no matter which intents are still
            // queued.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent matches no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400 * 1000 ms, which is one day. Zero or a negative
                // value turns off the age check in loadPlaylist, and createLoadIntent passes zero.
                long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000L);

                Playlist playlist = null;
                if ((null != filename) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel may have arrived on the main thread during loading. Any of the
                    // three signals discards the result and reports CANCELLED_LOADING.
                    if (!(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(Audioplayer_1581757983_d4d0f22414_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current one only in this
                                // branch, the one that reports it as loaded.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1581757983_d4d0f22414_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND as set by loadPlaylist.
                            broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once, without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // EXPAND works on whichever playlist is current, so a LOAD or setCurrentPlaylist
                // must come first. With none, it reports ERROR_EXPANDING with neither a filename
                // nor an id.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each extra names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    int filenamesArrayId = intent.getIntExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs both the SAVE_AFTER_EXPANDING extra and a
                    // filename that is not empty.
                    boolean savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filenamesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                // The playlist-level fields are copied from the source so the
                                // built playlist keeps them. Only the tracks come from the
                                // resource arrays.
                                expander.metadata = unexpandedPlaylist.metadata;
                                expander.flags = unexpandedPlaylist.flags;
                                expander.options = unexpandedPlaylist.options;
                                expander.extras = unexpandedPlaylist.extras;
                                expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel that arrives during
                    // addTracks or build discards the result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion, because the current
                        // playlist is replaced only after this call.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (result != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1581757983_d4d0f22414_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion before the save result.
                        if (savePlaylist) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is current when it is handled. If nothing is current,
                // savePlaylist reports ERROR_SAVING.
                Playlist currentPlaylist = Audioplayer_1581757983_d4d0f22414_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves the status unchanged when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageMillisecs = currentMillisecs - loader.timestamp;
                    // A timestamp in the future also counts as stale. Example: with a one-day
                    // maximum and a file saved 25 hours ago, the age is 90,000,000 ms, which
                    // exceeds 86,400,000, so the status becomes STALE and null is returned.
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Ends in exactly one broadcast. PLAYLIST_SAVED goes out with status SAVED. ERROR goes out
     * with status ERROR_SAVING when the playlist or filename is missing or when save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here is why onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field serves broadcasts from this instance, and the persisted copy serves
     * readStatus calls from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.ixlerel.dev14133.app171910.Audioplayer_1581757983_d4d0f22414.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last persisted status, or UNKNOWN when none was ever written. Stored names come
     * only from saveStatus through name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences("com.ixlerel.dev14133.app171910.Audioplayer_1581757983_d4d0f22414.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * This check and the two below read the persisted status rather than a running instance, so
     * callers need only a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1581757983_d4d0f22414_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of zero turns off the staleness check, so a load built here accepts a file
        // of any age.
        loadIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The filename and playlist id are added only when known. STATUS carries the current status so
     * receivers can tell a cancel from a failure.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
