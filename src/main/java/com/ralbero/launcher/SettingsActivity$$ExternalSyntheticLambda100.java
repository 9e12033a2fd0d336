/*
 * A Runnable that binds a SettingsActivity to two strings, an int and a boolean. When run, it
 * passes them in that order to
 * _lambda$subMenuCustomWallpaper$246$com_ralbero_launcher_SettingsActivity.
 */
package com.ralbero.launcher;

public final class SettingsActivity$$ExternalSyntheticLambda100 implements Runnable {
    public final SettingsActivity f$0;
    public final String f$1;
    public final String f$2;
    public final int f$3;
    public final boolean f$4;

    public SettingsActivity$$ExternalSyntheticLambda100(SettingsActivity activity, String s, String s1, int i,
            boolean z) {
        this.f$0 = activity;
        this.f$1 = s;
        this.f$2 = s1;
        this.f$3 = i;
        this.f$4 = z;
    }

    @Override
    public final void run() {
        this.f$0._lambda$subMenuCustomWallpaper$246$com_ralbero_launcher_SettingsActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
