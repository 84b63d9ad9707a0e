/*
 * Models a playlist and two ways to get one. PlaylistLoader round-trips it through a private JSON
 * file, and PlaylistExpander builds it from parallel string arrays. In both, another thread can
 * set a volatile state to CANCELLED, which their methods check between steps before returning
 * early or null. Loading takes two calls, open then readPlaylist, and only readPlaylist sets DONE.
 */
package com.ralronia.anashed2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and its tracks. */
public class Playlist {
  public String id;
  public String name;
  public String title;
  public String author;
  public String album;
  public String coverArtUrl;
  public final List<AudioItem> tracks = new ArrayList<AudioItem>();

  public Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Reads and writes a playlist file in the app's private storage, as JSON. A state set to
   * CANCELLED from another thread stops a load or save at its next step.
   */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public volatile LoadState state = LoadState.PENDING;
    /** When the file was saved, in milliseconds; known after open() or save(). */
    public long timestamp;
    /**
     * Set by the constructor for save(), or by readPlaylist once a file has been read.
     */
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Opens the file and reads its timestamp. FileNotFoundException when there is none. */
    public void open(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      // A missing file throws here, with state left RUNNING.
      FileInputStream in = context.openFileInput(filename);
      try {
        String text = readAll(in);
        // When cancelled, json stays null, so a later readPlaylist returns null.
        if (isCancelled()) {
          return;
        }
        json = new JSONObject(text);
        // A file without a numeric timestamp fails like unparsable JSON: state FAILED and an
        // IOException.
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException("Unreadable playlist file " + filename, e);
      } finally {
        in.close();
      }
    }

    /** Reads the opened file into a Playlist; null once cancelled. */
    public Playlist readPlaylist(Context context) throws IOException {
      if (json == null || isCancelled()) {
        return null;
      }
      try {
        // Keys missing from the file read as null. JSONObject.put with a null value removes the
        // key, so save omits null fields and they come back as null.
        Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
        read.title = json.optString("title", null);
        read.author = json.optString("author", null);
        read.album = json.optString("album", null);
        read.coverArtUrl = json.optString("coverArtUrl", null);
        // tracks is required; a missing array or a non-object entry fails the whole read.
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
          if (isCancelled()) {
            return null;
          }
          JSONObject item = items.getJSONObject(i);
          // Arguments go in the order title, path, description, track type, matching the keys save
          // writes.
          read.tracks.add(new AudioItem(item.optString("title", null), item.optString("path", null),
              item.optString("description", null), item.optString("trackType", null)));
        }
        // playlist is replaced only after every track is read, so a cancelled read keeps the
        // previous one.
        playlist = read;
        state = LoadState.DONE;
        return read;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException("Unreadable playlist", e);
      }
    }

    /** Writes the playlist with the time of saving; nothing is written once cancelled. */
    public void save(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      try {
        JSONObject out = new JSONObject();
        out.put("id", playlist.id);
        out.put("name", playlist.name);
        out.put("title", playlist.title);
        out.put("author", playlist.author);
        out.put("album", playlist.album);
        out.put("coverArtUrl", playlist.coverArtUrl);
        JSONArray items = new JSONArray();
        for (AudioItem track : playlist.tracks) {
          JSONObject item = new JSONObject();
          item.put("title", track.title);
          item.put("path", track.path);
          item.put("description", track.description);
          item.put("trackType", track.trackType);
          items.put(item);
        }
        out.put("tracks", items);
        // The timestamp is taken before the cancel check, so it changes even when nothing is
        // written.
        timestamp = System.currentTimeMillis();
        out.put("timestamp", timestamp);
        if (isCancelled()) {
          return;
        }
        // MODE_PRIVATE replaces any existing file of that name.
        FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
          stream.close();
        }
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException("Unable to write playlist " + filename, e);
      }
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    private static String readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      // read returns -1 at end of stream. The bytes are decoded as UTF-8 only once all are in, so
      // a character split across two reads stays whole.
      while ((n = in.read(buffer)) > 0) {
        bytes.write(buffer, 0, n);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** Builds a playlist from the given metadata and the resource arrays' tracks. */
  public static class PlaylistExpander {
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    private final String id;
    private final String name;
    public String title;
    public String author;
    public String album;
    public String coverArtUrl;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private volatile State state = State.PENDING;

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds one AudioItem per file, with the title, description and track type at its index. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // Only the first call moves PENDING to RUNNING; later calls append to the same track list.
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      // A cancel between two tracks stops the loop and keeps the tracks added so far.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
      }
      return this;
    }

    /** The expanded playlist; null once cancelled. */
    public Playlist build() {
      if (isCancelled()) {
        return null;
      }
      // Each call gives a new Playlist holding the same tracks, so build may be called again.
      Playlist playlist = new Playlist(id, name);
      playlist.title = title;
      playlist.author = author;
      playlist.album = album;
      playlist.coverArtUrl = coverArtUrl;
      playlist.tracks.addAll(tracks);
      state = State.DONE;
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    private static String at(String[] values, int i) {
      // Missing or short arrays give "": with three files and two titles, the third track's title
      // is "".
      return values != null && i < values.length ? values[i] : "";
    }
  }
}
