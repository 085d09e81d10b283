/*
 * Handles each request on the IntentService worker thread, one at a time. It opens the asset or
 * URL stream first. It then inserts a media store entry with the type flags and location, copies
 * the stream into that entry, and makes the entry's uri the system default for the type. Every
 * outcome ends in exactly one local broadcast.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a soundboard's sound as ringtone, notification or alarm sound (RingtoneManager.TYPE_*):
 * copies the asset, or a remote file from its URL, into the public folder for that type, registers
 * the copy with the media store as that kind of sound, makes it the default for the type and
 * broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.Lorvorix.FreeAnimalSoundRingtone.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        // Assets are read from folder/uri. An absent or empty folder reads uri from the assets
        // root.
        String asset = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // Any type other than alarm or notification goes to the ringtones folder.
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The display name is the last path segment of the uri; for example, sounds/lion.mp3 gives
        // lion.mp3.
        String name = new File(item.uri).getName();
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types, exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The public folder is named by its path from Android 10 on, by its file before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            } else {
                File folderFile = Environment.getExternalStoragePublicDirectory(dir);
                // Creates the public folder if it is missing, before its path is given as DATA.
                folderFile.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(folderFile, name).getAbsolutePath());
            }
            // The insert only registers the entry. Its bytes are written below through the
            // returned uri.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not register " + name);
            }
            // Copies until read returns -1. The entry's stream is closed before the entry is made
            // the default.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Done last, so a failed copy never becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            // Replaces the success intent, so a failure at any step sends only ERROR, carrying the
            // exception's text.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Sent in both cases through LocalBroadcastManager, so only receivers in this process hear
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
