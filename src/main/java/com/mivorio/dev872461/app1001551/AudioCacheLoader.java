/*
 * Reads an audio cache map from its file in the app's files folder, named in the extra FILENAME,
 * on IntentService's worker thread, and hands it to AudioCacheService through its registry
 * (registerMap) under that name. The answer is the local broadcast LOADED, FILE_NOT_FOUND or ERROR
 * (a damaged file); each carries the request's extras, MERGE_AND_DELETE among them.
 */
package com.mivorio.dev872461.app1001551;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev872461.app1001551.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.load(file));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.answer(this, BROADCAST + result, intent);
    }
}
