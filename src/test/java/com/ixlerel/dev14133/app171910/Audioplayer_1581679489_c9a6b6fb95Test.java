/*
 * Drives the launcher-started player screen under Robolectric against a local HTTP server on port
 * 8765, together with a playback service built in the test and bound to the screen. The server
 * answers a live stream's status page and an m3u list. Setup fakes media lengths and asset
 * sources, sends AsyncTask work to a paused executor, starts the server, launches the screen and
 * delivers the service intents the screen starts. Each test acts through rows, buttons, options
 * menu items or context menus. It then calls deliver, runTasks or idle so that queued intents,
 * background lookups and main-looper work finish before it asserts on views, dialogs, toasts,
 * service state or the server's hit count.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1581679489_c9a6b6fb95Test {

    /**
     * The application whose shadow answers the screen's service binding and records the services
     * and activities it starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Background work waits here until runTasks calls runAll, so a test can see the progress
     * dialog before the lookup has finished.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    /**
     * Counts requests for the status page; aStreamWithNoStatusPageIsNotAskedAgain uses it to show
     * that a second lookup of a bad stream does not reach the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Read on every request, so a test can swap it before a lookup. By the trackInfo test's
     * assertions, 12 is the current listeners (9 of them unique), 40 the peak, 500 the maximum,
     * 128 the bitrate, and the last field the song title.
     */
    private volatile String statusPage = "<html><body>12,1,40,500,9,128,Live song</body></html>";
    /** The server's list that the playlist's list entry expands to; a test may change it before a refresh. */
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,Server one\none.wav\n";
    /**
     * Built by hand so the test can check its state and pass it the intents the screen starts.
     */
    private AudioService service;
    /**
     * Kept so tests can recreate the activity; screen must be read again from it after each
     * recreate.
     */
    private ActivityController<Audioplayer_1581679489_c9a6b6fb95> controller;
    private Audioplayer_1581679489_c9a6b6fb95 screen;

    @Before
    public void launch() throws Exception {
        // Turns an asset's file descriptor into an "asset@offset" data source that the media
        // player shadow can identify.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 60000 ms length, which is why the total time reads 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Routes every AsyncTask to the paused executor, so lookups only run inside runTasks.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before answering, so the count includes a request whose body the screen then
            // rejects.
            hits.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The length is known, so a fixed-length response is sent; try-with-resources closes
            // the body and so ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The list is read per request, so the refresh test sees the m3u it set just before
        // refreshing.
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Started before the screen launches, because setup already expands the list entry from
        // this server.
        server.start();
        // The host's part: the playback service the screen binds to
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService call for AudioService gets this instance's binder, so the screen and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audioplayer_1581679489_c9a6b6fb95.class);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(Audioplayer_1581679489_c9a6b6fb95.class, launcher).setup();
        screen = controller.get();
        // The playlist manager LOADs (no saved list yet), then EXPANDs the list entry
        deliver();
    }

    @After
    public void stop() {
        // Stopping with no delay frees port 8765 at once for the next test's server.
        server.stop(0);
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        assertEquals("Audio Player", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Five rows: the four sample entries and the Server one entry taken from the served m3u.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Track one", text(row(0), R.id.title));
        assertEquals("Live stream", text(row(3), R.id.title));
        assertEquals("Server one", text(row(4), R.id.title));
        // A null parent makes text look the view up in the screen itself.
        assertEquals("No track", text(null, R.id.track_title));
        assertEquals("0:00", text(null, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsWork() {
        row(1).performClick();
        // The row tap starts a play intent; deliver hands it to the service before the controls
        // are checked.
        deliver();
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Track two", text(null, R.id.track_title));
        // The faked 60000 ms length shows as 1:00.
        assertEquals("1:00", text(null, R.id.time_total));
        // The foreground notification's content intent must open this screen's class.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), open.getComponent().getClassName());
        // Advancing the looper 2100 ms lets playback run; the label reads 0:02 since it shows
        // whole seconds, while the seek bar keeps milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(null, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track three", text(null, R.id.track_title));
        click(R.id.prev);
        assertEquals("Track two", text(null, R.id.track_title));

        // Calls the listener with fromUser true, as a drag to 30000 ms would; the service seeks
        // and the label then reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(null, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        // The stop item is followed by deliver so any intent it starts reaches the service before
        // the idle state is checked.
        deliver();
        assertTrue(service.isStopped());
        assertEquals("No track", text(null, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesShowAndStayAfterRecreate() {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // Shuffle is shown as on by giving the indicator the same color filter as the play button.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // With shuffle off, the indicator's filter no longer matches the play button's.
        assertNotEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Shuffled until the first row moves, the rows show the new order and a tap plays what it shows
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Shuffling is random, so the shuffle item is picked again until Track one has left the
        // first position.
        do {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        } while ("Track one".equals(adapter.getItem(0).title));
        // 100 ms lets the RecyclerView lay out the new order before the first child is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(adapter.getItem(0).title, text(list.getChildAt(0), R.id.title));
        // Starts at 1 because position 0 is already known not to hold Track one.
        int one = 1;
        while (!"Track one".equals(adapter.getItem(one).title)) one++;
        assertEquals("Track one", text(row(one), R.id.title));
        row(one).performClick();
        deliver();
        assertEquals("Track one", text(null, R.id.track_title));

        // After the recreate, the modes must come back from the service and show on both
        // indicators and in the menu.
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        play = (ImageView) screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the menu items' checked states are set from the current modes before
        // they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        row(0).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With a track playing, the share item sends that track's title.
        assertEquals("Listening to Track one", shared());
        contextItem(3, R.string.audio_context_menu_share);
        // Sharing from a stream row's context menu adds the stream's URL after its title.
        assertEquals("Listening to Live stream http://127.0.0.1:8765/live", shared());
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoWithTheLiveStreamBlock() {
        contextItem(3, R.string.audio_context_menu_track_info);
        // The lookup is still queued, so only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Runs the queued lookup, which fetches the status page, and then lets the info dialog
        // show.
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The song from the status page follows the stream title after a blank line.
        assertEquals("Live stream\n\nLive song", text(info, R.id.title_text));
        // One line per status field, built from the screen's resource strings with the numbers
        // from statusPage.
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n" + screen.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 40) + "\n" + screen.getString(R.string.metadata_max_listeners, 500)
                + "\n" + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("A stream from the server", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWithNoStatusPageIsNotAskedAgain() {
        // A page with none of the comma-separated fields, so the stream has no status block.
        statusPage = "<html><body>Welcome</body></html>";
        contextItem(3, R.string.audio_context_menu_track_info);
        runTasks();
        assertEquals(1, hits.get());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", text(info, R.id.title_text));
        // Without status fields, the stream block is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        contextItem(3, R.string.audio_context_menu_track_info);
        runTasks();
        // Still one request: the second lookup does not ask the server, yet the info dialog still
        // shows the title.
        assertEquals(1, hits.get());
        assertEquals("Live stream", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void soundEntriesSetTheTrackOrAskForThePermissions() {
        // The fake MediaStore provider that the ringtone tests share, so the chosen track can be
        // stored as a sound.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, R.string.audio_context_menu_ringtone);
        // deliver builds the IntentService named in the started intent and runs it, which sets the
        // default ringtone.
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Without them: the settings page first, then the storage permission
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED takes away the right to change system settings, so the alarm entry asks for
        // it first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        Dialog rationale = ShadowDialog.getLatestDialog();
        // The first dialog explains why system settings must be changed.
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(rationale, android.R.id.message));
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.ixlerel.dev14133.app171910", settings.getDataString());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // On return, with settings now allowed, the screen asks for storage permission with
        // request code 3, and the alarm is still unset.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering a granted result lets the screen go on and set the alarm sound.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshShowsProgressThenTheExpandedListAndGoToCurrentTrackToasts() {
        // Two entries replace the single server entry after the refresh.
        m3u = "#EXTM3U\n#EXTINF:-1,Server two\ntwo.wav\n#EXTINF:-1,Server three\nthree.wav\n";
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh is pending, the item shows its expanded action view.
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        // Once deliver has handled the refresh, the action view collapses and the list has six
        // rows: the five from setup, with the single server entry replaced by two.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Server two", text(row(4), R.id.title));
        assertEquals("Server three", text(row(5), R.id.title));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing, so going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheListPosition() {
        contextItem(3, R.string.audio_context_menu_track_info);
        runTasks();
        String shoutcast = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        // contextItem scrolled row 3 into view, so the first fully visible position is past 0,
        // which gives a value to check after rotation.
        int first = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // Adds the landscape qualifier, so the next recreate builds a landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        deliver();
        // 100 ms lets the recreated list lay out at its restored position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live stream\n\nLive song", text(info, R.id.title_text));
        // No background task is run after the recreate, so the same stream text shows the info was
        // kept rather than looked up again.
        assertEquals(shoutcast, text(info, R.id.shoutcast_text));
        layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());

        // Recreated while a lookup runs and before the list has loaded again: the host shows the progress again
        contextItem(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Dialog id 3 is shown by hand, as the existing comment explains; its title comes from row
        // 0, though the executor is not run here.
        screen.showDialog(3);
        idle();
        assertEquals("Track one", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    private void contextItem(int position, int title) {
        // A long press opens a framework AlertDialog that lists the row's context menu entries.
        row(position).performLongClick();
        idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Every entry whose text equals the resource string is clicked; if none matches,
            // nothing is clicked and the test goes on.
            if (items.getItem(i).toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** The host's part: started services get their intents. */
    private void deliver() {
        idle();
        Intent intent;
        // Loops until no started intent is left, because handling one intent can start another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // AudioService intents go to the shared instance with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any other service is built by its class name as an IntentService and runs
                    // the intent once; a class that cannot be found fails the test.
                    Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    private void runTasks() {
        // Runs every queued background task, then the main-looper work the tasks posted.
        background.runAll();
        idle();
    }

    private String shared() {
        // Each call takes the next activity the app started and requires it to be an ACTION_SEND.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int repeatIcon() {
        // The drawable resource the repeat indicator was created from, used to tell the repeat
        // icons apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** The row of a track, scrolled into view. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // scrollToPosition lays out on a later frame, so 100 ms are idled before the view holder
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Object parent, int id) {
        // A Dialog, a View or null (the screen) can be the parent of the looked-up view.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
                : parent != null ? ((View) parent).findViewById(id) : screen.findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
