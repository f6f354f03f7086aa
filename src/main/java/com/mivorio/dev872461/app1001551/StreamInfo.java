/*
 * A live stream's figures from its SHOUTcast 7.html page, as RemoteInfoTask reads them. empty() is
 * the one value for "no figures", which callers compare by reference.
 */
package com.mivorio.dev872461.app1001551;

final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero while the stream is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String title;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song on the air; empty when the server names none. */
    String getTitle() {
        return title;
    }
}
