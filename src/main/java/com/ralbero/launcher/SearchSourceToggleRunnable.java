/*
 * A Runnable that captures a SearchPanel, an app search entry, a LinearLayout, a TextView and a
 * GradientDrawable. When run, it passes the last four to the panel's toggleSource method.
 */
package com.ralbero.launcher;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SearchSourceToggleRunnable implements Runnable {
    public final SearchPanel panel;
    public final Search.AppSearchEntry entry;
    public final LinearLayout row;
    public final TextView label;
    public final GradientDrawable background;

    public SearchSourceToggleRunnable(SearchPanel panel, Search.AppSearchEntry entry, LinearLayout row,
            TextView label, GradientDrawable background) {
        this.panel = panel;
        this.entry = entry;
        this.row = row;
        this.label = label;
        this.background = background;
    }

    @Override
    public final void run() {
        // The values fixed at construction are passed every time, so running it again repeats the
        // same call.
        this.panel.toggleSource(this.entry, this.row, this.label, this.background);
    }
}
