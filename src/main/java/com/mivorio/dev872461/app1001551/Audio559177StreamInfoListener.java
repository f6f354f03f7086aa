/*
 * Forwards a RemoteInfoTask result for one item to its Audio559177: loaded figures go to
 * onStreamInfoLoaded with that item, and a bad or missing page stores the URL in lastBad7Html.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559177StreamInfoListener implements RemoteInfoTask.Listener {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177StreamInfoListener(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {

        outer.onStreamInfoLoaded(item, streamInfo);

    }

    @Override
    public final void onError(String streamUrl, int errorType) {

        if(errorType == RemoteInfoTask.ERROR_BAD_PAGE || errorType == RemoteInfoTask.ERROR_NO_PAGE) {
            // remember the stream whose 7.html can't be used
            outer.lastBad7Html = streamUrl;
        }
    }
}
