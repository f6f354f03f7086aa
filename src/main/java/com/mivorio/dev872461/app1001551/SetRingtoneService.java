/*
 * Makes a track the system's ringtone, notification sound or alarm sound: copies it (an asset from
 * assets/<folder>/<fileName>, or a remote file over HTTP) into a file of the Ringtones,
 * Notifications or Alarms folder of the shared storage through MediaStore, where it is entered as
 * that kind of sound (an earlier copy's entry is reused), and sets it as the default of its type.
 * Tells the screen through a local broadcast: RINGTONE_SET, or ERROR with a message. Extras and
 * broadcasts are named in Audio559177.SetRingtoneReceiver.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(Audio559177.SetRingtoneReceiver.EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(Audio559177.SetRingtoneReceiver.EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(Audio559177.SetRingtoneReceiver.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(Audio559177.SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.fileName) : open(item.fileName)) {
            String folderName = ((type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES) + "/";
            String name = new File(Uri.parse(item.fileName).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The entry of an earlier copy in the folder is updated, else the file is added
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound = null;
            try (Cursor entry = getContentResolver().query(table, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.RELATIVE_PATH
                    + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{folderName, name}, null)) {
                if ((entry != null) && entry.moveToFirst()) {
                    sound = ContentUris.withAppendedId(table, entry.getLong(0));
                    getContentResolver().update(sound, values, null, null);
                }
            }
            if (sound == null) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                String mimeType = URLConnection.guessContentTypeFromName(name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
                sound = getContentResolver().insert(table, values);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound, "wt")) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(Audio559177.SetRingtoneReceiver.EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(Audio559177.SetRingtoneReceiver.BROADCAST_ERROR)
                    .putExtra(Audio559177.AudioServiceReceiver.EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }
}
