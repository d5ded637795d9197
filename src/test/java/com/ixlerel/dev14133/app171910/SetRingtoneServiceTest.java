/*
 * Runs SetRingtoneService on an asset track for each of the three default sound kinds, and once on
 * a missing asset. A MediaProvider registered under the media store authority records each
 * inserted row, so the test can check the copied file's path and bytes, the title, the kind flags,
 * and the content URI that becomes the system default. The service's replies arrive as local
 * broadcasts and are kept in order in answers.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's media store: keeps the inserted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance stored; onCreate clears it, and
         * each setUp creates a new provider, so rows start empty in every test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Appends the row count to the given URI: the first insert yields id 1, the second 2,
            // which is why pass i expects the default sound to end in i + 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The other operations do nothing here: delete removes no rows and query returns no
            // cursor.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Inserts into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI reach this recording provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Collects only the two replies the service sends; the default category lets replies that
        // carry it still match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, and the tests compare the whole list as a string.
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the intent a screen sends and lets its answer arrive. */
    private void setSound(String asset, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // An ASSET item named by file name, with the asset folder given separately as audio,
        // matching the bytes the first test reads from audio/track_1.wav.
        intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(asset, "Track 1", "The first track", AudioItem.Type.ASSET));
        intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.ixlerel.dev14133.app171910.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs onCreate; onHandleIntent is called directly so the work runs
        // synchronously, and idling the main looper delivers the reply.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesEachKindOfDefaultSound() throws Exception {
        byte[] track;
        try (InputStream in = context.getAssets().open("audio/track_1.wav")) {
            track = in.readAllBytes();
        }
        // Parallel arrays: index i pairs a ringtone type with its media store flag column and its
        // public directory.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Each pass inserts one more row, so row i and id i + 1 belong to pass i.
        for (int i = 0; i < types.length; i++) {
            setSound("track_1.wav", types[i]);

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1), sound);
            ContentValues row = MediaProvider.rows.get(i);
            // The service copies the asset under its own file name into the public directory for
            // that kind, and the row's DATA column points at the copy.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track_1.wav");
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals("Track 1", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int k = 0; k < kinds.length; k++) {
                // Only the flag for this pass's kind is true; the column name serves as the
                // assertion message.
                assertEquals(kinds[k], k == i, row.getAsBoolean(kinds[k]));
            }
        }
        // Three passes, three rows and three RINGTONE_SET replies, with no ERROR.
        assertEquals(3, MediaProvider.rows.size());
        assertEquals("[" + SetRingtoneService.BROADCAST_RINGTONE_SET + ", " + SetRingtoneService.BROADCAST_RINGTONE_SET
                + ", " + SetRingtoneService.BROADCAST_RINGTONE_SET + "]", answers.toString());
    }

    @Test
    public void aTrackThatCannotBeReadAnswersErrorAndKeepsTheDefault() {
        // An unreadable asset answers ERROR only, inserts no row and leaves the ringtone default
        // null.
        setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[" + SetRingtoneService.BROADCAST_ERROR + "]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(MediaProvider.rows.isEmpty());
    }
}
