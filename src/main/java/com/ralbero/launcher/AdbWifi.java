/*
 * Gives every Wireless Debugging query and action a fixed answer: support, pairing and setting
 * checks report false, the dialog and overlay calls do nothing, and no endpoint is ever saved or
 * resolved.
 */
package com.ralbero.launcher;

import android.app.Activity;
import android.content.Context;

/**
 * No-op Wireless Debugging support.
 */
final class AdbWifi {
    private AdbWifi() {
    }

    static final class Endpoint {
        final String host;
        final int port;
        Endpoint(String host, int port) { this.host = host; this.port = port; }
    }

    static boolean isSupported() { return false; }
    static boolean isWifiPaired(Context ctx) { return false; }
    static void showPairingDialog(final Activity activity, Runnable onPaired) { /* not supported */ }
    static void dismissPairingOverlay() { /* no-op */ }
    static void dismissPairingOverlayIfReturned() { /* no-op */ }
    static boolean isWirelessDebuggingSettingEnabled(Context ctx) { return false; }
    static int getSavedConnectPort(Context ctx) { return -1; }
    static void saveConnectEndpoint(Context ctx, String host, int port) { /* no-op */ }
    /**
     * Always returns null, so callers must handle a missing endpoint; getSavedConnectPort likewise
     * always returns -1.
     */
    static Endpoint resolveConnectEndpoint(Context ctx, int timeoutMs) { return null; }
}
