/*
 * Holds the icon editor's final state and runs CustomMedia.applyAppIconEditor with it, passing the
 * dialog and callback through unchanged.
 */
package com.ralbero.launcher;

import android.app.AlertDialog;
import android.graphics.Bitmap;

/** Applies the icon editor's result. */
public final class AppIconEditorApplyRunnable implements Runnable {
    public final int w;
    public final int h;
    public final float cell;
    public final Bitmap base;
    public final int[] left;
    public final int[] top;
    public final float[] size;
    public final float[] rot;
    /**
     * The layer arrays are the same objects the editor changes, so applying uses their values at
     * the time run executes.
     */
    public final float[] op;
    public final AlertDialog dialog;
    public final CustomMedia.ImagePickedCallback callback;

    public AppIconEditorApplyRunnable(int w, int h, float cell, Bitmap base, int[] left, int[] top,
            float[] size, float[] rot, float[] op, AlertDialog dialog,
            CustomMedia.ImagePickedCallback callback) {
        this.w = w; this.h = h; this.cell = cell; this.base = base;
        this.left = left; this.top = top; this.size = size; this.rot = rot;
        this.op = op; this.dialog = dialog; this.callback = callback;
    }

    /**
     * Argument order matches the preview runnable, except that the dialog and callback take the
     * place of its view references.
     */
    @Override public void run() {
        CustomMedia.applyAppIconEditor(w, h, cell, base, left, top, size,
                rot, op, dialog, callback);
    }
}
