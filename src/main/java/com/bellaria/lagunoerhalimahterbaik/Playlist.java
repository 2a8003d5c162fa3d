package com.bellaria.lagunoerhalimahterbaik;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of a playlist screen with its modes and current track. It is built from the screen's
 * track arrays by PlaylistBuilder, or read back from a PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL: the user asked to move; AUTOMATIC: the current track ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id, name, path, title, folder, source, format, label, extras, activityName;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes: the play order under SHUFFLE.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist held by a file that has been read.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject o = file.json;
        id = string(o, "id");
        name = string(o, "name");
        path = string(o, "path");
        title = string(o, "title");
        folder = string(o, "folder");
        source = string(o, "source");
        format = string(o, "format");
        label = string(o, "label");
        extras = string(o, "extras");
        activityName = string(o, "activityName");
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
        updateMode = UpdateMode.valueOf(o.optString("updateMode", updateMode.name()));
        JSONArray a = o.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"),
                    string(t, "description"), AudioItem.Type.valueOf(t.optString("type")));
            item.artist = string(t, "artist");
            item.album = string(t, "album");
            item.year = string(t, "year");
            items.add(item);
        }
        a = o.optJSONArray("shuffleOrder");
        for (int i = 0; a != null && i < a.length(); i++) {
            shuffleOrder.add(a.optInt(i));
        }
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    private static String string(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("id", id).put("name", name).put("path", path)
                .put("title", title).put("folder", folder).put("source", source).put("format", format)
                .put("label", label).put("extras", extras).put("activityName", activityName)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("updateMode", updateMode.name()).put("currentIndex", getCurrentIndex());
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return o.put("items", a).put("shuffleOrder", new JSONArray(shuffleOrder));
    }

    public int getTrackCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < getTrackCount();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index leaves no current track.
     */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * Whether both are the same playlist (the same id), whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The current track's place in the play order.
     */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return getCurrentIndex();
        }
        if (shuffleOrder == null || shuffleOrder.size() != getTrackCount()) {
            shuffle();
        }
        return shuffleOrder.indexOf(getCurrentIndex());
    }

    /**
     * Past either end of the play order only ALL_TRACKS goes on, round to the other end.
     */
    private boolean moveTo(int position) {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = position < 0 ? count - 1 : 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * False when it cannot move.
     */
    public boolean previous() {
        return moveTo(position() - 1);
    }

    /**
     * False when playback stops: the end of the play order unless ALL_TRACKS. A track that ended
     * under ONE_TRACK stays current.
     */
    public boolean next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        return moveTo(position() + 1);
    }

    /**
     * The class keeps nothing to load; callers call this before comparing playlists.
     */
    public static void ensureLoaded() {
    }

    /**
     * Whether the calling activity's track types (the array named after its simple name) hold a
     * remote playlist, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context) {
        int typesId = context.getResources().getIdentifier(
                context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (typesId == 0) {
            return false;
        }
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.Type.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays. The id defaults to the path and the
     * folder (where asset tracks are read) to the path, else the id, so a playlist rebuilt from
     * (id, name) keeps both.
     */
    static class PlaylistBuilder {

        enum ExpandState { NOT_EXPANDABLE, PENDING, RUNNING, COMPLETED, CANCELLED }

        String id, name, path, source, format, label, extras, activityName;
        UpdateMode updateMode = UpdateMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Set by a caller that builds the playlist directly, without expanding it.
         */
        ExpandState expandState;
        volatile ExpandState state = ExpandState.PENDING;

        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * The name is the activity's title.
         */
        PlaylistBuilder(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                name = ((Activity) context).getTitle().toString();
            }
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the entries as they are.
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descrs, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descrs[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, each remote playlist replaced by its tracks as remote files. An entry
         * that cannot be fetched is left out.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descrs, String[] types) {
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    addRemoteTracks(files[i], descrs[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descrs[i], type));
                }
            }
            state = isCancelled() ? ExpandState.CANCELLED : ExpandState.COMPLETED;
            return this;
        }

        /**
         * Reads an M3U file: lines not starting with '#' are track URIs (relative ones against the
         * playlist's URL), titled by the #EXTINF line before them, else by their file name.
         */
        private void addRemoteTracks(String uri, String description) {
            HttpURLConnection connection = null;
            try {
                URL base = new URL(uri);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                ArrayList<AudioItem> tracks = new ArrayList<>();
                String title = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String track = new URL(base, line).toString();
                        tracks.add(new AudioItem(track,
                                title != null ? title : Uri.parse(track).getLastPathSegment(),
                                description, AudioItem.Type.FILE));
                        title = null;
                    }
                }
                items.addAll(tracks);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.title = name;
            playlist.path = path;
            playlist.folder = path != null ? path : playlist.id;
            playlist.source = source;
            playlist.format = format;
            playlist.label = label;
            playlist.extras = extras;
            playlist.activityName = activityName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            for (int i = 0; i < items.size(); i++) {
                playlist.shuffleOrder.add(i);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.setCurrentIndex(0);
            return playlist;
        }

        void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was written.
     */
    static class PlaylistFile {

        enum FileState { READING, WRITING, COMPLETED, FAILED, CANCELLED }

        volatile FileState state;
        /**
         * When the file was written (ms since the epoch).
         */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /**
         * For reading.
         */
        PlaylistFile() {
            this(null);
        }

        /**
         * For writing the given playlist.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file; a missing one throws FileNotFoundException, an unreadable one
         * IOException. A cancel during the read leaves it unread.
         */
        void read(Context context, String name) throws IOException {
            state = FileState.READING;
            try (Reader reader = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                int n;
                while (!isCancelled() && (n = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject root = new JSONObject(text.toString());
                timestamp = root.getLong("timestamp");
                json = root.getJSONObject("playlist");
                state = FileState.COMPLETED;
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject root = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
