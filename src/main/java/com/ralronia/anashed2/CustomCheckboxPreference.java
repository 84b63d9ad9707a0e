/*
 * A checkbox preference that works like the standard one, except that after each bind its title
 * text may wrap onto several lines.
 */
package com.ralronia.anashed2;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Each of the four constructors only passes its arguments to the matching superclass
     * constructor and adds no state.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds title, summary and checkbox first, so the change below is applied
        // after it.
        super.onBindViewHolder(holder);

        // Tell the text view not to limit the number of lines.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The layout may have no view with the standard title id; then nothing is changed.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
