/*
 * The player settings an audio screen reads when it starts. The player type is the one this app
 * has, streaming.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
