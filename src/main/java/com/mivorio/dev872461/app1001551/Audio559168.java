/*
 * An audio screen: its playlist (assets/Audio559168/playlist_1 and localhost URLs) kept by
 * Audio559168_PlaylistManager; a tapped track's info, then the track playing (AudioPlaylistActivity).
 */
package com.mivorio.dev872461.app1001551;

/**
 * Binds the shared playlist screen to this screen's resources and manager, and to its own info
 * listeners and runnables.
 */
public class Audio559168 extends AudioPlaylistActivity {
    public Audio559168() {
        // Files, titles, descriptions, types: expandPlaylist sends them by position, so this order
        // must hold.
        super(R.string.Audio559168_activity_title, new int[] {R.array.Audio559168_track_files, R.array.Audio559168_track_titles,
                R.array.Audio559168_track_descriptions, R.array.Audio559168_track_types}, "Audio559168/playlist_1",
                Audio559168_PlaylistManager.class, Audio559168_PlaylistManager.getActionPrefix(),
                Audio559168_PlaylistManager::getCurrentPlaylist, Audio559168_PlaylistManager::setCurrentPlaylist);
    }

    @Override
    RemoteInfoTask.Listener streamInfoListener(AudioItem item) {
        return new Audio559168StreamInfoListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio559168TrackInfoListener(this, item);
    }

    @Override
    Runnable playbackRunnable(AudioItem item) {
        // Used when a track is played without its info: a live stream whose page failed, or an
        // asset openFd cannot open.
        return new Audio559168PlaybackRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        // Reports failure when a live stream returns no figures.
        return new Audio559168ErrorRunnable(this);
    }
}
