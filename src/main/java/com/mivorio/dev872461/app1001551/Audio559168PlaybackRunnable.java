/*
 * Takes the same path as the track-info listener, but without track info: title, artist, album and
 * note are blanked, then playback starts and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559168PlaybackRunnable implements Runnable {
    final Audio559168 owner;
    final AudioItem item;

    Audio559168PlaybackRunnable(Audio559168 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.resetDisplayInfo();
        // Here the refresh comes right after the reset, before the new fields and the ready flag
        // are set.
        owner.notifyDataSetChanged();

        owner.displayName = item.title;
        owner.displayTitle = owner.displayArtist = owner.displayAlbum = owner.displayNote = "";
        owner.displayDescription = item.description;

        owner.launchPlayback();

        owner.displayInfoReady = true;

        owner.showDialog(2);
    }
}
