/*
 * An audio screen: its playlist (assets/Audio559154/playlist_1 and localhost URLs) kept by
 * Audio559154_PlaylistManager; a tapped track's info, then the track playing (AudioPlaylistActivity).
 */
package com.mivorio.dev872461.app1001551;

/**
 * Ties AudioPlaylistActivity to this screen's resources and manager, and to its own listener and
 * runnable classes.
 */
public class Audio559154 extends AudioPlaylistActivity {
    public Audio559154() {
        // The arrays go in the order files, titles, descriptions, types, since expandPlaylist
        // reads them as indexes 0 to 3.
        super(R.string.Audio559154_activity_title, new int[] {R.array.Audio559154_track_files, R.array.Audio559154_track_titles,
                R.array.Audio559154_track_descriptions, R.array.Audio559154_track_types}, "Audio559154/playlist_1",
                Audio559154_PlaylistManager.class, Audio559154_PlaylistManager.getActionPrefix(),
                Audio559154_PlaylistManager::getCurrentPlaylist, Audio559154_PlaylistManager::setCurrentPlaylist);
    }

    @Override
    RemoteInfoTask.Listener streamInfoListener(AudioItem item) {
        return new Audio559154StreamInfoListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio559154TrackInfoListener(this, item);
    }

    @Override
    Runnable playbackRunnable(AudioItem item) {
        // Run when a track plays without info, such as a live stream named in lastBad7Html or an
        // asset that will not open.
        return new Audio559154PlaybackRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio559154ErrorRunnable(this);
    }
}
