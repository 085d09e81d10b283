/*
 * A checkbox preference whose title can wrap onto several lines: after the standard binding, it
 * turns off single-line mode on the bound title TextView.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // If the bound layout has no android.R.id.title view, the result is null and the title is
        // left as the base class bound it.
        final TextView view = (TextView)holder.findViewById(android.R.id.title);
        if (view != null)
            view.setSingleLine(false);
    } // end onBindViewHolder()

} // end class CustomCheckboxPreference
