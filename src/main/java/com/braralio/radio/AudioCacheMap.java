/*
 * Keeps per-URL cache entries in a concurrent map. The setters create entries lazily, while
 * readers get a shared empty item and never add keys. Only setStatus notifies the status listener.
 * writeTo and readFrom persist each entry's file name, state and downloaded flag as one JSON
 * object keyed by URL. Progress is not saved, so a reloaded entry has whatever progress a new
 * CacheItem starts with.
 */
package com.braralio.radio;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URL, with the status listener that hears of
 * every state change. It is saved to and read from a file as JSON.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheTask.StatusListener statusListener;
    DeleteCallback deleteCallback;
    /**
     * ConcurrentHashMap rejects null keys, so the setters need a non-null key; contains, getItem
     * and getPath test for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores a fresh CacheItem on first use, so calling any setter adds the key to the
     * map and to the next save.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key's entry, or an empty one that is not stored. */
    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // An unknown or null key yields CacheItem.empty(), so isCached and getStatus report that
        // item's defaults without storing anything.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        // Only status changes reach the listener; progress, the downloaded flag and the file name
        // change silently.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public void setFilename(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /** A name in the cache directory that no other track of this map uses. */
    public String createFilename(String key) {
        // The hex hash of the URL prefixes the guessed name, so .../a/song.mp3 and .../b/song.mp3
        // map to different files even though both guess song.mp3.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public String getDirectory() {
        File directory = CacheSettings.getDirectory();
        return directory == null ? "" : directory.getPath();
    }

    /** The full path of the key's file; a key with no entry is taken as a file name. */
    public String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // A key with no entry is used as a bare file name, so getPath("x.mp3") is the cache
        // directory joined with x.mp3.
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /** Takes in the other map's entries that this one lacks, and those the other has downloaded. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // If both maps hold a URL and only the other's copy is downloaded, the other's item
            // replaces this one; if neither is downloaded, this map's item stays. The item objects
            // themselves are shared, not copied.
            if (!items.containsKey(entry.getKey()) || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Overwrites the file with the whole map; a JSON failure is rethrown as IOException, so
     * callers deal with one exception type.
     */
    void writeTo(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("state", item.state.name()).put("downloaded", item.downloaded));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a saved map; a missing file throws FileNotFoundException, an unreadable one IOException. */
    static AudioCacheMap readFrom(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole file into memory first, because JSONObject parses complete text.
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject saved = json.getJSONObject(key);
                // Goes through entry() so each key read becomes a stored item of the new map,
                // which has no delete callback or listener.
                CacheItem item = map.entry(key);
                item.fileName = saved.getString("fileName");
                // valueOf throws IllegalArgumentException on an unknown state name; the catch
                // below turns it into an IOException, so such a file counts as unreadable.
                item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
                item.downloaded = saved.getBoolean("downloaded");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache map " + file, e);
        }
    }
}
