/*
 * The entries of the audio cache by key (a track's URL), oldest first. A setter on a key that is
 * not tracked yet adds its entry; past the capacity the oldest entry is dropped and its copy
 * deleted, which the DeleteListener hears of. The copies live in the cache directory, the
 * platform's java.io.tmpdir (on Android the app's cache folder). A map is read from and written to
 * its file whole; its methods lock the map, since the saver, loader and updater use it on their
 * worker threads.
 */
package com.mivorio.dev872461.app1001551;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean deleted);
    }

    DeleteListener deleteListener;
    CacheControl.StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem item = oldest.next();
            oldest.remove();
            File file = new File(getDirectory(), item.localName);
            if (!item.localName.isEmpty() && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(item.fileName, file.getPath(), deleted);
                }
            }
        }
    }

    /** Takes over the other map's entries; where both hold a key, the other's entry wins. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        trim();
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheControl.StatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A name for the key's copy in the cache directory, unique to the key. */
    String generateFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    synchronized void setFileName(String key, String name) {
        item(key).localName = name;
    }

    synchronized String getFileName(String key) {
        return getItem(key).localName;
    }

    /** The path of the key's copy, or "" when it has none. */
    synchronized String getFilePath(String key) {
        String name = getFileName(key);
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    synchronized void save(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.localName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.size);
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    /** Reads a map written by save; a damaged file gives an IOException or IllegalArgumentException. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.localName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.size = in.readInt();
            }
        }
        return map;
    }
}
