/*
 * A Runnable that binds a SettingsActivity to five strings. When run, it passes them, in
 * constructor order, to runControlPanelActivityAction.
 */
package com.ralbero.launcher;

public final class ControlPanelActivityActionRunnable implements Runnable {
    public final SettingsActivity activity;
    public final String pkg;
    public final String cls;
    public final String label;
    public final String appLabel;
    public final String action;

    public ControlPanelActivityActionRunnable(SettingsActivity activity, String pkg, String cls, String label,
            String appLabel, String action) {
        this.activity = activity;
        this.pkg = pkg;
        this.cls = cls;
        this.label = label;
        this.appLabel = appLabel;
        this.action = action;
    }

    @Override
    public final void run() {
        this.activity.runControlPanelActivityAction(this.pkg, this.cls, this.label, this.appLabel, this.action);
    }
}
