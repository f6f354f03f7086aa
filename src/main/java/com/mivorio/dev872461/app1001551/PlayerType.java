/*
 * How the audio service plays a track. This app has one way: it streams through MediaPlayer.
 */
package com.mivorio.dev872461.app1001551;

enum PlayerType {
    STREAM
}
