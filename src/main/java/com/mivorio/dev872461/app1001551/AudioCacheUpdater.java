/*
 * Marks a finished download in a cache file that is not the current one (action SET_DOWNLOADED):
 * the map of the file named in AUDIO_CACHE_FILENAME (the registered one, else the file's, else a
 * new one) gets the entry KEY cached, DOWNLOADED, with its copy at PATH, and is written to its file
 * in the app's files folder. The answer is the local broadcast SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). The service starts it as a foreground service.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev872461.app1001551.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev872461.app1001551.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, BROADCAST + result, intent);
    }
}
