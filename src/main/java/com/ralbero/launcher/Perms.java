/*
 * Gathers static helpers that check and request what the launcher depends on: fine location,
 * notification-listener access through MediaWatchService, the accessibility service behind
 * ButtonMapper's home-button fix, and the default HOME role. Each request method first checks the
 * current state. It then walks a chain of settings intents through tryStart, which launches only
 * an intent that resolves to an activity whose class name lacks "Stub", and falls back to a dialog
 * when nothing resolves. isDefaultHome decides whether this app counts as HOME owner.
 * isAnySystemLauncherPackage keeps a one-minute cache of HOME-capable packages across calls in two
 * volatile fields.
 */
package com.ralbero.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Permission helpers (location, notification access) and default-home handling.
 */
final class Perms {
    /**
     * Request code that tags the location request, so its result can be told apart from other
     * permission results.
     */
    static final int REQ_LOCATION = 41;
    private Perms() {}

    /**
     * Points at MediaWatchService in this app; its flattened form is the extra handed to the
     * listener detail screen.
     */
    static ComponentName listener(Activity a) {
        return new ComponentName(a, MediaWatchService.class);
    }

    /** ACCESS_FINE_LOCATION check. */
    static boolean hasLocation(Activity a) {
        // Any failure, including a null activity, reports the permission as not granted.
        try {
            return a != null && a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns the accessibility settings intent only when it resolves to an activity whose class
     * name lacks "Stub"; otherwise it returns null, so callers must check before starting it.
     */
    static Intent accessibilityScreen(Activity a) {
        try {
            if (a == null) return null;
            Intent it = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            ComponentName cn = it.resolveActivity(a.getPackageManager());
            if (cn != null && cn.getClassName() != null && !cn.getClassName().contains("Stub")) return it;
        } catch (Throwable ignored) { }
        return null;
    }

    /** True when MediaWatchService reports its notification access as granted. */
    static boolean hasListener(Activity a) {
        // Exceptions thrown by MediaWatchService.granted count as no access.
        try { return MediaWatchService.granted(a); } catch (Throwable ignored) { return false; }
    }

    /** Requests fine location if it is not granted yet. */
    static void requestLocation(Activity a) {
        // Skips the system prompt when access is already granted; the answer arrives later tagged
        // with REQ_LOCATION.
        if (!hasLocation(a))
            a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION);
    }

    /**
     * Opens the notification-access settings for this app, trying the most specific screen first;
     * if no screen resolves, shows manual instructions.
     */
    static void requestListener(Activity a) {
        // With access already granted there is no settings screen to open, so
        // MediaWatchService.ensureSessionTracking is called instead.
        if (hasListener(a)) {
            MediaWatchService.ensureSessionTracking(a);
            return;
        }
        // On API 30+ the per-app listener detail screen is tried first, keyed by the flattened
        // component name, so the user lands on this app's own toggle.
        if (Build.VERSION.SDK_INT >= 30 && tryStart(a,
                new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        listener(a).flattenToString()))) return;
        // Falls back to the general listener list, then to the notification policy access screen;
        // each step returns as soon as one activity starts.
        if (tryStart(a, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))) return;
        if (tryStart(a, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))) return;
        // When none of the screens resolves, a dialog gives written directions and an App info
        // button.
        lastResort(a, I18n.resourceString(a, R.string.text_continue_watching_do_not_disturb), "Settings > Apps > Special access > Notification access > Watermelon Launcher: turn it on.");
    }

    /**
     * Returns true only after startActivity succeeded. Null arguments, unresolved intents,
     * resolutions to a class whose name contains "Stub", and any thrown exception all yield false,
     * so callers move on to their next fallback.
     */
    private static boolean tryStart(Activity a, Intent it) {
        try {
            if (a == null || it == null) return false;
            ComponentName cn = it.resolveActivity(a.getPackageManager());
            if (cn == null || cn.getClassName() == null || cn.getClassName().contains("Stub")) return false;
            a.startActivity(it);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Stock TV-shell HOME packages of known TV makers. */
    private static final String[] STOCK_TV_HOME_PACKAGES = {
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher",
            "org.droidtv.ui.home",
            "org.droidtv.home",
            "com.tpvision.home",
            "com.tcl.cyberui",
            "com.tcl.tv.launcher",
            "com.tcl.launcher",
            "com.falcon.launcher",
            "com.ffalcon.launcher",
            "com.hisense.tv.launcher",
            "com.mi.tv.launcher",
            "com.mitv.tvhome",
            "com.sony.dtv.homemenu",
            "com.skyworth.tvos.launcher",
            "com.coocaa.tv.launcher",
            "com.haier.tv.launcher",
            "com.homwee.launcher",
            "com.zeasn.whaleos.launcher",
            "com.sdmc.launcher",
            "com.droidlogic.mboxlauncher",
            "com.amazon.tv.launcher",
            "com.amazon.firehomestarter"
    };

    /**
     * Together these form a process-wide cache; the set is replaced whole rather than changed in
     * place, and the time comes from uptimeMillis, so wall-clock changes do not affect expiry.
     */
    private static volatile Set<String> cachedHomePackages;
    private static volatile long cachedHomePackagesTimeMs = 0;

    /**
     * Hands out the array itself, not a copy, so callers must not modify it.
     */
    static String[] getStockTvHomePackages() { return STOCK_TV_HOME_PACKAGES; }

    /**
     * True for stock TV HOME packages and other packages declaring a HOME activity, excluding this
     * app and settings packages. The HOME query result is cached for a minute.
     */
    public static boolean isAnySystemLauncherPackage(Context ctx, String pkg) {
        // Rejects this app and any package whose name contains "settings" before any other check,
        // so these return false even if they declare a HOME activity.
        if (ctx == null || pkg == null || pkg.isEmpty() || pkg.equals(ctx.getPackageName())
                || pkg.contains("settings")) return false;
        // Listed stock packages match without querying the package manager.
        for (String s : STOCK_TV_HOME_PACKAGES) if (s.equals(pkg)) return true;
        long now = SystemClock.uptimeMillis();
        Set<String> pkgs = cachedHomePackages;
        // Rebuilds when there is no set yet or it is over 60,000 ms old; e.g. with a set cached at
        // 10,000 ms uptime, a call at 70,001 ms refreshes it while one at 70,000 ms reuses it.
        if (pkgs == null || now - cachedHomePackagesTimeMs > 60_000L) {
            pkgs = new HashSet<>();
            try {
                Intent h = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                List<ResolveInfo> r = ctx.getPackageManager().queryIntentActivities(h, PackageManager.MATCH_DEFAULT_ONLY);
                if (r != null) for (ResolveInfo ri : r) {
                    if (ri != null && ri.activityInfo != null && ri.activityInfo.packageName != null) {
                        String p = ri.activityInfo.packageName;
                        if (!p.equals(ctx.getPackageName()) && !p.contains("settings")) pkgs.add(p);
                    }
                }
            } catch (Throwable ignored) { }
            // The set is stored even when the query failed and left it empty, so that answer holds
            // for the next minute.
            cachedHomePackages = pkgs;
            cachedHomePackagesTimeMs = now;
        }
        return pkgs.contains(pkg);
    }

    /**
     * True if any stock package is installed, enabled in its ApplicationInfo, and not set to a
     * disabled state; missing packages throw NameNotFoundException and the catch moves on to the
     * next one.
     */
    static boolean hasEnabledStockLauncher(Context ctx) {
        if (ctx == null) return false;
        PackageManager pm = ctx.getPackageManager();
        for (String p : STOCK_TV_HOME_PACKAGES) try {
            ApplicationInfo ai = pm.getApplicationInfo(p, 0);
            if (ai == null || !ai.enabled) continue;
            int st = pm.getApplicationEnabledSetting(p);
            if (st != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && st != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) return true;
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Matches brand, manufacturer or model against a few vendor name fragments, lower-cased with
     * Locale.US so the result does not depend on the device language. Failing that, it checks
     * whether any of six vendor packages is installed.
     */
    private static boolean isOemLockedHomeTv(Context ctx) {
        String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        if (b.contains("philips") || m.contains("philips") || b.contains("tpvision") || m.contains("tpvision")
                || b.contains("tpv") || m.contains("tpv") || b.contains("tcl") || m.contains("tcl")) return true;
        if (Build.MODEL != null && Build.MODEL.toLowerCase(Locale.US).contains("tcl")) return true;
        if (ctx != null) {
            PackageManager pm = ctx.getPackageManager();
            for (String p : new String[]{"org.droidtv.ui.home", "org.droidtv.home", "org.droidtv.settings",
                    "com.tpvision.home", "com.tcl.cyberui", "com.tcl.tv.launcher"}) {
                // getApplicationInfo throws for a missing package; the catch turns that into a
                // miss and the loop continues.
                try { if (pm.getApplicationInfo(p, 0) != null) return true; } catch (Throwable ignored) { }
            }
        }
        return false;
    }

    static boolean isDefaultHome(Activity a) { return isDefaultHome((Context) a); }

    static boolean isDefaultHome(Context ctx) {
        if (ctx == null) return false;
        try {
            // With the home-button fix on and its accessibility service running, the answer is
            // true without consulting the resolved default.
            if (ButtonMapper.isHomeFixEnabled(ctx) && ButtonMapper.isServiceEnabled(ctx)) return true;
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            // ours is false whenever nothing resolves or the resolved HOME activity belongs to
            // another package.
            boolean ours = ri != null && ri.activityInfo != null && ctx.getPackageName().equals(ri.activityInfo.packageName);
            if (!ours) return false;
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager rm = ctx.getSystemService(RoleManager.class);
                // On API 29+, a HOME role that exists but is not held overrides the resolver
                // result.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) return false;
            }
            // On API 30+, a device matching isOemLockedHomeTv that still has an enabled stock
            // launcher reports false even though this app resolved as HOME.
            return !(Build.VERSION.SDK_INT >= 30 && isOemLockedHomeTv(ctx) && hasEnabledStockLauncher(ctx));
        } catch (Throwable ignored) { return false; }
    }

    static void requestDefaultHome(Activity a) {
        if (a == null) return;
        // Settings and setup screens show their own default-home submenu instead of this dialog.
        if (a instanceof SettingsActivity) { ((SettingsActivity) a).openDefaultHomeSubMenu(); return; }
        if (a instanceof SetupActivity) { ((SetupActivity) a).openDefaultHomeSubMenu(); return; }
        String[] items = new String[]{I18n.resourceString(a, R.string.text_enable_home_button_fix_accessibility_rem),
                I18n.resourceString(a, R.string.text_open_android_default_home_settings)};
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(I18n.resourceString(a, R.string.text_set_default_home_launcher))
                .setItems(items, (d, which) -> {
                    // Option 0 turns the fix on first, then opens accessibility settings if the
                    // service is off; the toast appears only when the service is already on or no
                    // accessibility screen could be started.
                    if (which == 0) {
                        ButtonMapper.setHomeFixEnabled(a, true);
                        if (!ButtonMapper.isServiceEnabled(a)) {
                            Intent acc = accessibilityScreen(a);
                            if (acc != null && tryStart(a, acc)) return;
                        }
                        android.widget.Toast.makeText(a, I18n.resourceString(a, R.string.text_home_button_fix_enabled_d7a9be),
                                android.widget.Toast.LENGTH_SHORT).show();
                    } else if (which == 1) openSystemHomeSettingsUi(a);
                })
                .setNegativeButton(I18n.resourceString(a, R.string.text_cancel), null)
                .show();
    }

    /**
     * Tries routes in order: the HOME settings screen, the default-apps screen on API 24+, a HOME
     * role request on API 29+ when the role is available but not held, a chooser over HOME
     * activities, and finally this app's details page. The first one that starts ends the chain.
     */
    static void openSystemHomeSettingsUi(Activity a) {
        if (a == null) return;
        if (tryStart(a, new Intent(Settings.ACTION_HOME_SETTINGS))) return;
        if (Build.VERSION.SDK_INT >= 24 && tryStart(a, new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))) return;
        if (Build.VERSION.SDK_INT >= 29) try {
            RoleManager rm = a.getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                Intent req = rm.createRequestRoleIntent(RoleManager.ROLE_HOME);
                // Launched for a result rather than through tryStart, so the chain stops as soon
                // as the role request is shown.
                if (req != null) { a.startActivityForResult(req, 42); return; }
            }
        } catch (Throwable ignored) { }
        // The chooser wraps the HOME query and goes through tryStart, so the same resolve and
        // "Stub" checks apply to it.
        if (tryStart(a, Intent.createChooser(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                I18n.resourceString(a, R.string.text_select_home_app)))) return;
        tryStart(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName())));
    }

    /**
     * Appends msg to a localized explanation and offers an App info button that opens this app's
     * details page through tryStart; OK only closes the dialog.
     */
    private static void lastResort(Activity a, String title, String msg) {
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(I18n.resourceString(a, R.string.text_this_tv_s_settings_have_no_switch_for_th) + msg)
                .setPositiveButton(I18n.resourceString(a, R.string.text_ok), null)
                .setNeutralButton(I18n.resourceString(a, R.string.text_app_info_3cd62b),
                        (i, w) -> tryStart(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + a.getPackageName()))))
                .show();
    }

    /** True for any non-null activity. */
    static boolean listenerSupported(Activity a) { return a != null; }
}
