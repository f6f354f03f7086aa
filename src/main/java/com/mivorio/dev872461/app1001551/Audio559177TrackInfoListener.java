/*
 * Fills an Audio559177's info fields from a track-info result for one item, clears the request
 * references, then swaps progress dialog 3 for info dialog 2.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559177TrackInfoListener implements TrackInfoListener {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177TrackInfoListener(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        outer.gettingTrackInfo = null;

        outer.trackInfoTitle = item.title;
        // A null result, which AssetInfoTask gives for unreadable media, leaves artist, album and
        // year empty, while the title and description still come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        outer.showDialog(2);

    }
}
