/*
 * Tests the track-info action of AudioPlayerActivity: a long click on a row opens an actions
 * dialog, its first item fetches the track's metadata, and the result shows in an AlertDialog or,
 * on failure, as a toast. Metadata comes from ShadowMediaMetadataRetriever entries keyed by data
 * source, and a local HttpServer supplies a redirect, a stream and a missing page. The fetch can
 * finish off the main thread, so the helpers await the dialog or toast while idling the looper,
 * and each dialog is closed before the next one opens.
 */
package com.ralronia.anashed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * A bundled resource URI; the retriever's entries for it are keyed by this source.
   */
  private static final String TRACK = "android.resource://com.ralronia.anashed2/raw/track_one";
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /live answers 302 to /stream, which answers 200 as audio with no body; /gone answers 404.
    server.createContext("/live", exchange -> {
      exchange.getResponseHeaders().add("Location", "/stream");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.createContext("/stream", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.createContext("/gone", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    // Built from the port actually bound, as port 0 picks a free one.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void trackInfoShowsTheTracksMetadata() throws Exception {
    // The source is built from the app context and URI so it matches the key the retriever looks
    // up when the app reads this track.
    DataSource source = DataSource.toDataSource(TestSupport.app(), Uri.parse(TRACK));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    TestSupport.savePlaylist(new AudioItem("One", TRACK, "", ""), new AudioItem("Two", "/sdcard/two.mp3", "", ""));
    AudioPlayerActivity player = TestSupport.startPlayer();

    View info = openTrackInfo(player, 0);
    assertEquals("Title: One", text(info, R.id.info_title));
    assertEquals("Artist: The Artist", text(info, R.id.info_artist));
    assertEquals("Album: The Album", text(info, R.id.info_album));
    assertEquals("Year: 2020", text(info, R.id.info_year));
    assertEquals("Path: " + TRACK, text(info, R.id.info_path));
    // With no comment metadata the comment row is hidden instead of shown empty.
    assertEquals(View.GONE, info.findViewById(R.id.info_comment).getVisibility());

    // A second track without metadata shows none of the first's.
    info = openTrackInfo(player, 1);
    assertEquals("Title: Two", text(info, R.id.info_title));
    assertEquals(View.GONE, info.findViewById(R.id.info_artist).getVisibility());
    // The row keeps its label with an empty value, so nothing from track one carries over.
    assertEquals("Artist: ", text(info, R.id.info_artist));
  }

  @Test
  public void aStreamWithoutMetadataShowsTitleAndPathOnly() throws Exception {
    HashMap<String, String> headers = new HashMap<String, String>();
    // The key is the stream URL with an empty header map; it is found only when the app reads from
    // /stream after the redirect.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/stream", headers),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Redirected");
    TestSupport.savePlaylist(new AudioItem("Tagged", base + "/live", "", ""), new AudioItem("Live", base + "/stream", "", ""));
    AudioPlayerActivity player = TestSupport.startPlayer();

    // The redirect is followed, and the metadata is read from where it leads.
    assertEquals("Artist: Redirected", text(openTrackInfo(player, 0), R.id.info_artist));

    // Clearing all entries leaves track two without metadata.
    ShadowMediaMetadataRetriever.reset();
    View info = openTrackInfo(player, 1);
    assertEquals("Title: Live", text(info, R.id.info_title));
    assertEquals(View.VISIBLE, info.findViewById(R.id.info_path).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.info_artist).getVisibility());
  }

  @Test
  public void aFailedFetchOrReadShowsTheErrorToast() throws Exception {
    // Three failures: the retriever throws for the resource track, /gone answers 404, and port 1
    // on localhost has no server to answer.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TestSupport.app(), Uri.parse(TRACK)),
        new IllegalArgumentException("unreadable"));
    TestSupport.savePlaylist(new AudioItem("Unreadable", TRACK, "", ""), new AudioItem("Gone", base + "/gone", "", ""),
        new AudioItem("Unreachable", "http://127.0.0.1:1/none", "", ""));
    AudioPlayerActivity player = TestSupport.startPlayer();

    for (int i = 0; i < 3; i++) {
      ShadowToast.reset();
      chooseTrackInfo(player, i);
      // The toast is awaited because the fetch finishes off the main thread; it was reset before
      // each choice, so an earlier toast can't end the wait.
      TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
      assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(player).getDialogById(3));
    }
    // The activity records the URL of the fetch that failed, here the last one.
    assertEquals("http://127.0.0.1:1/none", player.failedUrl);
  }

  private static void chooseTrackInfo(AudioPlayerActivity player, int position) {
    RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
    // A long click opens the list of actions, whose first item is track info.
    list.getChildAt(position).performLongClick();
    AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(actions).clickOnItem(0);
    TestSupport.idle();
  }

  /** Opens a track's info and returns dialog 2's view once it shows; then closes the dialog. */
  private static View openTrackInfo(AudioPlayerActivity player, int position) throws Exception {
    chooseTrackInfo(player, position);
    TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.info_title) != null
        && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    View info = dialog.findViewById(R.id.info_title).getRootView();
    // Closing the dialog means the next call's wait, which needs the latest dialog showing, can't
    // pass on this one.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    return info;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }
}
