/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by binding to AudioService and sending it action
 * intents. When the tracks can be expanded, the playlist is loaded, expanded and saved through the
 * PlaylistManager service, and the results come back as local broadcasts to
 * PlaylistManagerReceiver; otherwise the list is built at once from resource arrays. Player state,
 * position and now-playing text arrive as broadcasts to AudioServiceReceiver, which updates the
 * seek bar, times, status text and buttons. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them. Long-pressing a row opens a context menu that
 * sets the track as a ringtone, notification or alarm sound through permission steps, shares it,
 * or shows a track info dialog whose metadata is fetched by background tasks.
 */
package com.ixlerel.dev14133.app171910;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The audio player activity that displays the audio list and the controls to
 * manipulate playback.
 */
public class Audioplayer_1581680153_82fc7faa47 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Starts at -1 and is resolved once in onCreate through AppInfo.getAppInfoCode; the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appId = -1;

    /**
     * Returns "audio_event", made by lowercasing "Audio" and adding the suffix; the play paths
     * call it next to getActivityTitleForAnalytics.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Toolbar */
    private int toolbarSwatchColor;
    /**
     * These starting values are replaced by applyToolbarColors in onCreate and again when the
     * toolbar swatch arrives; the shuffle and repeat icons switch between the two colors to show
     * on and off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /* General controls */
    private ImageButton playButton;
    /**
     * The control views are looked up lazily: each setter runs findViewById only while its field
     * is null, so a cleared field is looked up again on the next update.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and playTrack, which makes the next setStatusText look the view up again
     * and makes refreshPlayerState replace the status text with the service's now-playing text.
     */
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu when the refresh item is kept; stays null until the menu
     * exists, which is why startRefresh can only flag the request until then.
     */
    private MenuItem refreshItem;

    /* Status text */
    private String statusText;

    /* Audio service */
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected, and serviceBinding is set as soon as bindService
     * is called, so a second onStart before the connection arrives does not bind again; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three receivers are null while unregistered; onStart registers each one only if its
     * field is null, and onStop unregisters it and clears the field, so each start registers them
     * once.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /* Audio cache service */
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; cacheService itself keeps its last value after a
     * disconnect.
     */
    private boolean cacheBound = false;
    private CacheConnectionHandle cacheHandle;

    /* Caching status updater */
    private CacheStatusTask cacheTask;

    /* Track information dialog */
    private View trackInfoView;
    /**
     * The dialog's scroll offset; written only while the dialog shows, restored with default 0 and
     * applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * The section texts of the track info dialog; empty or null sections are hidden in
     * onPrepareDialog, and all of them are kept in the saved state so a recreated dialog shows the
     * same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; while it is non-null the progress dialog has work
     * to do, and it is saved as a Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; it is cancelled when the activity is destroyed or the progress dialog is
     * cancelled, and cleared when the result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Compared with each live stream uri by isNewHtml; a stream whose uri equals it is not fetched
     * again and gets an empty result instead.
     */
    volatile String lastBadUri;

    /* Pending write permission */
    private int pendingType = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission dialog or the system settings screen; -1 means nothing is pending, and every
     * branch of those steps resets both to -1 when it finishes.
     */
    private int pendingIndex = -1;

    /* Playlist related */
    private Playlist playlist;
    private boolean autoPlayPending;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, or -1; it is used by
     * whichever comes first of onServiceConnected and refreshPlaylistView that has both a playlist
     * and a bound service, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the tracks come through PlaylistManager; this keeps the refresh menu item, the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    /* Menu and menu items */
    private boolean needRefresh;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;

    /* Track information dialog */
    boolean showingTrackInfo;

    /* Other fields */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These flags decide which context menu entries onItemLongClick adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Read from the default display in onCreate.
     */
    private int rotation = -1;
    /**
     * Set when the framework asks to retain a non-config instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /* Live playback components */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so its posts run on that thread; metadata
     * callbacks use it to swap the progress dialog for the info dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current time view between visible and invisible, so the elapsed time
     * flashes while paused; startBlink stops the timer and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A task that updates the cache state of the playlist items: it clears
     * the cached flag of items whose file is gone, marks the current item as
     * playing, streaming or paused and starts queued downloads when allowed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Audioplayer_1581680153_82fc7faa47 player;

        /**
         * Runs off the main thread over every playlist item, matching each cache record with the
         * file on disk, and returns true when any record changed. With the audio service bound it
         * also corrects the play statuses; without it, only the file checks run.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = player.playlist;
            boolean invalidate = false;
            if (list != null && player.cacheService != null) {
                // Both checks are taken once per run, so one pass uses a single view of storage
                // and download permission.
                boolean storageAvailable = ConnectivityHelper.isAvailable();
                boolean downloadAllowed = ConnectivityHelper.isDownloadAllowed();
                if (player.audioService != null) {
                    // The current item is taken from the service only when the service plays this
                    // list; the status changes below also require fromPlaylist, so a track playing
                    // from another list marks nothing here.
                    boolean fromPlaylist = player.playlist.isSameList(player.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (fromPlaylist) {
                        currentItem = player.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int numItems = player.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling the task in onStop
                    // ends the pass early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (player.cacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = player.cacheService.getCacheItem(key);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, loses its cached flag; for example, a downloaded
                                // track whose file was deleted gets its flag cleared and the list
                                // is repainted.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && player.cachedFileExists(cacheItem.fileName))) {
                                        player.cacheService.setItemFlag(key, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && player.cachedFileExists(cacheItem.fileName)) {
                                        player.cacheService.setItemFlag(key, true);
                                    } else {
                                        player.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                    invalidate = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items are handed to the downloader only while downloads
                                // are allowed, and only when they are downloadable and not live
                                // streams.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        player.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING) && (!fromPlaylist || !isCurrent)) {
                                    player.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                    invalidate = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // even when it has no cache record; a stopped service leaves its
                            // status unchanged.
                            if (fromPlaylist && isCurrent) {
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming())
                                        player.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        player.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                    invalidate = true;
                                } else if (player.audioService.isPaused()) {
                                    player.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; play statuses are left as they
                    // are.
                    int numItems = player.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (player.cacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = player.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageAvailable && player.cachedFileExists(cacheItem.fileName)) {
                                        // A cached record with its file present needs nothing, so
                                        // the continue skips the invalidate flag.
                                        continue;
                                    }
                                    player.cacheService.setItemFlag(key, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED are not
                                    // touched in this branch.
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && player.cachedFileExists(cacheItem.fileName)) {
                                        player.cacheService.setItemFlag(key, true);
                                    } else {
                                        player.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                invalidate = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed as the task's Object result and cast back in onPostExecute.
            return invalidate;
        }

        /**
         * Runs on the main thread, and repaints the list only when the pass changed something and
         * the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean invalidate = (Boolean) result;
            if (!isCancelled() && invalidate && player.recyclerView != null) {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty, so a cancelled pass never touches the list view.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives broadcasts from the {@code Audioplayer_1581680153_82fc7faa47_PlaylistManager} service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the PlaylistManager results: a loaded or expanded list replaces the current one,
         * a failed load starts an expansion, and an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is worked out before the playlist field is replaced: it is true when
                // the service plays the old list or has no list at all, and false when no service
                // is bound.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        wasPlaying = audioService.getPlaylist().isSameList(playlist);
                    } else {
                        wasPlaying = true;
                    }
                }
                // The modes are read before the new list is assigned; the saved preferences come
                // first in these getters, so the new list keeps the user's shuffle and repeat
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static holder; when it is null the
                // current playlist and view are left as they are.
                Playlist newList = Audioplayer_1581680153_82fc7faa47_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list to the service while keeping its current track when the
                    // service plays the same list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here; the expand request already asks the
                    // service to save after expanding.
                    savePlaylist();
                    // wasPlaying can be true only when audioService was non-null, so the
                    // dereference is covered.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerState();
                    // A paused track in the new list restarts the blink, because the state
                    // broadcasts that would do so may already have passed.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, for example an old list past the age limit, so the
                // list is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        wasPlaying = audioService.getPlaylist().isSameList(playlist);
                    } else {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1581680153_82fc7faa47_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not the expanded list was available, so the progress indicator
                // never stays on after an expansion result.
                stopRefresh();
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives by enum name; a name that is not a PlaylistStatus makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has visible progress to stop; save and load
                            // errors are left silent.
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives player state broadcasts from {@code AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the controls in step with AudioService broadcasts, but only for playback of this
         * activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another player's
            // events can't move these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev14133.app171910.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the seek bar and time to zero and shows the pause button,
                    // so the new track starts from a clean display.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the flashing of the elapsed time.
                    case Paused:
                        setPlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing re-reads the duration and position and restarts the progress
                        // updater through refreshPlayerState.
                        refreshPlayerState();
                        setPlayButtons(true);
                        startBlink();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        startBlink();
                        // The status is blanked when stopped unless it already shows the "no
                        // track" text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate; the whole list is repainted so each row's play
                // status matches the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14133.app171910.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev14133.app171910.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev14133.app171910.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes "no track"; with the service stopped, real
                // text is blanked unless the view shows "no track", for example "Song A" after a
                // stop shows an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setStatusText(text);
            } else if ("com.ixlerel.dev14133.app171910.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.ixlerel.dev14133.app171910.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the title text; an intent without a message
                // changes nothing.
                String errorText = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Receives broadcasts from {@code AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of {@code SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14133.app171910.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Manages connection to {@code AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Finishes the bind: reads the service state into the controls, then works out which
        // playlist the service and the activity share, and finally starts a pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the LocalBinder's reference; the null checks below also cover
            // a reference that gives no service.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service holds the same non-empty list, the activity adopts the service's
            // instance so both share one current index and state, and the adapter is pointed at
            // it; when the service has no list or an empty one, it is given this one; a different
            // list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent takes priority over the plain
                // pending flag, which plays the first track; both are reset, so the auto-play
                // happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the icons show the saved modes as soon as the
            // service is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Manages connection to {@code AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared "audio_cache.dat" file is selected first, then this activity's own cache
            // file is passed to mergeAndDeleteFile, so its records are merged into the selected
            // file.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1581680153_82fc7faa47_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the handle here goes with cacheBound being false.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Updates the seek bar and the current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and elapsed time to the service position, then posts itself again
        // 1000 ms later only while the service is playing, so the chain ends on pause or stop and
        // refreshPlayerState starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The activity title as reported to analytics.
     * @return The activity title resource string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the activity title string, which is also shown as the toolbar title.
        return getString(R.string.Audioplayer_1581680153_82fc7faa47_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Loads audio_main, which has to contain the recycler, the music_controls stub and the ad
        // layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores the saved state and
     * loads or builds the playlist.
     * @param savedInstanceState The saved state, or {@code null}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores the saved state, and then either builds the
        // playlist at once or asks PlaylistManager to load it, unless a load or expansion is
        // already running.
        super.onCreate(savedInstanceState);

        // Init broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The broadcast manager above must exist before onStart registers the receivers.
        setToolbarTitle(R.string.Audioplayer_1581680153_82fc7faa47_activity_title);

        // The controls come from a ViewStub; with NO_ID the inflated root keeps the id from its
        // own layout instead of getting one from the stub, and a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields may already be set, so each view is looked up only once before its listener
        // is attached.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The prev, next, shuffle and repeat views all share this click listener. onClick
        // dispatches on the view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check here, and later code calls recyclerView.getAdapter() directly, so
        // audio_main must provide this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while the id is still unset.
        if (appId == -1) {
            appId = AppInfo.getAppInfoCode(this);
        }

        boolean showTrackInfo = false;
        // A fetch that was running is detected by a saved trackInfoItem, and showTrackInfo then
        // makes the saved playlist load with no age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored status text into the title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only an explicit track index from the intent can auto-play; autoPlayPending is
            // cleared, so nothing else is played by default.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When PlaylistManager is already busy, for example after a rotation, no new request is
        // made; its result reaches the receiver registered in onStart.
        if (!Audioplayer_1581680153_82fc7faa47_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the tracks need expansion is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581680153_82fc7faa47_track_types, R.array.Audioplayer_1581680153_82fc7faa47_track_files);
            if (playlistExpandable) {
                // Makes onCreateOptionsMenu keep the refresh item for an expandable playlist.
                needRefresh = true;
                // While the track info is shown or being fetched, load the saved playlist regardless of its age
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Tracks that need no expansion are built here directly from the four resource
                // arrays, with the same path and owner that expandPlaylist uses, so both routes
                // give a list with the same identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audioplayer_1581680153_82fc7faa47/playlist_3";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audioplayer_1581680153_82fc7faa47_track_files,
                        R.array.Audioplayer_1581680153_82fc7faa47_track_titles,
                        R.array.Audioplayer_1581680153_82fc7faa47_track_descriptions,
                        R.array.Audioplayer_1581680153_82fc7faa47_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner is this class; the list id is builder.path, as in expandPlaylist.
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start with the manager busy, expandability is worked out here; after a
            // recreation it already came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581680153_82fc7faa47_track_types, R.array.Audioplayer_1581680153_82fc7faa47_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress is asked for; until the menu
            // exists it is only flagged.
            if (Audioplayer_1581680153_82fc7faa47_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Makes the volume keys change the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until the toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch color of -1 leaves the controls background unchanged; the title color is passed
        // on either way, and -1 again means the theme color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Tints the player controls.
     * @param titleColor The color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int titleColor) {
        // activeColor comes from the given color, or from the text color of the toolbar theme when
        // -1 is passed; when the theme attribute is missing (resId 0), activeColor keeps its
        // earlier value.
        if (titleColor == -1) {
            int resId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ScreenUtils.getTextColor(ScreenUtils.resolveTheme(this, resId));
            }
        } else {
            activeColor = titleColor;
        }
        // inactiveColor starts equal to activeColor and is derived from it only when the toolbar
        // theme can be resolved.
        inactiveColor = activeColor;

        int resId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ScreenUtils.getInactiveColor(ScreenUtils.resolveTheme(this, resId), activeColor);
        }

        // Play, pause, previous, next, title and times get the active color; shuffle and repeat
        // start inactive and are recolored per mode by updateShuffleIcon and updateRepeatIcon.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        // This local shadows the field of the same name, so the field is not set by this method.
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binds the audio service if it isn't bound or binding, registers the three local
        // receivers that aren't yet registered, and then shows the current player state.
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it isn't running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.ixlerel.dev14133.app171910.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter streamFilter = new IntentFilter("com.ixlerel.dev14133.app171910.broadcast.STATE_CHANGED");
            streamFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.NOW_PLAYING_TEXT_CHANGED");
            streamFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.POSITION_CHANGED");
            streamFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.TRACK_CHANGED");
            streamFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.ERROR");
            streamFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, streamFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev14133.app171910.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService is not cleared in onStop, so on a restart this first shows the last bound
        // service's state until the new connection arrives.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here: an EXPANDED status starts a new expansion,
        // a SAVED status reloads the saved file with a one-day age limit, and any other status
        // does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1581680153_82fc7faa47_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saves the scroll position and the playlist state each time the activity leaves the
        // foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, stops the cache
        // pass, unbinds the service, unregisters the receivers, and clears the cached views so the
        // next start looks them up again.
        super.onStop();
        if (playlistExpandable) {
            // Skipping the save while a save or expansion runs keeps this request from running
            // alongside that work.
            if (!Audioplayer_1581680153_82fc7faa47_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is checked too, so a bind started but not yet connected is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Collapses the refresh progress; a running expansion gets it back through isExpanding in
        // onCreate, or through the receiver when its result arrives.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops its item before the activity goes away, so no
        // result callback shows a dialog afterwards.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back; the scroll offset is saved only while the
        // track info dialog shows, otherwise the restore falls back to 0.
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs; without it the restored activity
        // starts no new fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the playlist from the
     * track resources and save it afterwards, and shows the refresh progress.
     */
    private void expandPlaylist() {
        // Stores an empty list with this activity's path, modes and owner as the manager's current
        // playlist, then starts the manager with the resource array ids to fill it from and asks
        // it to save the result to the playlist file; the result comes back as a PLAYLIST_EXPANDED
        // broadcast.
        Intent intent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1581680153_82fc7faa47_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audioplayer_1581680153_82fc7faa47/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1581680153_82fc7faa47_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581680153_82fc7faa47_track_files);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581680153_82fc7faa47_track_titles);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581680153_82fc7faa47_track_descriptions);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581680153_82fc7faa47_track_types);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581680153_82fc7faa47_playlist.json");
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until the receiver sees an expansion result or an expansion
        // error.
        startRefresh();
    }

    /**
     * Shows the current playlist in the list and starts a pending auto-play.
     */
    private void refreshPlaylistView() {
        // Creates the adapter the first time and afterwards only swaps its playlist, then restores
        // the saved scroll position and plays any pending auto-play track.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1581680153_82fc7faa47);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The auto-play track plays only when the service is stopped, or paused on another
            // list, so a track of this list that is playing or paused is not restarted; for
            // example, AutoPlayTrack 3 while the service plays this list changes nothing, and the
            // request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean fromPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving the flags untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean fromPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service, so a pending request made before
            // either exists waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Implements the {@code PlaylistAdapter.ItemClickListener} interface.
     *
     * @param position The adapter position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to the track, gives the service the whole list and sends it a play action
     * with the track index; it needs both the adapter item and a service reference, otherwise
     * nothing beyond the index change happens.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing titleView makes the next refreshPlayerState take the now-playing text from
            // the service.
            titleView = null;
            // If the service reference is known but not bound, the same intent is used to bind,
            // and the state refresh then happens in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * Names the preferences file for the shuffle and repeat modes; the scroll position and
     * playlist state go to the activity's own getPreferences file.
     */
    private final static String PREFS_NAME = "com.ixlerel.dev14133.app171910.AudioActivity";
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets and saves the repeat mode.
     * @param mode The new repeat mode
     * @param message A message to show, or {@code null}
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on the service, the playlist and the icon, then saves it with commit,
        // which writes synchronously; a non-empty message is shown as a toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets and saves the shuffle mode.
     * @param mode The new shuffle mode
     * @param message A message to show, or {@code null}
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reorders the activity list and repaints it; turning it off only
        // changes the mode field and leaves the order as it is.
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle only when the activity and service playlists don't match
                if (playlist == null ? true : !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the current repeat mode from the saved data, the playlist or the service.
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a value whenever preferences are available, with OFF as the
        // default, so the playlist and service fallbacks apply only when there are no preferences;
        // on a first run the result is OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Gets the current shuffle mode from the saved data, the playlist or the service.
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the saved value wins and defaults to SEQUENTIAL, so the other sources
        // apply only without preferences.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Gets the saved repeat mode.
     * @return The repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text is turned back with valueOf, so a value that isn't an enum name
            // throws.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Gets the saved shuffle mode.
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Applies previously saved scroll position to the list items.
     */
    private void restoreScrollPosition() {
        // Reads the index saved by savePosition from the activity's own preferences, defaulting to
        // the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position and the playlist state to preferences.
     */
    private void savePosition() {
        // Records the first fully visible row, with the playlist's state and current track, in the
        // activity's preferences; nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 if no item is completely visible, start next time from the first
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the options menu, showing the share item and the refresh item
     * when they are enabled.
     * @param menu The menu to populate
     * @return Whether the menu should be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when shareMenuVisible holds, and the refresh
        // item is kept only for playlists that need refreshing; a refresh request flagged before
        // the menu existed starts once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload takes the inflater and an extra false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in their sub-menus.
     * @param menu The menu to update
     * @return Whether the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entry that matches each current mode; for example, ONE_TRACK checks
        // repeat_mode_single, and OFF or any other value checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkableItem = shuffleMenu
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkableItem != null)
                    checkableItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkableId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkableId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = repeatMenu.findItem(checkableId);
                if (checkableItem != null)
                    checkableItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a selected options menu item.
     * @param item The item selected
     * @return Whether the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;
        // Handled items set consumed and return true; anything else goes to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so
                // restoreScrollPosition can return to it.
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                // The share text starts from the service's now-playing text, unless it is the "no
                // track" text, and adds the uri for remote tracks; when the service isn't prepared
                // it comes from the playlist's current item, and with nothing found it names the
                // app.
                String shareSubject = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareSubject.length() > 0) {
                                shareSubject += " ";
                            }
                            shareSubject += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareSubject = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(intent);
                consumed = true;
                break;
            }
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The shuffle items leave consumed false, so the superclass also sees these
            // selections.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes apply only with a playlist loaded; otherwise the selection goes on to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
        }
        if (consumed) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether the service is playing this activity's playlist.
     * @return {@code true}, the player is playing the audio playlist
     */
    private boolean isPlayingPlaylist() {
        // The guard the receivers, buttons and setPlayButtons use to tell whether the service
        // plays this activity's list.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Called to create the context menu for a playlist item.
     * @param menu The menu to populate
     * @param position The selected item position
     */
    @Override
    public final void onItemLongClick(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and a group id for the action (6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share), so onContextItemSelected reads the
        // position back from getItemId.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a context menu item has been selected. Setting a sound
     * first asks for the settings permission when it is missing.
     * @param item The item selected
     * @return {@code true}, the item selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id the action; an id of -1 goes
        // to the superclass.
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 6:
                if (playlist == null) return true;
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    // Dialog 3 is the progress dialog; preparing it starts the metadata fetch for
                    // trackInfoItem.
                    showDialog(3);
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs the system settings permission first; without it the
                    // settings screen is requested, and onActivityResult comes back to the storage
                    // permission check.
                    if (canWriteSettings()) {
                        checkWritePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            // Falls back to naming the app when the item gives no text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play: a PLAY intent for the track is wrapped in a PendingIntent with a
            // fresh request code so it stays apart from other pending intents, and a second
            // PendingIntent that reloads the playlist file travels with it; both are handed to the
            // cache service, directly when it is bound or else through a DOWNLOAD intent.
            case 11:
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    int requestCode = UniqueIds.nextId();
                    String title = audioItem.title;
                    Intent intent = new Intent("com.ixlerel.dev14133.app171910.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", position);
                    intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581680153_82fc7faa47_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.ixlerel.dev14133.app171910.extra.TITLE", title);
                    }
                    Intent loadIntent = Audioplayer_1581680153_82fc7faa47_PlaylistManager.createLoadIntent(this, "Audioplayer_1581680153_82fc7faa47_playlist.json");
                    intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, UniqueIds.nextId(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues the download without auto-play, directly when the cache service is bound or
            // else through a DOWNLOAD intent; live streams are skipped.
            case 12:
                if (playlist == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without it the selection is accepted and
                // nothing happens.
                if (playlist == null || cacheService == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Rewind: for the current track of the playing list the service seeks to 0 and the
            // stored value is reset; for other rows only the stored value is reset, which needs a
            // bound cache service; the list is repainted when anything changed.
            case 18:
                if (audioService == null || playlist == null) return true;
                boolean needUpdate = false;
                if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemValue(playlist.getItemUri(position), 0);
                    }
                    needUpdate = true;
                } else if (cacheService != null) {
                    cacheService.setItemValue(playlist.getItemUri(position), 0);
                    needUpdate = true;
                }
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound or else through a
            // DELETE intent.
            case 19:
                if (playlist == null) return true;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the permission to write to external storage, asking for it
     * (with an explanation when needed) if it is missing, and sets the
     * sound when it is already granted.
     * @param type The sound type: 1 ringtone, 2 notification, 3 alarm
     * @param index The 0-based position index in a playlist
     */
    private void checkWritePermission(int type, int index) {
        // pendingType and pendingIndex are set first, because the permission result arrives later
        // and is read from them.
        pendingType = type;
        pendingIndex = index;
        // The request code is the sound type (1 to 3), which onRequestPermissionsResult maps back
        // to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1581680153_82fc7faa47.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending values
            // are cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
       DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Maps request codes 1 to 3 back to ringtone, notification and alarm; a denied request
        // sets nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains why the settings permission is needed and opens the system
     * screen that grants it.
     * @param type The sound type: 1 ringtone, 2 notification, 3 alarm
     * @param index The 0-based position index in a playlist
     */
    private void requestWriteSettings(int type, int index) {
        // The pending values are set before the dialog, since the answer comes back through
        // onActivityResult with request code 50.
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14133.app171910"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Checks whether the app can write to the device's settings, used
     * for setting ringtones and alarms.
     * @return {@code true}, the app can write to the device's settings
     */
    private boolean canWriteSettings() {
        // Before Android M there is no separate permission to write system settings, so this
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the task and item at once, so a recreated activity won't fetch again, then posts to
     * the handler, which removes the progress dialog, fills the fields from the result, resets the
     * scroll and shows the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final LoadResult status) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void applyTrackInfo(AudioItem item, LoadResult status) {
        // With metadata, the title gets the stream's song title after a blank line, and the stream
        // block lists the online status (online for any nonzero serverStatus), listeners, peak,
        // maximum and bitrate; without it only the item's title and description are used.
        if (status != null && status != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(status.serverStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, status.peakListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, status.maxListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always empty here, so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String requestKey) {
        // True for a non-null key that differs from lastBadUri.
        return requestKey != null && !requestKey.equals(lastBadUri);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach it; its OK and cancel actions both clear showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog whose cancel also cancels a running fetch.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section is shown only when its text is non-empty, and the title falls
        // back to the "no title" text; for dialog 3, the metadata fetch for trackInfoItem is
        // started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.GONE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerLineView = trackInfoView.findViewById(R.id.album_line);
                infoView = trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.GONE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerLineView = trackInfoView.findViewById(R.id.year_line);
                infoView = trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.GONE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.GONE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerLineView = trackInfoView.findViewById(R.id.description_line);
                infoView = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out; done at once, the offset could be cut short by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (dividerLineView != null)
                        dividerLineView.setVisibility(View.GONE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams go through StreamInfoFetchTask unless the uri equals lastBadUri, in
                // which case the empty result is used right away.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoFetchTask streamTask = new StreamInfoFetchTask(new Audioplayer_1581680153_82fc7faa47$16(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    AudioItem.MetadataResultListener callback = new AudioItem.MetadataResultListener() {
                        @Override
                        public void onMetadataResult(LoadResult status) {
                            onTrackInfoLoaded(item, status);
                        }
                    };
                    // Assets are opened by file descriptor, under the playlist folder when one is
                    // set; for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            assetTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        applyTrackInfo(item, LoadResult.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        metadataTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system settings screen; with the permission still missing
        // the pending request is dropped, otherwise it goes on to the storage permission check
        // with the remembered type and position.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkWritePermission(pendingType, pendingIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through
     * {@code SetRingtoneService}.
     * @param index The 0-based position index in a playlist
     * @param type The type of sound as defined by RingtoneManager
     */
    private void setAsSound(final int index, final int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, a track
        // that isn't live, and telephony when a ringtone is wanted; each failure shows a toast and
        // stops.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is handed to SetRingtoneService along with the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; callers pass only those, and any other
     * value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    /**
     * Checks if the external media is mounted
     *
     * @return {@code true}, if external storage is present
     */
    private static boolean isExternalStorageMounted() {
        // The storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount
        // fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Generates the now playing text from an audio item.
     * @param item The audio item
     * @return The "listening to" text for the item
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, for example "T
        // (A, Y)" with no album, and adds the uri after a space for remote tracks; without a title
        // the uri alone is used, and the result is placed in the listening_to format.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                if (addArtist || addAlbum || addYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (addArtist) {
                        builder.append(artist);
                        if (addAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (addYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (addAlbum) {
                        builder.append(album);
                        if (addYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (addYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Handles clicks on the audio player buttons.
     * @param view The clicked view
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the view id: play, pause and stop send service actions; previous and next
        // go to the service when it plays this list and otherwise move the list's index locally;
        // shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes from the list's current index, or index 0 when there is no
                    // playlist.
                    intent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without this list playing, previous and next only move the selection and
                    // repaint the rows; nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the refresh progress in the refresh menu item, or remembers to
     * do so once the menu item exists.
     */
    private void startRefresh() {
        // Expands the refresh item's action view when the menu exists; otherwise it flags the
        // request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress from the refresh menu item.
     */
    private void stopRefresh() {
        // The flag is cleared even without a menu item, so a later menu creation won't start
        // progress that was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, the times, the status text and the play and
     * pause buttons from the service state, or resets them when the service
     * is not playing this playlist.
     */
    private void refreshPlayerState() {
        // seekBar is looked up again on each call; when the service does not play this list every
        // control is reset to a stopped, "no track" display.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is replaced only when the title view isn't cached, or the
                    // text is missing or "no track", so text set by the broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service plays this list; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     * @param time The maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long time) {
        // Asks PlaylistManager to load the saved playlist file; the maximum age decides how old a
        // saved file may be, and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.action.LOAD", null, this, Audioplayer_1581680153_82fc7faa47_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581680153_82fc7faa47_playlist.json");
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
        startService(intent);
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581680153_82fc7faa47.PlaylistManager.action.SAVE", null, this, Audioplayer_1581680153_82fc7faa47_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581680153_82fc7faa47_playlist.json");
        // The manager's current playlist is set before the service starts, so the service saves
        // this list.
        Audioplayer_1581680153_82fc7faa47_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Manages the play and pause buttons. Requires the player to be playing
     * this playlist before the pause button is displayed.
     * @param playing {@code true}, the player is playing
     */
    private void setPlayButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause appears only while this list is the one
        // playing, so with another list playing the play button shows.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle mode icon.
     * @param mode The current shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the icon, keeping the drawable, while SEQUENTIAL and any other
        // value reset it to the plain shuffle icon in the inactive color.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat mode icon.
     * @param mode The current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS use the same repeat drawable, told apart by color; the last color
        // filter call wins, so ALL_TRACKS ends up in the active color, and ONE_TRACK has its own
        // drawable.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ScreenUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text instead of queueing more
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Updates the status text shown as the track title.
     * @param title The title text
     */
    private void setStatusText(String title) {
        // The text is stored even when the view isn't found, so the saved state and the receivers'
        // checks still see it.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlink() {
        // Does nothing until currentTimeView has been found by setCurrentTime; then the timer
        // stops and the time is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or file name; otherwise checks the path the cache service
     * gives for the file.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the current track and
     * playback state when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign the new list to playlist first, so matches compares the service's list
        // with the new one. If they differ and aren't the same list, the service keeps its own
        // list. Otherwise the new list's index is set to the service's current track, found by
        // item and then by uri; for example, with index 4 no longer holding that track, a match at
        // 2 selects 2.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The activity type reported to analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
