/*
 * A screen's list of tracks with its header fields, the current track, and the shuffle and repeat
 * modes that rule what comes next. Builder makes one from the four resource arrays a screen names
 * (titles, descriptions, file names and track types); PlaylistBuilder, which Builder extends, is
 * the playlist managers' cancellable expander. PlaylistLoader keeps a playlist as a JSON file in
 * the app's files folder. The id stays the same through expanding, saving and loading, so a
 * playlist and its reloaded copy are the same playlist (isSameAs). Asset tracks live in the
 * assets under the playlist's folder, which is its name.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Playlist {
    /** Why the playlist moves on: the user asked for the next track, or the last one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    private static Random random;

    public final String id;
    public final String name;
    public final String folder;
    public final String className;
    public final LoadMode loadMode;
    public final String title;
    public final String author;
    public final String description;
    public final String imageUrl;
    public String lastTrackId;
    public long lastPlayedTime;
    public int lastTrackPosition;
    public long checkedTime;
    public PlaylistMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(PlaylistBuilder b) {
        id = (b.id != null) ? b.id : b.name;
        name = b.name;
        folder = b.name;
        className = b.className;
        loadMode = b.loadMode;
        title = b.title;
        author = b.author;
        description = b.description;
        imageUrl = b.imageUrl;
        lastTrackId = b.lastTrackId;
        lastPlayedTime = b.lastPlayedTime;
        lastTrackPosition = b.lastTrackPosition;
        checkedTime = b.checkedTime;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        items = new ArrayList<>(b.items);
    }

    /** Readies the random source that shuffling draws from. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether a screen's playlist goes through its playlist manager (loaded from its file, else
     * expanded from the arrays and saved): it does when any track is played from a URL.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesResId);
        String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem("", "", files[i], AudioItem.Type.valueOf(types[i]));
            if (item.isRemote() || item.hasUrl()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The position of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track with this file name, or -1. */
    public int indexOf(String fileName) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).fileName.equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    /** The track's URL, or a file:///android_asset URI for an asset; null for no track. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        return item.isAsset() ? "file:///android_asset/" + assetPath(item) : item.fileName;
    }

    String assetPath(AudioItem item) {
        return ((folder == null) || folder.isEmpty()) ? item.fileName : folder + "/" + item.fileName;
    }

    /**
     * Moves to the next track and returns true, or returns false and stays. A track that ended
     * repeats under ONE_TRACK; past the last track the list starts again only under ALL_TRACKS,
     * reshuffled first in SHUFFLE mode (the track just played then comes first and is skipped).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffleMode == PlaylistMode.SHUFFLE) {
            shuffle();
            currentIndex = (items.size() > 1) ? 1 : 0;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /** Moves to the previous track and returns true; the first goes to the last only under ALL_TRACKS. */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if ((repeatMode == RepeatMode.ALL_TRACKS) && (items.size() > 1)) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Puts the tracks in a random order that starts with the current track, which stays current. */
    public void shuffle() {
        prepare();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** The same playlist, whatever its tracks: same id. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    public boolean matches(Object other) {
        return (other instanceof Playlist) && isSameAs((Playlist) other) && hasSameOrder((Playlist) other)
                && (currentIndex == ((Playlist) other).currentIndex);
    }

    /**
     * Builds a playlist from its header fields and tracks. The managers' expander: cancel() from
     * another thread stops addTracks between two tracks, and build() then gives null.
     */
    public static class PlaylistBuilder {
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        String id;
        public String name;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String lastTrackId;
        public long lastPlayedTime;
        public int lastTrackPosition;
        public long checkedTime;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile BuildState buildState = BuildState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a track per file name; the other arrays give its title, description and type. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (buildState == BuildState.PENDING) {
                buildState = BuildState.RUNNING;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            buildState = BuildState.DONE;
            return new Playlist(this);
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return buildState == BuildState.PENDING;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }
    }

    /** Builds a screen's playlist from its four resource arrays. */
    public static class Builder extends PlaylistBuilder {
        public Builder(Context context) {
            super(null, null);
            className = context.getClass().getName();
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources r = context.getResources();
            addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId),
                    r.getStringArray(typesResId));
            return this;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder; a loaded playlist's
     * checked time is the time it was read. savedTime is the file's time of last change. Another
     * thread may set state to CANCELLED while it works.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long savedTime;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                savedTime = context.getFileStreamPath(fileName).lastModified();
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                PlaylistBuilder b = new PlaylistBuilder(json.getString("id"), json.getString("name"));
                b.className = json.optString("className", null);
                b.title = json.optString("title", null);
                b.author = json.optString("author", null);
                b.description = json.optString("description", null);
                b.imageUrl = json.optString("imageUrl", null);
                b.lastTrackId = json.optString("lastTrackId", null);
                b.lastPlayedTime = json.getLong("lastPlayedTime");
                b.lastTrackPosition = json.getInt("lastTrackPosition");
                b.checkedTime = System.currentTimeMillis();
                b.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                b.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    b.items.add(new AudioItem(t.getString("title"), t.getString("description"), t.getString("fileName"),
                            AudioItem.Type.valueOf(t.getString("type"))));
                }
                playlist = b.build();
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(fileName + ": " + e.getMessage(), e);
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("className", playlist.className).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("lastTrackId", playlist.lastTrackId).put("lastPlayedTime", playlist.lastPlayedTime)
                        .put("lastTrackPosition", playlist.lastTrackPosition).put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("fileName", item.fileName).put("type", item.type.name()));
                }
                out.write(o.put("tracks", tracks).toString().getBytes("UTF-8"));
                state = State.SAVED;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(fileName + ": " + e.getMessage(), e);
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
