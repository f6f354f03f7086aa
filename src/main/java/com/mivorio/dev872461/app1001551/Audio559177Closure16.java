package com.mivorio.dev872461.app1001551;

final class Audio559177Closure16 implements RemoteInfoTask.Listener {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177Closure16(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {

        Audio559177.access$2900(outer, item, streamInfo);

    }

    @Override
    public final void onError(String errorMessage, int serverPort) {

        if(serverPort == -3 || serverPort == -1) {
            // remember error message
            outer.lastBad7Html = errorMessage;
        }
    }
}
