/*
 * The type of the audio cache's holder, AudioCacheService. A StatusListener hears of every change
 * of an entry's status.
 */
package com.mivorio.dev872461.app1001551;

public interface CacheControl {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
