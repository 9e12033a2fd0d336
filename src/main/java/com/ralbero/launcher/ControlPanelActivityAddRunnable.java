/*
 * A Runnable that binds a SettingsActivity to four strings. When run, it passes them, in
 * constructor order, to addControlPanelActivity.
 */
package com.ralbero.launcher;

public final class ControlPanelActivityAddRunnable implements Runnable {
    public final SettingsActivity activity;
    public final String pkg;
    public final String cls;
    public final String label;
    public final String appLabel;

    public ControlPanelActivityAddRunnable(SettingsActivity activity, String pkg, String cls, String label,
            String appLabel) {
        this.activity = activity;
        this.pkg = pkg;
        this.cls = cls;
        this.label = label;
        this.appLabel = appLabel;
    }

    @Override
    public final void run() {
        this.activity.addControlPanelActivity(this.pkg, this.cls, this.label, this.appLabel);
    }
}
