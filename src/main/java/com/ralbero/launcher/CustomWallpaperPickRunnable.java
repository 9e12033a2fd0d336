/*
 * A Runnable that binds a SettingsActivity to two strings, an int and a boolean. When run, it
 * passes them in that order to pickCustomWallpaper.
 */
package com.ralbero.launcher;

public final class CustomWallpaperPickRunnable implements Runnable {
    public final SettingsActivity activity;
    public final String scope;
    public final String prefKey;
    public final int slot;
    public final boolean foreground;

    public CustomWallpaperPickRunnable(SettingsActivity activity, String scope, String prefKey, int slot,
            boolean foreground) {
        this.activity = activity;
        this.scope = scope;
        this.prefKey = prefKey;
        this.slot = slot;
        this.foreground = foreground;
    }

    @Override
    public final void run() {
        this.activity.pickCustomWallpaper(this.scope, this.prefKey, this.slot, this.foreground);
    }
}
