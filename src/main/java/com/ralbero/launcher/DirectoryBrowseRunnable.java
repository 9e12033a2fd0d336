/*
 * Captures the arguments for one directory browser step so the step can be posted or handed on as
 * a Runnable; run passes every field, unchanged and in order, to
 * CustomMedia.showDirectoryBrowserStep.
 */
package com.ralbero.launcher;

import android.app.Activity;

import java.io.File;

/** Runs one step of the directory browser. */
public final class DirectoryBrowseRunnable implements Runnable {
    public final Activity host;
    public final String prefKey;
    public final File   dir;
    public final boolean hasParent;
    public final int firstIcon;
    public final int firstSub;
    public final String newLabel;
    public final Runnable rebuildScreen;
    public final CustomMedia.ImagePickedCallback callback;

    public DirectoryBrowseRunnable(Activity host, String prefKey, File dir,
            boolean hasParent, int firstIcon, int firstSub, String newLabel,
            Runnable rebuildScreen, CustomMedia.ImagePickedCallback callback) {
        this.host = host; this.prefKey = prefKey; this.dir = dir;
        this.hasParent = hasParent; this.firstIcon = firstIcon; this.firstSub = firstSub;
        this.newLabel = newLabel; this.rebuildScreen = rebuildScreen; this.callback = callback;
    }

    /**
     * Each run repeats the same step for the same captured directory; the fields are final, so
     * browsing elsewhere needs a new instance.
     */
    @Override public void run() {
        CustomMedia.showDirectoryBrowserStep(host, prefKey, dir, hasParent,
                firstIcon, firstSub, newLabel, rebuildScreen, callback);
    }
}
