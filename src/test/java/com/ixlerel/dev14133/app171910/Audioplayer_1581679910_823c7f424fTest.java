/*
 * Drives the launcher-started 910 player screen under Robolectric against a loopback HTTP server
 * on port 8765. The server's single handler serves the m3u list or a status page, and a playback
 * service is built from a START intent and bound to the screen. Every source reports a 1500 ms
 * length and AsyncTask work waits on a paused executor. idle() runs the main looper and hands each
 * started service intent to its service, logging it in started so tests can assert which services
 * ran. Setup launches the screen and then clears that log. Each test acts through rows, buttons,
 * options items or context menus, then checks views, dialogs, toasts, service state or the log.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The 910 screen started from the launcher on its sample playlist (asset, remote file, live stream, server list). */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1581679910_823c7f424fTest {

    /**
     * Package prefix used to build the service's START action.
     */
    private static final String P = "com.ixlerel.dev14133.app171910.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Each entry is an intent's short class name plus the last dot-separated part of its action,
     * such as ".Audioplayer_1581679910_823c7f424f_PlaylistManager EXPAND". An intent with no
     * action logs its name alone.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Built here from a START intent so the test can read its state and hand it started intents.
     */
    private AudioService service;
    /**
     * Kept for recreations and configuration changes; screen is read from it again afterwards.
     */
    private ActivityController<Audioplayer_1581679910_823c7f424f> controller;
    private Audioplayer_1581679910_823c7f424f screen;
    private HttpServer server;
    /** The server's list and whether it answers the live stream's status page; a test may change both. */
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,Server one\none.wav\n";
    /**
     * When false, every request other than the m3u gets a page with none of the status fields.
     */
    private volatile boolean statusPage = true;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // One context for every path: /playlist.m3u returns m3u, and anything else returns the
        // status page or the page without fields.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/playlist.m3u") ? m3u : statusPage
                    ? "<html><body>12,1,40,500,9,128,Band - Song</body></html>" : "<html><body>Welcome</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the fixed-length response after the body is written.
            exchange.close();
        });
        server.start();
        // The host's part: a 1.5 s length for every source, the background executor, the bound service
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // With 1500 ms, the total reads 0:01, since only whole seconds are shown.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Storage is mounted for every test, so only the permissions decide whether a sound can be
        // set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The START intent both creates the service and is passed to onBind, so the binder the
        // screen gets belongs to this instance.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
        launch();
        // Clearing the log leaves each test with only the intents its own actions started.
        started.clear(); // the screen's LOAD, then EXPAND and SAVE of its list
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audioplayer_1581679910_823c7f424f.class);
        // setup() takes the activity through create, start, resume and visible; idle then delivers
        // the intents the launch started.
        controller = Robolectric.buildActivity(Audioplayer_1581679910_823c7f424f.class, launcher).setup();
        screen = controller.get();
        idle();
    }

    /** Lets the main looper run and hands the started intents to the services, as Android would. */
    @SuppressWarnings("unchecked")
    private void idle() {
        // Main-looper work runs first so that the intents it starts are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getShortClassName();
            // START intents are dropped without being logged or delivered.
            if (intent.getAction() != null && intent.getAction().endsWith("action.START")) {
                continue; // the screen's bind
            }
            // With an action "...EXPAND", the entry gets " EXPAND"; the ringtone test's entries
            // show no action part.
            started.add(name + (intent.getAction() != null ? " " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) : ""));
            // The short class name starts with a dot because the service is in the app's own
            // package.
            if (name.equals(".AudioService")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any other service is built by its class name as an IntentService and runs
                    // the intent once; an unknown class fails the test.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets work posted by the service run before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.scrollToPosition(index);
        // 100 ms lets the scroll lay out, so findViewByPosition can return the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getLayoutManager().findViewByPosition(index);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void menu(int id) {
        // The item carries only its id, so this reaches the screen's handler without going through
        // the toolbar.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int index, int titleId) {
        // Builds the context menu a long press would, by asking the row to fill a menu; when
        // titles repeat, the last match is taken, and a missing title fails with that title as the
        // message.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleId), chosen);
        // The chosen item is passed straight to the screen's handler, as a pick from the menu
        // would be.
        screen.onContextItemSelected(chosen);
        idle();
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        assertEquals("Audio Player", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Four rows: the three sample entries and the Server one entry from the served m3u.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Live stream", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // The seek bar is disabled while no track is loaded.
        assertFalse(view(R.id.seekbar).isEnabled());
    }

    @Test
    public void tapPlaysAndTheControlsFollow() {
        row(0).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Track one", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // The faked 1500 ms length shows as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of looper time advances playback to at least 1000 ms, shown as 0:01.
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track one", text(R.id.track_title));

        // The user drags the thumb
        ((SeekBar) view(R.id.seekbar)).setProgress(700);
        shadowOf((SeekBar) view(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged((SeekBar) view(R.id.seekbar), 700, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 700);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping resets the current time to 0:00 and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    private int icon(int id) {
        // The drawable resource the indicator was created from, used to tell the repeat icons
        // apart.
        return shadowOf(((android.widget.ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** The options menu as the toolbar shows it. */
    private com.android.internal.view.menu.MenuBuilder optionsMenu() {
        // A new menu on every call, created and then prepared so the checked items reflect the
        // current modes.
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void recreate() {
        controller.recreate();
        screen = controller.get();
        idle();
    }

    @Test
    public void shuffleAndRepeatShowToastIconAndPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Repeat cycles with each tap: the first tap repeats the current track, the second repeats
        // all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The options menu sets repeat to one track and shuffle off, and both choices show as
        // checked.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // After recreation, the service still holds one-track repeat and sequential order, and the
        // screen shows them again.
        recreate();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        List<String> before = rows();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffled until the order changes, the rows show the new order and a tap plays what it shows
        while (rows().equals(before)) menu(R.id.shuffle_mode_on);
        // The tap goes to wherever Track one now sits, and that track must start.
        row(rows().indexOf("Track one")).performClick();
        idle();
        assertEquals("Track one", text(R.id.track_title));
    }

    private String shared() {
        // Takes the next activity the screen started and requires it to be an ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsListeningToWithTheTrack() {
        menu(R.id.share);
        // With nothing playing, the share text falls back to the app's title.
        assertEquals("Listening to Audio Player", shared());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track one", shared());

        row(2).performClick();
        idle();
        menu(R.id.share);
        // Once the live stream plays, the share text ends with its URL.
        assertEquals("Listening to Live stream http://127.0.0.1:8765/live", shared());
    }

    /** Picks Track info on a row, sees the progress dialog, lets the lookup run and returns the info dialog. */
    private Dialog trackInfo(int index) {
        // Track info first shows a progress dialog and queues the lookup on the paused executor.
        contextMenu(index, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Getting track info…", shadowOf((android.app.ProgressDialog) progress).getMessage().toString());
        assertTrue(background.hasQueuedTasks());
        // Runs the lookup; idle then lets the info dialog replace the progress dialog.
        background.runAll();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        assertTrue(info.isShowing());
        return info;
    }

    private String info(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as "-", so hidden and shown fields compare the same way.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    // Robolectric's showDialog prepares a managed dialog only when it creates it: one lookup per screen
    @Test
    public void trackInfoForAFile() {
        Dialog dialog = trackInfo(0);
        assertEquals("Track one", info(dialog, R.id.title_text));
        assertEquals("A short tone", info(dialog, R.id.description_text));
        assertEquals("-", info(dialog, R.id.shoutcast_text));
        assertEquals("-", info(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoForALiveStreamShowsItsStatusPage() {
        Dialog dialog = trackInfo(2);
        // The expected text joins its lines with the platform's line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Band - Song", info(dialog, R.id.title_text));
        // The lines come from the status page: 12 listeners with 9 unique, a peak of 40, a maximum
        // of 500 and 128 kbps.
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 500" + nl + "Bitrate: 128 kbps", info(dialog, R.id.shoutcast_text));
        assertEquals("A stream from the server", info(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() {
        // The server answers with no status page: the stream is recorded as bad and the info shows without stream block
        statusPage = false;
        Dialog dialog = trackInfo(2);
        assertEquals("Live stream", info(dialog, R.id.title_text));
        assertEquals("-", info(dialog, R.id.shoutcast_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        contextMenu(2, R.string.audio_context_menu_track_info);
        // No task is queued this time: the stream is not looked up again, yet the info dialog
        // still shows its title.
        assertFalse(background.hasQueuedTasks());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live stream", info(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmSound() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // types[i] is the sound kind set by the context entry entries[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < 3; i++) {
            contextMenu(0, entries[i]);
            // The entry starts SetRingtoneService, which idle runs, and the chosen sound type then
            // has a default.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // One service run per entry, each logged with no action part.
        assertEquals("[.SetRingtoneService, .SetRingtoneService, .SetRingtoneService]", started.toString());

        // A live stream cannot be a sound
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        // Picking a stream only shows this toast and starts no service.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** The user's choice on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the write-settings mode for this app, as the user's choice on that screen would.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void withoutPermissionsTheSettingsAndRationaleFlowsShow() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // MODE_IGNORED leaves the app without the right to change system settings.
        writeSettings(AppOpsManager.MODE_IGNORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting the sound needs permission to change system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings page is opened for a result, so receiveResult below reaches the screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it; storage was refused once, so the rationale comes first
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the rationale flag set, the screen explains storage access before it asks for it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saving the sound needs permission to write to storage.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The context menu group doubles as the request code: 3 for the alarm sound
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Nothing has started SetRingtoneService yet, because storage permission is still missing.
        assertTrue(started.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted result lets the screen go on and set the alarm sound.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The list's titles; after a frame is drawn, the rows on screen show the same ones. */
    private List<String> rows() {
        // 50 ms lets the list lay out before its children are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row on screen must show the title the adapter holds for that row's position.
            assertEquals(rows.get(list.getChildAdapterPosition(row)), ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /** Picks an item of the toolbar's menu. */
    private MenuItem toolbarItem(int id) {
        // The appcompat action_bar id finds the Toolbar whose menu the user sees.
        Menu menu = ((Toolbar) view(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Runs the item as a tap would, including expanding its action view.
        menu.performIdentifierAction(id, 0);
        return menu.findItem(id);
    }

    @Test
    public void refreshShowsProgressThenTheExpandedListAndGoToCurrentTrackToasts() {
        m3u = "#EXTM3U\n#EXTINF:-1,New one\none.wav\n#EXTINF:-1,New two\ntwo.wav\n";
        MenuItem refresh = toolbarItem(R.id.refresh);
        // The EXPAND is asked for and not yet handled: the item shows its progress bar
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        idle();
        // The refresh started exactly one intent: an EXPAND for the playlist manager.
        assertEquals("[.Audioplayer_1581679910_823c7f424f_PlaylistManager EXPAND]", started.toString());
        assertFalse(refresh.isActionViewExpanded());
        // The three sample entries are followed by the two new ones, and Server one is gone.
        assertEquals("[Track one, Remote track, Live stream, New one, New two]", rows().toString());

        toolbarItem(R.id.goto_current_track);
        // Nothing is playing, so going to the current track only shows this toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheListPosition() {
        StringBuilder many = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 30; i++) {
            // Thirty entries with no EXTINF lines, so the list grows to 33 rows and can scroll.
            many.append(i).append(".wav\n");
        }
        m3u = many.toString();
        toolbarItem(R.id.refresh);
        idle();
        // The info dialog for row 0 stays open through the rotation.
        trackInfo(0);
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager();
        // Puts row 12 at the top; rows() then idles so the layout settles before the check.
        layout.scrollToPositionWithOffset(12, 0);
        rows();
        assertEquals(12, layout.findFirstCompletelyVisibleItemPosition());

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change recreates the activity, and visible() attaches the new
        // window.
        controller.configurationChange(landscape).visible();
        screen = controller.get();
        idle();
        // Robolectric keeps no managed dialogs across a recreation: the host shows dialog 2 again, as Android does
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track one", info(dialog, R.id.title_text));
        assertEquals("A short tone", info(dialog, R.id.description_text));
        layout = (LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager();
        // All 33 rows and the first fully visible position 12 survive the rotation.
        assertEquals(33, rows().size());
        assertEquals(12, layout.findFirstCompletelyVisibleItemPosition());

        // Recreated while a lookup runs and before the list has loaded again: the host shows the progress again
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        idle();
        // With the lookup still queued and the list not yet reloaded, showing dialog 3 ends in
        // this toast for Track one instead of an info dialog.
        assertEquals("Could not load file Track one...", ShadowToast.getTextOfLatestToast());
    }
}
