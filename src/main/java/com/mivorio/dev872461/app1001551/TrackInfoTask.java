/*
 * The common type of the track-info jobs (RemoteInfoTask, AssetInfoTask, StreamInfoTask): one
 * background read for one track, which a screen keeps so it can cancel it with its dialog.
 */
package com.mivorio.dev872461.app1001551;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Releases a retriever once its metadata is read, or its data source failed. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it either way.
        }
    }
}
