/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step also writes a PlaylistStatus into
 * shared preferences, so other components can read progress through the static getStatus helpers
 * without binding to the service. The static currentPlaylist links the three actions: a successful
 * load or expand replaces it, and expand and save read it. Cancel requests skip the queue:
 * onStartCommand marks the live playlistFile and expander as cancelled on the main thread, and the
 * worker checks those flags once each step is done.
 */
package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581679713_0aad7dea81_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built by appending to this prefix, which ends in a dot.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev14133.app171910.Audioplayer_1581679713_0aad7dea81.PlaylistManager.";
    }

    /**
     * Drops the trailing dot, so the preferences file is named after the prefix itself; putStatus
     * and getStatus both use this name.
     */
    private static final String SHARED_PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Extra keys are written out in full rather than built from getPrefix, so their prefix differs
     * from the action names and receivers must use these exact strings.
     */
    private static final String INTENT_EXTRA_FILENAME = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String INTENT_EXTRA_STATUS = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preferences key under which setStatus stores the status enum's name.
     */
    private static final String CURRENT_PLAYLIST_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; cancel paths reach the running operation through this
     * field.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked after a load and before an expansion; nothing here
     * clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the other static
     * accessors.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1581679713_0aad7dea81_PlaylistManager() {
        super(Audioplayer_1581679713_0aad7dea81_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets other package code replace the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581679713_0aad7dea81_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a file in flight while status is
        // SAVING is left to finish writing.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels whatever is still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Defaults to a day when the extra is absent. createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load that was cancelled
                    // reports CANCELLED_LOADING even if a playlist came back; a cancelled expander
                    // from an earlier request also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || ((expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // success
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING; if the file reports failure without
                        // throwing, status is still LOADING here.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String currentPlaylistId = playlist.id;
                    // Each extra names a string-array resource, and the four arrays are handed to
                    // addTracks together.
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // An empty filename turns saving off even when the extra asks for it; a null
                    // filename does not, and savePlaylistFile then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is created for each request and stored in the field
                            // so that onStartCommand or onDestroy can cancel it while it builds.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The expander is created with only id and name, so the remaining
                                // metadata is copied across to keep it in the expanded playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.category = playlist.category;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks discards the
                    // expanded result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, and
                            // this happens before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so receivers get that broadcast before SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylistFile(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylistFile
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylistFile(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and passes the age check; otherwise it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so that a cancel request can mark this load.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading, so age is measured from when the request started. With
                // maxAge one day (86,400,000 ms) and a file stamped 90,000,000 ms earlier, the age
                // exceeds the limit and the result is STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed file returns null without changing status.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    playlist = null;
                } else {
                    long lastModified = playlistFile.timestamp;
                    long ageMillisecs = now - lastModified;
                    // A negative age, meaning a timestamp later than now, is also treated as stale
                    // whenever the check is on.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Only a completed save broadcasts SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel targets this save, although onDestroy leaves
            // it running while status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first because broadcastError reads it for the status extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(CURRENT_PLAYLIST_STATUS, status);
    }

    private void putStatus(final String sharedPrefsKey, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(sharedPrefsKey, playlistStatus.name());
                // commit writes synchronously, so getStatus in this process sees the new value
                // once setStatus returns.
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentPlaylistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(CURRENT_PLAYLIST_STATUS)) {
            currentPlaylistStatus = PlaylistStatus.valueOf(sharedPref.getString(CURRENT_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentPlaylistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status once, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentPlaylistStatus = getStatus(context);
        return (currentPlaylistStatus == PlaylistStatus.LOADING) || (currentPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentPlaylistStatus = getStatus(context);
        return (currentPlaylistStatus == PlaylistStatus.SAVING) || (currentPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this service; the caller still has to start it.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581679713_0aad7dea81_PlaylistManager.class);
        loadIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        loadIntent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always present, but filename and playlist id are added only when
     * non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
