/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. The playlist in use is kept in a static field: a successful load or
 * expand replaces it, and ACTION_SAVE writes it out. Cancellation is caught in onStartCommand on
 * the main thread, ahead of the work queue. It sets flags and cancels the live loader or expander,
 * and the worker checks these flags after each long step.
 */
package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581680153_82fc7faa47_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.";
    /**
     * The same prefix without its trailing dot, used as the name of the SharedPreferences file
     * that holds the status.
     */
    private static final String STATUS_SP_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_VALUE_TAG = "STATUS";
    /**
     * Static, so it outlives any one service instance and is read and written by callers through
     * the package-private accessors.
     */
    private static Playlist currentPlaylist;
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14133.app171910.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final long MAX_AGE_ONE_DAY_AS_MILLISECS = 86400000;
    private LocalBroadcastManager broadcaster;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581680153_82fc7faa47_PlaylistManager() {
        super("Audioplayer_1581680153_82fc7faa47_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581680153_82fc7faa47_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load or expand as cancelled when the service is torn down, but
        // leaves the loader alone while a save is in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so a cancel takes effect at once instead of
        // waiting behind the work already queued. The intent is still passed on to super, and
        // onHandleIntent later treats it as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller supplies no maximum age. createLoadIntent
                // passes 0 instead, which accepts a file of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_AS_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, because a cancel may arrive while loadPlaylist
                // is blocked. Either the flag or a cancelled loader or expander counts, including
                // an expander left over from an earlier expand.
                if (this.cancelled || !((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The current playlist must be set before the next lines, which read its
                        // id from the static field.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Sent when loadPlaylist returned null. The status extra carries the reason it
                    // left behind, such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader was cancelled or failed without an exception.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String expandingPlaylistID = oldPlaylist.id;
                    // Each resource-id extra defaults to 0 when absent. The four arrays are handed
                    // to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving after the expand. A null filename keeps
                    // the flag as given, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(newPlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checks for a cancel that arrived before the build started, so no expander is
                    // created.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field rather than a local so that onStartCommand or
                            // onDestroy can cancel it while it builds. Its metadata is copied over
                            // from the old playlist.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                String[] names = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.language = oldPlaylist.language;
                                playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
                                newPlaylist = playlistExpander.addTracks(names, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, since a cancel can land while the tracks are being
                    // added.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the old playlist before the static field is
                        // replaced with the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs inline on this worker thread and broadcasts its own saved
                        // or error result.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, newPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file loads, is not cancelled or failed, and is
     * young enough. Otherwise it returns null and leaves the reason in the status. The loader is
     * kept in a field so that it can be cancelled from the main thread.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistFile();
        Playlist newPlaylist = null;
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // add to the measured age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a timestamp 3600000 ms before now, with the default maximum of
                    // 86400000, gives an age inside the range, so the result is FRESH. A timestamp
                    // later than now gives a negative age, which is STALE unless the maximum is
                    // non-positive.
                    long ageMilliSecs = currentTimeMilliSecs - this.loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                        newPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Writes the playlist through a new PlaylistFile that also replaces the loader field;
     * onDestroy leaves it running while the status is SAVING. Success broadcasts
     * BROADCAST_PLAYLIST_SAVED, and invalid arguments or an IOException end in ERROR_SAVING plus
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is mirrored to SharedPreferences, so the static getters see the worker's
     * progress from any context.
     */
    private void setStatus(PlaylistStatus newValue) {
        this.status = newValue;
        saveStatusValue(STATUS_VALUE_TAG, newValue);
    }

    private void saveStatusValue(String key, PlaylistStatus newValue) {
        SharedPreferences sp = getSharedPreferences(STATUS_SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it works with no service
     * instance. It returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctw.getSharedPreferences(STATUS_SP_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_VALUE_TAG)) {
            String statusName = sp.getString(STATUS_VALUE_TAG, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctw) {
        return getStatus(ctw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = getStatus(ctw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = getStatus(ctw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1581680153_82fc7faa47_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
