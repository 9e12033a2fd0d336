/*
 * Launches the launcher's home screen after the device boots, after an early unlock or
 * user-present event, or after this package is replaced, and stores the launch-on-boot flag.
 * onReceive sorts the broadcast into a boot-like case or an update case. On a boot-like broadcast
 * it first lets Presenter take over when Presenter reports it is enabled and set to start on boot.
 * Otherwise it runs the fast boot sequence, which starts MainActivity at once and then posts
 * delayed retries on the main looper until that activity reports it is resumed. The flag is
 * written to both normal and device-protected preferences so that it can be read before first
 * unlock, and a static flag limits repeat sequences within one process.
 */
package com.ralbero.launcher.present;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ralbero.launcher.MainActivity;
import com.ralbero.launcher.PowerService;

public class BootReceiver extends BroadcastReceiver {
    private static final String PREF_BOOT = "boot_prefs";
    private static final String KEY_LAUNCH_ON_BOOT = "launch_on_boot";

    // Set once the fast boot launch sequence has run in this process.
    private static volatile boolean bootLaunchTriggeredThisSession = false;

    /**
     * On N and later, uses device-protected storage because it can be read before the user
     * unlocks. Below N, or if creating that context throws, it falls back to the normal
     * credential-protected preferences.
     */
    private static SharedPreferences getDeviceBootPrefs(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context.getSharedPreferences(PREF_BOOT, Context.MODE_PRIVATE);
        }
        try {
            Context dps = context.createDeviceProtectedStorageContext();
            return dps.getSharedPreferences(PREF_BOOT, Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return context.getSharedPreferences(PREF_BOOT, Context.MODE_PRIVATE);
        }
    }

    /**
     * The device-protected value wins whenever the key exists there. Otherwise the normal store is
     * read, and a true value is copied into device-protected storage so later locked boots can see
     * it. A stored false is not copied. A null context, a key missing from both stores, or any
     * exception gives false.
     */
    public static boolean isLaunchOnBootEnabled(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences dpSp = getDeviceBootPrefs(context);
            if (dpSp.contains(KEY_LAUNCH_ON_BOOT)) {
                return dpSp.getBoolean(KEY_LAUNCH_ON_BOOT, false);
            }
        } catch (Throwable ignored) {}

        try {
            SharedPreferences normalSp = context.getSharedPreferences(PREF_BOOT, Context.MODE_PRIVATE);
            boolean enabled = normalSp.getBoolean(KEY_LAUNCH_ON_BOOT, false);
            if (enabled) {
                getDeviceBootPrefs(context).edit().putBoolean(KEY_LAUNCH_ON_BOOT, true).apply();
            }
            return enabled;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The two stores are written in separate try blocks so that a failure in one still lets the
     * other be updated. apply() persists asynchronously.
     */
    public static void setLaunchOnBootEnabled(Context context, boolean enabled) {
        if (context == null) return;
        try {
            context.getSharedPreferences(PREF_BOOT, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_LAUNCH_ON_BOOT, enabled)
                    .apply();
        } catch (Throwable ignored) {}
        try {
            getDeviceBootPrefs(context).edit().putBoolean(KEY_LAUNCH_ON_BOOT, enabled).apply();
        } catch (Throwable ignored) {}
    }

    public static void launchHomeImmediately(Context context) {
        if (context == null) return;
        try {
            // Do not launch MainActivity while the screen is not interactive.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager or an exception from isInteractive lets the launch go ahead.
            if (pm != null && !pm.isInteractive()) {
                return;
            }
        } catch (Throwable ignored) {}

        try {
            // NEW_TASK is required when starting an activity from a non-activity context.
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // one. Any failure to start is silently dropped.
            Context active = PowerService.getActiveContextOr(context);
            Intent it = new Intent(active, MainActivity.class);
            it.setAction(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_HOME);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            active.startActivity(it);
        } catch (Throwable ignored) {}
    }

    public static void triggerFastBootSequenceIfNeeded(Context context) {
        if (context == null || !isLaunchOnBootEnabled(context)) return;
        
        // Within the first 3 minutes of uptime the sequence may run again; after that
        // it is skipped once it has already run in this session.
        if (SystemClock.elapsedRealtime() > 180_000L && bootLaunchTriggeredThisSession) {
            return;
        }
        bootLaunchTriggeredThisSession = true;

        // The application context is captured because the posted runnables run after onReceive has
        // returned.
        final Context app = context.getApplicationContext();
        
        // Instant launch
        launchHomeImmediately(app);
        
        Handler mainHandler = new Handler(Looper.getMainLooper());
        
        // Follow-up fallbacks: 80ms, 250ms, 550ms, 1000ms, 1600ms, 2500ms, 3800ms, 5200ms
        long[] delays = new long[]{80, 250, 550, 1000, 1600, 2500, 3800, 5200};
        for (long delay : delays) {
            mainHandler.postDelayed(() -> {
                // Relaunch only if MainActivity is not resumed
                boolean isFg = (MainActivity.activeInstance != null && MainActivity.activeInstance.resumed);
                if (!isFg) {
                    launchHomeImmediately(app);
                }
            }, delay);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        // True for locked and normal boot, the two quickboot power-on actions, and for
        // user-unlocked or user-present only within the first 150 s of uptime. For example,
        // USER_PRESENT at 120 000 ms counts, but at 160 000 ms it does not.
        final boolean isBoot = Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
                || (Intent.ACTION_USER_UNLOCKED.equals(action) && SystemClock.elapsedRealtime() < 150_000L)
                || (Intent.ACTION_USER_PRESENT.equals(action) && SystemClock.elapsedRealtime() < 150_000L);
                
        final boolean isPackageReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

        // Any other action returns with no side effects.
        if (!isBoot && !isPackageReplaced) return;

        if (isBoot) {
            try {
                // When this path returns, the launcher sequence is skipped. An exception here
                // falls through to the launch-on-boot check below.
                if (Presenter.enabled(context) && Presenter.startOnBoot(context)) {
                    Presenter.open(context);
                    Presenter.ensureRunning(context);
                    return; 
                }
            } catch (Throwable ignored) {}

            if (isLaunchOnBootEnabled(context)) {
                triggerFastBootSequenceIfNeeded(context);
            }
        }

        // Reached for package replacement, and for boot broadcasts where the Presenter branch did
        // not return.
        try {
            Presenter.ensureRunning(context);
        } catch (Throwable ignored) {}
    }
}
