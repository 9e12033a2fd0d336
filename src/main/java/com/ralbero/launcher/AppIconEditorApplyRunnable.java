/*
 * Holds the icon editor's final state and runs CustomMedia.applyAppIconEditor with it, passing the
 * dialog and callback through unchanged.
 */
package com.ralbero.launcher;

import android.app.AlertDialog;
import android.graphics.Bitmap;

/** Applies the icon editor's result. */
public final class AppIconEditorApplyRunnable implements Runnable {
    public final int otW;
    public final int otH;
    public final float otCell;
    public final Bitmap otBase;
    public final int[] otLeft;
    public final int[] otTop;
    public final float[] otSize;
    public final float[] otRot;
    /**
     * The layer arrays are the same objects the editor changes, so applying uses their values at
     * the time run executes.
     */
    public final float[] otOp;
    public final AlertDialog otDialog;
    public final CustomMedia.ImagePickedCallback otCallback;

    public AppIconEditorApplyRunnable(int w, int h, float cell, Bitmap base, int[] left, int[] top,
            float[] size, float[] rot, float[] op, AlertDialog dialog,
            CustomMedia.ImagePickedCallback callback) {
        this.otW = w; this.otH = h; this.otCell = cell; this.otBase = base;
        this.otLeft = left; this.otTop = top; this.otSize = size; this.otRot = rot;
        this.otOp = op; this.otDialog = dialog; this.otCallback = callback;
    }

    /**
     * Argument order matches the preview runnable, except that the dialog and callback take the
     * place of its view references.
     */
    @Override public void run() {
        CustomMedia.applyAppIconEditor(otW, otH, otCell, otBase, otLeft, otTop, otSize,
                otRot, otOp, otDialog, otCallback);
    }
}
