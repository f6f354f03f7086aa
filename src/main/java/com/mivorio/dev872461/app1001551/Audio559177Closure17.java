package com.mivorio.dev872461.app1001551;

final class Audio559177Closure17 implements TrackInfoListener {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177Closure17(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo fileInfo) {

        outer.removeDialog(3);
        Audio559177.access$4500(outer);

        outer.trackInfoTitle = item.title;
        if (fileInfo != null) {
            outer.trackInfoArtist = fileInfo.artist;
            outer.trackInfoAlbum = fileInfo.album;
            outer.trackInfoYear = fileInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio559177.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio559177.access$4700(outer);
        outer.showDialog(2);

    }
}
