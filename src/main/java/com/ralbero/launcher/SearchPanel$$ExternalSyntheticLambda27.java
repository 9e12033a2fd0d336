/*
 * A Runnable that captures a SearchPanel, an app search entry, a LinearLayout, a TextView and a
 * GradientDrawable. When run, it passes the last four to the panel's
 * _lambda$showSourcesSheet$46$com_ralbero_launcher_SearchPanel method.
 */
package com.ralbero.launcher;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SearchPanel$$ExternalSyntheticLambda27 implements Runnable {
    public final SearchPanel f$0;
    public final Search.AppSearchEntry f$1;
    public final LinearLayout f$2;
    public final TextView f$3;
    public final GradientDrawable f$4;

    public SearchPanel$$ExternalSyntheticLambda27(SearchPanel panel, Search.AppSearchEntry entry, LinearLayout layout,
            TextView view, GradientDrawable drawable) {
        this.f$0 = panel;
        this.f$1 = entry;
        this.f$2 = layout;
        this.f$3 = view;
        this.f$4 = drawable;
    }

    @Override
    public final void run() {
        // The values fixed at construction are passed every time, so running it again repeats the
        // same call.
        this.f$0._lambda$showSourcesSheet$46$com_ralbero_launcher_SearchPanel(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
