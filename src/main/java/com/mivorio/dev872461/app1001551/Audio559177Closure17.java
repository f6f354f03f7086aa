package com.mivorio.dev872461.app1001551;

final class Audio559177Closure17 implements FileInfoCallback {

    final Audio559177 outer;
    final AudioItem item;

    Audio559177Closure17(Audio559177 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFileInfo(FileInfo fileInfo) {

        outer.removeDialog(3);
        Audio559177.access$4500(outer);

        outer.trackTitle = item.title;
        if (fileInfo != null) {
            outer.trackArtist = fileInfo.artist;
            outer.trackAlbum = fileInfo.album;
            outer.trackGenre = fileInfo.genre;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio559177.access$4300(outer);
        outer.trackInfoLoaded = true;
        Audio559177.access$4700(outer);
        outer.showDialog(2);

    }
}
