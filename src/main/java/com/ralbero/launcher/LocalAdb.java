/*
 * Presents an ADB-related API whose members here return fixed results. Mode queries report Off,
 * status checks return false, callback operations call back at once with ok=false and the
 * not-included message, and installs report CODE_BLOCKED. Only the permission checks,
 * forceStopPackagesAsync and the result type do real work. Callbacks and Runnables run
 * synchronously on the caller's thread before the method returns, so callers never wait for a
 * later result.
 */
package com.ralbero.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * ADB helper API. This build ships stubs that report ADB support as unavailable.
 *
 * Modes: Off / Persistent / WiFi.
 */
final class LocalAdb {
    private LocalAdb() {}

    /**
     * Mode values used by the mode API; getAdbMode always reports 0.
     */
    public static final int ADB_MODE_SECURE_CLOSE = 0;
    public static final int ADB_MODE_PERSISTENT = 1;
    public static final int ADB_MODE_WIFI = 2;

    interface Callback {
        /**
         * Invoked directly inside the calling method here, not later from another thread.
         */
        void onResult(boolean ok, String message);
    }

    /** Interactive install outcome (success or typed failure). */
    static final class AdbInstallResult {
        static final String CODE_OK = "OK";
        static final String CODE_BLOCKED = "BLOCKED";
        static final String CODE_AUTH_REQUIRED = "AUTH_REQUIRED";
        static final String CODE_PORT_CLOSED = "PORT_CLOSED";
        static final String CODE_FAILED = "FAILED";
        static final String CODE_WIFI_UNAVAILABLE = "WIFI_UNAVAILABLE";

        final boolean success;
        final String code;
        final String detail;

        /**
         * Instances come only from ok() and fail(); detail is never null, as null becomes "".
         */
        private AdbInstallResult(boolean success, String code, String detail) {
            this.success = success;
            this.code = code;
            this.detail = detail == null ? "" : detail;
        }

        static AdbInstallResult ok() {
            return new AdbInstallResult(true, CODE_OK, "");
        }

        static AdbInstallResult fail(String code, String detail) {
            return new AdbInstallResult(false, code, detail);
        }
    }

    private static final String NOT_AVAILABLE = "ADB support is not included in this build";

    /**
     * Starts at 5555; volatile so a write on one thread is visible on others.
     */
    static volatile int activeAdbPort = 5555;

    /** Result of the last port probe. */
    static volatile boolean portReachable = false;

    /** Whether the volume-key watcher is connected. */
    static volatile boolean volWatchConnected = false;

    // --- Mode API (stubs) ---

    static int getAdbMode(Context ctx) {
        // Returns Off regardless of any mode passed to setAdbMode, which discards it.
        return ADB_MODE_SECURE_CLOSE;
    }

    static void setAdbMode(Context ctx, int mode) {}

    static String getAdbModeLabel(Context ctx) {
        return "Off";
    }

    // --- Misc keepalive settings (always off in this build) ---

    static boolean isKeepAliveEnabled(Context ctx) {
        return false;
    }

    static void setKeepAliveEnabled(Context ctx, boolean enabled) {}

    // --- Status / persistence ---

    static boolean isUsbAdbSettingEnabled(Context ctx) {
        return false;
    }

    static boolean isAdbSettingEnabled(Context ctx) {
        return false;
    }

    static boolean isAdbPortCurrentlyOpen(Context ctx) {
        return false;
    }

    static String localLanIp() {
        // A fixed loopback address, not the device's LAN address.
        return "127.0.0.1";
    }

    static boolean isPaired(Context ctx) {
        return false;
    }

    static void setPairedPublic(Context ctx, boolean paired) {}

    static String getStatusLabel(Context ctx) {
        return NOT_AVAILABLE;
    }

    // --- Permissions / install ---

    static boolean hasWriteSecureSettings(Context ctx) {
        // Each check returns false for a null Context; checkCallingOrSelfPermission also counts
        // this app's own grant.
        return ctx != null && ctx.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasDumpPermission(Context ctx) {
        return ctx != null && ctx.checkCallingOrSelfPermission("android.permission.DUMP")
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasVolumeLongPressPermission(Context ctx) {
        return ctx != null && ctx.checkCallingOrSelfPermission("android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER")
                == PackageManager.PERMISSION_GRANTED;
    }

    static void grantVolumeLongPressPermissionIfNeeded(Context ctx, Runnable onComplete) {
        // Nothing is granted here; onComplete runs at once, and callers check the permission
        // themselves.
        if (onComplete != null) onComplete.run();
    }

    static void grantAllPermissions(Context ctx, Callback cb) {
        if (cb != null) cb.onResult(false, NOT_AVAILABLE);
    }

    static void grantAllPermissions(Context ctx, boolean allowDump, Callback cb) {
        if (cb != null) cb.onResult(false, NOT_AVAILABLE);
    }

    static void revokeAllPermissions(Context ctx, Callback cb) {
        if (cb != null) cb.onResult(false, NOT_AVAILABLE);
    }

    static void setDefaultLauncherViaAdb(Context ctx, Callback cb) {
        if (cb != null) cb.onResult(false, NOT_AVAILABLE);
    }

    static void probePortAsync(Context ctx, Runnable onDone) {
        // Resets the flag to false, then runs onDone synchronously.
        portReachable = false;
        if (onDone != null) onDone.run();
    }

    static void enableAdbPort(Context ctx, Callback cb) {
        if (cb != null) cb.onResult(false, NOT_AVAILABLE);
    }

    static void closeAdbPort(Context ctx, Callback cb) {
        // Closing reports success with an empty message, unlike the other operations.
        if (cb != null) cb.onResult(true, "");
    }

    /**
     * Despite the name, this runs on the calling thread.
     */
    static void forceStopPackagesAsync(Context ctx, List<String> packages) {
        if (ctx == null || packages == null) return;
        ActivityManager am =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;
        for (String pkg : packages) {
            try {
                // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and only
                // affects background processes; errors are swallowed per package so the loop
                // continues.
                am.killBackgroundProcesses(pkg);
            } catch (Throwable ignored) {
            }
        }
    }

    interface BatchProgressListener {
        /** @param cmd command that ran. */
        void onStep(int stepIndex, int totalSteps, String cmd, String output);
    }

    static String execShellOutput(Context ctx, String cmd) throws Exception {
        // Always throws, so callers must handle the exception.
        throw new Exception(NOT_AVAILABLE);
    }

    /** Boolean-returning callback. */
    interface BooleanSupplier { boolean getAsBoolean(); }

    static boolean sendKeyEventViaAdbAsync(Context ctx, int keycode) { return false; }

    static boolean shouldAutoRepairAccessibility(Context ctx) { return false; }

    // --- Volume-key listener ---

    interface VolumeKeyListener {
        void onVolumeKey(int keyCode, boolean isDown, boolean isLongPress);
    }

    static void watchVolumeKeys(Context ctx, VolumeKeyListener listener, BooleanSupplier shouldWatch) {
        // no-op
    }

    static void ensureKeepAliveWatchdog(Context ctx) {}

    static void scheduleKeepAliveRepair(Context ctx, long delayMs) {}

    static boolean repairPermissionsViaSecureSettings(Context ctx) { return false; }

    /** Runs commands sequentially; not available in this build. */
    static boolean execShellSequential(Context ctx, List<String> cmds, BatchProgressListener listener) {
        return false;
    }

    static void checkAndRepairPermissionsIfNeeded(Context ctx, boolean gtvRun) {
        // no-op
    }

    // --- Install ---

    static boolean sendLongPressKeyEventViaAdbAsync(Context ctx, int keycode) { return false; }

    static boolean startActivityViaAdbAsync(Context ctx, String component, String action) { return false; }

    static List<String> noPackages() {
        // Returns the shared immutable empty list, so adding to it throws.
        return Collections.emptyList();
    }

    static boolean installApkViaAdb(Context ctx, File apk) { return false; }

    static AdbInstallResult installApkViaAdbDetailed(Context ctx, File apk) {
        // Always a failure: success is false, code is CODE_BLOCKED, and detail carries the
        // not-included message.
        return AdbInstallResult.fail(AdbInstallResult.CODE_BLOCKED, NOT_AVAILABLE);
    }
}
