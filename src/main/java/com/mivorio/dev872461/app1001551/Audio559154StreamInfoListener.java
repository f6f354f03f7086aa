/*
 * Passes a RemoteInfoTask result for one audio item to its Audio559154 owner, tagging loaded
 * stream info with that item.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559154StreamInfoListener implements RemoteInfoTask.Listener {
    final Audio559154 owner;
    final AudioItem item;

    Audio559154StreamInfoListener(Audio559154 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.onStreamInfoLoaded(item, streamInfo);
    }

    @Override
    public final void onError(String streamUrl, int errorType) {
        // Only a bad or missing page stores the stream URL; any other type is ignored.
        if((errorType == RemoteInfoTask.ERROR_BAD_PAGE) ||
                (errorType == RemoteInfoTask.ERROR_NO_PAGE))
            owner.lastBad7Html = streamUrl;
    }
}
