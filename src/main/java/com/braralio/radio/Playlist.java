/*
 * Holds a station's tracks as a fixed list with a current index, which advance and previous move
 * under the shuffle and repeat modes. PlaylistExpander turns a station's resource arrays into
 * tracks, fetching and parsing PLS and M3U files for tracks of the playlist type; build hands over
 * a playlist only after a finished expansion. PlaylistLoader writes the playlist, its modes and
 * its source arrays as JSON to the app's private files and rebuilds it from there. playerState and
 * the mode fields are public and mutable, and other classes read and set them directly.
 */
package com.braralio.radio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's playlist: the track arrays it was made from and the tracks they expand into, with
 * its shuffle and repeat modes. PlaylistExpander builds one, PlaylistLoader saves and loads it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the listener asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The only thing matches compares; the context constructor of the expander sets it to the
     * station's class name.
     */
    public final String id;
    public final String name;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String ownerClassName;
    /** The folder of the playlist's tracks in the app's assets. */
    public String folder;
    /** The state of the player while it plays this playlist. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The arrays the playlist was expanded from, one entry per resource track. */
    public String[] trackSources, trackNames, trackDescriptions, trackTypes;
    /**
     * A read-only view, so no track can be added or removed through the playlist.
     */
    private final List<AudioItem> items;
    /** -1 until a track is made current. */
    private int currentIndex = -1;
    /**
     * Each playlist has its own random source, used only by shuffle.
     */
    private final Random random = new Random();

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }

    /** Null for an index outside the playlist, which the screens report to the user. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The position of the first track with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first of several tracks with the same URI wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public String getUri(int index) {
        // Unlike getItem, there is no range check, so an index outside the list throws
        // IndexOutOfBoundsException.
        return items.get(index).uri;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The same playlist: the same id. */
    public boolean matches(Playlist other) {
        // Only ids are compared, so two playlists of the same station match even when their tracks
        // differ.
        return other != null && id.equals(other.id);
    }

    /** True when one of the tracks is a playlist file to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        int files = context.getResources().getStringArray(filesResId).length;
        // Only positions present in both arrays are checked, so a type beyond the last file is
        // ignored.
        for (int i = 0; i < types.length && i < files; i++) {
            if (TrackType.fromName(types[i]) == TrackType.PLAYLIST) return true;
        }
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: any index is stored, and getCurrentItem then returns null for one outside
     * the list.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The current track, or null when the current index is not a track. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * Moves to the track that plays next. A track that ended plays again when repeating one
     * track; shuffle picks another track at random; in order, the last track goes on to the first
     * unless it ended with repeat off. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist has no track to move to.
        if (items.isEmpty()) return false;
        // Repeat-one leaves the index as it is, so the same track plays again. A manual skip falls
        // through to the rules below.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) return true;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            boolean hasCurrent = isValidIndex(currentIndex);
            // With a current track, this draws from size - 1 values and shifts draws at or past
            // the current index up by one, so the current track is never picked and the others are
            // equally likely. With 5 tracks and current 2, draws 0..3 become 0, 1, 3 or 4. Shuffle
            // never ends the playlist, whatever the repeat mode.
            int next = random.nextInt(hasCurrent ? items.size() - 1 : items.size());
            currentIndex = hasCurrent && next >= currentIndex ? next + 1 : next;
            return true;
        }
        // In order, steps to the next track while there is one; from -1 this gives 0, the first
        // track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Past the last track, a track that ended with repeat off stops here and the index stays
        // on the last track. A manual skip, or repeat-all, wraps to 0.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) return false;
        currentIndex = 0;
        return true;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // From the first track, or from -1 with no current track, moves to the last: with 4
        // tracks, 0 goes to 3.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Builds a playlist from track arrays. A track of type "playlist" is fetched and expanded into
     * the streams it lists; every other track becomes one item.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand runs, RUNNING during it, then FINISHED, FAILED or CANCELLED; only
         * FINISHED lets build return a playlist.
         */
        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private final String id;
        private final String name;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String ownerClassName;
        public String[] trackSources, trackNames, trackDescriptions, trackTypes;
        /**
         * Collects the tracks. build passes this list itself to the Playlist, which wraps it
         * read-only.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * fetchEntries.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The playlist of a station screen: its class names the playlist, its title names it too. */
        public PlaylistExpander(Context context) {
            // getTitle may return null, and String.valueOf then gives the text "null" as the name.
            this(context.getClass().getName(), context instanceof android.app.Activity
                    ? String.valueOf(((android.app.Activity) context).getTitle()) : context.getPackageName());
        }

        /** Expands the tracks of the four resource arrays. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            android.content.res.Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Takes the four arrays (missing titles, descriptions and types count as empty and "file")
         * and expands them. A playlist file that can't be fetched or lists no stream fails the
         * expansion, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are stored even when the state check below returns early, so a second
            // call replaces the source arrays but adds no tracks.
            trackSources = files;
            trackNames = titles;
            trackDescriptions = descriptions;
            trackTypes = types;
            // Only the first call expands; later calls, and calls after cancel, add nothing.
            if (state != State.PENDING) return this;
            state = State.RUNNING;
            try {
                // Cancel is checked before each track, so a cancel part-way stops at the next
                // track and leaves the state CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String title = entry(titles, i);
                    String description = entry(descriptions, i);
                    TrackType type = TrackType.fromName(entry(types, i));
                    if (type == TrackType.PLAYLIST) {
                        List<AudioItem> entries = fetchEntries(files[i], title, description);
                        // An empty result fails the whole expansion, not just this track; the
                        // tracks added so far are never used, since build then returns null.
                        if (entries.isEmpty()) throw new IOException("No streams in " + files[i]);
                        items.addAll(entries);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
                // A cancel during the loop wins over FINISHED.
                if (!isCancelled()) state = State.FINISHED;
            } catch (IOException e) {
                e.printStackTrace();
                // A cancel also wins over FAILED, so build returns null either way.
                if (!isCancelled()) state = State.FAILED;
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            // A null or shorter array gives "", so missing titles, descriptions or types never
            // stop the loop; only the files array sets the count.
            return array != null && i < array.length ? array[i] : "";
        }

        /** Reads a PLS or M3U file; an entry without its own title takes the track's title. */
        private List<AudioItem> fetchEntries(String url, String title, String description) throws IOException {
            // Uses a 30 s connect timeout and a 60 s read timeout. A status of 400 or above throws
            // FileNotFoundException, an IOException, which fails the expansion.
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            List<String> lines = new ArrayList<>();
            // Decoded as UTF-8; lines are trimmed and blank ones dropped, so the parsing below
            // never sees leading spaces.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // A cancel stops reading, and the lines read so far are still parsed.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    if (!line.trim().isEmpty()) lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> entries = new ArrayList<>();
            // A first line of "[playlist]", in any case, marks a PLS file; anything else is read
            // as M3U.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                for (String line : lines) {
                    if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
                        String number = line.substring(4, line.indexOf('='));
                        String entryTitle = title;
                        for (String other : lines) {
                            // Looks for "TitleN=" with the same number. Its length covers "Title",
                            // the number and "=", so "Title3=Jazz" gives "Jazz". With several
                            // matches the last one wins, and with none the track's own title is
                            // kept.
                            if (other.regionMatches(true, 0, "Title" + number + "=", 0, number.length() + 6)) {
                                entryTitle = other.substring(number.length() + 6);
                            }
                        }
                        // PLS entries are always LIVE and carry the track's description. The URL
                        // is taken exactly as written.
                        entries.add(new AudioItem(line.substring(line.indexOf('=') + 1), entryTitle, description, TrackType.LIVE));
                    }
                }
            } else {
                String entryTitle = title;
                for (String line : lines) {
                    // M3U: an "#EXTINF:-1,Jazz" line sets the title "Jazz" for the next URL line
                    // only. An #EXTINF line without a comma is skipped like any other comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!line.startsWith("#")) {
                        // Other lines become LIVE tracks only if they contain "://", so relative
                        // paths are dropped. Either way the title resets to the track's own title.
                        if (line.contains("://")) entries.add(new AudioItem(line, entryTitle, description, TrackType.LIVE));
                        entryTitle = title;
                    }
                }
            }
            return entries;
        }

        /** The expanded playlist (empty if no tracks were given), or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // build without expand gives an empty playlist rather than null.
            if (state == State.PENDING) state = State.FINISHED;
            if (state != State.FINISHED) return null;
            Playlist playlist = new Playlist(id, name, items);
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            // The source arrays are handed over by reference, as the tracks list is.
            playlist.trackSources = trackSources;
            playlist.trackNames = trackNames;
            playlist.trackDescriptions = trackDescriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            // Only sets the state; expand and fetchEntries see it at their next check, and build
            // then returns null.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load's read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or by a load that finishes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; an unreadable one, IOException. */
        public void load(Context context, String file) throws IOException {
            // A loader cancelled before load does nothing, and its state stays CANCELLED.
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KB chunks, checking for cancel between
                // chunks.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancel during reading returns with the playlist and timestamp unchanged.
                if (state == LoaderState.CANCELLED) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> items = new ArrayList<>();
                // "items", each item's "uri" and "type", "id", both modes, "source" and
                // "timestamp" are required: a missing one throws JSONException, and an unknown
                // enum name makes valueOf throw IllegalArgumentException. Missing titles,
                // descriptions and name become empty strings.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
                            TrackType.valueOf(item.getString("type"))));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"), items);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                // A null fallback keeps a missing class name or folder null rather than "".
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.folder = json.optString("folder", null);
                loaded.trackSources = strings(json.optJSONArray("trackSources"));
                loaded.trackNames = strings(json.optJSONArray("trackNames"));
                loaded.trackDescriptions = strings(json.optJSONArray("trackDescriptions"));
                loaded.trackTypes = strings(json.optJSONArray("trackTypes"));
                timestamp = json.getLong("timestamp");
                // The playlist and FINISHED are set only after everything has parsed, so a failed
                // load keeps the previous playlist.
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + file, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            // Needs the playlist given to the constructor. It writes even from a cancelled state,
            // and MODE_PRIVATE replaces any earlier file.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // The save time goes into the file and comes back as timestamp on load.
                json.put("timestamp", System.currentTimeMillis());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("source", playlist.source.name());
                // org.json drops a key put with a null value, so a null owner or folder is absent
                // from the file and loads back as null.
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("trackSources", array(playlist.trackSources));
                json.put("trackNames", array(playlist.trackNames));
                json.put("trackDescriptions", array(playlist.trackDescriptions));
                json.put("trackTypes", array(playlist.trackTypes));
                JSONArray items = new JSONArray();
                // Reads the tracks list directly, in playlist order. Each type is saved by its
                // enum name, which load parses back with valueOf.
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", items);
                // Written as UTF-8, matching the decoding in load.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to save playlist " + file, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONArray array(String[] strings) {
            JSONArray array = new JSONArray();
            // A null array becomes an empty JSON array, so after a round trip a null trackSources
            // loads back as an empty array, not null.
            if (strings != null) for (String s : strings) array.put(s);
            return array;
        }

        private static String[] strings(JSONArray array) {
            // Only a missing key gives null.
            if (array == null) return null;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) strings[i] = array.optString(i);
            return strings;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
