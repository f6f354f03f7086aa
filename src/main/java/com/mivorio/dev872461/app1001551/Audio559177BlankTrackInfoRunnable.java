/*
 * Shows an Audio559177 item's info without metadata: progress dialog 3 goes, the request
 * references are cleared, and artist, album, year and note are emptied. Dialog 2 then opens with
 * the item's title and description.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559177BlankTrackInfoRunnable implements Runnable {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177BlankTrackInfoRunnable(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.gettingTrackInfo = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }



}
