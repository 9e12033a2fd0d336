/*
 * Checks whether the receiver app installed under PKG still answers multicast DNS queries for its
 * service type, and revives it if not. check() is the entry point: it rate-limits through the
 * shared lastCheck and busy fields, refreshes the remembered name through learnName, then probes
 * on a worker thread with visibleOnNetwork. A silent result leads to restart(), which sends the
 * server name again; a second probe eight seconds later falls back to launchBriefly. The
 * remembered name lives in the "airplay" preferences and is what the probe looks for in replies.
 */
package com.ralbero.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Keeps the AirPlay receiver app visible on the network.
 *
 * The check asks mDNS for _airplay._tcp.local and looks for the receiver's
 * server name in the answers. If it does not answer, the receiver is told to
 * set its name again; if it still does not answer, it is started in the
 * background the way it is started at boot.
 */
final class AirPlayGuard {
    private AirPlayGuard() {}

    static final String PKG = "io.github.jqssun.airplay";
    static final String RECEIVER = PKG + ".SettingsReceiver";

    // Minimum time between checks that are not forced.
    private static final long MIN_INTERVAL = 10 * 60 * 1000;

    /**
     * Wall-clock time of the last check that got past the guard; it is set again after the
     * follow-up probe, so the ten-minute window then counts from that point.
     */
    private static long lastCheck;
    /**
     * Set while the first probe is pending and cleared on the main thread once it reports, before
     * any restart.
     */
    private static boolean busy;

    /**
     * Probe and restart if the service has gone quiet. The probe runs off the
     * main thread.
     *
     * @param revive check even if the last check was recent; the probe then
     *     starts after an 8 second delay.
     */
    static void check(Context ctx, boolean revive) {
        Context app = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        // Returns early if a probe is running, the receiver is not installed, or an unforced call
        // comes too soon; for example, a call 9 minutes after the last check with revive false
        // stops here.
        if (busy || !Suggestions.installed(app, PKG) || (!revive && now - lastCheck < MIN_INTERVAL)) return;
        lastCheck = now;
        busy = true;
        // Remember the server name while the service can still report it, so a
        // later restart has a name to set back.
        learnName(app);
        Handler main = new Handler(Looper.getMainLooper());
        // The probe can block for about three seconds, so it runs on a new thread, and its result
        // is posted back to the main thread, where busy is changed.
        main.postDelayed(() -> new Thread(() -> {
            boolean answered = visibleOnNetwork(app);
            main.post(() -> {
                busy = false;
                if (answered) return;
                Log.i("TvHome", "AirPlay not answering on the network; restarting it");
                restart(app);
                // Probe once more after the restart; start the app in the
                // background only if it is still missing.
                main.postDelayed(() -> new Thread(() -> {
                    if (!visibleOnNetwork(app)) {
                        main.post(() -> launchBriefly(app));
                    }
                    lastCheck = System.currentTimeMillis();
                }).start(), 8000);
            });
        }).start(), revive ? 8000 : 0);
    }

    /**
     * Ask mDNS and wait for an answer. True unless the service is known to be
     * absent - an inconclusive result never triggers a restart.
     */
    static boolean visibleOnNetwork(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("airplay", Context.MODE_PRIVATE);
        String name = prefs.getString("name", null);
        // With no remembered name there is nothing to match, so the probe reports the receiver as
        // visible instead of forcing a restart.
        if (name == null) return true; // No known name to look for.
        WifiManager.MulticastLock lock = ctx.getSystemService(WifiManager.class)
                .createMulticastLock("tvos_airplay_check");
        DatagramSocket socket = null;
        try {
            lock.acquire();
            // The mDNS group, unless the "mdns_host" / "mdns_port" settings point elsewhere.
            InetAddress group = InetAddress.getByName(prefs.getString("mdns_host", "224.0.0.251"));
            int port = prefs.getInt("mdns_port", 5353);
            socket = new DatagramSocket();
            // Each receive waits at most 400 ms, so the loop keeps checking the 3000 ms deadline;
            // with no traffic, the three queries go out about 400 ms apart, and after that the
            // loop only listens.
            socket.setSoTimeout(400);
            byte[] query = query("_airplay._tcp.local");
            byte[] needle = name.getBytes("UTF-8");
            long end = System.currentTimeMillis() + 3000;
            int asked = 0;
            while (System.currentTimeMillis() < end) {
                // Send the query up to three times and stop as soon as one answers.
                if (asked < 3) {
                    socket.send(new DatagramPacket(query, query.length, group, port));
                    asked++;
                }
                byte[] buf = new byte[9000];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                // Any packet that contains the name's UTF-8 bytes counts, whatever record they sit
                // in; unrelated traffic just loops again.
                if (contains(buf, packet.getLength(), needle)) return true;
            }
            Log.i("TvHome", "AirPlay check: \"" + name + "\" did not answer");
            return false;
        } catch (Exception ex) {
            Log.w("TvHome", "AirPlay check failed: " + ex);
            // Failure to ask is not evidence that the service is gone.
            return true;
        } finally {
            if (socket != null) socket.close();
            if (lock.isHeld()) lock.release();
        }
    }

    /** Builds an mDNS PTR query for the given domain. */
    private static byte[] query(String domain) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Twelve-byte DNS header: zero ID and flags, one question, and no answer, authority or
        // additional records.
        out.write(new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (String label : domain.split("\\.")) {
            // Each label is written as a length byte followed by its characters, so
            // "_airplay._tcp.local" becomes 8 _airplay 4 _tcp 5 local.
            out.write(label.length());
            out.write(label.getBytes(), 0, label.length());
        }
        // A zero root label ends the name, followed by type 12 (PTR) and class 1 (IN).
        out.write(new byte[]{0, 0, 12, 0, 1}, 0, 5);
        return out.toByteArray();
    }

    private static boolean contains(byte[] buffer, int length, byte[] needle) {
        for (int i = 0; i + needle.length <= length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (buffer[i + j] != needle[j]) { match = false; break; }
            }
            if (match) return true;
        }
        return false;
    }

    /**
     * Set the receiver's server name again. The name is taken from the
     * receiver's own settings, else from the remembered copy, else from the
     * device name, else "Android TV".
     */
    static void restart(Context ctx) {
        // Sent as an ordered broadcast so the receiver's reply comes back through getResultData in
        // the final receiver below.
        Intent list = new Intent("io.github.jqssun.airplay.LIST_SETTINGS").setClassName(PKG, RECEIVER).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        ctx.sendOrderedBroadcast(list, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A name reported by the receiver also replaces the remembered copy, so later
                // probes search for the current name.
                String name = readName(getResultData());
                if (name != null) {
                    c.getSharedPreferences("airplay", Context.MODE_PRIVATE).edit().putString("name", name).apply();
                } else {
                    name = c.getSharedPreferences("airplay", Context.MODE_PRIVATE).getString("name", null);
                }
                if (name == null) {
                    name = Settings.Global.getString(c.getContentResolver(), "device_name");
                }
                if (name == null) name = "Android TV";
                c.sendBroadcast(new Intent("io.github.jqssun.airplay.SET_SETTING")
                        .setClassName(PKG, RECEIVER).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .putExtra("key", "server_name").putExtra("value", name));
            }
        }, null, 0, null, null);
    }

    /** Remember the receiver's server name if it reports one. */
    static void learnName(Context ctx) {
        Intent list = new Intent("io.github.jqssun.airplay.LIST_SETTINGS").setClassName(PKG, RECEIVER).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        ctx.sendOrderedBroadcast(list, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String name = readName(getResultData());
                if (name != null) {
                    c.getSharedPreferences("airplay", Context.MODE_PRIVATE).edit().putString("name", name).apply();
                }
            }
        }, null, 0, null, null);
    }

    /**
     * Expects a JSON object whose server_name entry holds a value string; a null, malformed or
     * incomplete result gives null instead of throwing.
     */
    private static String readName(String result) {
        try {
            return new JSONObject(result).getJSONObject("server_name").getString("value");
        } catch (Exception noName) {
            return null;
        }
    }

    /** Start the receiver in the background through its boot receiver. */
    private static void launchBriefly(Context ctx) {
        Log.i("TvHome", "AirPlay still hidden; starting it in the background");
        // The boot action goes straight to the receiver's BootReceiver class, so the app starts as
        // it would at boot.
        ctx.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON")
                .setClassName(PKG, PKG + ".BootReceiver").addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
    }
}
