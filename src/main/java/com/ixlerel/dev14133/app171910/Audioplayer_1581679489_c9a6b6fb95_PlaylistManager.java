/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast. Each status change is also persisted to private
 * SharedPreferences, so the static readStatus helpers can query progress from any component. The
 * static currentPlaylist links the actions: LOAD and EXPAND replace it on success, while EXPAND
 * and SAVE read it, so those two need a prior successful LOAD or a setCurrentPlaylist call. CANCEL
 * is handled in onStartCommand on the main thread. It sets flags that the worker checks once
 * loading or expanding returns.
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

public class Audioplayer_1581679489_c9a6b6fb95_PlaylistManager extends IntentService {

  private static final String PACKAGE_PREFIX = "com.ixlerel.dev14133.app171910.PlaylistManager";

  /**
   * Besides prefixing actions and broadcasts, this string also names the SharedPreferences file
   * that holds the persisted status.
   */
  private static final String PACKAGE_ACTION_PREFIX = "com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95" + ".PlaylistManager";

  public static final String ACTION_LOAD     = (PACKAGE_ACTION_PREFIX + ".action.LOAD");
  public static final String ACTION_EXPAND   = (PACKAGE_ACTION_PREFIX + ".action.EXPAND");
  public static final String ACTION_SAVE     = (PACKAGE_ACTION_PREFIX + ".action.SAVE");
  private static final String ACTION_CANCEL = (PACKAGE_ACTION_PREFIX + ".action.CANCEL");

  public static final String BROADCAST_PLAYLIST_LOADED     = (PACKAGE_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = (PACKAGE_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
  public static final String BROADCAST_PLAYLIST_EXPANDED   = (PACKAGE_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
  public static final String BROADCAST_PLAYLIST_SAVED      = (PACKAGE_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
  public static final String BROADCAST_ERROR      = (PACKAGE_ACTION_PREFIX + ".broadcast.ERROR");

  /**
   * Carry string-array resource ids for an EXPAND request; a missing extra reads back as 0.
   */
  private static final String EXTRA_FILES 							  = (PACKAGE_PREFIX + ".extra.FILES_RES_ID");
  private static final String EXTRA_TITLES 							  = (PACKAGE_PREFIX + ".extra.TITLES_RES_ID");
  private static final String EXTRA_DESCRIPTIONS 						= (PACKAGE_PREFIX + ".extra.DESCRIPTIONS_RES_ID");
  private static final String EXTRA_TRACK_TYPES 						= (PACKAGE_PREFIX + ".extra.TRACK_TYPES_RES_ID");
  private static final String EXTRA_SAVE_AFTER_EXPANDING = (PACKAGE_PREFIX + ".extra.SAVE_AFTER_EXPANDING");
  public static final String EXTRA_PLAYLIST_ID             = (PACKAGE_PREFIX + ".extra.PLAYLIST_ID");
  public static final String EXTRA_STATUS             		 = (PACKAGE_PREFIX + ".extra.STATUS");
  public static final String EXTRA_FILENAME 					     = (PACKAGE_PREFIX + ".extra.FILENAME");
  /**
   * A value of 0 or below disables the staleness check in loadPlaylist; if the extra is absent,
   * LOAD uses one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS       = (PACKAGE_PREFIX + ".extra.MAX_AGE_MILLISECS");

  // NOTE: volatile keyword forces always reading from main memory, instead
  // of reading from a possibly cached value
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the most recent status; broadcastError and the not-loaded broadcast copy its name into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Reused for loading and for saving, so onDestroy checks status before marking it cancelled.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL request and never cleared, so any LOAD or EXPAND handled later by the
   * same instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives a single service instance and is visible to the rest of the
   * package.
   */
  private static Playlist currentPlaylist;

  /**
   * Lets package code seed the playlist that a later EXPAND or SAVE request works on.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audioplayer_1581679489_c9a6b6fb95_PlaylistManager() {
    super("Audioplayer_1581679489_c9a6b6fb95_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; stored values are always written with
   * name(), so valueOf maps them back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PACKAGE_ACTION_PREFIX, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return s;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
  }

  /**
   * A max age of 0 fails the "> 0" test in loadPlaylist, so the file is accepted however old its
   * timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // note: explicit intent targeting this service
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // note: always load playlist from file, regardless of its age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The trailing dot lets receivers match every action and broadcast of this service by prefix.
   */
  public static String getActionPrefix() {
    return PACKAGE_ACTION_PREFIX + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast helper relies on it being non-null.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // cancel loading/expanding upon destruction of service
  @Override
  public void onDestroy() {
    // A loader in use for saving is left alone while status is SAVING, so a file write in progress
    // is not flagged cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  // cancel running work and stop the service upon a 'CANCEL' request
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL reaches the flags even while
    // the worker is busy; the CANCEL intent is still queued and onHandleIntent ignores it.
    if (intent != null)  {
      final String action = intent.getAction();
      // service receives 'CANCEL' action requests
      if (ACTION_CANCEL.equals(action))  {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // service receives 'LOAD' action requests
      if (ACTION_LOAD.equals(action))  {
        // Persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))  {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else  {
          Playlist result = null;
          result = loadPlaylist(filename, maxAgeInMillisecs);
          // Any of three signals counts as cancellation: the service flag, a cancelled loader, or
          // a cancelled expander, including one left from an earlier EXPAND in this instance.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
              ((expander == null) || !expander.isCancelled()))  {

            // A null result means loadPlaylist left a status such as STALE, NOT_FOUND or
            // ERROR_LOADING, and that status is sent along so receivers can tell why.
            if (result != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast, so a receiver calling getCurrentPlaylist sees the
              // new playlist.
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            else {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else  {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      // service receives 'EXPAND' action requests
      else if (ACTION_EXPAND.equals(action))  {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        String playlistId = null;
        // Taken as a local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
        // in the middle of an expansion.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
            playlistId = playlist.id;
            // Callers must supply all four ids, because getStringArray throws
            // Resources.NotFoundException for an id it cannot resolve, and 0 is never a valid
            // resource id.
            final int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // expand playlist
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)  {
                Resources res = getResources();
                if (res != null) {
                    // The expander copies the current playlist's metadata, then appends tracks
                    // from the four parallel arrays; build produces the new playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] paths = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // initialize PlaylistExpander
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        expander.ownerClassName = playlist.ownerClassName;
                        result = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // playlist expansion was cancelled
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is notified with the playlist as it was before expansion,
                // before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving moves the status through SAVING to SAVED or ERROR_SAVING, overwriting
                // EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else {
            // With no current playlist there is no id to report, so the error broadcast carries
            // only the status.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
      }
      // service receives 'SAVE' action requests
      else if (ACTION_SAVE.equals(action))  {
        // A null currentPlaylist or an empty filename makes savePlaylist report ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      // service receives 'CANCEL' action requests
      else if (ACTION_CANCEL.equals(action))  {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh
   * enough; otherwise it returns null and leaves a status explaining why. For example, with a
   * one-day limit of 86,400,000 ms and a timestamp two days old, the elapsed time is 172,800,000
   * ms, so the status becomes STALE and the result is null. A timestamp in the future gives a
   * negative elapsed time and is also treated as stale. A failed or cancelled load leaves the
   * status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // get current time before loading playlist
	      long time = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long elapsedTime = time - loader.timestamp;
          if ((maxAgeInMillisecs > 0L) && ((elapsedTime < 0L) || (elapsedTime > maxAgeInMillisecs))) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // notify audio service of the loaded playlist
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Wraps the playlist in a new PlaylistFile stored in loader, so a CANCEL or onDestroy that
   * arrives during the write finds this saver. Reports either SAVED or an error, with the filename
   * attached.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename))  {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Callers set the status before broadcasting, because the broadcast helpers read this field.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    persistStatus("STATUS", status);
  }

  /**
   * commit writes synchronously on the worker thread, so the new status is stored before the
   * broadcast that follows it.
   */
  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PACKAGE_ACTION_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The status extra comes from the current field; the filename and playlist id extras are added
   * only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

}
