/*
 * Launches each listed screen with a launcher intent under Robolectric with native graphics,
 * prints its title, list rows, player texts and visible buttons, and writes a PNG of its window.
 * Before any screen starts, a loopback server on a fixed port serves a two-entry M3U playlist, and
 * an AudioService binder is registered so that binds to that component reach it. After each
 * launch, the services the screen started are drained; those that are IntentServices have their
 * intent handled so their results can show in the views.
 */
package com.ixlerel.dev14133.app171910;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each screen as the launcher does, prints what it shows and saves a picture of it as
 * target/&lt;screen&gt;.png. Run: mvn -q test -Dtest=LauncherExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherExample {

    /** One line per screen. */
    private static final List<Class<? extends Activity>> SCREENS = new ArrayList<>();
    static {
        // Each entry is launched in this order by launchEachScreen.
        SCREENS.add(Audioplayer_1581679489_c9a6b6fb95.class);
        SCREENS.add(Audioplayer_1581679910_823c7f424f.class);
        SCREENS.add(Audioplayer_1581680153_82fc7faa47.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launchEachScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The sample playlists' server: its list for the expandable playlist
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,Server one\none.wav\n#EXTINF:-1,Server two\ntwo.wav\n".getBytes(StandardCharsets.UTF_8);
            // The declared length is body.length, so the client gets exactly these bytes; close at
            // 612 ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The host's part: the playback service the screens bind to
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registers the service's binder so that any bindService call to this component is given
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));

        for (Class<? extends Activity> screen : SCREENS) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, screen);
            // setup takes the activity through create, start and resume, so its views are laid out
            // before the checks.
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The host's part: the playlist managers the screen starts
            Intent started;
            // Each started intent is taken off the queue; only IntentService subclasses are run,
            // and the main looper is idled after each so their results reach the screen.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> target = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(target)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) target, started).create().handleIntent();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            View decor = activity.getWindow().getDecorView();

            System.out.println(screen.getSimpleName() + ": \"" + activity.getTitle() + "\"");
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // Prints only the rows the RecyclerView has laid out as children, not every item in
            // its adapter.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(rows.getChildAt(i)));
            }
            System.out.println("  title: \"" + text(activity, R.id.track_title) + "\", time " + text(activity, R.id.time_current)
                    + " / " + text(activity, R.id.time_total) + ", seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
            System.out.println("  buttons shown: " + shown(activity, R.id.indicator_shuffle, "shuffle") + shown(activity, R.id.prev, "previous")
                    + shown(activity, R.id.play, "play") + shown(activity, R.id.pause, "pause") + shown(activity, R.id.next, "next")
                    + shown(activity, R.id.indicator_repeat, "repeat"));

            // The bitmap matches the decor view's laid-out size; native graphics mode lets draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Relative to the working directory, so the target directory must exist when the test
            // runs.
            File png = new File("target", screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getPath());
        }
        server.stop(0);
    }

    /**
     * A TextView gives its quoted text; a ViewGroup joins its children's results with spaces; any
     * other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.add(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return String.join(" ", texts);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /**
     * Returns the name with a trailing space when the view is VISIBLE and an empty string
     * otherwise, so the concatenated calls read as a list.
     */
    private static String shown(Activity activity, int id, String name) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? name + " " : "";
    }
}
