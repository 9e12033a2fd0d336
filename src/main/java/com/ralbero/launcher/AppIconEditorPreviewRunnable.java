/*
 * Bundles the icon editor's state so a preview refresh can run later as a Runnable; run forwards
 * all fourteen fields to CustomMedia.showAppIconEditorPreview.
 */
package com.ralbero.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

/** Refreshes the icon editor's live preview. */
public final class AppIconEditorPreviewRunnable implements Runnable {
    public final int w;
    public final int h;
    public final float cell;
    public final Bitmap base;
    /**
     * The per-layer arrays are stored by reference, so any edits made to them after construction
     * are visible to run.
     */
    public final int[] left;
    public final int[] top;
    public final float[] size;
    public final float[] rot;
    public final float[] op;
    public final ImageView preview;
    public final GradientDrawable fill;
    public final TextView layerLabel;
    public final String[] layerNames;
    public final TextView value;

    public AppIconEditorPreviewRunnable(int w, int h, float cell, Bitmap base, int[] left, int[] top,
            float[] size, float[] rot, float[] op, ImageView preview, GradientDrawable fill,
            TextView layerLabel, String[] layerNames, TextView value) {
        this.w = w; this.h = h; this.cell = cell; this.base = base;
        this.left = left; this.top = top; this.size = size; this.rot = rot;
        this.op = op; this.preview = preview; this.fill = fill;
        this.layerLabel = layerLabel; this.layerNames = layerNames; this.value = value;
    }

    /**
     * Fields are read when run executes, so a queued refresh shows the array contents at that
     * moment, not at the time it was posted.
     */
    @Override public void run() {
        CustomMedia.showAppIconEditorPreview(w, h, cell, base, left, top, size,
                rot, op, preview, fill, layerLabel, layerNames, value);
    }
}
