package com.solrino.bestdjremix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The items of an audio cache by key (a track's URI), least recently used first. A map holds at
 * most its capacity; the item that falls out loses its downloaded file. Its methods may be called
 * from the service's thread and from the updater's worker.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * A placeholder that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // On Android java.io.tmpdir is the app's cache directory.
        directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath() + File.separator;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    dropped(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void dropped(final String key, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            final String filePath = directory + item.fileName;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, filePath, success);
                    }
                }
            }).execute(filePath);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        if (item.state != state) {
            item.state = state;
            CacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the key's item, or CacheItem.empty() when the key is not here.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        changeState(key, item(key), state);
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setProgressAndState(String key, int percent, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.progress = percent;
        changeState(key, item, state);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * The directory plus the item's file name, or "" when the key has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? directory + fileName : "";
    }

    /**
     * A file name for the URI that no item holds and no file in the directory has. It keeps the
     * extension of the URI's last segment.
     */
    public synchronized String generateFileName(String uri) {
        String segment = uri.replaceAll("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        Set<String> used = new HashSet<>();
        for (CacheItem item : items.values()) {
            used.add(item.fileName);
        }
        String base = String.format("%08x", uri.hashCode());
        String fileName = base + extension;
        for (int i = 1; used.contains(fileName) || new File(directory + fileName).exists(); i++) {
            fileName = base + "_" + i + extension;
        }
        return fileName;
    }

    /**
     * Takes in the other map's items, as the most recently used. An item of the other map replaces
     * this map's item of the same key, unless only this map's item is downloaded.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue().copy();
                if (mine == null || theirs.downloaded || !mine.downloaded) {
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * Writes the items to the file. Writes and reads of cache files take turns.
     */
    public void write(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The later copy of the items is also the later write.
        synchronized (AudioCacheMap.class) {
            synchronized (this) {
                out.writeInt(capacity);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                }
            }
            FileOutputStream stream = new FileOutputStream(file);
            try {
                bytes.writeTo(stream);
            } finally {
                stream.close();
            }
        }
    }

    /**
     * A map with the capacity and items written to the file, and no listeners. A missing file
     * throws FileNotFoundException.
     */
    public static AudioCacheMap read(File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
                for (int count = in.readInt(); count > 0; count--) {
                    CacheItem item = new CacheItem();
                    String key = in.readUTF();
                    try {
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        throw new IOException(e);
                    }
                    item.progress = in.readInt();
                    item.fileName = in.readUTF();
                    item.downloaded = in.readBoolean();
                    map.items.put(key, item);
                }
                return map;
            } finally {
                in.close();
            }
        }
    }
}
