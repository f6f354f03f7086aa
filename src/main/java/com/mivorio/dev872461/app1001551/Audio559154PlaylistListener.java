/*
 * Passes a RemoteInfoTask result for one audio item to its Audio559154 owner, tagging loaded
 * stream info with that item.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559154PlaylistListener implements RemoteInfoTask.Listener {
    final Audio559154 owner;
    final AudioItem item;

    Audio559154PlaylistListener(Audio559154 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo si) {
        owner.onStreamInfoLoaded(item, si);
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 store the message; any other type is ignored.
        if((errorType == -3) ||
                (errorType == -1))
            owner.errorMessage = errorMsg;
    }
}
