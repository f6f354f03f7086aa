/*
 * Told, on the main thread, what AssetInfoTask or StreamInfoTask read from a track's file; null
 * when the file could not be read.
 */
package com.mivorio.dev872461.app1001551;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
