/*
 * One entry of the audio cache: the track's file name (its URL, the key of the entry), the name of
 * its copy in the cache directory, its status, whether the copy is kept (downloaded) and a size.
 */
package com.mivorio.dev872461.app1001551;

public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String fileName;
    public Status status = Status.NONE;
    public boolean downloaded;
    String localName = "";
    int size;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
