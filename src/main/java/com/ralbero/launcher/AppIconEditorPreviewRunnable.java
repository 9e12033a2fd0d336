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
    public final int otW;
    public final int otH;
    public final float otCell;
    public final Bitmap otBase;
    /**
     * The per-layer arrays are stored by reference, so any edits made to them after construction
     * are visible to run.
     */
    public final int[] otLeft;
    public final int[] otTop;
    public final float[] otSize;
    public final float[] otRot;
    public final float[] otOp;
    public final ImageView otPreview;
    public final GradientDrawable otFill;
    public final TextView otLayerLabel;
    public final String[] otLayerNames;
    public final TextView otValue;

    public AppIconEditorPreviewRunnable(int w, int h, float cell, Bitmap base, int[] left, int[] top,
            float[] size, float[] rot, float[] op, ImageView preview, GradientDrawable fill,
            TextView layerLabel, String[] layerNames, TextView value) {
        this.otW = w; this.otH = h; this.otCell = cell; this.otBase = base;
        this.otLeft = left; this.otTop = top; this.otSize = size; this.otRot = rot;
        this.otOp = op; this.otPreview = preview; this.otFill = fill;
        this.otLayerLabel = layerLabel; this.otLayerNames = layerNames; this.otValue = value;
    }

    /**
     * Fields are read when run executes, so a queued refresh shows the array contents at that
     * moment, not at the time it was posted.
     */
    @Override public void run() {
        CustomMedia.showAppIconEditorPreview(otW, otH, otCell, otBase, otLeft, otTop, otSize,
                otRot, otOp, otPreview, otFill, otLayerLabel, otLayerNames, otValue);
    }
}
