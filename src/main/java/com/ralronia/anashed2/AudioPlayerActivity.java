/*
 * Runs the player screen. onCreate registers a local receiver for playlist and cache broadcasts,
 * asks PlaylistManager to load the playlist file, then starts AudioCacheService and binds to it. A
 * missing playlist is expanded from resource arrays and saved, and loaded or expanded tracks fill
 * the RecyclerView. Taps start AudioService; long presses offer cache actions and track info,
 * which is fetched and read on a single worker thread. onStop asks the cache to save, and
 * onDestroy undoes the receiver, the binding and the worker.
 */
package com.ralronia.anashed2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player screen: lists the playlist's tracks, plays a tapped track through AudioService, and
 * offers per track (long press) its info and its download into the audio cache.
 */
public class AudioPlayerActivity extends AppCompatActivity {
  private static final String TAG = "AudioPlayerActivity";
  static final String PLAYLIST_FILE = "playlist.json";
  /**
   * Name of the cache file made current once the service connects.
   */
  static final String CACHE_FILE = "audio_cache";
  /**
   * Ids for the showDialog and onCreateDialog pair; the activity creates each managed dialog once
   * and reuses it afterwards.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int MENU_SETTINGS = 1;

  /** The source whose fetch or read failed; the failure is reported with it. */
  String failedUrl;
  /**
   * Track info fields, set on the UI thread by the listeners and copied into dialog 2 each time it
   * shows; empty until then.
   */
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoYear = "";
  String infoComment = "";
  String infoPath = "";
  /**
   * While false, refreshTrackInfoView hides every row.
   */
  boolean showingTrackInfo;

  private final List<AudioItem> tracks = new ArrayList<AudioItem>();
  /**
   * A single thread, so info requests run one at a time in the order made.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private RecyclerView trackList;
  private View trackInfoView;
  /**
   * Null until bound and after a disconnect; while it is null, rows show no download status and
   * the actions dialog offers no cache action.
   */
  private AudioCacheService cache;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cache = ((LocalBinder<AudioCacheService>) binder).getService();
      // Rows bound before the connection showed no download status; redrawing now fills it in.
      cache.setCurrentFile(CACHE_FILE);
      trackList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // No saved playlist: a new one named after the package is made current, then expanded from
      // the resource arrays and saved after expanding.
      if (PlaylistManager.PLAYLIST_NOT_LOADED.equals(action)) {
        PlaylistManager.setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
        Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, context, PlaylistManager.class);
        expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
      } else if (PlaylistManager.PLAYLIST_LOADED.equals(action) || PlaylistManager.PLAYLIST_EXPANDED.equals(action)) {
        // The tracks are copied, so later changes to the playlist's own list reach the adapter
        // only on the next broadcast.
        tracks.clear();
        tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
        trackList.getAdapter().notifyDataSetChanged();
      } else if (PlaylistManager.PLAYLIST_ERROR.equals(action)) {
        Toast.makeText(context, getString(R.string.playlist_error, intent.getStringExtra(PlaylistManager.EXTRA_STATUS)),
            Toast.LENGTH_LONG).show();
      } else {
        // The remaining actions are cache broadcasts. Only ERROR shows a toast, using
        // ERROR_MESSAGE or else FILE, and only when non-empty; every one redraws the list so that
        // download status stays current.
        String message = intent.getStringExtra("com.ralronia.anashed2.extra.ERROR_MESSAGE");
        if (message == null) {
          message = intent.getStringExtra("com.ralronia.anashed2.extra.FILE");
        }
        if ("com.ralronia.anashed2.AudioCache.broadcast.ERROR".equals(action) && message != null && message.length() > 0) {
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        trackList.getAdapter().notifyDataSetChanged();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player);
    trackList = findViewById(R.id.track_list);
    trackList.setAdapter(new TrackAdapter());

    IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED);
    filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED);
    filter.addAction(PlaylistManager.PLAYLIST_EXPANDED);
    filter.addAction(PlaylistManager.PLAYLIST_ERROR);
    filter.addAction("com.ralronia.anashed2.AudioCache.broadcast.DOWNLOADED");
    filter.addAction("com.ralronia.anashed2.AudioCache.broadcast.DELETED");
    filter.addAction("com.ralronia.anashed2.AudioCache.broadcast.ERROR");
    filter.addAction("com.ralronia.anashed2.AudioCache.broadcast.LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    // Its answer arrives as one of the PLAYLIST broadcasts registered above.
    startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    // Started as well as bound, so the service keeps running after this activity unbinds;
    // bindService then hands it to cacheConnection.
    startService(new Intent("com.ralronia.anashed2.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new layout manager takes the column setting, which may have changed, on the next layout.
    trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
  }

  @Override
  protected void onStop() {
    // A started service does the save, so it can finish after the activity has stopped.
    Intent save = new Intent("com.ralronia.anashed2.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
    save.putExtra("com.ralronia.anashed2.extra.ONLY_IF_CHANGED", true);
    startService(save);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // The receiver goes first so no broadcast reaches a list being torn down; shutdown still lets
    // a queued info request finish.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    unbindService(cacheConnection);
    worker.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == MENU_SETTINGS) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void play(int index) {
    // AudioService plays from its own static playlist, so index must follow the same order as
    // tracks here; tapping the playing track again stops it.
    startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class).putExtra(AudioService.EXTRA_INDEX, index));
  }

  /** The actions a track offers: its info, and download, cancel or delete as its cache state allows. */
  private void showTrackActions(final AudioItem item) {
    final int cacheAction;
    // The cache state is read when the dialog opens, and the chosen action is the one decided
    // then, not at tap time.
    if (cache == null) {
      cacheAction = 0;
    } else if (cache.isActiveDownload(item.path)) {
      cacheAction = R.string.cancel_download;
    } else if (cache.isCached(item.path)) {
      cacheAction = R.string.delete_download;
    } else {
      cacheAction = R.string.download;
    }
    String[] labels = cacheAction == 0 ? new String[] {getString(R.string.track_info)}
        : new String[] {getString(R.string.track_info), getString(cacheAction)};
    new AlertDialog.Builder(this)
        .setTitle(item.title)
        .setItems(labels, (dialog, which) -> {
          // Entry 0 is always info; entry 1 exists only when there is a cache action.
          if (which == 0) {
            showTrackInfo(item);
          } else if (cacheAction == R.string.download) {
            cache.downloadWithDefaults(item.path);
          } else if (cacheAction == R.string.cancel_download) {
            cache.cancelDownload(item.path);
          } else {
            // Delete is the only remaining action that can reach entry 1.
            cache.deleteDownload(item.path);
          }
        })
        .show();
  }

  /** Shows dialog 3 while the track's source is fetched and read, then dialog 2 or an error. */
  private void showTrackInfo(final AudioItem item) {
    showDialog(DIALOG_GETTING_TRACK_INFO);
    final ItemFetchListener listener = new ItemFetchListener(this, item);
    worker.execute(() -> {
      // Reset before each fetch; onItemFetched sets it when reading fails, on this same worker
      // thread, so it is checked once fetch returns.
      failedUrl = null;
      new Fetcher().fetch(item.path, listener);
      if (failedUrl != null) {
        Log.w(TAG, "Unable to get track info from " + failedUrl);
        runOnUiThread(new TrackInfoErrorTask(this));
      }
    });
  }

  /** Reads the fetched source's metadata; runs on the worker thread. */
  static void onItemFetched(AudioPlayerActivity a, AudioItem item, LoadResult result) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Network urls take the url-and-headers overload, other schemes are opened as a Uri through
      // this context, and plain strings are treated as file paths.
      if (result.url.startsWith("http://") || result.url.startsWith("https://")) {
        retriever.setDataSource(result.url, new HashMap<String, String>());
      } else if (result.url.contains("://")) {
        retriever.setDataSource(a, Uri.parse(result.url));
      } else {
        retriever.setDataSource(result.url);
      }
      final TrackInfo info = new TrackInfo();
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      if (info.artist == null && info.album == null && info.year == null) {
        // A source with no metadata, such as a live stream.
        a.runOnUiThread(new ShowTrackInfoTask(a, item));
      } else {
        // The info is built completely here and handed over whole, so the UI thread only applies
        // it.
        final TrackInfoCallback callback = new TrackInfoReceiver(a, item);
        a.runOnUiThread(() -> callback.onTrackInfo(info));
      }
    } catch (RuntimeException e) {
      a.failedUrl = result.url;
    } finally {
      try {
        // A failure to release is only logged, so it cannot replace the outcome above.
        retriever.release();
      } catch (Exception e) {
        Log.w(TAG, "Unable to release the metadata retriever", e);
      }
    }
  }

  /** Empties the info fields and dialog 2, so that no track's info shows with another's. */
  static void clearTrackInfo(AudioPlayerActivity a) {
    // Cleared first so that refreshTrackInfoView hides every row until new info arrives.
    a.showingTrackInfo = false;
    a.infoTitle = a.infoArtist = a.infoAlbum = a.infoYear = a.infoComment = a.infoPath = "";
    updateTrackInfo(a);
  }

  /** Writes the info fields into dialog 2's rows. */
  static void updateTrackInfo(AudioPlayerActivity a) {
    // The view exists only once dialog 2 has been created; before that the fields wait for its
    // show listener.
    if (a.trackInfoView != null) {
      setRow(a, R.id.info_title, R.string.info_title, a.infoTitle);
      setRow(a, R.id.info_artist, R.string.info_artist, a.infoArtist);
      setRow(a, R.id.info_album, R.string.info_album, a.infoAlbum);
      setRow(a, R.id.info_year, R.string.info_year, a.infoYear);
      setRow(a, R.id.info_comment, R.string.info_comment, a.infoComment);
      setRow(a, R.id.info_path, R.string.info_path, a.infoPath);
    }
  }

  /** Shows the rows of dialog 2 that have a value while track info is shown, and hides the rest. */
  static void refreshTrackInfoView(AudioPlayerActivity a) {
    if (a.trackInfoView != null) {
      String[] values = {a.infoTitle, a.infoArtist, a.infoAlbum, a.infoYear, a.infoComment, a.infoPath};
      int[] rows = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_comment, R.id.info_path};
      for (int i = 0; i < rows.length; i++) {
        // Example: with only title and path set, two rows show and four hide; null counts as
        // empty.
        boolean shown = a.showingTrackInfo && values[i] != null && values[i].length() > 0;
        a.trackInfoView.findViewById(rows[i]).setVisibility(shown ? View.VISIBLE : View.GONE);
      }
    }
  }

  private static void setRow(AudioPlayerActivity a, int row, int label, String value) {
    ((TextView) a.trackInfoView.findViewById(row)).setText(a.getString(label, value == null ? "" : value));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_TRACK_INFO) {
      // Kept in a field because the static helpers fill it, and created only once since managed
      // dialogs are reused.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, null)
          .create();
      // Each time it shows, the dialog takes the info that the listeners have set by then.
      dialog.setOnShowListener(shown -> {
        updateTrackInfo(this);
        refreshTrackInfoView(this);
      });
      return dialog;
    }
    if (id == DIALOG_GETTING_TRACK_INFO) {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      return progress;
    }
    return super.onCreateDialog(id);
  }

  private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
      final AudioItem item = tracks.get(position);
      holder.title.setText(item.title);
      holder.description.setText(item.description);
      // Blank until the cache service is bound.
      holder.status.setText(cache != null && cache.isCached(item.path) ? getString(R.string.downloaded) : "");
      holder.itemView.setOnClickListener(v -> play(position));
      holder.itemView.setOnLongClickListener(v -> {
        // Returning true consumes the long press, so no click follows it.
        showTrackActions(item);
        return true;
      });
    }

    @Override
    public int getItemCount() {
      return tracks.size();
    }
  }

  private static final class TrackHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final TextView status;

    TrackHolder(View view) {
      super(view);
      title = view.findViewById(R.id.track_title);
      description = view.findViewById(R.id.track_description);
      status = view.findViewById(R.id.track_status);
    }
  }
}
