/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a playlist manager service loads, expands and saves the list in the background. When the
 * track arrays are not expandable, onCreate builds the playlist at once from resource arrays.
 * Otherwise it sends a load request, and the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the list, hands it to the service and redraws the rows.
 * onStart binds the service and registers three local receivers, and onStop undoes both, so
 * broadcasts and service calls reach the activity only between those two callbacks. Shuffle and
 * repeat modes live in shared preferences and are read back whenever a list is built or the menu
 * is prepared. Ringtone, notification and alarm actions carry their request in pendingType and
 * pendingTrackIndex across permission dialogs and the system settings screen.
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
 * The activity is also the click listener for its transport buttons and the item click and
 * long-click listener handed to PlaylistAdapter, so button and row taps arrive through onClick,
 * onItemClick and onItemLongClick below.
 */
public class Audioplayer_1581679910_823c7f424f extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    /**
     * Last toolbar swatch colour that was not -1. It is used only to paint the music controls bar,
     * and it keeps its previous value when a swatch arrives without a colour.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbarColor of -1 means the swatch has no colour, so the controls background is left
     * alone. The title colour is passed on in every case, and applyThemeColors treats its own -1
     * as a request to read the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean enabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1581679910_823c7f424f_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created in onCreate and not replaced afterwards. Several methods call getAdapter on it
     * without a null check, so onCreate must have run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs when the instance is
     * handed over across a configuration change, and reset to false on every onPause.
     */
    private boolean retainingInstance;

    /**
     * Reference to the bound service, set in audioServiceConnection.onServiceConnected and dropped
     * in onDestroy. The code here checks it for null, or sits behind a check that does, because
     * taps and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only by audioCacheConnection. While it is null, the cache actions in
     * onContextItemSelected send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and clears
     * the field, so a second onStart never registers a duplicate.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The refresh action from the options menu. It is null until the menu is built and stays null
     * when the menu has no refresh item. The refresh animation methods act on it only when it is
     * present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while refreshMenuItem was still null.
     * onCreateOptionsMenu starts the animation once the item exists. The flag is saved with the
     * instance state, so an expand that is still running after recreation shows the spinner again.
     */
    private boolean progressStartedWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from the same
     * expandability check as playlistExpandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist goes through the manager service for loading, expanding and saving,
     * rather than being built straight from resource arrays. onRestart and onStop talk to the
     * manager only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once both the playlist and the bound service are
     * available. refreshPlaylistView and onServiceConnected clear it after acting, and onCreate
     * resets it.
     */
    private boolean autoPlayPending;

    /**
     * The order matters: saved state is read before the playlist request, so the restored
     * showingTrackInfo and pending-request flags decide which maximum age the load uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1581679910_823c7f424f_activity_title);

        // init music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The music_controls stub is replaced by the music_controls layout. Passing NO_ID to
        // setInflatedId leaves the inflated root's own id in place instead of overwriting it. If
        // inflation yields no view, the stub is hidden.
        if (stub != null) {
            // this sets the "real" resource and ID...
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // this returns the real view created
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them often. The
        // lazy lookups here and there fill the same fields, so whichever runs first does the
        // lookup.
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

        // Prev, next, shuffle and repeat are looked up locally only to attach the listener, since
        // onClick tells them apart by view id alone.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // audio specific code below...

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size. The
        // rows here are redrawn wholesale with notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app info code has not been read yet. It is needed later to look up the app
        // name for fallback share text.
        if (appInfoCode == -1) {
            appInfoCode = AppInfo.getAppInfoCode(this);
        }

        // Becomes true when a track-info request was running when the state was saved. Together
        // with showingTrackInfo, it makes the playlist load below use a maximum age of zero
        // instead of a day.
        boolean restoringInfo = false;
        // The keys read here must match those written in onSaveInstanceState. A missing boolean
        // reads as false and a missing string as null, which leaves the matching dialog field
        // empty and hides its row.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is applied at once, so the title line shows the last message
            // before the service reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressStartedWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is a track position passed on to playTrack. The default of -1, used when
        // the extra is absent, means nothing plays automatically.
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // There are three start-up paths. If the manager is idle and the list is expandable, a
        // load request is sent and the list arrives later by broadcast. If the manager is idle and
        // the list is not expandable, the list is built here synchronously. If the manager is
        // already busy, nothing new is requested, and the running job's broadcast will deliver the
        // list.
        if (!Audioplayer_1581679910_823c7f424f_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581679910_823c7f424f_track_types, R.array
                    .Audioplayer_1581679910_823c7f424f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's maximum age, or 0 when the track-info dialog is showing or being
                // restored.
                loadPlaylist(showingTrackInfo || restoringInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists skip the manager service. The expander is filled from the
                // four parallel resource arrays (files, titles, descriptions and types) and built
                // in place, with shuffle and repeat taken from preferences, so the rows appear
                // during onCreate.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1581679910_823c7f424f/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audioplayer_1581679910_823c7f424f_track_files,
                        R.array.Audioplayer_1581679910_823c7f424f_track_titles,
                        R.array.Audioplayer_1581679910_823c7f424f_track_descriptions,
                        R.array.Audioplayer_1581679910_823c7f424f_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the two flags here; after recreation the saved values
            // stand. While an expand is running the spinner is requested, and it is deferred until
            // the menu exists if refreshMenuItem is still null.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array
                        .Audioplayer_1581679910_823c7f424f_track_types, R.array.Audioplayer_1581679910_823c7f424f_track_files);
            }
            if (Audioplayer_1581679910_823c7f424f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));

        // Captures the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Paints the controls with theme colours now. onToolbarSwatchReady repaints them if a
        // swatch colour arrives later.
        applyThemeColors(-1);
    }

    /**
     * activeColor comes from toolbarTitleColor, or from the toolbar theme's text colour when that
     * argument is -1. inactiveColor is derived from the theme's primary colour and activeColor.
     * When the theme attribute is missing (resource id 0), both lookups are skipped: activeColor
     * keeps the value it already had and inactiveColor equals it. Transport buttons, title and
     * times take the active colour. Shuffle and repeat start inactive, and the indicator methods
     * switch them to active when a mode is on.
     */
    private void applyThemeColors(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int toolbarThemeResId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ScreenUtils.getTextColor(ScreenUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = toolbarTitleColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeResId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int themePrimaryColor = ScreenUtils.resolveTheme(this, toolbarThemeResId);
            inactiveColor = ScreenUtils.getInactiveColor(themePrimaryColor, activeColor);
        }

        // play/pause
        ImageView playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // title and time
        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrentView = this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        // prev and next
        ImageView prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // shuffle and repeat
        ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // total time
        TextView timeTotalView = this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Yields "audio_event" by lower-casing the type name and adding the suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * playerType is read again each time the activity becomes visible. The bind is skipped while
     * already bound, or while a bind is pending (serviceBinding), so repeated starts never issue a
     * second bind. onStop clears both flags when it unbinds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev14133.app171910.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // through the same manager instance reach them.
        if (audioServiceReceiver == null) {
            // registered for updates when audio is streaming or has otherwise changed..
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14133.app171910.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start this usually runs before the bind completes, so audioService is null
        // and the controls show the idle no-track state. onServiceConnected refreshes them again
        // once the service is available.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded list is expanded again; a
        // saved one is reloaded with the same one-day maximum age as in onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            // readStatus reports what the manager last did with this list. Any status other than
            // EXPANDED or SAVED, such as a failure, leaves the current list as it is.
            PlaylistStatus status = Audioplayer_1581679910_823c7f424f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The list scroll position and player state are written on every pause, so they are current
     * whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlayerState();

        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * An expandable list is saved here unless isBusy reports the manager is still working, so a
     * save is not started on top of a running job. The service is unbound and every receiver
     * unregistered, so no broadcast or service callback reaches a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1581679910_823c7f424f_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // The cache sync task reads activity fields from a background thread, so it is cancelled
        // as soon as the activity stops being visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because bindService has already been called in that case;
        // unbindService also drops a bind that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next refreshPlaybackUi or setStatusText looks them
        // up again. With seekBar null, progressRunner stops rescheduling itself.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A running metadata task is cancelled and pendingTrack cleared, so no request is left
     * pointing at this finished instance.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being handed over across a configuration change; the next onPause
     * resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. pendingTrack is saved only while a request
     * is running. The dialog scroll offset is read from the live scroll view only while the info
     * dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressStartedWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list the rows show. It is replaced by lists from the manager's broadcasts, and by the
     * service's own Playlist in onServiceConnected when both hold the same list, after which the
     * two share one object.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheHandle;

    /**
     * Seeds the manager with a playlist built without tracks, carrying this screen's path, load
     * mode, shuffle and repeat modes and owner class. It then asks the manager to fill that list
     * from the four resource arrays and save it to the JSON file afterwards. The answer comes back
     * as a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING, and either one
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1581679910_823c7f424f_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1581679910_823c7f424f/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1581679910_823c7f424f_PlaylistManager.setCurrentPlaylist(
                expander.build());

        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILES_RES_ID",  R.array.Audioplayer_1581679910_823c7f424f_track_files);
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TITLES_RES_ID",  R.array.Audioplayer_1581679910_823c7f424f_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audioplayer_1581679910_823c7f424f_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audioplayer_1581679910_823c7f424f_track_types);
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581679910_823c7f424f_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once; afterwards it is only given the new list. restoreListPosition
     * then scrolls back to the row saved by savePlayerState. Auto-play needs both a playlist and
     * the service. It plays only when the service is stopped, or paused on a different list, and
     * autoPlayTrack is cleared either way, so it fires at most once. Example: launched with
     * AutoPlayTrack 3 while the service is playing another list, the service is neither stopped
     * nor paused, so nothing starts and autoPlayTrack returns to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1581679910_823c7f424f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything changes.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index moves even when no service is bound, so the rows show the choice; nothing
     * plays in that case. With a service, the list is handed over, the error count is reset and
     * auto-resume is turned off before the play intent carrying the position is sent. If the
     * service is not bound yet, the same intent is used for the bind; otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is fetched from the adapter at the same position. A null item, or a missing
        // service, ends the call after the index change without starting playback.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
        if (playItem != null && audioService != null) {
            // start the service on the selected track
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Player preferences live in a file with a fixed name. This is a different file from
     * getPreferences, which holds the list scroll position and player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev14133.app171910.AudioActivity", Context.MODE_PRIVATE);
    }

    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Applies the mode to the service and to the local list, repaints the indicator and stores the
     * mode under REPEAT_MODE. commit writes synchronously, so the new mode is stored before the
     * toast is shown. A null or empty toastMessage shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reorders the local list and redraws every row. The service's list is
     * reshuffled only when its order differs from the local list, or when there is no local list.
     * Turning shuffle off only records the mode; neither list is put back in order here. The mode
     * is stored under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences come first. loadRepeatMode returns OFF when nothing is stored, so the playlist
     * and service fallbacks are reached only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored text must be a RepeatMode constant name; valueOf throws IllegalArgumentException
     * for anything else.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same rule as loadRepeatMode: the stored text must name a ShuffleMode constant, and
     * SEQUENTIAL is the default when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads from the activity's own preferences, not the player preferences. It scrolls to the row
     * saved by savePlayerState, defaulting to the first row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int trackIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. RecyclerView.NO_POSITION (-1), for example with an empty
     * list, is stored as 0. When a playlist exists, its state name and current index are saved as
     * well.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            int trackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            trackIndex = (trackIndex == RecyclerView.NO_POSITION) ? trackIndex = 0 : trackIndex;

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is either forced onto the action bar with its icon or removed. The refresh item is
     * kept only when needRefreshAction is set. Its reference is stored so that a spinner requested
     * earlier, recorded in progressStartedWhenReady, can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartedWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the current
     * preferences. Any repeat mode other than ONE_TRACK or ALL_TRACKS maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubmenu = shuffle.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleModeId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubmenu = repeat.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists. Shuffle entries never set
     * handled, so after the mode is applied they are also passed to super, as is anything
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // command intents
            case R.id.share: {
                // With a prepared service, the now-playing title (unless empty or the no-track
                // text) is wrapped in the listening_to string, and a remote item's uri is appended
                // after a space. Example: title Song on a remote item gives the listening_to text
                // for Song, a space, then the item's uri. Without a prepared service, the current
                // row is described by buildListeningText. If neither yields text, the app name is
                // used.
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // Fallback text in case we didn't find any song/station
                // to display.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appInfoCode));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop goes through startService with the service's own stop action, not a direct
            // method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved first, because the expanded list reaches
            // refreshPlaylistView, which scrolls back to the saved row.
            case R.id.refresh:
                savePlayerState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when a service is bound, a list is loaded and the service holds the same list.
     * Callers use it to choose between asking the service and changing only the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, and
     * onContextItemSelected reads them back. The ringtone entry is offered only when
     * canSetRingtone allows it, and each entry also depends on its enable flag.
     */
    @Override
    public final void onItemLongClick(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CM_NAMESPACE_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(CM_NAMESPACE_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_NAMESPACE_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_NAMESPACE_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_NAMESPACE_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index, so -1, which no entry added here uses, goes to super.
     * For the three sound actions, write-settings permission is checked first and storage
     * permission second. Each step stores the pending action so it can continue after a dialog or
     * the system settings screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CM_NAMESPACE_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CM_NAMESPACE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CM_NAMESPACE_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CM_NAMESPACE_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CM_NAMESPACE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CM_NAMESPACE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case CM_NAMESPACE_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CM_NAMESPACE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CM_NAMESPACE_ALARM, trackIndex);
                    }
                }
                break;
            }
            case CM_NAMESPACE_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = buildListeningText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appInfoCode));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            // The item must be in pendingTrack before showDialog, because onPrepareDialog reads it
            // to start the fetch.
            case CM_NAMESPACE_INFO:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.pendingTrack = item;
                        showDialog(DIALOG_GET_TRACK_INFO_IN_PROGRESS);
                    }
                }
                break;
            // Builds a play intent for AudioService with the track index, playlist id and manager
            // prefix, plus a PendingIntent that loads the playlist file. The play intent is
            // wrapped in a PendingIntent handed to the cache service, so playback starts once the
            // download finishes. Each PendingIntent gets a fresh request code from UniqueIds,
            // because the system returns an existing PendingIntent for an equal intent and request
            // code, keeping its old extras.
            case CM_NAMESPACE_PLAY_WHEN_READY:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    // Live streams and items that cannot be downloaded are skipped silently.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        int requestCode = UniqueIds.nextId();
                        Playlist trackList = this.playlist;
                        String title = item.title;

                        Intent serviceIntent = new Intent("com.ixlerel.dev14133.app171910.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                        if (trackList != null) {
                            serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_ID", trackList.id);
                        }
                        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1581679910_823c7f424f_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1581679910_823c7f424f_PlaylistManager.createLoadIntent(this, "Audioplayer_1581679910_823c7f424f_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, UniqueIds.nextId(),
                                loadIntent, 0);
                        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, through the bound cache service when it is
            // available and through a DOWNLOAD intent otherwise.
            case CM_NAMESPACE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.ixlerel.dev14133.app171910.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case CM_NAMESPACE_CANCEL_DOWNLOAD:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CM_NAMESPACE_PLAY:
            case CM_NAMESPACE_PLAY_NOW:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service is playing this list and the chosen row
            // is its current track. The error count and auto-resume are reset first, as in
            // playTrack.
            case CM_NAMESPACE_PAUSE:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CM_NAMESPACE_STOP:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track, playback is rewound to 0 and the cache value reset.
            // For other rows only the cache value is reset, and only with a bound cache service.
            // The rows are redrawn when either happened.
            case CM_NAMESPACE_RESTART_DOWNLOAD:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getItemUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getItemUri(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CM_NAMESPACE_DELETE_CACHED:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev14133.app171910.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev14133.app171910.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * -1 in both fields means no sound action is waiting for a permission.
     */
    private void clearPendingRingtone() {
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending action is stored first, because every early return leaves it to a callback that
     * either finishes it or clears it. The request code passed to requestPermissions is the save
     * type (1 to 3), which onRequestPermissionsResult switches on. With the permission already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void ensureStoragePermission(final int saveType, final int trackIndex) {
        pendingType = saveType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog repeats the request only on OK; the cancel button or back
                // clears the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1581679910_823c7f424f.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        clearPendingRingtone();
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPendingRingtone();
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveType);
            return;
        }
        switch (saveType) {
            case CM_NAMESPACE_RINGTONE:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CM_NAMESPACE_NOTIFICATION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CM_NAMESPACE_ALARM:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener handles the dialog being cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The track index comes from pendingTrackIndex, not from the result, so it must still hold the
     * value stored before the request. The pending fields are cleared afterwards whatever the
     * outcome, including for codes passed to super. Empty grantResults counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CM_NAMESPACE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CM_NAMESPACE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CM_NAMESPACE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50. The pending
     * fields stay set across that screen for onActivityResult to pick up; cancel or back clears
     * them.
     */
    private void requestWriteSettingsPermission(final int saveType, final int trackIndex) {
        pendingType = saveType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14133.app171910"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        clearPendingRingtone();
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPendingRingtone();
            }
        });
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings grant, so the check passes on
     * older versions.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private int pendingType = -1, pendingTrackIndex = -1;

    /**
     * Context-menu group ids. The first three also serve as permission request codes in
     * ensureStoragePermission and onRequestPermissionsResult.
     */
    private final static int CM_NAMESPACE_RINGTONE = 1;
    private final static int CM_NAMESPACE_NOTIFICATION = 2;
    private final static int CM_NAMESPACE_ALARM = 3;
    private final static int CM_NAMESPACE_SHARE = 4;
    private final static int CM_NAMESPACE_INFO = 6;
    private final static int CM_NAMESPACE_PLAY_WHEN_READY = 11;
    private final static int CM_NAMESPACE_DOWNLOAD = 12;
    private final static int CM_NAMESPACE_CANCEL_DOWNLOAD = 13;
    private final static int CM_NAMESPACE_PLAY = 14;
    private final static int CM_NAMESPACE_PLAY_NOW = 15;
    private final static int CM_NAMESPACE_PAUSE = 16;
    private final static int CM_NAMESPACE_STOP = 17;
    private final static int CM_NAMESPACE_RESTART_DOWNLOAD = 18;
    private final static int CM_NAMESPACE_DELETE_CACHED = 19;

    /**
     * Called by the metadata listeners with the fetched result. The pending task and track are
     * cleared first, so a state save after this point does not restart the request. The dialog
     * swap is posted to handler, which is tied to the main thread, so it runs there whichever
     * thread delivers the result. The scroll offset resets so new info starts at the top.
     */
    void prepareTrackInfo(final AudioItem item, final LoadResult result) {

        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_IN_PROGRESS);

                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(Audioplayer_1581679910_823c7f424f_DIALOG_TRACK_INFO);

                    isNewMetadata(item.uri);
                }
            });
        }

    }

    /**
     * A result that is null, or the same object as LoadResult.empty(), counts as none. When the
     * result has a song title, it follows the item title after a blank line. Example: title
     * Morning and song Tune give Morning, two line separators, then Tune. The server-status text
     * puts online or offline, listener counts, peak, maximum and bitrate on separate lines.
     * Artist, album and year are always blanked, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            final String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(result.serverStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * False for a null url and for the url held in lastBadUri; a live stream with that url is not
     * fetched again.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * The item whose info is being fetched. It is saved across recreation so the restored progress
     * dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrack;
    MetadataTask pendingTask;
    /**
     * A live stream url whose info is not fetched again; see isNewMetadata. Declared volatile, so
     * a value written on one thread is visible to the UI thread that reads it.
     */
    volatile String lastBadUri;

    /**
     * Managed-dialog ids used with showDialog and removeDialog and in the onCreateDialog and
     * onPrepareDialog switches.
     */
    static final int Audioplayer_1581679910_823c7f424f_DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO_IN_PROGRESS = 3;

    /**
     * True from the moment prepareTrackInfo shows the info dialog until OK or cancel. It is saved
     * so that a recreated dialog is filled again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * The info dialog's view is kept in trackInfoView, because onPrepareDialog and
     * onSaveInstanceState look up its rows and scroll view. Cancelling the progress dialog cancels
     * a running fetch and removes the dialog, so it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Audioplayer_1581679910_823c7f424f_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GET_TRACK_INFO_IN_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Request 50 is the return from the write-settings screen. The grant is read again with
     * canWriteSettings, not from the response code. If it is granted and an action is waiting, the
     * storage check follows; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(request,response,data);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each of the five optional
     * fields shows or hides its heading, divider and text together. Nothing is touched unless
     * showingTrackInfo is set and the view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Audioplayer_1581679910_823c7f424f_DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                String field;
                TextView scratch;
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                scratch = trackInfoView.findViewById(R.id.artist_text);
                field = trackInfoArtist;
                if (field != null && field.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (scratch != null) {
                        scratch.setText(field);
                        scratch.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (scratch != null)
                        scratch.setVisibility(View.GONE);
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                scratch = trackInfoView.findViewById(R.id.album_text);
                field = trackInfoAlbum;
                if (field != null && field.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (scratch != null) {
                        scratch.setText(field);
                        scratch.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (scratch != null)
                        scratch.setVisibility(View.GONE);
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                scratch = trackInfoView.findViewById(R.id.year_text);
                field = trackInfoYear;
                if (field != null && field.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (scratch != null) {
                        scratch.setText(field);
                        scratch.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (scratch != null)
                        scratch.setVisibility(View.GONE);
                }
                // Shoutcast status
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                scratch = trackInfoView.findViewById(R.id.shoutcast_text);
                field = trackInfoShoutcast;
                if (field != null && field.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (scratch != null) {
                        scratch.setText(field);
                        scratch.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (scratch != null)
                        scratch.setVisibility(View.GONE);
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                scratch = trackInfoView.findViewById(R.id.description_text);
                field = trackInfoDescription;
                if (field != null && field.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (scratch != null) {
                        scratch.setText(field);
                        scratch.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (scratch != null)
                        scratch.setVisibility(View.GONE);
                }
                break;
            // The fetch starts here, so showing the progress dialog is what triggers it. The
            // running task is kept in pendingTask so that cancelling the dialog, or onDestroy, can
            // stop it. The asset and url tasks report through trackListener to prepareTrackInfo.
            case DIALOG_GET_TRACK_INFO_IN_PROGRESS:
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;

                    // Live streams use the stream fetch unless their url is the one in
                    // lastBadUri; in that case the empty result is shown straight away.
                    if (item.type.isLive()) {
                        if (isNewMetadata(item.uri)) {
                            pendingTrack = item;

                            final StreamInfoFetchTask.ResultListener streamListener = new Audioplayer_1581679910_823c7f424f$16(this, item);

                            final StreamInfoFetchTask fetchTask = new StreamInfoFetchTask(streamListener);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            prepareTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrack = item;

                        final AudioItem.MetadataResultListener trackListener = new AudioItem.MetadataResultListener() {
                            @Override
                            public void onMetadataResult(LoadResult result) {
                                prepareTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
                            pendingTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or
                                // empty folder uses the uri alone.
                                String playUri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    playUri = folder + "/" + playUri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playUri)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO_IN_PROGRESS);
                                            Toast.makeText(Audioplayer_1581679910_823c7f424f.this, "Could not load file " + item.title + "...", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(trackListener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // showDialog without a pendingTrack only drops the progress and reports that no info could be loaded.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO_IN_PROGRESS);
                                Toast.makeText(Audioplayer_1581679910_823c7f424f.this, "Could not load file info...", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True when the telephony service is missing, or reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean canSetRingtone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for ringtones canSetRingtone. Each failure shows its own toast and stops.
     * The item and the playlist folder go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null ) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(serviceIntent);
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
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whichever of artist, album and year are non-empty go in brackets after the title, separated
     * by commas. Example: title Song, artist Band and year 1999 with no album give Song (Band,
     * 1999). A remote item also gets a space and its uri appended. An item without a title falls
     * back to its uri. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += audioItem.artist;
                        if (hasAlbum) {
                            title += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        title += audioItem.album;
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        title += audioItem.year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    shareText = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play sends the current index, or 0 with no playlist, and resets the error count, but unlike
     * playTrack it leaves auto-resume alone. Prev and next go to the service only when it is
     * playing this list; otherwise they move the local index and redraw the rows without starting
     * anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventPrefix();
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
            if (isPlayingThisPlaylist()) {
                // let the service move to the previous track
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // prev doesn't actually play anything here, just update the current track in the UI.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // let the service move to the next track
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a
            // toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // toggle to random
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // toggle to sequential
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14133.app171910.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list, so a player
     * driving another list never touches these controls. STATE_CHANGED needs a STATE extra naming
     * a PlaybackState constant, since valueOf throws on anything else. Each state change ends by
     * redrawing the rows so they reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev14133.app171910.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14133.app171910.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateValue);
                switch (serviceState) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // seekBar may have been cleared in onStop, so it is looked up again before it
                    // is reset. The status text is blanked unless it already shows the no-track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    // The play button returns and the elapsed time blinks until a later state
                    // calls stopTimeBlink.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14133.app171910.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied both as seek bar progress and as the elapsed-time text,
                // and only when the seek bar is currently cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev14133.app171910.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.ixlerel.dev14133.app171910.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string. A non-empty text that
                // arrives while the service is stopped blanks the status, unless it already reads
                // no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setStatusText(nowPlaying);
            } else if ("com.ixlerel.dev14133.app171910.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("com.ixlerel.dev14133.app171910.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // show error message
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * isSameList is computed before playlist is replaced, so it compares the service's list with
     * the old one; a service with no list counts as the same. The stored shuffle and repeat modes
     * are applied to the incoming list, so the user's choice wins over whatever the list carries.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean isSameList =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static current-playlist slot, not in
                // the broadcast itself. An empty slot leaves everything as it was.
                Playlist newPlaylist = Audioplayer_1581679910_823c7f424f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // A loaded list is saved back at once. The expanded branch below does not save
                    // here, since expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    // The time blink restarts when the new list is the one the service has paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded falls back to expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isSameList =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1581679910_823c7f424f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing right now
            } else if ("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name. Only an expand failure needs action,
                // stopping the spinner; a null status is ignored.
                String status = intent.getStringExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling, so matches(playlist) compares the service's list
        // with newPlaylist itself. If they don't match and are not the same list, the method
        // returns without handing anything over. Otherwise the service's current index is kept
        // when its item is still the one playing; if not, the playing item is searched in the new
        // list by identity, then by uri. Example: service index 4 no longer holds the playing
        // item, which is found at 2, so newPlaylist's index becomes 2.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show what the
                // player is doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path exists.
     */
    private boolean isCachedFileReady(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void startTimeBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Acts only once the time view has been looked up. It leaves the view visible, so a blink that
     * stopped on its hidden phase does not hide the time.
     */
    private void stopTimeBlink() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no menu item yet, the request is remembered in progressStartedWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartedWhenReady = false;
        } else {
            this.progressStartedWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu build does not start a spinner for work
     * that has finished.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartedWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call, which restores it after onStop cleared it. The
     * controls are live only while the service is playing this list; otherwise everything resets
     * to 0:00, the no-track text and a disabled bar.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Duration becomes the seek bar range, so progress, getCurrentPosition and seekTo all
                    // use the same millisecond scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no title view is cached yet or it still
                    // reads no-track, so a status or error message already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // keep updating the position while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only when it is playing this list; the time
                // text follows the thumb in either case. Changes made in code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null){
                                // set position
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON list, passing maxAgeMillis along with the request.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1581679910_823c7f424f_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581679910_823c7f424f_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * The list is placed in the manager's static slot before the SAVE request is sent, because the
     * request itself names only the file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixlerel.dev14133.app171910.Audioplayer_1581679910_823c7f424f.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1581679910_823c7f424f_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev14133.app171910.PlaylistManager.extra.FILENAME", "Audioplayer_1581679910_823c7f424f_playlist.json");

        Audioplayer_1581679910_823c7f424f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing is requested and the service
     * is playing this list, play otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        ImageButton scratchButton;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        scratchButton = playButton;
        if (scratchButton != null) {
            if (playing) {
                scratchButton.setVisibility(View.GONE);
            } else {
                scratchButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        scratchButton = pauseButton;
        if (scratchButton != null) {
            if (playing) {
                scratchButton.setVisibility(View.VISIBLE);
            } else {
                scratchButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on changes only the tint, to active; off and any other mode reset the icon and tint
     * it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS keeps the plain icon but tints
     * it active, so the three modes stay distinguishable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ScreenUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * activity, the main thread. prepareTrackInfo and onPrepareDialog rely on this to post UI
     * work.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the bar and the time on each run and reposts itself one second later while the
     * service is playing. The loop ends when playback stops, the service is gone or onStop clears
     * seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    // updated views are enabled, disabled, show/hide when these (single) broadcasts occur
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters below and cached; onStop clears trackTitleView and seekBar
     * so the next use looks them up again.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton, pauseButton;

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing a toast per
     * tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audioplayer_1581679910_823c7f424f.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        TextView textView;
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        textView = timeTotalView;
        if (textView != null) {
            textView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        TextView textView;
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        textView = timeCurrentView;
        if (textView != null) {
            textView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, because onSaveInstanceState saves
     * it and several checks compare it with the no-track text.
     */
    private void setStatusText(String text) {
        statusText = text;
        TextView textView;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        textView = trackTitleView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * All start enabled; they gate both the context-menu entries and their handlers, and
     * shareVisible decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareVisible = true;

    // blinks the current time while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView timeView = timeCurrentView;
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Phase of the pause blink, flipped on every tick of blinkRunner, which shows the time view
     * when it is true and hides it otherwise.
     */
    private boolean blinkOn = false;

    private String statusText;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set whenever bindService
     * is called and stays set until onStop clears both after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;

    private CacheSyncTask cacheSyncTask;

    /**
     * Set on cache service connect and cleared on disconnect.
     */
    private boolean audioCacheBound;

    /**
     * The activity field must be set before execute, since every step reads through it.
     * doInBackground reconciles each row's cache entry with the files and the player, and returns
     * a Boolean saying whether anything changed. onPostExecute redraws the rows only in that case,
     * and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1581679910_823c7f424f activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            if (!isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist trackList = this.activity.playlist;
            boolean refresh = false;
            // Sync cache flags and statuses with the playlist and the player
            if (trackList != null && this.activity.audioCacheService != null) {
                // For each row with a cache entry: a cached flag is cleared when offline or when
                // the file is missing. A DOWNLOADED entry without the flag gets it when online
                // with the file present, and otherwise drops to NONE. QUEUED downloadable,
                // non-live items are queued again when downloads are allowed. PLAYING or STREAMING
                // on any row other than the current track becomes STOPPED.
                final boolean connected = ConnectivityHelper.isAvailable();
                final boolean autoQueue = ConnectivityHelper.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    boolean playingThisList = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // so no row counts as the current track.
                    AudioItem currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (!(connected && this.activity.isCachedFileReady(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (connected && this.activity.isCachedFileReady(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (autoQueue && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    this.activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) &&
                                    (!playingThisList || !currentTrack)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                refresh = true;
                            }
                        }
                        // The current row takes STREAMING, PLAYING or PAUSED from the service. Any
                        // other state leaves it untouched and does not count as a change.
                        if (playingThisList && currentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                            } else {
                                continue;
                            }
                            refresh = true;
                        }
                    }
                } else {
                    // With no service, only the cached flag and DOWNLOADED status are reconciled;
                    // play statuses are left alone.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (this.activity.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (connected && this.activity.isCachedFileReady(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && this.activity.isCachedFileReady(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect, the shared cache file is selected, and the file named after this class is merged
     * into it and deleted. Disconnect clears the bound flag and cacheHandle.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1581679910_823c7f424f_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * After refreshing the controls, the local list is replaced by the service's Playlist object
     * when both hold the same list, so index and state changes are shared; a service with no list
     * or an empty one gets the local list instead. Pending auto-play then runs: an explicit track
     * first, else the first track. In both cases the flags are cleared so it happens once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Start the requested track, if any
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int appInfoCode = -1;

    private Toast toast = null;

    private int rotation = -1;
    /**
     * -1 when no track should start automatically; otherwise the position that refreshPlaylistView
     * or onServiceConnected plays once.
     */
    private int autoPlayTrack = -1;
}
