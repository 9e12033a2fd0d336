/*
 * The first-run screen that the home opens once: the language, then the default-home submenu of
 * the settings, then the home.
 */
package com.ralbero.launcher;

import android.content.Context;

public class SetupActivity extends SettingsActivity {
    static final String KEY_DONE = "setup_done";

    static boolean done(Context c) {
        return c.getSharedPreferences("settings", MODE_PRIVATE).getBoolean(KEY_DONE, false);
    }

    @Override
    void rootMenu() {
        languageMenu();
    }

    @Override
    void languageChosen() {
        openDefaultHomeSubMenu();
    }

    @Override
    void defaultHomeMenu() {
        super.defaultHomeMenu();
        row(R.string.text_done, "", this::finish);
    }

    @Override
    public void finish() {
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply();
        super.finish();
    }
}
