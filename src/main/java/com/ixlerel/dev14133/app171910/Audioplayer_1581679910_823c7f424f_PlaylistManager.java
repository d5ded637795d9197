/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from each intent's action, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus both in a volatile field and in a private SharedPreferences file,
 * so other components can check progress through readStatus and its helpers without binding to the
 * service. The static currentPlaylist passes playlists between steps: a successful load or
 * expansion replaces it, and expansion and saving read it as their input. Cancel requests skip the
 * queue in onStartCommand and flag the active loader and expander, and onHandleIntent checks those
 * flags after the work returns.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the outcomes through local broadcasts.
 */
public class Audioplayer_1581679910_823c7f424f_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller: a successful load or expansion replaces it, and the
	 * EXPAND and SAVE actions read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the most recent file helper, used for both loading and saving; it is volatile because
	 * the main thread reads it in onStartCommand and onDestroy while the worker writes it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last stored by setStatus; onDestroy reads it on the main thread to tell
	 * whether a save is in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and never cleared in this class, so it affects
	 * every later request that this instance handles.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1581679910_823c7f424f_PlaylistManager() {
		super("Audioplayer_1581679910_823c7f424f_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is delivered, because every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run; only a pending or running load is marked cancelled,
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread so it takes effect while the worker is busy; super
			// still queues the intent, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 h) when the extra is absent; createLoadIntent
				// passes 0 to turn the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				// A null or empty filename fails at once with ERROR_LOADING, without touching any
				// file.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				newPlaylist = loadPlaylist(filename, maxAge);

				// Checked after loading, so a cancel that arrives during the read wins over any
				// result, and CANCELLED_LOADING replaces whatever status loadPlaylist set.
				if (cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers stale, missing and failed files alike; the NOT_LOADED
				// broadcast carries the status that tells these cases apart.
				if (newPlaylist != null) {
					broadcastSuccess(filename, newPlaylist);
				} else {
					broadcastNotFound(filename);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so later changes to the shared field do not alter the input partway
				// through expansion.
				final Playlist toBeExpandedPlaylist = currentPlaylist;
				if (toBeExpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistToBeExpandedId = toBeExpandedPlaylist.id;

				// Each ID must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for an unknown ID, including the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string counts as absent here: a missing extra gives null, which
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean hasSaveFilename = ("".equals(saveFilename) == false);
				final boolean saveAfterExpanding
						= hasSaveFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toBeExpandedPlaylist.id);
					return;
				} else {
					final Resources res = this.getResources();
					if (res != null) {
						// Stored in the field so a cancel from onStartCommand or onDestroy can
						// reach it while addTracks runs.
						expander = new Playlist.PlaylistExpander(toBeExpandedPlaylist.id, toBeExpandedPlaylist.name);
						if (expander != null) {
							final String[] files			= res.getStringArray(filesResId);
							final String[] titles			= res.getStringArray(titlesResId);
							final String[] descriptions		= res.getStringArray(descriptionsResId);
							final String[] trackTypes		= res.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander activeExpander = this.expander;
							activeExpander.author = toBeExpandedPlaylist.author;
							activeExpander.description = toBeExpandedPlaylist.description;
							activeExpander.source = toBeExpandedPlaylist.source;
							activeExpander.creationTime = toBeExpandedPlaylist.creationTime;
							activeExpander.ownerClassName = toBeExpandedPlaylist.ownerClassName;
							// The original playlist's metadata is copied first; addTracks then
							// takes the four arrays as parallel inputs, and build returns the
							// expanded playlist.
							newPlaylist = activeExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during addTracks takes effect even when build has already returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, before broadcastAsExpanded
					// replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(toBeExpandedPlaylist);
					broadcastAsExpanded(newPlaylist);
					// The save runs inside the same worker call, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING, and its broadcast follows the EXPANDED
					// one.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

		}
	}

	/**
	 * Returns the playlist only when the file is fresh, and also sets FRESH and notifies
	 * AudioService; a stale file, a missing file or an IOException returns null with STALE,
	 * NOT_FOUND or ERROR_LOADING, and a cancelled or failed load returns null with the status left
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading counts toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) { // Note: no further operation once loading was cancelled or failed.
					return null;
				}
				final long lastModifiedMillis = loader.timestamp;
				boolean fresh = true;
				final long ageMillis = now - lastModifiedMillis;
				// A value of zero or less skips the check. Example: with 86,400,000 and a file
				// written one hour ago, the age is 3,600,000, so the file is fresh; a timestamp in
				// the future gives a negative age and counts as stale.
				if (maxAgeMillis > 0L) {
					fresh = (ageMillis >= 0L && ageMillis <= maxAgeMillis);
				}
				if (fresh) {
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Writes the playlist through a new PlaylistFile held in loader; success broadcasts SAVED,
	 * while a null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Needed on the save-after-expand path, where the status is still EXPANDED, so that
			// onDestroy leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return; // Successful.
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Otherwise it's an error:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is persisted, so readStatus can see it from other components and from later
	 * service instances.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_STATUS, newStatus);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return Audioplayer_1581679910_823c7f424f_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = Audioplayer_1581679910_823c7f424f_PlaylistManager.readStatus(ctx);
		// True while expanding as well as while loading.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// True only for SAVING and EXPANDING; LOADING does not count.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent addressed to this class; the caller still has to start the service
	 * with it.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent i = new Intent(
				ACTION_LOAD,
				null, ctx, Audioplayer_1581679910_823c7f424f_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// See also onHandleIntent: a zero value forces playlist updates, regardless of file's last modified timestamp.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/*
	 * Broadcasts
	 */

	private void broadcastSuccess(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before the broadcast is sent, so receivers that call
		// getCurrentPlaylist get the loaded playlist.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastNotFound(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
		// reported a failure.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Each extra is added only when known, so receivers must allow either one to be missing.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastAsExpanded(Playlist playlist) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the shared one before the broadcast, as in
		// broadcastSuccess.
		setCurrentPlaylist(playlist);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	/*
	 * Public things
	 */

	public static String getActionPrefix() {
		// Matches the start of the action and broadcast strings below, but not of the EXTRA_ keys,
		// which use a shorter prefix.
		return "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.";
	}

	/**
	 * Handled only in onStartCommand and never processed as queued work.
	 */
	private static final String ACTION_CANCEL
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.CANCEL";
	/**
	 * Expands the current playlist with the tracks from the given string array
	 * resources and optionally saves the result.
	 *
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_SAVE_AFTER_EXPANDING
	 */
	private static final String ACTION_EXPAND
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.EXPAND";
	/**
	 * Loads a playlist from the file given by {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.LOAD";
	/**
	 * Saves the current playlist to the file given by {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.SAVE";
	/**
	 * Read as input for load and save requests, and also sent back in result broadcasts.
	 */
	private static final String EXTRA_FILENAME
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME";
	/**
	 * Resource identifier for a string array containing track files (one file
	 * per element).
	 */
	private static final String EXTRA_FILES_RES_ID
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource identifier for a string array containing track titles (one title
	 * per element).
	 */
	private static final String EXTRA_TITLES_RES_ID
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource identifier for a string array containing track descriptions (one
	 * description per element).
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource identifier for a string array containing track types (one type
	 * per element).
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum allowed age of a loaded playlist in milliseconds. Set to 0 (zero)
	 * to skip the age check. Only used by {@link #ACTION_LOAD}.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
	 */
	private static final String EXTRA_STATUS
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS";
	/**
	 * Ignored when EXTRA_FILENAME is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * @see Playlist#id
	 */
	private static final String EXTRA_PLAYLIST_ID
			= "com.ixlerel.dev14133.app171910.PlaylistManager.extra.PLAYLIST_ID";

	/** Result-specific actions */

	/**
	 * Broadcast Action: indicates a successful playlist loading.
	 */
	private static final String ACTION_PLAYLIST_LOADED
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast Action: indicates that no playlist was loaded.
	 * See {@link #EXTRA_STATUS}.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast Action: indicates a successful saving operation of a playlist.
	 */
	private static final String ACTION_PLAYLIST_SAVED
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast Action: indicates that an expansion operation has ended
	 * successfully.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent for every failure and cancellation; EXTRA_STATUS tells them apart.
	 */
	private static final String ACTION_ERROR
			= "com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.ERROR";

	/** Key for storing the status in the SharedPreferences file */
	private static final String PREF_STATUS = "STATUS";

}
