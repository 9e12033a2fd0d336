/*
 * The recent apps: a persisted most-recent-first list of the launchable apps the user opened
 * (this launcher left out), and an overlay over any app that lists them with icon and label and
 * opens the chosen one.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a comma-joined list of package names, newest first and at most MAX long, under
 * "recent_apps" in ControlPanelOverlay's preferences; recordAppUsed writes it and recents reads it
 * back. show builds one tile for each stored package that still has a launch intent and
 * application info, and adds them as a sheet window through ControlPanelOverlay. The overlay field
 * holds that window, which is how isShowing, toggle and dismiss tell whether it is up. Picking a
 * tile closes the window, starts the app and, only when the start succeeds, records the app again
 * so it moves to the front.
 */
final class RecentAppsOverlay {
    private RecentAppsOverlay() {
    }

    static final int MAX = 12;
    private static View overlay;

    /** Most recent first. */
    static List<String> recents(Context c) {
        String saved = ControlPanelOverlay.prefs(c).getString("recent_apps", "");
        // An empty stored value splits into [""], and the removeIf below drops that piece, so
        // nothing saved gives an empty list.
        List<String> out = new ArrayList<>(Arrays.asList(saved.split(",")));
        out.removeIf(String::isEmpty);
        return out;
    }

    private static Intent launchIntent(Context c, String pkg) {
        PackageManager pm = c.getPackageManager();
        // The TV (leanback) launch intent wins over the ordinary one; null when the package has
        // neither, which both recordAppUsed and show treat as not launchable.
        Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
        return launch != null ? launch : pm.getLaunchIntentForPackage(pkg);
    }

    /** Moves a launchable app first in the list; this launcher and other packages are left out. */
    static void recordAppUsed(Context c, String pkg) {
        if (pkg == null || pkg.equals(c.getPackageName()) || launchIntent(c, pkg) == null) return;
        List<String> list = recents(c);
        // The app is already first, so the stored value would not change and the write is skipped.
        if (!list.isEmpty() && list.get(0).equals(pkg)) return;
        // Removing before inserting keeps each package once: [a, b, c] with b used becomes [b, a,
        // c]; with MAX entries stored, a new package pushes the oldest one out below.
        list.remove(pkg);
        list.add(0, pkg);
        while (list.size() > MAX) list.remove(list.size() - 1);
        ControlPanelOverlay.prefs(c).edit().putString("recent_apps", TextUtils.join(",", list)).apply();
    }

    static boolean isShowing() {
        return overlay != null;
    }

    static void toggle(Context c) {
        if (isShowing()) dismiss();
        else show(c);
    }

    static void dismiss() {
        ControlPanelOverlay.removeWindow(overlay);
        // Clearing the field is what makes isShowing false again.
        overlay = null;
    }

    static void show(Context c) {
        // Closing this window and the control panel first leaves only one sheet on screen.
        dismiss();
        ControlPanelOverlay.dismiss();
        Context ctx = ControlPanelOverlay.windowContext(c);
        PackageManager pm = ctx.getPackageManager();
        int icon = Math.round(40 * Ui.unit(ctx));
        List<TextView> tiles = new ArrayList<>();
        for (String pkg : recents(ctx)) {
            Intent launch = launchIntent(ctx, pkg);
            // Packages stored earlier that no longer launch or resolve are skipped here but stay
            // in the stored list.
            if (launch == null) continue;
            String label;
            Drawable d;
            try {
                android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                label = ai.loadLabel(pm).toString();
                d = ai.loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            TextView t = ControlPanelOverlay.tile(ctx, label, v -> {
                dismiss();
                if (Suggestions.start(ctx, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))) recordAppUsed(ctx, pkg);
            });
            d.setBounds(0, 0, icon, icon);
            t.setCompoundDrawables(d, null, null, null);
            t.setCompoundDrawablePadding(icon / 3);
            tiles.add(t);
        }
        // With no usable recent app, a single tile shows the empty message and only closes the
        // sheet.
        if (tiles.isEmpty()) {
            tiles.add(ControlPanelOverlay.tile(ctx, I18n.resourceString(ctx, R.string.text_no_recent_apps_yet), v -> dismiss()));
        }
        overlay = ControlPanelOverlay.addWindow(ctx, ControlPanelOverlay.sheet(ctx,
                I18n.resourceString(ctx, R.string.text_recent_apps), tiles, true), RecentAppsOverlay::dismiss);
    }
}
