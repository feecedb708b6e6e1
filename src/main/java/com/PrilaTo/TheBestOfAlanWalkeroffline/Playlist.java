package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in one of the app's
 * private files; PlaylistExpander builds it from the track arrays of the resources.
 */
public class Playlist {
    /**
     * Read from JSON, a missing field becomes an empty string.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String id;
    String title = "";
    String description = "";
    String sourceId = "";
    String sourceName = "";
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id) {
        this.id = id;
    }

    /**
     * Takes the playlist that the loader read.
     *
     * @throws IOException if the content read is not a playlist.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        // json is set only by a read that reached LOADED; otherwise it is null and this throws.
        // Only the tracks array is required; other missing fields become empty strings.
        JSONObject json = loader.json;
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        sourceId = json.optString("sourceId");
        sourceName = json.optString("sourceName");
        try {
            // A track entry that is not a JSON object fails the whole playlist.
            JSONArray array = json.getJSONArray("tracks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static class PlaylistLoader {
        enum LoadState {PENDING, RUNNING, LOADED, CANCELLED, FAILED}

        /**
         * Set to CANCELLED from the manager's main thread while read runs on its worker thread.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file read was written, in wall-clock milliseconds.
         */
        long timestamp;
        private JSONObject json;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        /**
         * The playlist is needed only by write. The no-argument form serves read, and write on it
         * throws NullPointerException.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the private file name. A cancel from another thread stops the read and leaves the
         * state CANCELLED.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException                   if it cannot be read or is not a playlist file.
         */
        void read(Context context, String name) throws IOException {
            // A cancel made before the read starts keeps CANCELLED.
            if (!isCancelled()) {
                state = LoadState.RUNNING;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[4096];
                // The flag is checked between 4096-byte chunks, so a cancel takes effect within
                // one chunk.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
            }
            // A cancelled read returns without an exception and leaves json unset, so callers must
            // check isCancelled.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the encoding write uses.
                json = new JSONObject(content.toString("UTF-8"));
                // A missing or non-numeric timestamp fails the same way as malformed JSON, with
                // state FAILED.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist and the current time to the private file name.
         */
        void write(Context context, String name) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp is the write time, which the manager compares with the max age on
                // the next load.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("sourceId", playlist.sourceId)
                        .put("sourceName", playlist.sourceName).put("tracks", tracks);
                // Without MODE_APPEND the file is replaced, not appended to.
                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    static class PlaylistExpander {
        /**
         * No failure state: an expansion either finishes or is cancelled.
         */
        enum ExpandState {PENDING, RUNNING, EXPANDED, CANCELLED}

        volatile ExpandState state = ExpandState.PENDING;
        String source;
        String title;
        String description;
        String sourceName;
        private final String id;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String sourceName) {
            this.id = id;
            this.sourceName = sourceName;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per file, with the title, description and type of the same index, or
         * empty ones where those arrays are shorter. A cancel stops it.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // Arrays shorter than files are padded and longer ones are cut. For example, 3 files
            // and 2 titles give the third track an empty title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            }
            return this;
        }

        /**
         * A cancelled expander still builds a playlist of the tracks added so far; the caller
         * decides by the state.
         */
        Playlist build() {
            Playlist result = new Playlist(id);
            // Fields the caller left unset become null here, unlike the empty strings of the JSON
            // path.
            result.sourceId = source;
            result.title = title;
            result.description = description;
            result.sourceName = sourceName;
            result.tracks.addAll(tracks);
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return result;
        }

        private static String itemAt(String[] array, int i) {
            // getStringArray never returns null; it returns an array or throws.
            return i < array.length ? array[i] : "";
        }
    }
}
