/*
 * When track info arrives for one item, fills the owner's display fields from the item and the
 * info, starts playback, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev872461.app1001551;

final class Audio559168TrackInfoListener implements TrackInfoListener {
    final Audio559168 owner;
    final AudioItem item;

    Audio559168TrackInfoListener(Audio559168 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.resetDisplayInfo();

        owner.displayName = item.title;

        // Null track info leaves the title, artist and album as empty strings rather than null.
        if(trackInfo != null) {
            owner.displayTitle = trackInfo.title;
            owner.displayArtist = trackInfo.artist;
            owner.displayAlbum = trackInfo.album;
        } else
            owner.displayTitle = owner.displayArtist = owner.displayAlbum = "";

        owner.displayNote = "";
        owner.displayDescription = item.description;

        owner.launchPlayback();

        // The ready flag is set after playback starts and before the refresh, so the refresh sees
        // it.
        owner.displayInfoReady = true;

        owner.notifyDataSetChanged();

        owner.showDialog(2);
    }
}
