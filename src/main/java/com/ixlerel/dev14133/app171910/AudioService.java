/*
 * Plays a playlist's tracks with one MediaPlayer at a time and moves through the states Preparing,
 * Playing, Paused and Stopped. It is driven by intents to onStartCommand. A PLAY for a list other
 * than the one held first fires that list's load PendingIntent; playback then waits until
 * onPlaylistLoaded reposts the loaded list to the main thread. Every state change goes through
 * setState, which copies the state into the playlist, broadcasts it and starts or drops the
 * foreground notification. A failure releases the player and either retries the track or stops
 * with an error broadcast.
 */
package com.ixlerel.dev14133.app171910;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets (under the playlist's folder), files and
 * URLs. Screens bind to it, hand it their playlist and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents; it reports by local broadcasts and shows a notification with its controls while a track
 * is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev14133.app171910.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    /**
     * setState passes this same id to startForeground each time, so a new title or pause flag
     * replaces the shown notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** With auto resume on, a failing track is tried again until this many errors. */
    private static final int MAX_ERRORS = 3;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Errors since the last user action. */
    public int errorCount;

    /**
     * Only fail reads this; when it is on, a failing track is played again instead of stopping.
     */
    private boolean autoResume;
    private Playlist playlist;
    /**
     * A new player is made for each track in playCurrent. fail releases it without changing the
     * state, which is why isPrepared checks this field as well as the state.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept from the last PLAY intent that carried it and sent with every state broadcast.
     */
    private int playerType;
    /**
     * Non-null while a requested list is loading. Only a loaded list with this id is taken. A
     * later PLAY for yet another list replaces the id, so an older load that arrives late is
     * ignored.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The playlist managers' hooks post to this main-thread handler, so they change the
        // service's fields on the same thread where onStartCommand runs.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hooks that run after this find no service and post nothing.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent. play treats -1 as resume the paused track, or play the current one.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Both the id and the load intent are needed to switch lists. A request for the list
            // already held, or one without a loader, plays from the current list straight away.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: it is loaded first, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so that no later load is taken for a request that never started;
                    // screens learn of the failure from the error broadcast.
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() returns nothing here, so the track it lands on is always played again
            // from the start.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no further track, nothing changes and the current track goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not recreate the service after killing it; playback starts again only
        // from a new intent.
        return START_NOT_STICKY;
    }

    /** Called from a playlist manager's worker thread with a freshly loaded playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so it cannot turn null between the check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. Only the load still awaited is used, so a stale or
                    // unrequested list does not replace the current one.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called from a playlist manager's worker thread with the list that was expanded. A stopped
     * service lets go of its copy of that list, so the screen hands over the expanded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A service that is playing, paused or preparing keeps its own list; only a
                    // stopped one lets go of it.
                    if (service.state == PlaybackState.Stopped && expanded.isSameList(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track on (its uri when untitled), "" when none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An untitled track shows its uri, for example a stream url.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        // MediaPlayer reports a duration only once prepared, so while Preparing this stays -1.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int millis) {
        // Seeks while preparing or stopped are dropped. The broadcast carries the requested
        // position, not the position the player reaches.
        if (isPrepared()) {
            player.seekTo(millis);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /** Plays the track at index; -1 (or the paused track) resumes, or starts the current track. */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resumes only from Paused, and only for index -1 or for the current index still holding
        // the same item. For example, paused on track 2: PLAY with 2 or -1 resumes; PLAY with 3
        // prepares track 3 from the start.
        if (state == PlaybackState.Paused && (index < 0 || (playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index such as -1, or one past the end, keeps the current track, or picks the
        // first track when none is current.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() < 0) {
            playlist.setCurrentIndex(0);
        }
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // An empty list, or a list with no current item, ends playback instead of leaving the
        // player in Preparing.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so only one player ever holds the
        // audio.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while the player runs with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out first, then the Preparing state, then the new title, so receivers
        // see the new track before its state.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one; for example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later, so network tracks do not block
            // the main thread.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset, a bad uri or an illegal player state all end in fail, which counts
            // them toward the retry limit.
            fail(e.toString());
        }
    }

    private void pause() {
        // A PAUSE while Preparing is ignored, so the track still starts when it is ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
        broadcastManager.sendBroadcast(text);
        // The service is destroyed only once no client is bound; a bound screen keeps it alive in
        // Stopped.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Both the end of the list and a list that is gone stop the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    private void fail(String reason) {
        // With auto resume on, the first and second failures retry (the count reaches 1, then 2);
        // the third stops playback because 3 is not below MAX_ERRORS.
        errorCount++;
        // Taken before the player is released, so the error message can still name the track.
        AudioItem item = currentItem;
        releasePlayer();
        if (autoResume && errorCount < MAX_ERRORS) {
            // Posted, so the new player is built after this callback returns rather than inside
            // it. The state keeps its old value until playCurrent sets Preparing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playCurrent();
                }
            });
            return;
        }
        currentItem = null;
        setState(PlaybackState.Stopped);
        String name = item == null ? "" : TextUtils.isEmpty(item.title) ? item.uri : item.title;
        broadcastError(getString(R.string.error_playing_track, name, reason));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the list so that any holder of the list sees the player's state.
            playlist.state = newState;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification. Every other state posts it again with the current
            // title, so the service stays in the foreground.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        // Receivers' intent filters must include CATEGORY_DEFAULT for these broadcasts to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private android.app.Notification buildNotification() {
        // Channels exist only from API 26; creating a channel that already exists leaves its
        // settings as they are.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.name != null ? playlist.name : getString(R.string.app_name))
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // The list's owning screen is reopened with the fromNotification extra. SINGLE_TOP
            // reuses that screen when it is already on top.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, and its extras are replaced each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
