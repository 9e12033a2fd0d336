/*
 * Runs as the launcher's accessibility service and publishes its one live instance in a static
 * field, so other classes can lock the screen, open the power dialog, send global actions, read
 * the top application package or scan the wireless debugging pairing screen. While caffeine mode
 * is on it holds a screen-bright wake lock and re-acquires it every 45 seconds from a heartbeat on
 * the main handler. Volume keys arrive from onKeyEvent, an ADB key watcher thread, a reflective
 * long-press listener and an audio-dump polling thread. All of them meet in onVolumeKeyState on
 * the main handler, which arms a repeating step runnable so a held key keeps changing the volume.
 * A static package queue opens app details screens one at a time, and window events click force
 * stop and then the confirmation button, with a timeout runnable moving on when a screen stalls.
 */
package com.ralbero.launcher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.ralbero.launcher.present.BootReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerService extends AccessibilityService {

    /**
     * Set in onServiceConnected and cleared in onUnbind or onDestroy only while it still points at
     * that same object; every static entry point checks it and returns early, null or false when
     * no service is bound.
     */
    static PowerService instance;

    /**
     * Packages still waiting to be force-stopped; forceStop fills it and next() takes from the
     * front, one package per details screen.
     */
    private static final List<String> queue = new ArrayList<>();
    /**
     * Package whose details screen is currently open; null means no force-stop run is active, and
     * onAccessibilityEvent then skips the button search.
     */
    private static String current;
    /**
     * Main-looper handler shared by every runnable here (caffeine heartbeat, volume repeat,
     * force-stop timeout), so those callbacks run one after another on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-package progress of the force-stop run; next() resets both, so each package must click
     * stop first and then confirm.
     */
    private static boolean clickedStop, clickedOk;
    /**
     * Posted after each force-stop step; if the expected button never shows up in time it moves
     * the run on to the next package.
     */
    private static final Runnable timeout = PowerService::advance;
    /**
     * Callback for the end of a force-stop run; next() clears it before running it, so it runs at
     * most once.
     */
    private static Runnable onDone;

    /**
     * Kafein modu: ekranı uyanık tutan wake lock.
     */
    private static PowerManager.WakeLock caffeineWakeLock;

    /**
     * Falls back to MainActivity.activeInstance when the service is not bound. It stops
     * rescheduling itself once caffeine is off or no context exists, so syncCaffeine has to post
     * it again.
     */
    private static final Runnable caffeineHeartbeat = new Runnable() {
        @Override public void run() {
            Context ctx = instance != null ? instance : MainActivity.activeInstance;
            if (ctx != null && isCaffeineEnabled(ctx)) {
                ensureCaffeineWakeLock(ctx, true);
                // ensureCaffeineWakeLock acquires only when the lock is not already held, so each
                // 45-second tick re-acquires a lock that was released and does nothing otherwise.
                handler.postDelayed(this, 45_000L);
            }
        }
    };

    /**
     * A null context reads as off; otherwise the flag comes from the "settings" preferences with
     * false as the default.
     */
    public static boolean isCaffeineEnabled(Context ctx) {
        if (ctx == null) return false;
        return ctx.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("caffeine_mode", false);
    }

    /**
     * apply() writes to disk in the background, but SharedPreferences updates its in-memory value
     * at once, so the syncCaffeine call that follows already reads the new flag.
     */
    public static void setCaffeineEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        ctx.getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("caffeine_mode", enabled).apply();
        syncCaffeine(ctx);
    }

    /**
     * Passes the application context to the wake lock so the lock does not depend on whichever
     * component called. Removing the heartbeat before posting it again means repeated calls never
     * leave two heartbeats running.
     */
    public static void syncCaffeine(Context ctx) {
        if (ctx == null) return;
        final boolean on = isCaffeineEnabled(ctx);
        ensureCaffeineWakeLock(ctx.getApplicationContext(), on);
        handler.removeCallbacks(caffeineHeartbeat);
        if (on) handler.postDelayed(caffeineHeartbeat, 45_000L);
        
        // The activity's window flag has to change on its UI thread; the second null check covers
        // the activity going away before the posted runnable runs.
        if (MainActivity.activeInstance != null) {
            MainActivity.activeInstance.runOnUiThread(() -> {
                if (MainActivity.activeInstance != null) {
                    MainActivity.activeInstance.syncCaffeineWindowFlag();
                }
            });
        }
    }

    /**
     * Synchronized because the heartbeat, syncCaffeine and onAccessibilityEvent can all reach it.
     * The lock is created once and reused. Because it is not reference counted, one release frees
     * it however many acquires came before. Any error is swallowed so caffeine handling never
     * throws into the caller.
     */
    private static synchronized void ensureCaffeineWakeLock(Context ctx, boolean enable) {
        try {
            if (enable) {
                if (caffeineWakeLock == null) {
                    PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
                    if (pm == null) return;
                    // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness;
                    // ON_AFTER_RELEASE counts as user activity when released, so the screen does
                    // not go dark the moment caffeine is turned off.
                    int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE;
                    caffeineWakeLock = pm.newWakeLock(flags, "tvoslauncher:CaffeineWakeLock");
                    caffeineWakeLock.setReferenceCounted(false);
                }
                // Acquired with no timeout, so the lock stays held until caffeine is disabled and
                // this method is called with false.
                if (caffeineWakeLock != null && !caffeineWakeLock.isHeld()) {
                    caffeineWakeLock.acquire();
                }
            } else {
                // Only releases; the object is kept so a later enable can acquire the same lock
                // again.
                if (caffeineWakeLock != null && caffeineWakeLock.isHeld()) {
                    caffeineWakeLock.release();
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * En son ön plan uygulama paketi; IME ve geçici katmanlar yok sayılır.
     */
    public static volatile String lastForegroundAppPackage = "";

    /**
     * Bu uygulama dışındaki en son ön plan paketi.
     */
    public static volatile String lastExternalForegroundPackage = "";

    /**
     * Ses tuşu basılı tutma tekrarının ilk gecikmesi ve tekrar aralığı.
     */
    private static final long VOL_REPEAT_INITIAL_MS = 280L;
    private static final long VOL_REPEAT_INTERVAL_MS = 85L;
    /**
     * Direction of the key being held: 1 up, -1 down, 0 none. Watcher threads and the main thread
     * both write it, and the repeat runnable stops as soon as it reads 0 or a different direction.
     */
    private volatile int volDir = 0;
    /**
     * Start of the current press; together with lastKeyActiveTime it feeds the 4.5-second
     * staleness cutoff in the repeat runnable.
     */
    private volatile long volDownTime = 0;
    /**
     * Updated whenever any source confirms the key is still down, which keeps the repeat alive
     * past the cutoff during a long hold.
     */
    private volatile long lastKeyActiveTime = 0;
    
    /**
     * Kısa darbe serilerini basılı tutma olarak algılamak için.
     */
    private volatile long lastDownTime = 0;
    /**
     * Direction of the previous fresh press, compared with the next press to spot a series of
     * short pulses.
     */
    private volatile int lastDownDir = 0;
    /**
     * Starts at 999 ms so the very first press can never pass the under-110 ms short-pulse test.
     */
    private volatile long lastPulseDuration = 999L;
    /**
     * Time of the last volume step this service made; presses and repeats within 70 ms of it skip
     * their own step, and VOLUME_CHANGED broadcasts within 160 ms are taken as this service's own
     * change.
     */
    private volatile long lastStepTime = 0;
    
    /**
     * Release time used in mode 3; presses within 180 ms, and dump or broadcast detections within
     * 260 ms, of it are ignored so a key bounce does not start a new hold.
     */
    private volatile long mode3LastReleaseMs = 0L;

    private AudioManager audioManager;
    /**
     * Created once and reused, so registering again passes the same listener object to
     * MediaSessionManager.
     */
    private Object volLongPressProxy;
    private volatile boolean volLongPressRegistered;
    private volatile boolean audioDumpWatchActive;
    private Thread audioDumpWatchThread;
    /**
     * A plain monitor, not a power wake lock: the audio-dump thread waits on it between polls, and
     * the broadcast receiver and stopAudioDumpVolumeWatcher call notifyAll to wake it early.
     */
    private final Object volDumpWakeLock = new Object();
    private volatile boolean volumeReceiverRegistered;
    /**
     * Direction and uptime of the last VOLUME_CHANGED broadcast that showed a change; the dump
     * thread reads and clears it, and uses it only while it is under 350 ms old.
     */
    private volatile int pendingBroadcastVolDir = 0;
    private volatile long pendingBroadcastVolMs = 0;

    /**
     * IME, sistem arayüzü ve geçici katman paketleri için true döner.
     */
    static boolean isTransientOverlayOrIme(String pkg) {
        // Null or empty counts as transient, so callers never record an empty package as the
        // foreground app.
        if (pkg == null || pkg.isEmpty()) return true;
        if ("com.android.systemui".equals(pkg)) return true;
        if ("android".equals(pkg)) return true;
        // Lowercasing with Locale.US keeps the substring checks independent of the device locale,
        // where a rule such as the Turkish dotted i would change letters.
        String p = pkg.toLowerCase(Locale.US);
        if (p.contains("inputmethod") || p.contains("keyboard")
                || p.contains("gboard") || p.contains("leanback.ime")
                || p.endsWith(".ime")) return true;
        // One hard-coded package name is also treated as a transient layer and never recorded as
        // foreground.
        if ("com.google.android.katniss".equals(pkg)) return true;
        return false;
    }

    /**
     * En üst uygulama penceresinin paketini döner; bulunamazsa etkin pencere kökünün paketini.
     */
    public static String getTopApplicationWindowPackage(Context ctx) {
        // Reads the static field once, so a service unbinding during the scan cannot null the
        // reference halfway through.
        PowerService svc = instance;
        if (svc == null) return "";
        AccessibilityNodeInfo root = null;
        try {
            List<AccessibilityWindowInfo> windows = svc.getWindows();
            if (windows != null && !windows.isEmpty()) {
                // Keeps the application window with the highest layer. The first candidate is
                // always accepted, and because ties use >=, a later window with an equal layer
                // wins: layers 3 (a), 5 (b), 5 (c) give c.
                int bestLayer = Integer.MIN_VALUE;
                String best = "";
                for (AccessibilityWindowInfo w : windows) {
                    if (w == null) continue;
                    if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                    AccessibilityNodeInfo r = null;
                    try {
                        r = w.getRoot();
                        if (r == null || r.getPackageName() == null) continue;
                        String pkg = r.getPackageName().toString();
                        if (isTransientOverlayOrIme(pkg)) continue;
                        int layer = w.getLayer();
                        if (best.isEmpty() || layer >= bestLayer) {
                            bestLayer = layer;
                            best = pkg;
                        }
                    } catch (Throwable ig) {
                    } finally {
                        // Each window root is recycled whether or not it was used; an exception in
                        // one window only skips that window.
                        try { if (r != null) r.recycle(); } catch (Throwable ig) { }
                    }
                }
                if (!best.isEmpty()) return best;
            }
        } catch (Throwable ignored) { }
        // Used when no application window qualified or the window list was unavailable; if the
        // active window belongs to an overlay or IME the result is "" and no further fallback is
        // tried.
        try {
            root = svc.getRootInActiveWindow();
            if (root != null && root.getPackageName() != null) {
                String pkg = root.getPackageName().toString();
                if (isTransientOverlayOrIme(pkg)) return "";
                return pkg;
            }
        } catch (Throwable ignored) {
        } finally {
            if (root != null) {
                try { root.recycle(); } catch (Throwable ig) { }
            }
        }
        return "";
    }

    /**
     * Returns the bound service when there is one, else the caller's context, so callers always
     * get a usable context while the service is up.
     */
    public static Context getActiveContextOr(Context ctx) {
        return instance != null ? instance : ctx;
    }

    /**
     * Set on each window change from isGameOrEmulatorPackage; while true, key filtering is off and
     * the audio-dump thread only sleeps.
     */
    private volatile boolean foregroundIsGame = false;
    /**
     * Updated on every D-pad key; the dump thread skips polling for 250 ms after one so navigation
     * does not compete with binder dumps.
     */
    private volatile long lastDpadEventUptimeMs = 0L;

    /**
     * Mirrors the last applied filter state and starts true, matching onServiceConnected, which
     * always adds the key-filter flag.
     */
    private volatile boolean keyFilterCurrentlyEnabled = true;

    /**
     * The early return keeps setServiceInfo from running on every window event. Enabling adds all
     * four flags back; disabling clears only key filtering and leaves the rest. The mirror changes
     * only after setServiceInfo returns, so if the info is null or a call throws, the next call
     * tries again.
     */
    private void setKeyFilteringEnabled(boolean enabled) {
        if (keyFilterCurrentlyEnabled == enabled) return;
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                if (enabled) {
                    info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                            | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                            | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS 
                            | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
                } else {
                    info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
                }
                setServiceInfo(info);
                keyFilterCurrentlyEnabled = enabled;
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Paket bilinen bir oyun/emülatör mü ya da oyun olarak işaretli mi.
     */
    private static boolean isGameOrEmulatorPackage(Context ctx, String pkg) {
        if (ctx == null || pkg == null || pkg.isEmpty()) return false;
        // The launcher's own package is never a game, so key filtering stays on while it is in
        // front.
        if (pkg.equals(ctx.getPackageName())) return false;
        String p = pkg.toLowerCase(Locale.US);
        // The hard-coded substring list is checked first and needs no PackageManager lookup.
        if (p.contains("ppsspp") || p.contains("retroarch")
                || p.contains("dolphinemu") || p.contains("aethersx2")
                || p.contains("duckstation") || p.contains("epsxe")
                || p.contains("citra") || p.contains("lime3ds")
                || p.contains("lemuroid") || p.contains("mupen64")
                || p.contains("drastic") || p.contains("redream")
                || p.contains("flycast") || p.contains("vita3k")
                || p.contains("yuzu") || p.contains("sudachi")
                || p.contains("skyline") || p.contains("winlator")
                || p.contains("steamlink") || p.contains("limelight")
                || p.contains("moonlight") || p.contains("geforcenow"))
            return true;
        // Falls back to manifest data; an uninstalled package makes getApplicationInfo throw,
        // which is caught and gives false.
        try {
            ApplicationInfo ai = ctx.getPackageManager()
                    .getApplicationInfo(pkg, 0);
            if (ai == null) return false;
            if ((ai.flags & ApplicationInfo.FLAG_IS_GAME) != 0) return true;
            // ApplicationInfo.category exists from API 26 on, so older releases rely only on the
            // FLAG_IS_GAME bit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ai.category == ApplicationInfo.CATEGORY_GAME)
                    return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Runs the binder dump writers off the reading thread. The reader drains the pipe while the
     * writer fills it; with both on one thread, a dump larger than the pipe buffer would block.
     */
    private static final ExecutorService DUMP_WRITER_EXEC = Ui.newIdlePool(1, 15L, "vol-dump-writer");

    /**
     * The whole string must be exactly six digits; callers first strip spaces and dashes, so "123
     * 456" is tested as "123456".
     */
    private static final Pattern P_SIX_DIGITS = Pattern.compile("^\\d{6}$");

    /**
     * Group 1 is the dotted four-part host, group 2 a port of four or five digits. The octets are
     * not range-checked, and the port range is checked later by walkPairingNodes.
     */
    private static final Pattern P_IPV4_PORT = Pattern
            .compile("\\b((?:\\d{1,3}\\.){3}\\d{1,3}):(\\d{4,5})\\b");

    /**
     * Makes one step through adjustSuggestedStreamVolume with USE_DEFAULT_STREAM_TYPE, so the
     * system picks the active stream and shows its volume UI. lastStepTime is stamped before the
     * call, so the 70 ms and 160 ms windows count attempts even when the adjustment throws.
     */
    private void stepVolume(int dir) {
        if (dir == 0) return;
        if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) return;
        lastStepTime = SystemClock.uptimeMillis();
        int d = dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        try {
            int before = -1;
            // On API 28 and below, music volume is read before and after. If the suggested call
            // left it unchanged, for example still 7, the step goes to STREAM_MUSIC directly (7 to
            // 8). If the first read failed, before stays -1 and there is no second step.
            if (Build.VERSION.SDK_INT <= 28) {
                try { before = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); }
                catch (Throwable ignored) {}
            }
            audioManager.adjustSuggestedStreamVolume(d, AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.FLAG_SHOW_UI);
            if (Build.VERSION.SDK_INT <= 28) {
                int after = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (before >= 0 && after == before) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, d,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
        } catch (Throwable t) {
            // Any exception on the main path falls back to adjusting STREAM_MUSIC directly, with
            // the volume UI shown.
            try {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, d,
                        AudioManager.FLAG_SHOW_UI);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs on the main handler and makes one step per run while a direction is held, posting
     * itself again every 85 ms, which is about 11 to 12 steps a second.
     */
    private final Runnable volRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            int dir = volDir;
            if (dir == 0) return;

            int volHoldMode = ButtonMapper.getVolumeHoldFixMode(PowerService.this);
            
            // In mode 3, a run within 240 ms of a release stops the hold. Otherwise the cached
            // input binder is asked directly whether a key is down; this dump is read
            // synchronously on the main thread. A reading of 0 ends the hold and stamps the
            // release; -1 (unknown) or a missing binder lets the repeat go on.
            if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                long now = SystemClock.uptimeMillis();
                if (now - mode3LastReleaseMs < 240L) {
                    volDir = 0;
                    return;
                }

                IBinder binder = cachedInputBinder;
                if (binder != null) {
                    int state = checkHardwareKeyDownState(binder);
                    if (state == 0) {
                        volDir = 0;
                        mode3LastReleaseMs = SystemClock.uptimeMillis();
                        return;
                    }
                }
            }
            
            // Stops a hold that nothing has confirmed for 4.5 s. Example: a press at t=0 with no
            // later confirmation ends at the first run after t=4500.
            long lastRawKey = Math.max(volDownTime, lastKeyActiveTime);
            if (SystemClock.uptimeMillis() - lastRawKey > 4500L) {
                volDir = 0;
                return;
            }
            
            // volDir is also written by watcher threads, so it is read again after the possibly
            // slow dump check; a change of direction means another path now owns the repeat.
            if (volDir != dir) return;
            
            stepVolume(dir);
            
            // Posts again only while the same direction is still held, so a release between the
            // step and this check ends the loop.
            if (volDir == dir) {
                handler.postDelayed(this, VOL_REPEAT_INTERVAL_MS);
            }
        }
    };

    /**
     * Every volume source funnels into this method on the main thread. dir 0 with down false means
     * a release of whichever key is held. When the feature is off, any hold is cleared and nothing
     * else happens.
     */
    private void onVolumeKeyState(int dir, boolean down, boolean repeat) {
        if (!ButtonMapper.isVolumeHoldFixEnabled(this)) {
            volDir = 0;
            handler.removeCallbacks(volRepeatRunnable);
            return;
        }
        
        int volHoldMode = ButtonMapper.getVolumeHoldFixMode(this);

        // Mode 3 ignores system key repeats and stamps every release. A press within 180 ms of a
        // release, or one in the direction already held, is dropped. This path never steps on the
        // press itself; the first step comes from the runnable 270 ms later.
        if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
            if (repeat) return; 
            
            if (!down) {
                volDir = 0;
                mode3LastReleaseMs = SystemClock.uptimeMillis();
                handler.removeCallbacks(volRepeatRunnable);
                return;
            }

            long nowUp = SystemClock.uptimeMillis();
            if ((nowUp - mode3LastReleaseMs) < 180L) return; 
            
            if (volDir == dir) return;

            handler.removeCallbacks(volRepeatRunnable);
            volDir = dir;
            volDownTime = nowUp;
            lastKeyActiveTime = nowUp;

            handler.postDelayed(volRepeatRunnable, 270L);
            return;
        }

        // Mode 1 also ignores repeats and makes its first step 320 ms after the press. Any release
        // cancels the pending repeat, but volDir is cleared only for a matching key or dir 0, so
        // releasing the other key leaves the held direction recorded.
        if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_1) {
            if (repeat) return; 
            
            if (!down) {
                handler.removeCallbacks(volRepeatRunnable);
                if (dir == 0 || volDir == dir) {
                    volDir = 0;
                }
                return;
            }
            
            if (volDir == dir) return;

            handler.removeCallbacks(volRepeatRunnable);
            volDir = dir;
            volDownTime = SystemClock.uptimeMillis();
            lastKeyActiveTime = volDownTime;

            handler.postDelayed(volRepeatRunnable, 320L); 
            return;
        }

        // Every other mode uses raw timing: system repeats, short-pulse series and plain presses
        // are handled separately.
        long now = SystemClock.uptimeMillis();

        if (down) {
            lastKeyActiveTime = now;
            
            // A change of direction starts a new press time, so the staleness cutoff measures from
            // the newest direction.
            if (volDir != dir) volDownTime = now;

            // A system repeat steps only if 70 ms have passed since the last step, then keeps the
            // runnable due in 85 ms so the hold continues if repeats stop arriving.
            if (repeat) {
                if (now - lastStepTime >= 70L) stepVolume(dir);
                
                volDir = dir;
                handler.removeCallbacks(volRepeatRunnable);
                handler.postDelayed(volRepeatRunnable, VOL_REPEAT_INTERVAL_MS);
                return;
            }

            // Treats a rapid series of short presses as a hold when the previous press went the
            // same way, lasted under 110 ms and began under 240 ms ago. Example: presses at 0 ms
            // and 200 ms, the first lasting 60 ms, step at once and start the 85 ms repeat.
            if (lastDownDir == dir && lastPulseDuration < 110L && (now - lastDownTime) < 240L) {
                lastDownTime = now;
                if (now - lastStepTime >= 70L) stepVolume(dir);
                
                volDir = dir;
                handler.removeCallbacks(volRepeatRunnable);
                handler.postDelayed(volRepeatRunnable, VOL_REPEAT_INTERVAL_MS);
                return;
            }

            // A plain fresh press only records itself and, for a new direction, arms the first
            // repeat after 280 ms; this path does not step at once.
            lastDownDir = dir;
            lastDownTime = now;

            if (volDir != dir) {
                volDir = dir;
                volDownTime = now;
                handler.removeCallbacks(volRepeatRunnable);
                handler.postDelayed(volRepeatRunnable, VOL_REPEAT_INITIAL_MS);
            }
        } else {
            // The release measures how long the press lasted for the short-pulse test. A release
            // of the other direction is ignored; a matching one, or dir 0, stops the repeat.
            if (volDownTime > 0) lastPulseDuration = Math.max(0, now - volDownTime);
            if (dir != 0 && volDir != dir) return;
            volDir = 0;
            handler.removeCallbacks(volRepeatRunnable);
        }
    }

    /**
     * elapsedRealtime at bind time; because that clock counts from boot, it tells whether the
     * service was bound shortly after boot.
     */
    private volatile long serviceConnectedElapsedMs = 0;

    @Override
    protected void onServiceConnected() {
        instance = this;
        serviceConnectedElapsedMs = SystemClock.elapsedRealtime();

        // Only within 150 s of boot does binding start the launch-on-boot sequence, so a later
        // re-bind does not start it again.
        if (serviceConnectedElapsedMs < 150_000L) {
            try {
                if (BootReceiver.isLaunchOnBootEnabled(this)) {
                    BootReceiver.triggerFastBootSequenceIfNeeded(this);
                }
            } catch (Throwable ignored) { }
        }
        
        try {
            // Adds view IDs, non-important views, key-event filtering and interactive-window
            // retrieval on top of whatever info the system returned; getWindows and onKeyEvent
            // depend on these.
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                        | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                        | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                        | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
                setServiceInfo(info);
            }
        } catch (Throwable ignored) { }

        // The setup is deferred to the main handler, so it runs after onServiceConnected returns.
        // All steps share one try block, so an exception in one skips the steps after it.
        handler.post(() -> {
            try {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                syncVolumeHoldFix();
                syncCaffeine(this);
                LocalAdb.ensureKeepAliveWatchdog(this);
                MediaWatchService.ensureSessionTracking(this);
            } catch (Throwable ignored) { }
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops every volume source tied to this instance before the base unbind; the
        // VOLUME_CHANGED receiver is unregistered only in onDestroy.
        unregisterVolumeLongPressListener();
        stopVolumeWatcher();
        stopAudioDumpVolumeWatcher();
        if (instance == this) instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Stops the same sources as onUnbind, and this path also unregisters the VOLUME_CHANGED
        // receiver.
        unregisterVolumeLongPressListener();
        unregisterVolumeChangedReceiver();
        stopVolumeWatcher();
        stopAudioDumpVolumeWatcher();
        if (instance == this) instance = null;
        
        Context appCtx = getApplicationContext();
        // When LocalAdb says so, a repair is scheduled 1 s later with the application context,
        // which can still be used after this service is gone.
        if (LocalAdb.shouldAutoRepairAccessibility(appCtx)) {
            LocalAdb.scheduleKeepAliveRepair(appCtx, 1000L);
        }
        super.onDestroy();
    }

    private BroadcastReceiver volumeChangedReceiver;
    /**
     * Idempotent through volumeReceiverRegistered, and the receiver object is built once.
     * Registration failure leaves the flag false so the next sync tries again.
     */
    private synchronized void registerVolumeChangedReceiver() {
        if (volumeReceiverRegistered) return;
        try {
            if (volumeChangedReceiver == null) {
                volumeChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null || !"android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) return;
                        if (!ButtonMapper.isVolumeHoldFixEnabled(PowerService.this)) return;
                        
                        long nowMs = SystemClock.uptimeMillis();
                        // A broadcast within 160 ms of this service's own step is taken as that
                        // step's echo, not as a key press.
                        if (nowMs - lastStepTime < 160L) return;
                        
                        int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                        // Accepts music, ring, voice call, system and alarm streams, and
                        // broadcasts with no stream extra (-1); any other stream is ignored.
                        if (stream != AudioManager.STREAM_MUSIC && stream != AudioManager.STREAM_RING && stream != AudioManager.STREAM_VOICE_CALL && stream != AudioManager.STREAM_SYSTEM && stream != AudioManager.STREAM_ALARM && stream != -1) {
                            return;
                        }
                        
                        int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                        int prevValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                        
                        // Direction comes from new against previous value, for example 9 after 8
                        // gives 1. Missing extras or equal values give 0, and then nothing is
                        // published.
                        int dir = 0;
                        if (value >= 0 && prevValue >= 0) {
                            if (value > prevValue) dir = 1;
                            else if (value < prevValue) dir = -1;
                        }
                        
                        if (dir != 0) {
                            // Publishes the direction and time for the dump thread and wakes it at
                            // once, so it can confirm the key state without waiting out its poll
                            // interval.
                            pendingBroadcastVolDir = dir;
                            pendingBroadcastVolMs = nowMs;
                            synchronized (volDumpWakeLock) {
                                volDumpWakeLock.notifyAll();
                            }
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            // On API 33 and later the receiver is registered as exported, so the system broadcast
            // can still reach it.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(volumeChangedReceiver, filter, RECEIVER_EXPORTED);
            else registerReceiver(volumeChangedReceiver, filter);
            volumeReceiverRegistered = true;
        } catch (Throwable ignored) {
            volumeReceiverRegistered = false;
        }
    }

    private synchronized void unregisterVolumeChangedReceiver() {
        if (!volumeReceiverRegistered) return;
        // Pending broadcast state is cleared along with the flag, so a stale direction is not
        // acted on after a later register.
        volumeReceiverRegistered = false;
        pendingBroadcastVolDir = 0;
        pendingBroadcastVolMs = 0;
        try {
            if (volumeChangedReceiver != null) unregisterReceiver(volumeChangedReceiver);
        } catch (Throwable ignored) {}
    }

    private void ensureHiddenApiPolicyForBinderDump() {
        // Needs WRITE_SECURE_SETTINGS; without it nothing is written. It sets the three
        // hidden_api_policy global keys to 1 before the reflective ServiceManager and
        // MediaSessionManager calls.
        if (!LocalAdb.hasWriteSecureSettings(this)) return;
        try {
            ContentResolver r = getContentResolver();
            Settings.Global.putInt(r, "hidden_api_policy", 1);
            Settings.Global.putInt(r, "hidden_api_policy_p_apps", 1);
            Settings.Global.putInt(r, "hidden_api_policy_pre_p_apps", 1);
        } catch (Throwable ignored) { }
    }

    void syncVolumeHoldFix() {
        // Any hold in progress is dropped first, so switching modes never leaves a repeat running
        // from the old setup.
        volDir = 0;
        handler.removeCallbacks(volRepeatRunnable);
        // With the feature off, all four sources are torn down: long-press listener, broadcast
        // receiver, ADB key watcher and audio-dump watcher.
        if (!ButtonMapper.isVolumeHoldFixEnabled(this)) {
            unregisterVolumeLongPressListener();
            unregisterVolumeChangedReceiver();
            stopVolumeWatcher();
            stopAudioDumpVolumeWatcher();
            return;
        }
        int volMode = ButtonMapper.getVolumeHoldFixMode(this);
        boolean useAdbWatcher = LocalAdb.getAdbMode(this) == LocalAdb.ADB_MODE_PERSISTENT;
        ensureHiddenApiPolicyForBinderDump();
        registerVolumeChangedReceiver();

        // On API 28 and below, the reflective long-press listener is left out when the dump
        // permission is held or ADB mode 1 is active, and those paths are used instead.
        boolean skipPublicLongPress = (Build.VERSION.SDK_INT <= 28)
                && (LocalAdb.hasDumpPermission(this) || useAdbWatcher);
        if (skipPublicLongPress) {
            unregisterVolumeLongPressListener();
        } else {
            registerVolumeLongPressListener();
        }
        
        // With ADB mode 1 but a missing dump or long-press permission, LocalAdb is asked to grant
        // them. The callback repeats the decisions only if this is still the live instance with
        // the feature on, and it reads the ADB mode again.
        if (useAdbWatcher && (!LocalAdb.hasDumpPermission(this) || !LocalAdb.hasVolumeLongPressPermission(this))) {
            LocalAdb.grantVolumeLongPressPermissionIfNeeded(this, () -> {
                if (instance == this && ButtonMapper.isVolumeHoldFixEnabled(this)) {
                    ensureHiddenApiPolicyForBinderDump();
                    boolean oldSkipPublic = (Build.VERSION.SDK_INT <= 28)
                            && (LocalAdb.hasDumpPermission(this) || LocalAdb.getAdbMode(this) == LocalAdb.ADB_MODE_PERSISTENT);
                    if (oldSkipPublic) {
                        unregisterVolumeLongPressListener();
                    } else {
                        registerVolumeLongPressListener();
                    }
                    startAudioDumpVolumeWatcher();
                    if (ButtonMapper.getVolumeHoldFixMode(this) == ButtonMapper.VOLUME_FIX_MODE_2 && LocalAdb.hasDumpPermission(this)) {
                        stopVolumeWatcher();
                    }
                }
            });
        }

        // Mode 2 always runs the audio-dump watcher and adds the ADB key watcher only when ADB
        // mode is active and there is no dump permission. Every other mode runs the key watcher
        // whenever ADB mode is active, and the dump watcher always.
        if (volMode == ButtonMapper.VOLUME_FIX_MODE_2) {
            startAudioDumpVolumeWatcher();
            if (useAdbWatcher && !LocalAdb.hasDumpPermission(this)) {
                startVolumeWatcher();
            } else {
                stopVolumeWatcher();
            }
        } else {
            if (useAdbWatcher) startVolumeWatcher();
            else stopVolumeWatcher();
            startAudioDumpVolumeWatcher();
        }
    }

    /**
     * Returns true at once when already registered and false without the long-press permission.
     * setOnVolumeKeyLongPressListener and its listener type are reached by reflection. The main
     * handler is passed, so callbacks arrive on the UI thread. Any failure leaves the flag false
     * so a later sync can try again.
     */
    private synchronized boolean registerVolumeLongPressListener() {
        if (volLongPressRegistered) return true;
        if (!LocalAdb.hasVolumeLongPressPermission(this)) return false;
        try {
            if (LocalAdb.hasWriteSecureSettings(this)) {
                try {
                    ContentResolver r = getContentResolver();
                    Settings.Global.putInt(r, "hidden_api_policy", 1);
                    Settings.Global.putInt(r, "hidden_api_policy_p_apps", 1);
                    Settings.Global.putInt(r, "hidden_api_policy_pre_p_apps", 1);
                } catch (Throwable ignored) { }
            }
            MediaSessionManager mgr = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mgr == null) return false;
            
            Class<?> mgrClazz = MediaSessionManager.class;
            Class<?> listenerClazz = Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener");
            Method m = mgrClazz.getMethod("setOnVolumeKeyLongPressListener", listenerClazz, Handler.class);
            
            if (volLongPressProxy == null) {
                // The proxy sends onVolumeKeyLongPress with one KeyEvent on to this service. It
                // answers equals, hashCode and toString by identity and a fixed name, so the
                // framework can compare and print it; every other method returns null.
                volLongPressProxy = Proxy.newProxyInstance(listenerClazz.getClassLoader(), new Class[] { listenerClazz }, (proxy, method, args) -> {
                    String name = method.getName();
                    if ("onVolumeKeyLongPress".equals(name) && args != null && args.length == 1) {
                        Object arg = args[0];
                        if (arg instanceof KeyEvent) {
                            onSystemVolumeKeyLongPress((KeyEvent) arg);
                            return null;
                        }
                    }
                    if ("equals".equals(name) && args != null && args.length == 1) return proxy == args[0];
                    if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                    if ("toString".equals(name)) return "PowerServiceVolumeKeyLongPressListener";
                    return null;
                });
            }
            m.invoke(mgr, volLongPressProxy, handler);
            volLongPressRegistered = true;
            return true;
        } catch (Throwable ignored) {
            volLongPressRegistered = false;
            return false;
        }
    }

    /**
     * Clears any hold even when nothing is registered. Unregistering passes a null listener and
     * null handler through the same reflective method.
     */
    private synchronized void unregisterVolumeLongPressListener() {
        volDir = 0;
        handler.removeCallbacks(volRepeatRunnable);
        if (!volLongPressRegistered) return;
        volLongPressRegistered = false;
        try {
            MediaSessionManager mgr = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mgr != null) {
                Class<?> mgrClazz = MediaSessionManager.class;
                Class<?> listenerClazz = Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener");
                Method m = mgrClazz.getMethod("setOnVolumeKeyLongPressListener", listenerClazz, Handler.class);
                m.invoke(mgr, null, null);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Keys that ButtonMapper reports as custom-mapped are left alone, so their mapping keeps
     * control; codes other than volume up or down are ignored.
     */
    private void onSystemVolumeKeyLongPress(KeyEvent event) {
        if (event == null || !ButtonMapper.isVolumeHoldFixEnabled(this)) {
            volDir = 0;
            handler.removeCallbacks(volRepeatRunnable);
            return;
        }
        int code = event.getKeyCode();
        if (ButtonMapper.isKeyCustomMapped(this, code)) return;
        int dir = code == KeyEvent.KEYCODE_VOLUME_UP ? 1 : code == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 0;
        if (dir == 0) return;
        
        int action = event.getAction();
        int volHoldMode = ButtonMapper.getVolumeHoldFixMode(this);

        // In mode 3 a down within 180 ms of a release is dropped. Every accepted down refreshes
        // volDownTime, which holds off the staleness cutoff. Only the first down in a new
        // direction steps at once and starts the 85 ms repeat.
        if (action == KeyEvent.ACTION_DOWN) {
            if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                long upTime = SystemClock.uptimeMillis();
                if (upTime - mode3LastReleaseMs < 180L) return;
            }
            
            volDownTime = SystemClock.uptimeMillis();
            if (volDir != dir) {
                volDir = dir;
                stepVolume(dir);
                handler.removeCallbacks(volRepeatRunnable);
                handler.postDelayed(volRepeatRunnable, VOL_REPEAT_INTERVAL_MS);
            }
        } else if (action == KeyEvent.ACTION_UP) {
            volDir = 0;
            if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                mode3LastReleaseMs = SystemClock.uptimeMillis();
            }
            handler.removeCallbacks(volRepeatRunnable);
        }
    }

    private Thread volWatchThread;
    private volatile boolean volWatchActive;
    /**
     * Keeps at most one live watcher thread. LocalAdb.watchVolumeKeys runs on it and takes two
     * lambdas: a key callback and a keep-running check.
     */
    private synchronized void startVolumeWatcher() {
        if (volWatchActive && volWatchThread != null && volWatchThread.isAlive()) return;
        volWatchActive = true;
        Context ctx = getApplicationContext();
        volWatchThread = new Thread(() -> {
            LocalAdb.watchVolumeKeys(ctx, (dir, down, repeat) -> {
                // In mode 3 a release is applied right on the watcher thread, so the repeat stops
                // before the posted onVolumeKeyState call reaches the main thread.
                if (!down && ButtonMapper.getVolumeHoldFixMode(ctx) == ButtonMapper.VOLUME_FIX_MODE_3) {
                    volDir = 0;
                    mode3LastReleaseMs = SystemClock.uptimeMillis();
                    handler.removeCallbacks(volRepeatRunnable);
                }
                handler.post(() -> onVolumeKeyState(dir, down, repeat));
            }, () -> {
                // The watcher keeps running only while this is the live instance, the watcher is
                // active, ADB mode is 1 and the feature is on, and only in modes 1 or 3 or when
                // there is no dump permission.
                if (instance != this || !volWatchActive) return false;
                if (LocalAdb.getAdbMode(ctx) != LocalAdb.ADB_MODE_PERSISTENT) return false;
                if (!ButtonMapper.isVolumeHoldFixEnabled(ctx)) return false;
                
                return ButtonMapper.getVolumeHoldFixMode(ctx) == ButtonMapper.VOLUME_FIX_MODE_1
                        || ButtonMapper.getVolumeHoldFixMode(ctx) == ButtonMapper.VOLUME_FIX_MODE_3
                        || !LocalAdb.hasDumpPermission(ctx);
            });
        }, "vol-hold-watch");
        // As a daemon thread the watcher never keeps the process alive on its own.
        volWatchThread.setDaemon(true);
        volWatchThread.start();
    }

    private synchronized void stopVolumeWatcher() {
        // The flag is cleared before the interrupt, so the keep-running check returns false even
        // if the interrupt is not noticed.
        volWatchActive = false;
        volDir = 0;
        handler.removeCallbacks(volRepeatRunnable);
        if (volWatchThread != null) {
            volWatchThread.interrupt();
            volWatchThread = null;
        }
    }

    /**
     * Written by the audio-dump thread when it resolves the input service, and read by the repeat
     * runnable in mode 3; it stays null until that lookup succeeds.
     */
    private volatile IBinder cachedInputBinder = null;

    /**
     * Input servisinin dump'ından basılı tuş olup olmadığını okur:
     * 1 basılı, 0 basılı değil, -1 bilinmiyor.
     */
    private static int checkHardwareKeyDownState(IBinder inputBinder) {
        // A null binder cannot be dumped, so the state is unknown (-1).
        if (inputBinder == null) return -1;
        
        ParcelFileDescriptor[] pipe = null;
        boolean foundHeader = false;
        boolean isDown = false;
        try {
            pipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor read = pipe[0];
            ParcelFileDescriptor write = pipe[1];
            
            // The writer runs on the pool and closes its end when done; that close gives the
            // reader below its end of stream.
            DUMP_WRITER_EXEC.execute(() -> {
                try { inputBinder.dump(write.getFileDescriptor(), new String[0]); } catch (Throwable ignored) {}
                try { write.close(); } catch (Throwable ignored) {}
            });
            
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ParcelFileDescriptor.AutoCloseInputStream(read), StandardCharsets.UTF_8), 4096)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first "KeyDowns:" line counts. Any line other than "KeyDowns: 0 "
                    // means a key is down, so "KeyDowns: 2" gives 1; reading stops at "Input
                    // Dispatcher State:" so the rest of the dump is skipped.
                    if (line.contains("KeyDowns:")) {
                        foundHeader = true;
                        if (!line.contains("KeyDowns: 0 ")) {
                            isDown = true;
                            break;
                        }
                    } else if (line.startsWith("Input Dispatcher State:")) {
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            // On failure both pipe ends are closed here, because the try-with-resources may never
            // have opened the reader.
            if (pipe != null) {
                try { pipe[0].close(); } catch (Throwable ignored2) {}
                try { pipe[1].close(); } catch (Throwable ignored2) {}
            }
            return -1;
        }
        // With no "KeyDowns:" line at all, the state is reported as unknown, not as released.
        if (!foundHeader) return -1;
        return isDown ? 1 : 0;
    }

    /**
     * Ses dump satırı sistem kaynaklı harici bir ses ayarı mı.
     */
    private static boolean isExternalVolumeEventLine(String line, String ownPkg) {
        if (line == null || line.isEmpty()) return false;
        // Bu uygulamanın kendi ayarları sayılmaz
        if (ownPkg != null && !ownPkg.isEmpty() && line.contains(ownPkg)) return false;
        // A line counts only if it names one of the adjust calls and also carries one of several
        // hard-coded system-side source markers.
        boolean adjusting = line.contains("adjustSuggestedStreamVolume")
                || line.contains("adjustStreamVolume")
                || line.contains("adjustVolume");
        if (!adjusting) return false;
        return line.contains("from android")
                || line.contains("from com.android.systemui")
                || line.contains("from com.xiaomi.")
                || line.contains("from com.mitv.")
                || line.contains("from com.miui.")
                || line.contains("WindowManager")
                || line.contains("MediaSession")
                || line.contains("from system");
    }

    /**
     * Satırdaki ayar yönü: 1 artır, -1 azalt, 0 bilinmiyor.
     */
    private static int parseVolumeEventDirection(String line) {
        if (line == null) return 0;
        // The trailing space or parenthesis in the patterns keeps longer numbers from matching:
        // "dir:1 " matches, "dir:12" does not. "dir:-1 " never matches the raise patterns.
        if (line.contains("dir:ADJUST_RAISE") || line.contains("dir:1 ")
                || line.contains("dir:1)") || line.contains("dir: 1 ")
                || line.contains("direction:1")) return 1;
        if (line.contains("dir:ADJUST_LOWER") || line.contains("dir:-1 ")
                || line.contains("dir:-1)") || line.contains("dir: -1 ")
                || line.contains("direction:-1")) return -1;
        return 0;
    }


    /**
     * Ses servisinin dump'ındaki harici ses olaylarını ve input dump'ındaki tuş durumunu
     * izleyerek basılı tutmayı algılar.
     */
    private synchronized void startAudioDumpVolumeWatcher() {
        // Keeps at most one live thread. The thread loops until the service is replaced, the
        // watcher is stopped or the feature is turned off, and each pass picks one kind of wait, a
        // key-state check or one audio dump.
        if (audioDumpWatchActive && audioDumpWatchThread != null && audioDumpWatchThread.isAlive()) return;
        audioDumpWatchActive = true;
        final Context ctx = getApplicationContext();
        final String ownPkg = ctx.getPackageName();
        audioDumpWatchThread = new Thread(() -> {
            PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
            // Time and direction of the last unconfirmed external event; two same-direction events
            // close together produce one step of this service's own.
            long lastExtStepMs = 0L;
            boolean tracking = false;
            IBinder audioBinder = null;
            IBinder inputBinder = null;
            // Last external event line seen. A new last line means a new event. While sigPrimed is
            // false the first read only records the line, so old history in the dump does not
            // start a hold.
            String lastVolSig = null;
            boolean sigPrimed = false;
            int lastExtDir = 0;
            // Counts consecutive "not down" readings; outside modes 1 and 3, two in a row are
            // needed before a tracked hold is released.
            int releaseStreak = 0;

            while (instance == this && audioDumpWatchActive && ButtonMapper.isVolumeHoldFixEnabled(ctx)) {
                try {
                    long now = SystemClock.uptimeMillis();
                    // A broadcast under 350 ms old makes this pass poll even during the D-pad
                    // back-off.
                    boolean justFromBroadcast = pendingBroadcastVolDir != 0 && (now - pendingBroadcastVolMs) < 350L;

                    // Oyunda ya da D-pad gezinmesi sırasında dump alınmaz
                    if (foregroundIsGame
                            || (!tracking && !justFromBroadcast && now - lastDpadEventUptimeMs < 250L)) {
                        // Games get a 250 ms sleep and D-pad back-off an 80 ms one; neither takes
                        // a dump.
                        Thread.sleep(foregroundIsGame ? 250L : 80L);
                        continue;
                    }

                    // The mode is read on every pass, so a mode change takes effect without
                    // restarting the thread.
                    int volHoldMode = ButtonMapper.getVolumeHoldFixMode(ctx);
                    if ((volHoldMode == ButtonMapper.VOLUME_FIX_MODE_1 || volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) && LocalAdb.volWatchConnected) {
                        // ADB tuş izleyicisi bağlıyken takip onda
                        if (tracking) {
                            // Ends a hold this thread was tracking before handing over to the ADB
                            // watcher; the signature is reset so the next dump reads primes it
                            // again.
                            volDir = 0;
                            handler.removeCallbacks(volRepeatRunnable);
                            handler.post(() -> onVolumeKeyState(0, false, false));
                            tracking = false;
                        }
                        sigPrimed = false;
                        lastVolSig = null;
                        Thread.sleep(1000L);
                        continue;
                    }

                    // With no dump permission or the screen off, any tracked hold is ended and the
                    // thread polls every 1.2 s; resetting the signature makes it prime again
                    // later.
                    if (!LocalAdb.hasDumpPermission(ctx) || (pm != null && !pm.isInteractive())) {
                        if (tracking) {
                            volDir = 0;
                            handler.removeCallbacks(volRepeatRunnable);
                            handler.post(() -> onVolumeKeyState(0, false, false));
                            tracking = false;
                        }
                        lastVolSig = null;
                        sigPrimed = false;
                        Thread.sleep(1200L);
                        continue;
                    }

                    // Both binders are looked up once by reflection on ServiceManager.getService
                    // and kept for the life of the thread; the input binder is also shared through
                    // cachedInputBinder. If both are missing it waits 2 s and tries again.
                    if (audioBinder == null || inputBinder == null) {
                        try {
                            Method getSvc = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
                            if (audioBinder == null) {
                                audioBinder = (IBinder) getSvc.invoke(null, "audio");
                            }
                            if (inputBinder == null) {
                                inputBinder = (IBinder) getSvc.invoke(null, "input");
                                cachedInputBinder = inputBinder;
                            }
                        } catch (Throwable ignored) {}
                        if (audioBinder == null && inputBinder == null) {
                            Thread.sleep(2000L);
                            continue;
                        }
                    }

                    // Ses değişimi yayını geldiyse tuşun gerçekten basılı olduğunu doğrula
                    if (!tracking && pendingBroadcastVolDir != 0) {
                        // The pending direction is taken and cleared. A hold starts only if the
                        // broadcast is under 350 ms old, mode 3 is not inside its 260 ms release
                        // window, and the input dump confirms a key down. Example: a broadcast at
                        // t=1000 handled at t=1200 has age 200 and passes.
                        final int broadcastDir = pendingBroadcastVolDir;
                        long age = SystemClock.uptimeMillis() - pendingBroadcastVolMs;
                        pendingBroadcastVolDir = 0;
                        if (age < 350L
                                && !(volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3 && SystemClock.uptimeMillis() - mode3LastReleaseMs < 260L)
                                && checkHardwareKeyDownState(inputBinder) == 1) {
                            lastKeyActiveTime = SystemClock.uptimeMillis();
                            handler.post(() -> onVolumeKeyState(broadcastDir, true, false));
                            tracking = true;
                            releaseStreak = 0;
                        }
                    }

                    // In mode 3, while a hold is live, only the input dump is polled: down loops
                    // again after 10 ms with no audio dump, not down ends the hold at once, and
                    // unknown falls through to the audio-dump path.
                    if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3 && (tracking || volDir != 0)) {
                        int state = checkHardwareKeyDownState(inputBinder);
                        if (state == 1) {
                            lastKeyActiveTime = SystemClock.uptimeMillis();
                            Thread.sleep(10L);
                            continue;
                        }
                        if (state == 0) {
                            volDir = 0;
                            mode3LastReleaseMs = SystemClock.uptimeMillis();
                            handler.removeCallbacks(volRepeatRunnable);
                            handler.post(() -> onVolumeKeyState(0, false, false));
                            tracking = false;
                            releaseStreak = 0;
                            Thread.sleep(25L);
                            continue;
                        }
                    }

                    // Mode 1 with the long-press listener on API 29 and later needs no dumps while
                    // idle; the thread waits up to 1 s on the monitor, and a broadcast wakes it
                    // early.
                    if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_1 && volLongPressRegistered && Build.VERSION.SDK_INT >= 29
                            && !tracking && !justFromBroadcast && volDir == 0) {
                        synchronized (volDumpWakeLock) {
                            volDumpWakeLock.wait(1000L);
                        }
                        continue;
                    }

                    // Reading starts after the line containing "volume changes" and stops at an
                    // event-log header, keeping the last two external event lines: lines A, B and
                    // C give prevLine B and lastLine C.
                    String prevLine = null;
                    String lastLine = null;
                    if (audioBinder != null) {
                        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                        ParcelFileDescriptor read = pipe[0];
                        ParcelFileDescriptor write = pipe[1];
                        final IBinder dumpBinder = audioBinder;
                        
                        DUMP_WRITER_EXEC.execute(() -> {
                            try { dumpBinder.dump(write.getFileDescriptor(), new String[0]); } catch (Throwable ignored) {}
                            try { write.close(); } catch (Throwable ignored) {}
                        });
                        
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ParcelFileDescriptor.AutoCloseInputStream(read), StandardCharsets.UTF_8), 8192)) {
                            String line;
                            boolean inVolumeScope = false;
                            
                            while ((line = reader.readLine()) != null) {
                                if (!inVolumeScope) {
                                    if (line.contains("volume changes")) inVolumeScope = true;
                                    continue;
                                }
                                
                                if (isExternalVolumeEventLine(line, ownPkg)) {
                                    prevLine = lastLine;
                                    lastLine = line;
                                } else if (line.startsWith("Events log:") || line.startsWith("Audio event log:")) {
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {}
                    }

                    // The first read after priming only records the baseline, so nothing in the
                    // existing history is acted on.
                    if (!sigPrimed) {
                        lastVolSig = lastLine;
                        sigPrimed = true;
                    } else if (lastLine == null) {
                        if (!tracking) lastVolSig = null;
                    } else if (!lastLine.equals(lastVolSig)) {
                        // Example for singleNewEvent: with signature X, a dump ending in X, Y has
                        // prevLine X and counts as one new event; a dump ending in Y, Z has
                        // prevLine Y, not X, so several events arrived since the last poll.
                        final int dir = parseVolumeEventDirection(lastLine);
                        // Son olaydan önceki satır bilinen imzaysa yalnız bir yeni olay gelmiştir
                        boolean singleNewEvent = (lastVolSig == null && prevLine == null)
                                || (lastVolSig != null && prevLine != null && prevLine.equals(lastVolSig));

                        // Mode 3 acts only 260 ms or more after a release. A known direction with
                        // a confirmed key down starts the hold; anything else ends a hold that is
                        // live.
                        if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                            if (SystemClock.uptimeMillis() - mode3LastReleaseMs >= 260L) {
                                if (dir != 0 && checkHardwareKeyDownState(inputBinder) == 1) {
                                    lastKeyActiveTime = SystemClock.uptimeMillis();
                                    handler.post(() -> onVolumeKeyState(dir, true, false));
                                    tracking = true;
                                    releaseStreak = 0;
                                } else if (tracking || volDir != 0) {
                                    volDir = 0;
                                    mode3LastReleaseMs = SystemClock.uptimeMillis();
                                    handler.removeCallbacks(volRepeatRunnable);
                                    handler.post(() -> onVolumeKeyState(0, false, false));
                                    tracking = false;
                                }
                            }
                        } else if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_1) {
                            // Mode 1 queries the key state only when the direction is known, and
                            // accepts an unknown state only for a single new event while no hold
                            // is tracked.
                            int hwState = dir != 0 ? checkHardwareKeyDownState(inputBinder) : 0;
                            if (dir != 0 && (hwState == 1 || (hwState == -1 && !tracking && singleNewEvent))) {
                                lastKeyActiveTime = SystemClock.uptimeMillis();
                                handler.post(() -> onVolumeKeyState(dir, true, false));
                                tracking = true;
                                releaseStreak = 0;
                            } else if (tracking) {
                                handler.post(() -> onVolumeKeyState(0, false, false));
                                tracking = false;
                                releaseStreak = 0;
                            }
                        } else {
                            // A confirmed down starts tracking once and later events only refresh
                            // activity. An unknown state with a single event starts a hold. An
                            // unknown state with a burst only steps when the same direction came
                            // within 250 ms of the previous event.
                            int hwState = checkHardwareKeyDownState(inputBinder);
                            if (dir != 0 && hwState == 1) {
                                lastKeyActiveTime = SystemClock.uptimeMillis();
                                if (!tracking) {
                                    handler.post(() -> onVolumeKeyState(dir, true, false));
                                    tracking = true;
                                }
                                releaseStreak = 0;
                            } else if (dir != 0 && hwState == -1 && !tracking) {
                                if (singleNewEvent) {
                                    lastKeyActiveTime = SystemClock.uptimeMillis();
                                    handler.post(() -> onVolumeKeyState(dir, true, false));
                                    tracking = true;
                                    releaseStreak = 0;
                                } else {
                                    long stepNow = SystemClock.uptimeMillis();
                                    if (lastExtDir == dir && stepNow - lastExtStepMs < 250L) {
                                        handler.post(() -> stepVolume(dir));
                                    }
                                    lastExtDir = dir;
                                    lastExtStepMs = stepNow;
                                }
                            } else if (tracking) {
                                handler.post(() -> onVolumeKeyState(0, false, false));
                                tracking = false;
                                releaseStreak = 0;
                            } else if (dir != 0) {
                                long stepNow = SystemClock.uptimeMillis();
                                if (lastExtDir == dir && stepNow - lastExtStepMs < 220L) {
                                    handler.post(() -> stepVolume(dir));
                                }
                                lastExtDir = dir;
                                lastExtStepMs = stepNow;
                            }
                        }
                        // The signature moves to the handled line, so the same last line is not
                        // handled twice.
                        lastVolSig = lastLine;
                    }

                    // Release check for a live hold: in modes 3 and 1 one "not down" reading ends
                    // it, other modes need two in a row. A reading of 1 in between resets the
                    // streak, so 0, 1, 0 never releases.
                    if (tracking) {
                        int state = checkHardwareKeyDownState(inputBinder);
                        if (state == 0) {
                            releaseStreak++;
                            if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                                volDir = 0;
                                mode3LastReleaseMs = SystemClock.uptimeMillis();
                                handler.removeCallbacks(volRepeatRunnable);
                                handler.post(() -> onVolumeKeyState(0, false, false));
                                tracking = false;
                                releaseStreak = 0;
                            } else if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_1 || releaseStreak >= 2) {
                                handler.post(() -> onVolumeKeyState(0, false, false));
                                tracking = false;
                                releaseStreak = 0;
                            }
                        } else if (state == 1) {
                            lastKeyActiveTime = SystemClock.uptimeMillis();
                            releaseStreak = 0;
                        }
                    }

                    // Polls fast while a hold is tracked (12 ms in mode 3, else 45 ms) and slower
                    // when idle (80 or 160 ms). The wait is on the monitor, so a broadcast or a
                    // stop wakes it early.
                    long waitMs;
                    if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                        waitMs = tracking ? 12L : 80L;
                    } else {
                        waitMs = tracking ? 45L : 160L;
                    }
                    synchronized (volDumpWakeLock) {
                        volDumpWakeLock.wait(waitMs);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable ignored) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // On exit a tracked hold is released through the main thread, so the repeat does not
            // run on after the watcher stops.
            if (tracking) {
                handler.post(() -> onVolumeKeyState(0, false, false));
            }
        }, "vol-audio-dump-watch");
        // As a daemon thread it never keeps the process alive on its own.
        audioDumpWatchThread.setDaemon(true);
        audioDumpWatchThread.start();
    }

    private synchronized void stopAudioDumpVolumeWatcher() {
        // Clears the flag, wakes a thread waiting on the monitor, then interrupts it; a thread
        // inside a dump read sees the cleared flag when its loop checks again.
        audioDumpWatchActive = false;
        volDir = 0;
        handler.removeCallbacks(volRepeatRunnable);
        synchronized (volDumpWakeLock) { volDumpWakeLock.notifyAll(); }
        if (audioDumpWatchThread != null) {
            audioDumpWatchThread.interrupt();
            audioDumpWatchThread = null;
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent e) {
        if (e == null) return false;
        
        int code = e.getKeyCode();
        // D-pad keys only record the time for the dump back-off and always pass through
        // unfiltered.
        if (code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            lastDpadEventUptimeMs = SystemClock.uptimeMillis();
            return false; 
        }

        // Gamepad buttons from BUTTON_A through BUTTON_MODE pass straight through and never reach
        // ButtonMapper.
        if (code >= KeyEvent.KEYCODE_BUTTON_A && code <= KeyEvent.KEYCODE_BUTTON_MODE) {
            return false;
        }

        // On the first down of back, home, escape, the listed media keys and D-pad center, active
        // media sessions are polled at once.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_HOME
                    || code == KeyEvent.KEYCODE_ESCAPE
                    || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || code == KeyEvent.KEYCODE_MEDIA_STOP
                    || code == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || code == KeyEvent.KEYCODE_DPAD_CENTER) {
                MediaWatchService.pollActiveSessionsImmediate(this);
            }
        }

        int volHoldMode = ButtonMapper.getVolumeHoldFixMode(this);

        // Volume keys are handled here only when the ADB watcher is not connected, the feature is
        // on and the key is not custom-mapped. Returning false lets the key go on to the system,
        // which still changes the volume.
        if (!LocalAdb.volWatchConnected && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)
                && ButtonMapper.isVolumeHoldFixEnabled(this) && !ButtonMapper.isKeyCustomMapped(this, code)) {
            int dir = code == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                onVolumeKeyState(dir, true, e.getRepeatCount() > 0);
            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                // In mode 3 the up clears the hold and stamps the release before onVolumeKeyState
                // sees it.
                if (volHoldMode == ButtonMapper.VOLUME_FIX_MODE_3) {
                    volDir = 0;
                    mode3LastReleaseMs = SystemClock.uptimeMillis();
                    handler.removeCallbacks(volRepeatRunnable);
                }
                onVolumeKeyState(dir, false, false);
            }
            return false;
        }
        // ButtonMapper may consume other keys by returning true; otherwise the base class decides.
        if (ButtonMapper.handleKeyEvent(this, e)) return true;
        return super.onKeyEvent(e);
    }

    static boolean sleep() {
        PowerService svc = instance;
        // GLOBAL_ACTION_LOCK_SCREEN exists only from API 28, so older releases and an unbound
        // service return false.
        return svc != null && Build.VERSION.SDK_INT >= 28 && svc.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }

    static boolean showPowerDialog() {
        PowerService svc = instance;
        return svc != null && svc.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
    }

    static boolean sendGlobalAction(int action) {
        PowerService svc = instance;
        return svc != null && svc.performGlobalAction(action);
    }

    /**
     * Paketleri uygulama ayrıntıları ekranından sırayla zorla durdurur.
     */
    static void forceStop(Context ctx, List<String> pkgs, Runnable done) {
        // A new call replaces whatever is queued, and a callback from an unfinished earlier run is
        // replaced without being run. With no service or an empty list, done runs at once.
        if (instance != null && !pkgs.isEmpty()) {
            queue.clear();
            queue.addAll(pkgs);
            onDone = done;
            next(ctx);
            return;
        }
        if (done != null) done.run();
    }

    private static void next(Context ctx) {
        // Cancels the previous step's timeout, so only the current package's timer can move the
        // run on.
        handler.removeCallbacks(timeout);
        if (!queue.isEmpty() && instance != null) {
            current = queue.remove(0);
            clickedStop = false;
            clickedOk = false;
            try {
                // NEW_TASK and CLEAR_TASK open a fresh details screen for each package; the 2.5 s
                // timeout moves on if no force-stop button is clicked.
                ctx.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + current))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                handler.postDelayed(timeout, 2500L);
            } catch (Exception e) {
                // If the details screen cannot be opened, that package is skipped and the next one
                // is tried at once.
                next(ctx);
            }
            return;
        }
        // With the queue empty, current is cleared first so window events stop clicking; then the
        // launcher comes back as SINGLE_TOP and the callback runs last.
        current = null;
        Runnable done = onDone;
        onDone = null;
        if (ctx != null) {
            ctx.startActivity(new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        if (done != null) done.run();
    }

    private static void advance() {
        // The timeout uses the service as the context for the next screen, and does nothing when
        // no service is bound.
        PowerService svc = instance;
        if (svc != null) next(svc);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes with a package update foreground tracking; the force-stop
        // clicking further down runs for every event type.
        if (event != null
                && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            String pkg = event.getPackageName().toString();
            String className = event.getClassName() != null ? event.getClassName().toString() : "";

            if (!isTransientOverlayOrIme(pkg)) {
                // The launcher's own windows do not count as foreground while its control panel or
                // recent-apps overlay is showing, or when the window class is under
                // android.widget.
                boolean isControlPanel = pkg.equals(getPackageName()) && (ControlPanelOverlay.isShowing() || RecentAppsOverlay.isShowing() || className.startsWith("android.widget."));
                if (!isControlPanel) {
                    lastForegroundAppPackage = pkg;
                    if (!pkg.equals(getPackageName())) {
                        lastExternalForegroundPackage = pkg;
                    }
                }
                // Game detection runs for every non-transient window, the launcher's own included
                // (never a game), so key filtering comes back on when leaving a game.
                foregroundIsGame = isGameOrEmulatorPackage(this, pkg);
                setKeyFilteringEnabled(!foregroundIsGame);
            }

            // Recent-app usage and the media session poll run for every window change, overlays
            // included.
            RecentAppsOverlay.recordAppUsed(this, pkg);
            MediaWatchService.pollActiveSessionsAsync(this);

            // While caffeine is on, a screensaver window (one hard-coded package, or a class name
            // containing Somnambulator or DreamService) re-takes the wake lock and is dismissed
            // with BACK.
            if (isCaffeineEnabled(this)
                    && ("com.google.android.backdrop".equals(pkg)
                    || className.contains("Somnambulator")
                    || className.contains("DreamService"))) {
                ensureCaffeineWakeLock(getApplicationContext(), true);
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }

            // When ButtonMapper's home setting is on and a system launcher comes to front, this
            // launcher's home is opened instead. For one hard-coded launcher package only its
            // HomeActivity counts, so its other screens stay usable.
            if (ButtonMapper.isHomeFixEnabled(this) && Perms.isAnySystemLauncherPackage(this, pkg)) {
                CharSequence cls = event.getClassName();
                if (!"com.google.android.apps.tv.launcherx".equals(pkg)
                        || (cls != null && cls.toString().contains("HomeActivity"))) {
                    BootReceiver.launchHomeImmediately(this);
                    return;
                }
            }

            // In the first 180 s after boot, and within 60 s of binding, a system launcher
            // appearing also triggers the home launch when launch-on-boot is on.
            if (SystemClock.elapsedRealtime() < 180_000L) {
                long sinceBind = SystemClock.elapsedRealtime() - serviceConnectedElapsedMs;
                if (sinceBind < 60_000L
                        && BootReceiver.isLaunchOnBootEnabled(this)
                        && Perms.isAnySystemLauncherPackage(this, pkg)) {
                    CharSequence cls = event.getClassName();
                    if (!"com.google.android.apps.tv.launcherx".equals(pkg)
                            || (cls != null && cls.toString().contains("HomeActivity"))) {
                        BootReceiver.launchHomeImmediately(this);
                        return;
                    }
                }
            }
        }

        if (current == null) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        try {
            // First the force-stop button, matched by ID substring or an exact localized label. A
            // disabled button means the app is already stopped, so the run moves on. After the
            // click the timeout drops to 1.5 s while the confirmation dialog is awaited.
            if (!clickedStop) {
                AccessibilityNodeInfo btn = findButton(root,
                        "force stop", "force_stop", "forcestop",
                        "zorla durdur", "durdurmaya zorla",
                        "arrêter", "forzar detención",
                        "beenden erzwingen", "强行停止",
                        "אילוץ עצירה", "עצירה בכפייה", "עצירה מאולצת");
                if (btn != null) {
                    if (!btn.isEnabled()) { advance(); return; }
                    btn.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    clickedStop = true;
                    handler.removeCallbacks(timeout);
                    handler.postDelayed(timeout, 1500);
                    return;
                }
            }
            // Then the dialog's confirm button, found by button1 ID, an OK label or a force-stop
            // label. After the click the run waits 250 ms and then moves on.
            if (clickedStop && !clickedOk) {
                AccessibilityNodeInfo btn = findButton(root,
                        "android:id/button1", "ok", "tamam",
                        "force stop", "zorla durdur",
                        "אישור");
                if (btn != null && btn.isEnabled()) {
                    btn.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    clickedOk = true;
                    handler.removeCallbacks(timeout);
                    handler.postDelayed(timeout, 250);
                }
            }
        } finally {
            root.recycle();
        }
    }

    @Override
    public void onInterrupt() {}

    /**
     * Searches depth-first, checking the node before its children. IDs match by substring and text
     * or descriptions by exact equality after lowercasing, so every key must be lowercase. A match
     * climbs to its nearest clickable ancestor; a match with none lets the search go on into the
     * children.
     */
    private static AccessibilityNodeInfo findButton(AccessibilityNodeInfo n, String... keys) {
        if (n == null) return null;
        String vid = n.getViewIdResourceName() != null ? n.getViewIdResourceName().toLowerCase() : "";
        String txt = n.getText() != null ? n.getText().toString().toLowerCase() : "";
        String des = n.getContentDescription() != null ? n.getContentDescription().toString().toLowerCase() : "";
        for (String k : keys) {
            if (vid.contains(k) || txt.equals(k) || des.equals(k)) {
                AccessibilityNodeInfo cur = n;
                while (cur != null) {
                    if (cur.isClickable()) return cur;
                    cur = cur.getParent();
                }
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo r = findButton(n.getChild(i), keys);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Kablosuz hata ayıklama eşleme ekranından okunan kod, adres ve port.
     */
    static final class PairingScreenScan {
        /**
         * Empty strings and zero ports mean "not found"; isPairingDialog records whether
         * pairing-dialog markers were seen.
         */
        String pairCode = "";
        String pairHost = "";
        int pairPort = 0;
        String connectHost = "";
        int connectPort = 0;
        boolean isPairingDialog = false;
    }

    static PairingScreenScan scanWirelessPairingScreen() {
        PowerService svc = instance;
        if (svc == null) return null;
        // On API 33 and later the node cache is cleared once, so the walk reads current text;
        // older releases refresh each node during the walk.
        if (Build.VERSION.SDK_INT >= 33) {
            try { svc.clearCache(); } catch (Throwable ignored) { }
        }
        PairingScreenScan scan = new PairingScreenScan();
        String selfPkg = svc.getPackageName();
        final List<AccessibilityNodeInfo> roots = new ArrayList<>();
        try {
            // Collects the active window root and every window root, so the active window may be
            // walked twice; the first match wins for the fallback fields, so the repeat changes
            // nothing.
            AccessibilityNodeInfo r = svc.getRootInActiveWindow();
            if (r != null) roots.add(r);
        } catch (Throwable ignored) { }
        try {
            List<AccessibilityWindowInfo> wins
                    = svc.getWindows();
            if (wins != null) for (AccessibilityWindowInfo w : wins) {
                if (w == null) continue;
                try {
                    AccessibilityNodeInfo r = w.getRoot();
                    if (r != null) roots.add(r);
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }

        final String[] fallbackPairCode = { "" };
        final String[] firstConnectHost = { "" };
        final int[] firstConnectPort = { 0 };
        final boolean[] foundAdbSettingsScreen = { false };

        for (AccessibilityNodeInfo r : roots) {
            try { r.refresh(); } catch (Throwable ignored) { }
            try {
                CharSequence cs = r.getPackageName();
                String pkg = cs != null ? cs.toString() : "";
                // The launcher's own windows are skipped. A root from a package whose name
                // contains "settings" or "systemui" marks the scan as coming from a settings
                // screen.
                if (!selfPkg.equals(pkg)) {
                    if (pkg.contains("settings") || pkg.contains("systemui")) {
                        foundAdbSettingsScreen[0] = true;
                    }
                    walkPairingNodes(r, scan, fallbackPairCode, firstConnectHost, firstConnectPort);
                }
            } catch (Throwable ignored) { }
            try { r.recycle(); } catch (Throwable ignored) { }
        }

        // A six-digit code found without its ID is used only if a pairing dialog was seen, or if a
        // settings screen also showed a port, which keeps unrelated numbers out.
        if (scan.pairCode.isEmpty() && !fallbackPairCode[0].isEmpty() &&
                (scan.isPairingDialog || (foundAdbSettingsScreen[0] && (scan.pairPort > 0 || firstConnectPort[0] > 0)))) {
            scan.pairCode = fallbackPairCode[0];
            scan.isPairingDialog = true;
        }

        // An address found without its ID becomes the pairing address when there is a pairing
        // dialog or code, and the connect address when only a settings screen was seen. Example: a
        // fallback code plus an unlabeled node reading host:37000 give pairPort 37000.
        if (scan.pairPort <= 0 && firstConnectPort[0] > 0) {
            if (scan.isPairingDialog || !scan.pairCode.isEmpty()) {
                scan.pairHost = firstConnectHost[0];
                scan.pairPort = firstConnectPort[0];
            } else if (foundAdbSettingsScreen[0]) {
                scan.connectHost = firstConnectHost[0];
                scan.connectPort = firstConnectPort[0];
            }
        }
        return scan;
    }

    private static void walkPairingNodes(AccessibilityNodeInfo n,
                                         PairingScreenScan scan,
                                         String[] fallbackPairCode,
                                         String[] firstConnectHost,
                                         int[] firstConnectPort) {
        if (n == null) return;
        // Below API 33 each node is refreshed here, because the cache-wide clear is only done on
        // later releases.
        if (Build.VERSION.SDK_INT < 33) {
            try { n.refresh(); } catch (Throwable ignored) { }
        }
        String vid = n.getViewIdResourceName() != null
                ? n.getViewIdResourceName().toLowerCase() : "";
        CharSequence cs = n.getText();
        String txt = cs != null ? cs.toString().trim() : "";
        CharSequence ds = n.getContentDescription();
        String des = ds != null ? ds.toString().trim() : "";
        // The text is used when present, else the content description.
        String node = txt.isEmpty() ? des : txt;

        if (vid.endsWith(":id/pairing_code_title") || vid.contains("pairing_code")) {
            scan.isPairingDialog = true;
        }

        if (!node.isEmpty()) {
            // Spaces and dashes are removed before the six-digit test, so "123 456" and "123-456"
            // both give "123456". A node with the pairing_code ID sets the code directly, and
            // otherwise the first six-digit node seen becomes the fallback.
            String compact = node.replace(" ", "").replace("-", "");
            if (vid.endsWith(":id/pairing_code") && P_SIX_DIGITS.matcher(compact).matches()) {
                scan.pairCode = compact;
                scan.isPairingDialog = true;
            } else if (fallbackPairCode[0].isEmpty() && P_SIX_DIGITS.matcher(compact).matches()) {
                fallbackPairCode[0] = compact;
            }

            Matcher m = P_IPV4_PORT.matcher(node);
            if (m.find()) {
                String h = m.group(1);
                int p = 0;
                try { p = Integer.parseInt(m.group(2)); } catch (Throwable ignored) { }
                // Ports outside 1024..65535 are ignored. A node with one of the address IDs sets
                // the pairing host and port directly, and otherwise only the first unlabeled
                // address seen is kept as the fallback.
                if (p >= 1024 && p <= 65535) {
                    if (vid.endsWith(":id/ip_address_port") || vid.endsWith(":id/ip_addr")
                            || vid.endsWith(":id/adb_ip_addr")) {
                        scan.pairHost = h;
                        scan.pairPort = p;
                        scan.isPairingDialog = true;
                    } else if (firstConnectPort[0] <= 0) {
                        firstConnectHost[0] = h;
                        firstConnectPort[0] = p;
                    }
                }
            }
        }
        int childCount = n.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo child = null;
            try {
                child = n.getChild(i);
                if (child != null) {
                    walkPairingNodes(child, scan,
                            fallbackPairCode, firstConnectHost, firstConnectPort);
                }
            } catch (Throwable ignored) { }
            finally {
                // Each child is recycled after its subtree is walked; an exception in one child
                // skips only that subtree.
                if (child != null) {
                    try { child.recycle(); } catch (Throwable ignored) { }
                }
            }
        }
    }
}
