package com.mivorio.dev872461.app1001551;

final class Audio559177Closure18 implements Runnable {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177Closure18(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Audio559177.access$4500(outer);
        Audio559177.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio559177.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }



}
