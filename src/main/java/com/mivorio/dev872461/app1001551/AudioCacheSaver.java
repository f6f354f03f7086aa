/*
 * Writes an audio cache map to its file in the app's files folder, on IntentService's worker
 * thread. AudioCacheService hands the map over through its registry (registerMap) under the file's
 * name, given in the extra FILENAME. The answer is the local broadcast SAVED, CANCELLED when no map
 * is registered under that name, or ERROR; each carries the request's extras. The service starts
 * it as a foreground service, so it shows the download notification while it runs.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1001551.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev872461.app1001551.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.save(getFileStreamPath(filename));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        answer(this, BROADCAST + result, intent);
    }

    /** Starts the service in the foreground with the download notification, on the channel AudioCacheService made. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /** Sends the local broadcast action with the request's extras. */
    static void answer(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
