/*
 * Implements a sleep timer with a single alarm. setTimer cancels any earlier alarm, stores the
 * fire time as "sleep_at" in the "controls" preferences and schedules a broadcast back to this
 * receiver. timerLeft reads that same value, and onReceive clears it before calling sleepNow. That
 * stored time is the only state these methods share; 0 means no timer.
 */
package com.ralbero.launcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires when the sleep timer elapses; clears the stored timer and puts the device to sleep. */
public class SleepReceiver extends BroadcastReceiver {

    /** Whether sleeping is available; always true. */
    static boolean canSleep(Context c) { return true; }

    /**
     * Try to sleep now: show the full-screen screen-off cover if possible,
     * otherwise fall back to PowerService.sleep().
     */
    static boolean sleepNow(Context c) {
        // PowerService.sleep runs only when showScreenOff returns false; the result is whichever
        // call ran last.
        if (ControlPanelOverlay.showScreenOff(c)) return true;
        return PowerService.sleep();
    }

    static PendingIntent pending(Context c) {
        // The intent, request code 0 and component are the same on every call, so each call
        // matches the earlier PendingIntent, which is what lets cancel in setTimer remove it.
        return PendingIntent.getBroadcast(c, 0, new Intent(c, SleepReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Start a sleep timer of the given minutes (0 = cancel). Persists the fire time so the remaining time can be shown. */
    static void setTimer(Context c, int minutes) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Cancelling first means a new timer replaces the old one, and minutes <= 0 only cancels.
        am.cancel(pending(c));
        // Example: 30 minutes gives now + 1,800,000 ms. Zero or negative minutes store 0.
        long at = minutes > 0 ? System.currentTimeMillis() + minutes * 60_000L : 0;
        c.getSharedPreferences("controls", Context.MODE_PRIVATE).edit().putLong("sleep_at", at).apply();
        // RTC_WAKEUP with setAndAllowWhileIdle may fire in device idle mode, though the system can
        // delay it.
        if (minutes > 0) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c));
    }

    /** Minutes left on the sleep timer (0 if none). */
    static int timerLeft(Context c) {
        long at = c.getSharedPreferences("controls", Context.MODE_PRIVATE).getLong("sleep_at", 0);
        long ms = at - System.currentTimeMillis();
        // Rounds up partial minutes: 90,001 ms left gives ceil(1.50002) = 2. A past time or 0
        // gives 0.
        return ms > 0 ? (int) Math.ceil(ms / 60_000.0) : 0;
    }

    @Override public void onReceive(Context c, Intent in) {
        // Cleared before sleeping, so timerLeft reads 0 as soon as the timer has fired.
        c.getSharedPreferences("controls", Context.MODE_PRIVATE).edit().putLong("sleep_at", 0).apply();
        sleepNow(c);
    }
}
