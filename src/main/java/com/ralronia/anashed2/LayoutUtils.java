/*
 * Reads the track list's layout settings: a boolean from the default SharedPreferences and a
 * dimension resource.
 */
package com.ralronia.anashed2;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** Reads the track list's layout settings. */
public final class LayoutUtils {

    /** Whether the column setting is on; off until the user sets it. */
    public static boolean isColumnLayoutEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_column_layout), false);
    }

    /** The width a column should have, in pixels. */
    public static int getGridWidth(Context context) {
        // getDimensionPixelSize converts the resource to whole pixels for the current screen
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
