/*
 * Starts AudioPlayerActivity from a clean state and checks that its list shows one row per entry
 * of the bundled track_titles array, each row with that title, printing every title and
 * description.
 */
package com.ralronia.anashed2;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: the launcher opens and lists the playlist's tracks (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
  @Test
  public void playerListsThePlaylistsTracks() throws Exception {
    TestSupport.reset();
    AudioPlayerActivity player = TestSupport.startPlayer();

    RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
    String[] titles = player.getResources().getStringArray(R.array.track_titles);
    // Every row must be laid out as a child for getChildAt to reach it.
    assertEquals(titles.length, list.getChildCount());
    for (int i = 0; i < titles.length; i++) {
      TextView title = (TextView) list.getChildAt(i).findViewById(R.id.track_title);
      TextView description = (TextView) list.getChildAt(i).findViewById(R.id.track_description);
      System.out.println("Track " + (i + 1) + ": " + title.getText() + " - " + description.getText());
      assertEquals(titles[i], title.getText().toString());
    }
  }
}
