package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen with the expandable sample playlist, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1581680153_82fc7faa47Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until runTasks calls runAll, so a test can see the progress dialog
     * before a lookup has finished.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    /** The server's list; a test may change it before a refresh. */
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,Server one\none.wav\n";
    /**
     * Chooses what every path other than the playlist returns: the status line when true, a page
     * without listener figures when false.
     */
    private volatile boolean statusPage = true;
    /**
     * The one service instance whose binder every bind receives; deliver also feeds it its started
     * intents directly.
     */
    private AudioService service;
    /**
     * Kept so tests can recreate the activity or change its configuration and then fetch the new
     * instance.
     */
    private ActivityController<Audioplayer_1581680153_82fc7faa47> controller;
    private Audioplayer_1581680153_82fc7faa47 screen;

    @Before
    public void setUp() throws Exception {
        // Without this, AsyncTasks would run on their own executor and the progress dialog could
        // not be observed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Maps each asset file descriptor to a string data source built from its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports 1500 ms with no preparation delay; the screen shows that as a total
        // of 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The fixed port must match the host and port the share text expects; creating the server
        // fails if the port is taken.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The live stream test expects this line read as 12 listeners, 9 unique, a peak of 40,
            // a maximum of 500, 128 kbps and the song title Band - Song.
            byte[] body = (path.equals("/playlist.m3u") ? m3u : statusPage ? "<html><body>12,1,40,500,9,128,Band - Song</body></html>"
                    : "<html><body>Welcome</body></html>").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count after UTF-8 encoding, not the character count, so the
            // body is framed correctly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The host's part: the playback service that the screen binds
        Intent start = new Intent("com.ixlerel.dev14133.app171910.audio.action.START", null, app, AudioService.class);
        // Created once and reused, so state such as the repeat mode can still be read from it
        // after the activity is recreated.
        service = Robolectric.buildService(AudioService.class, start).create().get();
        // Makes any bind to AudioService receive this instance's binder, which is the only way the
        // screen reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audioplayer_1581680153_82fc7faa47.class);
        // setup takes the activity through create, start and resume and makes it visible, so the
        // list can lay out.
        controller = Robolectric.buildActivity(Audioplayer_1581680153_82fc7faa47.class, launcher).setup();
        screen = controller.get();
        // Lets the service starts and binding triggered by launch finish before any test looks at
        // the screen.
        deliver();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the fixed port for the server of the next test.
        server.stop(0);
    }

    /** The host's part: hands each started service its intent, then lets broadcasts and posts run. */
    @SuppressWarnings("unchecked")
    private void deliver() throws Exception {
        // Draining first lets posted work start services before the queue of started intents is
        // read.
        idle();
        Intent intent;
        // Loops until no started intent remains, because handling one intent may start another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (target == AudioService.class) {
                // The shared instance handles its own intents, so no second AudioService is ever
                // built.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Any other target is cast to an IntentService; a fresh one is built for each
                // intent and handles it synchronously.
                Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent();
            }
            // Each handled intent may post results or broadcasts, which must run before the next
            // intent is read.
            idle();
        }
    }

    private void idle() {
        // Runs every task due now on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The titles of the list's rows; after a frame is drawn, the rows on screen show the first ones. */
    private List<String> rows() {
        // Moving the clock 50 ms lets a pending layout pass run so the attached child views exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Titles come from the adapter, so rows scrolled off screen are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        // Each attached row must show the title at its adapter position, which checks the drawn
        // list against the data.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(rows.get(list.getChildAdapterPosition(row)), ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // The row must be laid out after the scroll, since findViewHolderForAdapterPosition only
        // finds attached rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu menu() {
        // The toolbar serves as the action bar, so its menu holds the options items.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private int icon(int id) {
        // The resource id recorded for the drawable tells which icon the image view shows.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void pick(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        deliver();
    }

    /** Long press on a row, then the context menu's entry. */
    private void longPress(int position, String entry) throws Exception {
        // The long press opens an AlertDialog whose list holds the context menu entries.
        row(position).performLongClick();
        idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their label text, so the labels must match the screen's
            // strings exactly.
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                // Clicking through the ListView fires the dialog's item listener with that
                // position and id.
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
                deliver();
                return;
            }
        }
        // Fails with the label as message when no entry matches.
        Assert.fail(entry);
    }

    private void runTasks() throws Exception {
        // Runs the queued background tasks; deliver then lets their results posted to the main
        // looper reach the screen.
        background.runAll();
        deliver();
    }

    private String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden field, so a test can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The host's part: the user's choice on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, standing in for the
        // user's choice.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle().toString());
        // Three rows: the asset track, the single titled entry from the served m3u and the stream.
        assertEquals("[Track one, Server one, Live stream]", rows().toString());
        // All three rows are expected on screen at once.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tapPlaysAndTheControlsFollow() throws Exception {
        row(0).performClick();
        deliver();
        assertEquals("Track one", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // 1500 ms shows as 0:01, so times are shown in whole seconds rounded down.
        assertEquals("0:01", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar counts in milliseconds, so one second of playback moves it to at least
        // 1000.
        assertTrue(seekBar.getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Server one", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track one", text(R.id.track_title));

        ((ShadowSeekBar) shadowOf(seekBar)).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 1200);
        // 1200 ms also shows as 0:01.
        assertEquals("0:01", text(R.id.time_current));

        // Stop resets the title and the clock as well as the play button.
        menu().performIdentifierAction(R.id.stop, 0);
        deliver();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatShowToastIconAndStaySet() throws Exception {
        // An indicator that is off has a tint different from the play button; once on, it shares
        // the play button's tint.
        assertFalse(tint(R.id.play).equals(tint(R.id.indicator_shuffle)));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The first tap on repeat goes to repeating one track, shown by the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        pick(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        // Shuffle is turned off first so the unshuffled order can serve as the baseline.
        pick(R.id.shuffle_mode_off);
        // Shuffled until the order changes, the rows show the new order and a tap plays what it shows
        List<String> before = rows();
        // A shuffle may give the same order again, so it is picked until the rows change.
        do {
            pick(R.id.shuffle_mode_on);
        } while (rows().equals(before));
        // The tap goes to where Track one now appears, checking that rows map to the shuffled
        // order.
        row(rows().indexOf("Track one")).performClick();
        deliver();
        assertEquals("Track one", text(R.id.track_title));

        // The new activity must show both modes as on and check the matching menu items.
        controller.recreate();
        screen = controller.get();
        deliver();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        row(0).performClick();
        deliver();
        pick(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track one", sent.getStringExtra(Intent.EXTRA_TEXT));
        // For a server row the shared text also holds the track's URL on the local server.
        longPress(1, "Share");
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Server one http://127.0.0.1:8765/one.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAFile() throws Exception {
        longPress(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup sits on the paused executor, so the progress dialog is still showing here.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        runTasks();
        // Managed dialog 3, the one the last test shows again as progress, is gone once the lookup
        // ends.
        assertEquals(null, shadowOf(screen).getDialogById(3));
        assertEquals("Track one", info(R.id.title_text));
        assertEquals("A short tone", info(R.id.description_text));
        // A file has no stream section, so that field stays hidden.
        assertEquals(null, info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        longPress(2, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runTasks();
        assertEquals(null, shadowOf(screen).getDialogById(3));
        // For a stream the song from the status page follows the row title after a blank line.
        assertEquals("Live stream\n\nBand - Song", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        assertEquals("A stream from the server", info(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        statusPage = false;
        longPress(2, "Track info");
        runTasks();
        assertEquals("Live stream", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        statusPage = true;
        longPress(2, "Track info");
        // The second request queues no lookup and shows dialog 2 at once, even though the status
        // page is back.
        assertFalse(background.hasQueuedTasks());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void soundsAreSetWithThePermissionsOrAfterAskingForThem() throws Exception {
        // The host's part: a phone with shared storage and a media store
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media provider from SetRingtoneServiceTest takes the sound's entry in the media
        // store.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage permission granted, the sound is set at once with no dialog.
        longPress(0, "Set as ringtone");
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        longPress(0, "Set as alarm sound");
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        // Refusing both system settings and storage makes the screen explain and ask instead.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(0, "Set as notification sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting the sound needs permission to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting the explanation opens the system screen for changing settings, for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with the op now allowed makes the screen ask for storage, with request code 2.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported by hand, since the request is only recorded.
        screen.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        deliver();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshShowsProgressThenTheExpandedList() throws Exception {
        // Neither entry has an EXTINF title, so both rows show as Server playlist.
        m3u = "#EXTM3U\none.wav\ntwo.wav\n";
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while loading and collapses once deliver
        // lets the load finish.
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Track one, Server playlist, Server playlist, Live stream]", rows().toString());
        pick(R.id.goto_current_track);
        // Nothing is playing after the refresh, so going to the current track only shows a toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheListPosition() throws Exception {
        StringBuilder many = new StringBuilder("#EXTM3U\n");
        // Thirty entries are more than fit on screen, so scrolling moves the first visible row.
        for (int i = 0; i < 30; i++) {
            many.append(i).append(".wav\n");
        }
        m3u = many.toString();
        pick(R.id.refresh);
        longPress(0, "Track info");
        runTasks();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        layout.scrollToPositionWithOffset(12, 0);
        rows();
        assertEquals(12, layout.findFirstCompletelyVisibleItemPosition());

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Applies a landscape configuration; visible attaches the new window so its views can lay
        // out.
        controller.configurationChange(landscape).visible();
        screen = controller.get();
        deliver();
        // Robolectric keeps no managed dialogs across a recreation: the host shows dialog 2 again, as Android does
        screen.showDialog(2);
        // The info shows after showDialog with no runTasks, so no new lookup is needed for it.
        assertEquals("Track one", info(R.id.title_text));
        assertEquals("A short tone", info(R.id.description_text));
        layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        rows();
        // The list comes back at the same first fully visible row, 12.
        assertEquals(12, layout.findFirstCompletelyVisibleItemPosition());

        // Recreated while a lookup runs and before the list has loaded again: the host shows the progress again
        longPress(0, "Track info");
        controller.recreate();
        screen = controller.get();
        // The title is expected after only idle, without running the lookup queued by the long
        // press.
        screen.showDialog(3);
        idle();
        assertEquals("Track one", info(R.id.title_text));
    }
}
