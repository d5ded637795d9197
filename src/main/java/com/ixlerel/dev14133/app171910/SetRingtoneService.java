package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset under the playlist folder, a file or a URL) into the shared folder of that kind of sound,
 * registers the copy with the media store as that kind and sets it as the default. Answers with
 * the local broadcast RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String PREFIX = SetRingtoneService.class.getName() + ".";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = BROADCAST_ERROR;
        try {
            final File file = copyAudio(item, folder, type);
            final Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        final Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /** Copies the audio into the shared folder of the sound kind, under the name the uri ends with. */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        final InputStream in = openAudio(item, folder);
        try {
            dir.mkdirs();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Registers the file with the media store as the kind of sound (replacing an older entry for it). */
    private Uri register(File file, String title, int type) throws IOException {
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
