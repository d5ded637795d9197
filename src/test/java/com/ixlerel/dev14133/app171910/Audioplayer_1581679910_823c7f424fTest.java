package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The 910 screen started from the launcher on its sample playlist (asset, remote file, live stream). */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1581679910_823c7f424fTest {

    private static final String P = "com.ixlerel.dev14133.app171910.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<String> started = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audioplayer_1581679910_823c7f424f> controller;
    private Audioplayer_1581679910_823c7f424f screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The host's part: a 1.5 s length for every source, the background executor, the bound service
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
        launch();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audioplayer_1581679910_823c7f424f.class);
        controller = Robolectric.buildActivity(Audioplayer_1581679910_823c7f424f.class, launcher).setup();
        screen = controller.get();
        idle();
    }

    /** Lets the main looper run and hands the started intents to the services, as Android would. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getShortClassName();
            started.add(name + (intent.getAction() != null ? " " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) : ""));
            if (name.equals(".AudioService")) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(".SetRingtoneService")) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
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
        return list.getLayoutManager().findViewByPosition(index);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int index, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleId), chosen);
        screen.onContextItemSelected(chosen);
        idle();
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        assertEquals("Audio Player", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Live stream", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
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
        assertEquals("0:01", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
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
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }
}
