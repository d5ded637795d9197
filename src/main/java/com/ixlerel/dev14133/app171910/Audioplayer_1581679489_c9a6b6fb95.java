/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps download records in step through AudioCacheService. Playlists come
 * either straight from resource arrays in onCreate or, when Playlist.isExpandable says so, from
 * the PlaylistManager service, which loads, expands and saves them and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. The playlist field is shared with the service:
 * when the service already holds the same list, this screen adopts the service's instance, and
 * isPlaylistActive gates most controls on that match. onStart binds the player service and
 * registers the three receivers; onStop saves, unbinds and unregisters them, so broadcasts reach
 * the screen only between those two calls. Menus, context menus, a permission chain for setting
 * tracks as system sounds, and two managed dialogs for track metadata complete the screen.
 */
package com.ixlerel.dev14133.app171910;

import android.Manifest;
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
 * Acts as the click listener for the transport buttons through onClick and as the item click and
 * long-click listener for PlaylistAdapter rows, so the adapter is created with this activity in
 * both listener slots.
 */
public class Audioplayer_1581679489_c9a6b6fb95 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean enabled = true;

    /**
     * Fetched in onCreate. The three receiver fields below are non-null exactly while registered
     * with it, because onStart creates and registers only the null ones and onStop unregisters and
     * nulls each.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Static, so one ParentChecker is shared by every instance of this activity; isParentReachable
     * asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581679489_c9a6b6fb95_activity_title);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 marks the code as not yet read; onCreate fills it from AppInfo once, and both share
     * actions pass it to AppInfo.getAppName when no track text is available.
     */
    int appInfoCode = -1;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) is meant to be visible: loadTrackInfo sets it before
     * showDialog(2), the dialog's OK and cancel handlers clear it, and it is saved across
     * recreation so onPrepareDialog still fills the view.
     */
    boolean showingTrackInfo;

    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item is kept.
     * startProgressWhenReady records a refresh animation requested before refreshItem existed, and
     * refreshItem is the item the animation helpers expand and collapse.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * The list shown in trackList. It may be replaced by the service's instance on connect or by
     * the manager's list after a load or expansion, and stays null until one of those paths or the
     * non-expandable branch of onCreate sets it.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, in
     * onServiceConnected or in refreshPlaylistAdapter, whichever runs with both a playlist and a
     * service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    private boolean startPlaybackPending;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the row position while the
     * rationale dialogs, the system permission request or the write-settings screen are pending;
     * -1 in either means nothing is pending. Each exit of that chain resets both.
     */
    private int pendingRequest = -1;
    private int pendingValue = -1;

    /**
     * pendingTrack is the item whose metadata the progress dialog (id 3) is fetching, and
     * metadataTask the fetch in progress. pendingTrack is saved in the state bundle, and onDestroy
     * cancels the task.
     */
    AudioItem pendingTrack;
    MetadataTask metadataTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Copy of the last text passed to setTrackTitle, kept even when the title view is missing. It
     * is saved across recreation and compared with the no_track string to decide whether service
     * text may replace the title.
     */
    private String statusText;

    private Toast toast = null;
    private int controlsBackgroundColor;

    /**
     * Starting values only; applyColors replaces both from the toolbar theme or the swatch colour.
     * Labels and controls in their on state use activeColor, while shuffle and repeat in their off
     * state use inactiveColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound follows the player connection callbacks; serviceBindingPending covers the gap
     * between bindService and onServiceConnected so onStart does not bind twice. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;
    private boolean cacheBound;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Switches for the long-press context menu entries and the share toolbar action; each entry's
     * flag is checked again when it is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Root of the inflated audio_track_info layout, created in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * activity, the main thread; loadTrackInfo and onPrepareDialog use it to move dialog work onto
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Texts and scroll offset shown in the track info dialog; all of them survive recreation
     * through the saved state. lastBadUri is volatile so a write on one thread is seen by
     * isNewError on another.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadUri;

    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * cacheUpdateTask is cancelled and dropped in onStop; cacheLookupTask is dropped when the
     * cache service disconnects.
     */
    private CacheStateTask cacheUpdateTask;
    private CacheConnectionHandle cacheLookupTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the player service connects. The instance comes from the
        // binder's serviceReference, and the null checks that follow allow for it being null.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redraws seek bar, title and buttons now that the service can be queried.
            updatePlaybackUi();

            // When the service is already paused on this list, the current-time label resumes
            // blinking as it would after a Paused broadcast.
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two lists. If the service holds none, or an empty one, it receives
            // this screen's list; if it holds the same list, this screen switches to the service's
            // object, so cursor and state are shared, and the adapter is pointed at it. A
            // different list in the service is left alone, and this screen then counts as
            // inactive.
            if (playlist != null && audioService != null) {
                Playlist svc = audioService.getPlaylist();
                if (svc == null || svc.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameList(svc)) {
                        playlist = svc;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svc);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over startPlaybackPending, which plays from
                // index 0. Both flags are cleared so the start happens once;
                // refreshPlaylistAdapter covers the order in which the list arrives after the
                // connection.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if(startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Icons follow the saved preference first; see getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service connects: selectFile is called with the shared cache file
        // name, then mergeAndDeleteFile with this screen's own file name, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1581679489_c9a6b6fb95_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLookupTask = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so a tick can arrive before
            // it exists; that tick is skipped without flipping blinkVisible.
            if (currentTimeView != null) {
                // Each tick applies the stored state and then flips it, so ticks alternate.
                // Starting from false, the first tick hides the label, the second shows it, and so
                // on until stopBlinking forces it visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. Each run re-posts itself on the seek bar only while the
     * service reports playing, so the chain ends by itself after pause or stop; updatePlaybackUi
     * and onServiceConnected's redraw start it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known; the label then
                    // shows 0:00 instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A colorPrimary of -1 means no colour was supplied, so the text colour of the toolbar theme
     * is used; any other value is used as is. Because -1 is also the int value of opaque white,
     * that colour cannot be passed through this parameter. The inactive colour is then derived
     * from the toolbar theme and the active colour, and each control that is found gets tinted.
     */
    private void applyColors(int colorPrimary)
    {
        if (colorPrimary == -1)
        {
            // When R.attr.toolbar_theme resolves to no resource (0), activeColor keeps its
            // previous value, which on the first call is the field's starting value.
            int themeResId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ScreenUtils.getTextColor(ScreenUtils.resolveTheme(this, themeResId));
            }
        }
        else
        {
            activeColor = colorPrimary;
        }

        // Defaults to the active colour and is replaced only when the toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarThemeResId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            inactiveColor = ScreenUtils.getInactiveColor(ScreenUtils.resolveTheme(this, toolbarThemeResId), activeColor);
        }


        // SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
        ImageView defaultPlayIcon = findViewById(R.id.play);
        if (defaultPlayIcon != null) {
            defaultPlayIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }


        ImageView defaultPauseIcon = findViewById(R.id.pause);
        if (defaultPauseIcon != null) {
            defaultPauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when their mode is on.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Builds the controls and list, restores saved state, reads the AutoPlayTrack extra, then
     * obtains the playlist in one of three ways: waits for a PlaylistManager load or expansion
     * already under way, asks the manager to load the saved file, or builds the list directly from
     * resource arrays. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        {
            setToolbarTitle(R.string.Audioplayer_1581679489_c9a6b6fb95_activity_title);

            // The stub is replaced by the music_controls layout; inflate removes the stub from the
            // hierarchy, so later lookups of R.id.music_controls find the inflated views. If
            // inflation yields nothing, the stub is hidden.
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // With View.NO_ID the inflated root keeps the id from its own layout instead of
                // taking one from the stub.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility; the other controls only need the click listener.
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

            // Previous, next, shuffle and repeat all route to onClick, which tells them apart by
            // view id.
            ImageButton iconControl = findViewById(R.id.prev);
            if (iconControl != null)
                iconControl.setOnClickListener(this);

            iconControl = findViewById(R.id.next);
            if (iconControl != null)
                iconControl.setOnClickListener(this);

            iconControl = findViewById(R.id.indicator_shuffle);
            if (iconControl != null)
                iconControl.setOnClickListener(this);

            iconControl = findViewById(R.id.indicator_repeat);
            if (iconControl != null)
                iconControl.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appInfoCode == -1) {
            appInfoCode = AppInfo.getAppInfoCode(this);
        }

        // Set when a track info fetch was under way at the time the activity was destroyed; it
        // makes the saved playlist load below run with a zero maximum age.
        boolean needLoadMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            // The item whose metadata was being fetched; onPrepareDialog(3) reads it from
            // pendingTrack again.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needLoadMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text goes straight into the title view, before any service is
            // bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags and expandability come back from the bundle so onCreateOptionsMenu
            // rebuilds the menu and animation as they were before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }



        {
            Intent intent = getIntent();
            if (intent != null) {
                // Defaults to -1, meaning no track starts automatically.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        // Reset on every create; refreshPlaylistAdapter and onServiceConnected read it.
        startPlaybackPending = false;
        // While the manager is still loading or expanding, no new request is sent. Expandability
        // is computed only on a fresh start, because a restored bundle already carries it, and the
        // refresh animation shows if the work is an expansion. The list then arrives by the
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast once onStart registers the receiver.
        if (Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1581679489_c9a6b6fb95_track_types,
                        R.array.Audioplayer_1581679489_c9a6b6fb95_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from its saved file. The maximum age is 0 ms when track
            // info was being fetched or shown, otherwise one day, DateUtils.DAY_IN_MILLIS, which
            // is 86,400,000 ms.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1581679489_c9a6b6fb95_track_types,
                    R.array.Audioplayer_1581679489_c9a6b6fb95_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                schedulePlaylistLoad(needLoadMetadata || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list is built synchronously from the track resource arrays with the
                // current shuffle and repeat modes and this class as owner, and handed to the
                // adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1581679489_c9a6b6fb95/playlist_0";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audioplayer_1581679489_c9a6b6fb95_track_files,
                        R.array.Audioplayer_1581679489_c9a6b6fb95_track_titles,
                        R.array.Audioplayer_1581679489_c9a6b6fb95_track_descriptions,
                        R.array.Audioplayer_1581679489_c9a6b6fb95_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Display.getRotation returns one of the Surface.ROTATION_ constants, which is stored for
        // later use.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Theme-based colours apply until onToolbarSwatchReady supplies swatch colours.
        applyColors(-1);
    }

    /**
     * Called with colours taken from the toolbar swatch. A backgroundColor of -1 leaves the
     * controls background unchanged, and colorPrimary goes to applyColors, where -1 again means
     * use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int colorPrimary)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout modeControlsLayout = findViewById(R.id.music_controls);
            if (modeControlsLayout != null) {
                modeControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(colorPrimary);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service unless it is bound or binding, and registers each receiver that is
     * not yet registered. updatePlaybackUi then draws with whatever service reference is present;
     * on a first start there is none, so the no-track state shows until onServiceConnected
     * redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindingPending blocks a second bind while the first is still connecting. onStop
        // releases the bind, connected or not, and resets both flags.
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives
            // through playerConnection.
            Intent intent = new Intent("com.ixlerel.dev14133.app171910.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The five service actions handled by AudioServiceReceiver; registering only when the
        // field is null keeps a single registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14133.app171910.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14133.app171910.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14133.app171910.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14133.app171910.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14133.app171910.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Results of SetRingtoneService, which setTrackAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14133.app171910.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Results of the PlaylistManager requests sent by schedulePlaylistLoad, expandPlaylist and
        // savePlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Runs when the activity comes back from stopped. For expandable lists it refreshes the ad and
     * reacts to the status the manager last wrote: EXPANDED starts a fresh expansion, SAVED
     * reloads the saved file with a one-day maximum age, and any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and playback cursor, then clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then cancels the
     * cache task, releases the service binding whether or not it had connected, unregisters the
     * receivers and drops titleView and seekBar, which setTrackTitle and updatePlaybackUi look up
     * again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a menu built later does not restart the
        // animation.
        stopRefreshAnimation();
    }

    /**
     * Cancels a metadata fetch still running and drops pendingTrack and the service reference
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, status and menu state that onCreate reads back. pendingTrack is written
     * only when non-null, so a restore after a finished fetch finds no item and starts nothing.
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * may be absent and onCreate then reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a manager EXPAND request. A playlist carrying path, AUTOMATIC load mode, current
     * modes and owner class is handed to the manager through setCurrentPlaylist first; the intent
     * then names the four track resource arrays, the save file and the save-after-expanding flag.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the receiver stops the refresh
     * animation on an expansion or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1581679489_c9a6b6fb95/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581679489_c9a6b6fb95_track_files);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581679489_c9a6b6fb95_track_titles);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581679489_c9a6b6fb95_track_descriptions);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581679489_c9a6b6fb95_track_types);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581679489_c9a6b6fb95_playlist.json");
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the progress indicator on the refresh action while the playlist expands.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both click listeners, or swaps the
     * playlist into the existing one, then restores the saved scroll position. With a list and a
     * service present it also handles pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1581679489_c9a6b6fb95);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A requested track starts only when the service is stopped, or paused on a different
        // list; a service that is playing, or paused on this same list, is left alone. Example:
        // AutoPlayTrack 3 while the service is paused on this list leaves playback unchanged and
        // still resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svc = audioService.getPlaylist();
                boolean isSvcPlaylist = playlist.isSameList(svc);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !isSvcPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                Playlist svc = audioService.getPlaylist();
                boolean isSvcPlaylist = playlist.isSameList(svc);
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isSvcPlaylist) {
                    playTrack(0);
                }
            }

            // Cleared whenever a service and list were present, whether or not playback started.
            startPlaybackPending = false;
        }
    }

    /**
     * Row taps play the tapped position; negative positions, such as RecyclerView.NO_POSITION
     * (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The cursor moves on this screen's list first, so the list handed to the service already
     * points at the chosen track. Nothing is sent unless the adapter has an item at that position
     * and a service reference exists. The play action goes through startService, so the service is
     * started as well as bound, and titleView is dropped so the next title update looks the view
     * up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem currentTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            currentTrack = adapter.getItem(position);
        }
        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;

                // Without a live binding, the same play intent is bound again and marked pending;
                // otherwise the controls are redrawn at once.
                if (!serviceBound) {
                    serviceBindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE for the player.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.ixlerel.dev14133.app171910.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this list and the icon, then stores its name. commit
     * writes synchronously, so a getRepeatMode right after sees the new value. The toast appears
     * only for a non-empty message; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Shuffling reorders this list and redraws the rows. The service's list gets the mode too and
     * is shuffled separately only when its order differs from this list's. Turning shuffle off
     * only changes the mode; the order is not put back here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist svc = null;
        if (audioService != null) {
            svc = audioService.getPlaylist();
        }

        if (svc != null) {
            svc.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the two lists as identical, the service list was
                // already shuffled above and is not shuffled a second time.
                boolean isEqual = playlist != null && svc.hasSameOrder(playlist);
                if (!isEqual) svc.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * loadSavedRepeatMode returns null only when no preferences object is available; otherwise it
     * yields the stored mode or OFF. The list, the service and finally OFF are consulted only in
     * that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the stored preference first, defaulting to SEQUENTIAL, with
     * list and service as fallbacks only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name,
     * so only mode.name() values belong under this key.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity's own preferences file from getPreferences; listIndex defaults to 0, the
     * top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the list's state name and current index, in
     * the same file restoreListPosition reads.
     */
    private void saveListState() {
        if (layoutManager != null) {

            // RecyclerView.NO_POSITION comes back when no row is fully visible, for example on an
            // empty list or a row taller than the view. It is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. The share item shows as a toolbar action with its icon when
     * shareActionEnabled, otherwise it is removed. The refresh item is kept only when
     * needRefreshAction, and an animation requested before the menu existed starts here now that
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is about to show and checks the submenu entries matching the current
     * modes. Any shuffle mode other than SEQUENTIAL checks the on entry; repeat defaults to the
     * off entry and switches to single or all for ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem check = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem check = subMenu.findItem(checkedId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set result count as handled; the shuffle entries leave it false, so they also
        // reach the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position before the expansion rebuilds the list.
                saveListState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices apply only once a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Share text comes from the service when it is prepared: the listening_to string with
            // the now-playing text, unless that text is empty or equals no_track, followed by the
            // URI for remote items. Example: now-playing "Song A" on a remote item gives the
            // listening_to text for "Song A", a space, then the item URI. Otherwise the text comes
            // from this list's current item, and with no text at all the app name is used.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        // buildNowPlayingText already returns the listening_to text for the item.
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoCode));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                result = true;
                break;
            }
            // Sends the stop action only when a service reference exists; the item counts as
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference exists and its list isSameList as this screen's; the seek
     * bar, the previous and next buttons, the play and pause visibility and AudioServiceReceiver
     * all depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }


    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. The ringtone entry also needs a phone, and rows outside the
     * list add nothing.
     */
    @Override
    public final void onItemLongClick(ContextMenu menu, int position) {

        if (playlist == null) return;

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered only for rows with an item, whose title becomes the menu
            // header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the chosen entry: getItemId is the row position and getGroupId the action. An item
     * id of -1, and any unknown group, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a system sound needs write-settings access first. With it, the storage
            // permission step follows; without it, the settings screen is offered and
            // onActivityResult resumes the chain.
            case 1: {
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the chosen row's text as plain text; buildNowPlayingText wraps it in the
            // listening_to string, and a toast reports a missing item or playlist.
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoCode));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Records the item and shows the progress dialog; onPrepareDialog(3) starts the fetch,
            // and loadTrackInfo later replaces the dialog with the info view.
            case 6: {
                // Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }

                break;
            }
            // Download and play, only for downloadable, non-live items. A PLAY intent for the
            // service, carrying index, player type, playlist id, manager prefix, title and a
            // pending intent that reloads the saved playlist, is wrapped as a PendingIntent with a
            // fresh request code from UniqueIds, so separate downloads get separate
            // PendingIntents. The bound cache service receives it directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true carries it.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        final int requestCode = UniqueIds.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String itemUri = track.uri;
                        final String itemTitle = track.title;

                        Intent contentIntent = new Intent("com.ixlerel.dev14133.app171910.audio.action.PLAY", null, this, AudioService.class);
                        contentIntent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", position);
                        contentIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            contentIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        contentIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            contentIntent.putExtra("com.ixlerel.dev14133.app171910.extra.TITLE", itemTitle);
                        }

                        Intent intent = Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.createLoadIntent(this, "Audioplayer_1581679489_c9a6b6fb95_playlist.json");
                        // The reload intent gets its own fresh request code, separate from the one
                        // used for the play intent.
                        contentIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.nextId(), intent, 0));

                        PendingIntent contentPendingIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);
                        if (contentPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemUri, false, true, contentPendingIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", itemUri);
                                intent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY_INTENT", contentPendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the row, through the bound cache service or, when none
            // is bound, through a DELETE intent.
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, under the same downloadable and non-live rule as
            // download and play.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; no intent path is used here.
            case 13: {
                // Cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Entries 14 and 15 both play the chosen row.
            case 14: {
                // Play
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 15: {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Pause and stop act only on the row that is current in this list while the service
            // holds the same list; errorCount and auto-resume are reset before the action is sent.
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Marking as played writes 0 as the cache value for the row's URI. For the row playing
            // from this list the service also seeks to 0, and the entry counts as marked even
            // without a bound cache service; other rows need the bound cache service. Any mark
            // redraws the list.
            case 18: {
                // Mark as played
                boolean marked = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getItemUri(position), 0);
                        }
                        marked = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemUri(position), 0);
                        marked = true;
                    }

                    if (marked) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Storage permission step of the sound chain. When permission is missing, a rationale dialog
     * or the system request follows, with the sound type as request code so
     * onRequestPermissionsResult can map the answer back. When permission is already granted the
     * track is set at once; pendingValue was just assigned, so it equals position.
     */
    private void requestSoundPermission(int type, int position) {
        pendingRequest = type;
        pendingValue = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest still holds the type stored above, so it
                                        // serves as the request code.
                                        ActivityCompat.requestPermissions(Audioplayer_1581679489_c9a6b6fb95.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingValue = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1: {
                    setTrackAsSound(pendingValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(pendingValue, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequest = -1;
            pendingValue = -1;
        }
    }

    /**
     * OK and Cancel share okListener, which switches on the button id; dismissing with back or a
     * tap outside reaches cancelListener instead.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSoundPermission; a grant sets the
     * track, a refusal does nothing more. The pending pair is cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingValue = -1;
    }

    /**
     * Offers the system screen where the user grants this package write-settings access, opened
     * with request code 50; onActivityResult picks up the stored type and position on return.
     * Declining or dismissing the dialog clears them.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingRequest = type;
        pendingValue = position;

        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14133.app171910"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingValue = -1;
                    }
                });
    }

    /**
     * Checks whether the app may modify system settings.
     */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) write-settings access is granted at install time, so the
        // check passes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        return true;
    }

    /**
     * Receives a metadata result from any of the fetch paths, possibly off the main thread. Task
     * and pending item are cleared at once, and the dialog work is posted to the handler: the
     * progress dialog is removed, the info fields are filled, and showingTrackInfo is set before
     * showDialog(2) because onPrepareDialog fills the view only when it is true.
     */
    void loadTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Compares by reference with LoadResult.empty(); a null or empty result shows
                    // only the item title and hides the stream section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title, the dialog title is the item title, an empty line,
                        // then the song: item "Radio X" and song "Track Y" give "Radio X", two
                        // line separators, "Track Y". The stream text below lists status, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String lineFeed = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 shows offline; any other value shows online.
                        trackInfoShoutcast = (getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineFeed +
                                (getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)) + lineFeed +
                                (getString(R.string.metadata_peak_listeners, result.peakListeners)) + lineFeed +
                                (getString(R.string.metadata_max_listeners, result.maxListeners)) + lineFeed +
                                (getString(R.string.metadata_bitrate, result.bitrate));
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides their sections;
                    // the scroll offset returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadUri.
     */
    private boolean isNewError(final String url) {
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * Dialog 2 is the track info view, and OK or cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts a running fetch and removes the dialog, so
     * the next showDialog(3) creates it anew. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dlgProgress = new ProgressDialog(this);
                result = dlgProgress;
                dlgProgress.setMessage(getString(R.string.getting_track_info));
                dlgProgress.setIndeterminate(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Fills the track info dialog, or starts loading the metadata for the pending track.
     *
     * @param dialogId ID of the dialog being shown
     * @param dialog   the dialog
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Runs on every show. For dialog 2 each optional section (artist, album, year, stream,
        // description) shows its heading, divider and text only when the text is non-empty, and
        // hides all three otherwise. For dialog 3 it starts the fetch that suits the pending item.
        switch (dialogId) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the current call returns with the new text in place.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Live streams are queried for stream info only when isNewError accepts their URI;
            // otherwise the empty result is shown at once. Other items use an asset task for
            // packaged files and a URL task for the rest, all reporting through loadTrackInfo.
            case 3: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewError(item.uri)) {
                            pendingTrack = item;
                            StreamInfoFetchTask task = new StreamInfoFetchTask(new Audioplayer_1581679489_c9a6b6fb95$16(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            loadTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrack = item;
                        AudioItem.MetadataResultListener listener = new AudioItem.MetadataResultListener() {
                            @Override
                            public void onMetadataResult(LoadResult result) {
                                loadTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                // Assets open relative to the playlist folder when one is set:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            loadTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is just removed, posted so it runs
                    // after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If access
     * is now granted and a request is pending, the storage permission step runs next; otherwise
     * the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingValue != -1) {
                    requestSoundPermission(pendingRequest, pendingValue);
                }
            } else {
                pendingRequest = -1;
                pendingValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Do we have the Telephony Service (ie, a phone)?
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone, as does any phone type other than
        // PHONE_TYPE_NONE.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone when the type is ringtone. Each failure shows its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from the parts present: title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)", and album "Best" alone gives "Song (Best)". Remote
     * items get a space and their URI appended; with no title the URI alone is used. The result is
     * always wrapped in the listening_to string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands this list to the service and starts its current index, or 0 without a list.
     * Previous and next drive the service only when this list is active; otherwise they just move
     * this list's cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise onCreateOptionsMenu
     * starts it later through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; start once the refresh item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service, looking the seek bar up each time because
     * onStop drops it. With no service, no list, or another list active, everything resets to the
     * no-track state. Otherwise the bar gets the duration as maximum and the current position, and
     * the title comes from the service only when no title view is cached or statusText is null or
     * equals no_track, so broadcast and error text stay.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                int total = audioService.getDuration();
                seekBar.setMax(total);
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int cur = audioService.getCurrentPosition();
                // -1 for position or duration means unknown and shows as 0:00.
                if (cur != -1)
                {
                    seekBar.setProgress(cur);
                    setCurrentTime(TimeFormatter.format(cur));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                total = audioService.getDuration();
                if (total != -1)
                {
                    setTotalTime(TimeFormatter.format(total));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the once-a-second poll in progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only while this list is active; the
            // current-time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null)
                        {
                            if(isPlaylistActive()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * maxAgeMillis is sent as the maximum accepted age of the saved file, in milliseconds.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file; the answer is PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers a fresh expansion.
        Intent intent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.action.LOAD", null, this, Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581679489_c9a6b6fb95_playlist.json");
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the list through setCurrentPlaylist, so it is handed over before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.action.SAVE", null, this, Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.class);
        String filename = "Audioplayer_1581679489_c9a6b6fb95_playlist.json";
        intent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", filename);
        Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * When both buttons exist exactly one is visible: pause while the service plays this screen's
     * list, play otherwise. Example: with the service playing another screen's list, play shows
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingThisList = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with activeColor; SEQUENTIAL and any other mode reset the
     * shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * activeColor; OFF and any other mode use the plain drawable in inactiveColor. In ALL_TRACKS
     * the second setColorFilter replaces the first, so activeColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ScreenUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Reuses one Toast, changing its text, instead of creating one per message; null or empty
     * messages are ignored.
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

    /**
     * The label is looked up on first use and kept.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Stops the timer and leaves the label visible, so it is not left hidden mid-blink; skipped
     * when either timer or label is missing.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist before calling, so here playlist and
        // newPlaylist are the same object and matches compares the service's list with the
        // new one. When the service holds no list, the new one is handed over with no index
        // mapping.
        if (audioService != null && newPlaylist != null) {
            // Reconciliation happens only when the service holds a list. If it already matches,
            // only the state is copied; if it neither matches nor isSameList, the method returns
            // and the service keeps its list.
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                Playlist.prepare();
                if (!svc.matches(playlist)) {
                    if (!svc.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched in the new list by identity, then by
                    // URI. Example: the current item sat at index 4 and is at index 2 in the new
                    // list, so the search yields 2.
                    int position = svc.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(svc.getItem(position), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            position = newPlaylist.indexOf(track);
                            if (position == -1) position = newPlaylist.indexOfUri(track.uri);
                        } else {
                            position = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(position)) newPlaylist.setCurrentIndex(position);
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported to analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's records for the playlist items with the files on disk and
     * with playback, off the main thread, and returns true when a record changed so onPostExecute
     * redraws the list. It reaches everything through the activity field, which must be set before
     * execute.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean>
    {
        Audioplayer_1581679489_c9a6b6fb95 activity;

        @Override
        protected final Boolean doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Read once per pass, not per item.
                boolean cacheAvailable = ConnectivityHelper.isAvailable();
                boolean downloadAllowed = ConnectivityHelper.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The current track is the service's item only when the service plays this
                    // list; otherwise AudioItem.empty() is the comparison target.
                    final boolean isPlaylistActive = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem track = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && ! isCancelled(); ++ i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(track);

                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached loses the flag when its file is gone or
                                // the cache is unavailable. An unflagged DOWNLOADED record is
                                // flagged when its file exists and reset to NONE when not. Either
                                // outcome counts as a change.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    result = true;
                                }

                                // QUEUED records are queued for download when downloads are
                                // allowed; PLAYING or STREAMING records for anything other than
                                // the current item of an active list become STOPPED.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.type.isLive())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (! isPlaylistActive || ! isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other service state leaves
                            // the record untouched and does not count as a change.
                            if (isPlaylistActive && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback statuses stay as they
                    // are.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && ! isCancelled(); ++ i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Redraws only after an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (! isCancelled() && result == true && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring all of them unless this screen's list
     * is the active one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.ixlerel.dev14133.app171910.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // null or unknown names.
                String statusStr = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusStr);

                // Preparing shows the service's title, the pause button and a zeroed position.
                // Stopped zeroes the position, shows play and blanks the title unless it already
                // reads no_track. Playing runs a full redraw, and Paused shows play and starts
                // blinking. Every state change redraws the rows.
                switch (status) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.ixlerel.dev14133.app171910.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applies the pushed position only when the seek bar has been looked up.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.ixlerel.dev14133.app171910.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            }

            else if ("com.ixlerel.dev14133.app171910.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While the service is stopped, new text blanks the
                // title instead, unless the title already reads no_track.
                String title = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }

            else if ("com.ixlerel.dev14133.app171910.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.ixlerel.dev14133.app171910.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title and statusText; a missing message changes nothing.
                String message = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev14133.app171910.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists delivered by the manager and stops the refresh animation when an expansion
     * ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service holds no list or this screen's
                // old one, so the new list is handed to it below. The modes are read first so the
                // new list carries the ones in effect.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Sync, adapter refresh and icons run in that order, so the service keeps its
                    // current track before pending auto-play sees the new list. The loaded list is
                    // then saved back through the manager.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // As on connect, a service already paused on this list restarts the
                        // blinking label.
                        if (isPlaylistActive()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist could not be loaded; build it again from the resources.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without the save or redraw; the animation stops whether or
                // not a list arrived.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1581679489_c9a6b6fb95_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679489_c9a6b6fb95.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error stops the refresh animation; save and load errors change
                // nothing on screen.
                String status = intent.getStringExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }

            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
