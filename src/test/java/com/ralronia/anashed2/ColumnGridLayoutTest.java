/*
 * Checks ColumnGridLayoutManager, which sets a grid's span count from the list's width when the
 * column-layout preference is on. The Config gives an 800 dp screen at mdpi, so 800 px divided by
 * a 160 px column yields the 5 spans the tests expect. With the setting off, with no view
 * attached, or before the first layout pass, the count stays at the 1 passed to the constructor.
 * One test drives the real settings screen and the player's lifecycle; the others attach a bare
 * RecyclerView to a plain Activity and idle the main looper to lay it out.
 */
package com.ralronia.anashed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The screen is 800 px wide and a column should be 160 px (grid_width at mdpi). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-mdpi")
public class ColumnGridLayoutTest {
  private Activity activity;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private void setColumnLayout(boolean on) {
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(activity.getString(R.string.pref_key_column_layout), on).commit();
  }

  /** Attaches a list laid out by a new manager; it is laid out on the next idle. */
  private ColumnGridLayoutManager attach() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(manager);
    activity.setContentView(list);
    return manager;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void settingTurnedOnInTheSettingsScreenGivesThePlayerColumns() throws Exception {
    TestSupport.reset();
    ActivityController<AudioPlayerActivity> player =
        TestSupport.startPlayer(Robolectric.buildService(AudioCacheService.class).create().get());
    RecyclerView tracks = (RecyclerView) player.get().findViewById(R.id.track_list);
    assertEquals(1, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());

    // Menu item 1 must start SettingsActivity; that intent is then used to build the settings
    // screen.
    shadowOf(player.get()).clickMenuItem(1);
    Intent settingsIntent = shadowOf(player.get()).getNextStartedActivity();
    // The player is paused and stopped here so that restart below brings it back to the front,
    // after which its list must have 5 columns.
    player.pause().stop();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
    idle();
    PreferenceFragmentCompat fragment =
        (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // The first preference row is the column-layout switch; the assertion confirms the click
    // stored it as on.
    fragment.getListView().getChildAt(0).performClick();
    assertTrue(LayoutUtils.isColumnLayoutEnabled(settings));

    player.restart().start().resume();
    idle();
    assertEquals(5, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
  }

  @Test
  public void columnsFollowTheWidthOnceTheListIsLaidOutAndStayWhenItIsAttachedAgain() {
    setColumnLayout(true);
    ColumnGridLayoutManager manager = attach();
    assertEquals(1, manager.getSpanCount());

    idle();
    assertEquals(5, manager.getSpanCount());

    // The same RecyclerView is detached and attached again; the new layout pass must not reset the
    // count to 1.
    View list = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    activity.setContentView(new View(activity));
    activity.setContentView(list);
    idle();
    assertEquals(5, manager.getSpanCount());
  }

  @Test
  public void keepsTheCountWithTheSettingOff() {
    ColumnGridLayoutManager manager = attach();
    idle();

    assertEquals(1, manager.getSpanCount());
  }

  @Test
  public void keepsTheCountWithNoViewAttached() {
    setColumnLayout(true);
    ColumnGridLayoutManager manager = attach();
    idle();
    activity.setContentView(new View(activity));

    // With no view attached there is no width to divide, so the count it is given comes back
    // unchanged.
    assertEquals(1, manager.calculateSpanCount(1));
  }
}
