/*
 * A Runnable that binds a SettingsActivity to five strings. When run, it passes them, in
 * constructor order f$1 to f$5, to
 * _lambda$subMenuControlPanelActivities$283$com_ralbero_launcher_SettingsActivity.
 */
package com.ralbero.launcher;

public final class SettingsActivity$$ExternalSyntheticLambda35 implements Runnable {
    public final SettingsActivity f$0;
    public final String f$1;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;

    public SettingsActivity$$ExternalSyntheticLambda35(SettingsActivity activity, String s, String s1, String s2,
            String s3, String s4) {
        this.f$0 = activity;
        this.f$1 = s;
        this.f$2 = s1;
        this.f$3 = s2;
        this.f$4 = s3;
        this.f$5 = s4;
    }

    @Override
    public final void run() {
        this.f$0._lambda$subMenuControlPanelActivities$283$com_ralbero_launcher_SettingsActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
