/*
 * What a track's file says of itself, read through MediaMetadataRetriever: title, artist, album and
 * year, each null when the file does not carry it.
 */
package com.mivorio.dev872461.app1001551;

import android.media.MediaMetadataRetriever;

final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the retriever, whose data source is already set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
