/*
 * Stores per-button remote remappings in a private SharedPreferences file and applies them to
 * incoming key events, with separate actions for single, double and triple presses. Events enter
 * through handleKeyEvent, which first passes through keys it never remaps, then finds the button's
 * targets and counts presses with delayed main-thread runnables before calling executeTarget.
 * Targets are plain strings: fixed overlay or power names, "keycode:" plus a number sent by
 * sendKeyCode, or "app:" plus a package to launch. A chain of dialogs captures a new button, lists
 * its three tap slots and picks a target, saving through setTarget and reopening the slot list
 * after each change. Static volatile fields link the dialogs to the key path: the capture
 * listener, the capture dialog reference, and the last injected key code so that its echo is not
 * remapped.
 */
package com.ralbero.launcher;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ButtonMapper {

    /**
     * Target strings are stored verbatim as preference values, so renaming any of these constants
     * leaves saved mappings that targetLabel shows raw and executeTarget ignores.
     */
    public static final String TARGET_CONTROL_PANEL = "control_panel";
    public static final String TARGET_RECENT_APPS = "recent_apps";
    public static final String TARGET_INPUTS_OVERLAY = "inputs_overlay";
    public static final String TARGET_SEARCH_OVERLAY = "search_overlay";
    /**
     * TARGET_AMBIENT and TARGET_STANDBY are treated identically by targetLabel and executeTarget;
     * the picker only offers TARGET_AMBIENT.
     */
    public static final String TARGET_AMBIENT = "ambient";
    public static final String TARGET_LOCK_SCREEN = "lock_screen";
    public static final String TARGET_POWER_OFF = "power_off";
    public static final String TARGET_STANDBY = "standby";
    /**
     * Prefix for targets that send a key; the rest of the string is parsed as a decimal key code,
     * so "keycode:85" sends key code 85.
     */
    public static final String TARGET_KEYCODE_PREFIX = "keycode:";
    /**
     * Prefix for app targets; the remainder is a package name, turned into a launch intent in
     * executeTarget and into a display label in targetLabel.
     */
    public static final String TARGET_APP_PREFIX = "app:";
    /**
     * Picker-only marker that opens the key-code list; showTargetPickerForKeyTap intercepts it, so
     * it is never saved.
     */
    public static final String TARGET_PICK_KEYCODE = "__pick_keycode__";

    /**
     * Name of the private preferences file that holds every mapping, the order string and the
     * home-key and volume-hold switches.
     */
    private static final String PREFS = "button_mapper";
    /**
     * Comma-separated list of mapped key ids, such as "85,10747989", that keeps buttons in the
     * order they were first mapped.
     */
    private static final String KEY_ORDER = "mapped_keys";

    /**
     * Rows offered by showSendKeyCodePickerDialog, in this order, after the custom entry; that
     * dialog reads the first element of each row as the key code.
     */
    public static final int[][] COMMON_SEND_KEYCODES = {
            { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0 },
            { KeyEvent.KEYCODE_MEDIA_PLAY, 0 },
            { KeyEvent.KEYCODE_MEDIA_PAUSE, 0 },
            { KeyEvent.KEYCODE_MEDIA_STOP, 0 },
            { KeyEvent.KEYCODE_MEDIA_NEXT, 0 },
            { KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0 },
            { KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0 },
            { KeyEvent.KEYCODE_MEDIA_REWIND, 0 },
            { KeyEvent.KEYCODE_VOLUME_MUTE, 0 },
            { KeyEvent.KEYCODE_VOLUME_UP, 0 },
            { KeyEvent.KEYCODE_VOLUME_DOWN, 0 },
            { KeyEvent.KEYCODE_TV_INPUT, 0 },
            { KeyEvent.KEYCODE_GUIDE, 0 },
            { KeyEvent.KEYCODE_INFO, 0 },
            { KeyEvent.KEYCODE_CAPTIONS, 0 },
            { KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, 0 },
            { KeyEvent.KEYCODE_CHANNEL_UP, 0 },
            { KeyEvent.KEYCODE_CHANNEL_DOWN, 0 },
            { KeyEvent.KEYCODE_LAST_CHANNEL, 0 },
            { KeyEvent.KEYCODE_MENU, 0 },
            { KeyEvent.KEYCODE_SETTINGS, 0 },
            { KeyEvent.KEYCODE_SEARCH, 0 },
            { KeyEvent.KEYCODE_BACK, 0 },
            { KeyEvent.KEYCODE_HOME, 0 },
            { KeyEvent.KEYCODE_APP_SWITCH, 0 },
            { KeyEvent.KEYCODE_NOTIFICATION, 0 },
            { KeyEvent.KEYCODE_SLEEP, 0 },
            { KeyEvent.KEYCODE_PROG_RED, 0 },
            { KeyEvent.KEYCODE_PROG_GREEN, 0 },
            { KeyEvent.KEYCODE_PROG_YELLOW, 0 },
            { KeyEvent.KEYCODE_PROG_BLUE, 0 }
    };

    /**
     * Receives the key id of a button pressed while the capture dialog is showing, when the event
     * arrives through handleKeyEvent instead of the dialog's own key listener.
     */
    public interface KeyCaptureListener {
        void onKeyCaptured(int keyId);
    }

    /**
     * Set while the capture dialog is open and cleared on capture, cancel or dismiss; volatile
     * because the key-event path reads it outside the dialog callbacks.
     */
    public static volatile KeyCaptureListener captureListener;
    /**
     * Weak so that this static field does not keep a closed dialog reachable; handleKeyEvent
     * treats a cleared or hidden dialog as a stale capture.
     */
    private static volatile WeakReference<AlertDialog> captureDialogRef;

    /**
     * Last key code sent by sendKeyCode; it starts at -1 so no real event matches before the first
     * send.
     */
    private static volatile int injectedKeyCode = -1;
    /**
     * Uptime of that send; handleKeyEvent ignores the same key code for 600 ms after it.
     */
    private static volatile long injectedKeyTimeMs;

    /**
     * Tap types double as the preference key suffix, so a single tap is stored under "key_<id>_1",
     * and as the press count that triggers each slot.
     */
    public static final int TAP_SINGLE = 1;
    public static final int TAP_DOUBLE = 2;
    public static final int TAP_TRIPLE = 3;
    /**
     * A press must follow the previous one within this many milliseconds to count toward a double
     * or triple tap; each new press restarts the window.
     */
    private static final long MULTI_TAP_WINDOW_MS = 300L;

    /**
     * Deferred tap actions, capture callbacks and home launches are all posted here, so they run
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Presses counted so far per lookup id while a tap window is open; an entry exists only
     * between a first press and its resolution.
     */
    private static final Map<Integer, Integer> pendingTapCounts = new HashMap<>();
    /**
     * The delayed runnable that will resolve each open window, kept so that a further press can
     * cancel it and schedule a new one.
     */
    private static final Map<Integer, Runnable> pendingTapRunnables = new HashMap<>();

    private ButtonMapper() {
    }

    private static final String KEY_VOLUME_HOLD_FIX = "volume_hold_fix";
    private static final String KEY_VOLUME_HOLD_FIX_MODE = "volume_hold_fix_mode";

    /**
     * Stored under KEY_VOLUME_HOLD_FIX_MODE; both the reader and the writer turn any other value
     * into mode 1.
     */
    public static final int VOLUME_FIX_MODE_1 = 1;
    public static final int VOLUME_FIX_MODE_2 = 2;
    public static final int VOLUME_FIX_MODE_3 = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Turns the switch on exactly once: the first call finds no marker and writes the marker
     * together with true, and every later call returns whatever was last stored, so a later
     * opt-out by the user sticks.
     */
    public static boolean isVolumeHoldFixEnabled(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.getBoolean("volume_hold_fix_default_on", false)) {
            p.edit().putBoolean("volume_hold_fix_default_on", true)
                    .putBoolean(KEY_VOLUME_HOLD_FIX, true).apply();
        }
        return p.getBoolean(KEY_VOLUME_HOLD_FIX, true);
    }

    public static void setVolumeHoldFixEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("volume_hold_fix_default_on", true)
                .putBoolean(KEY_VOLUME_HOLD_FIX, enabled).apply();
        // Pushes the new value into the running accessibility service when there is one; otherwise
        // only the stored value changes.
        if (PowerService.instance != null) PowerService.instance.syncVolumeHoldFix();
    }

    public static int getVolumeHoldFixMode(Context context) {
        if (context == null) return VOLUME_FIX_MODE_1;
        // A null context and any stored value other than 2 or 3 both yield mode 1, so a stored 0
        // or 7 reads back as 1.
        int mode = prefs(context).getInt(KEY_VOLUME_HOLD_FIX_MODE, VOLUME_FIX_MODE_1);
        if (mode != VOLUME_FIX_MODE_2 && mode != VOLUME_FIX_MODE_3) return VOLUME_FIX_MODE_1;
        return mode;
    }

    public static void setVolumeHoldFixMode(Context context, int mode) {
        if (context == null) return;
        // Normalizes before saving, so the stored mode is always 1, 2 or 3.
        if (mode != VOLUME_FIX_MODE_2 && mode != VOLUME_FIX_MODE_3) mode = VOLUME_FIX_MODE_1;
        prefs(context).edit().putInt(KEY_VOLUME_HOLD_FIX_MODE, mode).apply();
        if (PowerService.instance != null) PowerService.instance.syncVolumeHoldFix();
    }

    /**
     * Labels the normalized mode, so an unknown stored value is labeled as mode 1.
     */
    public static String getVolumeHoldFixModeLabel(Context context) {
        int m = getVolumeHoldFixMode(context);
        if (m == VOLUME_FIX_MODE_2) {
            return I18n.resourceString(context, R.string.text_mode_2_hy320_projector);
        }
        if (m == VOLUME_FIX_MODE_3) {
            return I18n.resourceString(context, R.string.bm_vol_fix_mode_3);
        }
        return I18n.resourceString(context, R.string.text_mode_1_standard_default);
    }

    /**
     * True when this exact id has a target or when any mapped id shares its key code; with id
     * 10747989 mapped, key code 85 also reports true because extractKeyCode(10747989) is 85.
     */
    public static boolean isKeyCustomMapped(Context context, int keyId) {
        if (hasAnyMapping(context, keyId)) return true;
        int base = extractKeyCode(keyId);
        for (Integer k : getMappedKeys(context)) {
            if (extractKeyCode(k) == base) return true;
        }
        return false;
    }

    private static final String KEY_HOME_FIX = "home_button_fix";

    /**
     * The home-key switch defaults to on when never set, and a null context reads as off.
     */
    public static boolean isHomeFixEnabled(Context context) {
        if (context == null) return false;
        return prefs(context).getBoolean(KEY_HOME_FIX, true);
    }

    public static void setHomeFixEnabled(Context context, boolean enabled) {
        if (context == null) return;
        prefs(context).edit().putBoolean(KEY_HOME_FIX, enabled).apply();
    }

    /**
     * Used both by the home-key interception in handleKeyEvent and as sendKeyCode's fallback for
     * HOME.
     */
    public static void launchHome(Context context) {
        if (context == null) return;
        
        // Overlays are closed first so that home is not left covered by a panel; any failure there
        // is swallowed so the launch still runs.
        try {
            ControlPanelOverlay.dismiss();
            RecentAppsOverlay.dismiss();
            SearchOverlayActivity.dismissActive();
        } catch (Throwable ignored) {}
        
        try {
            // Starts this launcher's MainActivity as a home intent from a context that may not be
            // an activity, hence NEW_TASK; CLEAR_TOP clears activities stacked above an existing
            // instance.
            context.startActivity(new Intent(context, MainActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Throwable ignored) {}
    }

    /**
     * A live service instance settles it at once; otherwise the secure setting that lists enabled
     * accessibility services is searched for this package's PowerService in either its full or its
     * short component form.
     */
    public static boolean isServiceEnabled(Context context) {
        if (PowerService.instance != null)
            return true;
        try {
            String enabled = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null)
                return false;
            String full = context.getPackageName() + "/" + PowerService.class.getName();
            String shortName = context.getPackageName() + "/.PowerService";
            return enabled.contains(full) || enabled.contains(shortName);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Decides whether a press may be recorded as a new button in the capture dialog; key ids are
     * accepted too, because only their key-code part is tested.
     */
    public static boolean isCapturableKey(int keyCode) {
        int base = extractKeyCode(keyCode);
        if (base == 0)
            return false;
        // Navigation and confirm keys are refused so the dialog itself stays operable.
        if (base == KeyEvent.KEYCODE_DPAD_UP
                || base == KeyEvent.KEYCODE_DPAD_DOWN
                || base == KeyEvent.KEYCODE_DPAD_LEFT
                || base == KeyEvent.KEYCODE_DPAD_RIGHT
                || base == KeyEvent.KEYCODE_DPAD_CENTER
                || base == KeyEvent.KEYCODE_ENTER
                || base == KeyEvent.KEYCODE_ESCAPE
                || base == KeyEvent.KEYCODE_NUMPAD_ENTER)
            return false;
        // Home, back and mute are refused, as are volume and power below; handleKeyEvent returns
        // before any lookup for home, back, mute and volume, so a mapping for them would never be
        // used.
        if (base == KeyEvent.KEYCODE_HOME
                || base == KeyEvent.KEYCODE_BACK
                || base == KeyEvent.KEYCODE_VOLUME_MUTE)
            return false;
        if (base == KeyEvent.KEYCODE_VOLUME_UP
                || base == KeyEvent.KEYCODE_VOLUME_DOWN
                || base == KeyEvent.KEYCODE_POWER)
            return false;
        // Zero was rejected above; this line also rejects negative ids.
        return base > 0;
    }

    /**
     * Builds one insertion-ordered set in two passes: ids from the saved order string come first,
     * then ids found in any "key_" preference entry, so a mapping with no order entry still
     * appears once, at the end.
     */
    public static List<Integer> getMappedKeys(Context context) {
        SharedPreferences p = prefs(context);
        Set<Integer> keys = new LinkedHashSet<>();
        String raw = p.getString(KEY_ORDER, "");
        if (!raw.isEmpty()) {
            for (String s : raw.split(",")) {
                try {
                    int kc = Integer.parseInt(s.trim());
                    // Ids whose three slots are all empty are dropped even when the order string
                    // still lists them.
                    if (hasAnyMapping(context, kc))
                        keys.add(kc);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            String k = e.getKey();
            // Only non-empty string values are considered, which excludes the boolean and integer
            // settings kept in the same file.
            if (k.startsWith("key_") && e.getValue() instanceof String) {
                String v = (String) e.getValue();
                if (v == null || v.isEmpty())
                    continue;
                // Strips the "key_" prefix and any tap suffix, so both "key_85" and "key_85_2"
                // yield 85; a malformed number is skipped.
                String num = k.substring(4);
                int us = num.indexOf('_');
                if (us > 0)
                    num = num.substring(0, us);
                try {
                    int kc = Integer.parseInt(num);
                    if (hasAnyMapping(context, kc))
                        keys.add(kc);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * Ordered as getMappedKeys returns the keys, with each value taken from keySummaryLabel.
     */
    public static Map<Integer, String> getMappings(Context context) {
        Map<Integer, String> result = new LinkedHashMap<>();
        for (Integer kc : getMappedKeys(context)) {
            result.put(kc, keySummaryLabel(context, kc));
        }
        return result;
    }

    /**
     * A key counts as mapped when any of its three slots is non-empty, including the unsuffixed
     * single-tap value.
     */
    public static boolean hasAnyMapping(Context context, int keyId) {
        return !getTarget(context, keyId, TAP_SINGLE).isEmpty()
                || !getTarget(context, keyId, TAP_DOUBLE).isEmpty()
                || !getTarget(context, keyId, TAP_TRIPLE).isEmpty();
    }

    public static String getTarget(Context context, int keyId) {
        return getTarget(context, keyId, TAP_SINGLE);
    }

    /**
     * A single tap reads the suffixed "key_<id>_1" first and falls back to the unsuffixed
     * "key_<id>"; other tap types have only the suffixed form. Every path returns "" rather than
     * null when nothing is stored.
     */
    public static String getTarget(Context context, int keyId, int tapType) {
        SharedPreferences p = prefs(context);
        if (tapType == TAP_SINGLE) {
            String t = p.getString("key_" + keyId + "_1", null);
            if (t != null) return t;
            String legacy = p.getString("key_" + keyId, "");
            return legacy != null ? legacy : "";
        }
        String suffix = "key_" + keyId + "_" + tapType;
        String v = p.getString(suffix, "");
        return v != null ? v : "";
    }

    public static void setMapping(Context context, int keyId, String target) {
        setTarget(context, keyId, TAP_SINGLE, target);
    }

    /**
     * Reads the current key list before editing so the order survives, then writes or removes the
     * slot and rewrites the order string; a null or blank target clears the slot.
     */
    public static void setTarget(Context context, int keyId, int tapType, String target) {
        List<Integer> keys = getMappedKeys(context);
        SharedPreferences.Editor ed = prefs(context).edit();
        String t = target == null ? "" : target.trim();
        if (t.isEmpty()) {
            ed.remove("key_" + keyId + "_" + tapType);
            if (tapType == TAP_SINGLE)
                ed.remove("key_" + keyId);
        } else {
            // A single tap is kept in both forms and cleared from both above, so getTarget's
            // fallback to the unsuffixed key never brings back a value the user removed.
            ed.putString("key_" + keyId + "_" + tapType, t);
            if (tapType == TAP_SINGLE)
                ed.putString("key_" + keyId, t);
            // New keys go to the end of the order, so they are listed after existing buttons.
            if (!keys.contains(keyId))
                keys.add(keyId);
        }
        // apply updates the in-memory preferences immediately, which lets the hasAnyMapping check
        // below see this edit.
        ed.apply();
        // Clearing the last remaining slot also drops the key from the order string.
        if (!hasAnyMapping(context, keyId))
            keys.remove(Integer.valueOf(keyId));
        saveOrder(context, keys);
    }

    /**
     * Removes all four stored forms at once; leaving any of them would let the "key_" scan in
     * getMappedKeys find the key again.
     */
    public static void removeMapping(Context context, int keyId) {
        List<Integer> keys = getMappedKeys(context);
        keys.remove(Integer.valueOf(keyId));
        SharedPreferences.Editor ed = prefs(context).edit();
        ed.remove("key_" + keyId);
        ed.remove("key_" + keyId + "_1");
        ed.remove("key_" + keyId + "_2");
        ed.remove("key_" + keyId + "_3");
        ed.apply();
        saveOrder(context, keys);
    }

    /**
     * Wipes every mapping and the order string but restores the home-key and volume-hold switches
     * and the default-on marker; the volume-hold mode is not restored, so it reads back as mode 1.
     */
    public static void clearAll(Context context) {
        // Read before clear() discards them; this call may itself write the marker first.
        boolean volFix = isVolumeHoldFixEnabled(context);
        boolean homeFix = isHomeFixEnabled(context);
        prefs(context).edit().clear()
                .putBoolean(KEY_VOLUME_HOLD_FIX, volFix)
                .putBoolean("volume_hold_fix_default_on", true)
                .putBoolean(KEY_HOME_FIX, homeFix)
                .apply();
        // Also closes any open tap window, so no deferred action outlives the wipe.
        cancelPendingTaps();
    }

    /**
     * Called after a wipe and whenever key handling throws, so a half-counted press sequence
     * cannot fire later.
     */
    public static void cancelPendingTaps() {
        try {
            for (Runnable r : pendingTapRunnables.values()) {
                MAIN.removeCallbacks(r);
            }
        } catch (Throwable ignored) {
        }
        pendingTapRunnables.clear();
        pendingTapCounts.clear();
    }

    /**
     * Joins the ids as decimal numbers with commas, so [85, 10747989] becomes "85,10747989"; an
     * empty list stores "".
     */
    private static void saveOrder(Context context, List<Integer> keys) {
        StringBuilder sb = new StringBuilder();
        for (Integer k : keys) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(k);
        }
        prefs(context).edit().putString(KEY_ORDER, sb.toString()).apply();
    }

    /**
     * Unknown tap types fall back to a bare count such as "4x".
     */
    public static String tapTypeLabel(Context context, int tapType) {
        switch (tapType) {
            case TAP_SINGLE: return I18n.resourceString(context, R.string.text_single_tap_1x);
            case TAP_DOUBLE: return I18n.resourceString(context, R.string.text_double_tap_2x);
            case TAP_TRIPLE: return I18n.resourceString(context, R.string.text_triple_tap_3x);
            default: return tapType + "x";
        }
    }

    /**
     * Lists only the non-empty slots, so a key with single and triple set gives "1x: <label>  ·
     * 3x: <label>", and a key with no slot gets the localized none text.
     */
    public static String keySummaryLabel(Context context, int keyId) {
        String t1 = getTarget(context, keyId, TAP_SINGLE);
        String t2 = getTarget(context, keyId, TAP_DOUBLE);
        String t3 = getTarget(context, keyId, TAP_TRIPLE);
        List<String> parts = new ArrayList<>();
        if (!t1.isEmpty()) parts.add("1x: " + targetLabel(context, t1));
        if (!t2.isEmpty()) parts.add("2x: " + targetLabel(context, t2));
        if (!t3.isEmpty()) parts.add("3x: " + targetLabel(context, t3));
        if (parts.isEmpty()) return I18n.resourceString(context, R.string.text_none);
        if (parts.size() == 1 && !t1.isEmpty() && t2.isEmpty() && t3.isEmpty()) {
            return "1x: " + targetLabel(context, t1);
        }
        return TextUtils.join("  ·  ", parts);
    }

    /**
     * Splits the id back into key code and scan code; known key codes get a localized name, and
     * every other code gets its system constant name and number.
     */
    public static String keyLabel(Context context, int keyId) {
        int kc = extractKeyCode(keyId);
        int sc = extractScanCode(keyId);

        // For this key code, two specific scan codes get labels of their own; any other scan code
        // on it goes through the switch below.
        if (kc == 602) {
            if (sc == 757) return I18n.resourceString(context, R.string.text_sources_input_602_scan_757);
            if (sc == 641) return I18n.resourceString(context, R.string.text_settings_602_scan_641);
        }

        String name;
        switch (kc) {
            case KeyEvent.KEYCODE_MENU:
                name = I18n.resourceString(context, R.string.text_menu_button);
                break;
            case KeyEvent.KEYCODE_TV_INPUT:
                name = I18n.resourceString(context, R.string.text_tv_input_source);
                break;
            case KeyEvent.KEYCODE_INFO:
                name = I18n.resourceString(context, R.string.text_info_button);
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                name = I18n.resourceString(context, R.string.text_channel_up);
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                name = I18n.resourceString(context, R.string.text_channel_down);
                break;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                name = I18n.resourceString(context, R.string.text_last_channel);
                break;
            case KeyEvent.KEYCODE_CAPTIONS:
                name = I18n.resourceString(context, R.string.text_subtitles_cc);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                name = I18n.resourceString(context, R.string.text_play);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                name = I18n.resourceString(context, R.string.text_pause);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                name = I18n.resourceString(context, R.string.text_play_pause);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                name = I18n.resourceString(context, R.string.text_rewind);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                name = I18n.resourceString(context, R.string.text_fast_forward);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                name = I18n.resourceString(context, R.string.text_stop);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                name = I18n.resourceString(context, R.string.text_next_track);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                name = I18n.resourceString(context, R.string.text_previous_track);
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                name = I18n.resourceString(context, R.string.text_record_button);
                break;
            case KeyEvent.KEYCODE_GUIDE:
                name = I18n.resourceString(context, R.string.text_guide_button);
                break;
            case KeyEvent.KEYCODE_DVR:
                name = "DVR";
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                name = I18n.resourceString(context, R.string.text_red_button);
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                name = I18n.resourceString(context, R.string.text_green_button);
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                name = I18n.resourceString(context, R.string.text_yellow_button);
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                name = I18n.resourceString(context, R.string.text_blue_button);
                break;
            case KeyEvent.KEYCODE_BOOKMARK:
                name = I18n.resourceString(context, R.string.text_bookmark_favorite);
                break;
            case KeyEvent.KEYCODE_SEARCH:
                name = I18n.resourceString(context, R.string.text_search_button);
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                name = I18n.resourceString(context, R.string.text_settings_button);
                break;
            default:
                // keyCodeToString gives names such as "KEYCODE_BUTTON_1", shown as "BUTTON 1";
                // this branch always appends the number, plus the scan code when there is one.
                String codeName = KeyEvent.keyCodeToString(kc);
                if (codeName != null && codeName.startsWith("KEYCODE_"))
                    codeName = codeName.substring(8).replace('_', ' ');
                if (sc > 0)
                    return codeName + " (#" + kc + " · Scan " + sc + ")";
                return codeName + " (#" + kc + ")";
        }

        // Show the scan code only when another mapped button shares this key code
        if (sc > 0 && context != null) {
            // Walks the whole mapped list, which reads every preference; the bare name is returned
            // when no other mapped id shares the key code or the context is null.
            for (Integer other : getMappedKeys(context)) {
                if (other != keyId && extractKeyCode(other) == kc) {
                    return name + " (Scan " + sc + ")";
                }
            }
        }
        return name;
    }

    /**
     * Turns a stored target into display text: fixed targets get localized names, keycode targets
     * the name of the key, and app targets the installed app's label; anything unparseable or
     * unknown is shown as the raw string.
     */
    public static String targetLabel(Context context, String target) {
        if (target == null || target.isEmpty())
            return I18n.resourceString(context, R.string.text_none);
        if (TARGET_CONTROL_PANEL.equals(target))
            return I18n.resourceString(context, R.string.text_control_panel);
        if (TARGET_RECENT_APPS.equals(target))
            return I18n.resourceString(context, R.string.text_recent_apps_switcher);
        if (TARGET_INPUTS_OVERLAY.equals(target))
            return I18n.resourceString(context, R.string.text_bm_inputs_overlay);
        if (TARGET_SEARCH_OVERLAY.equals(target))
            return I18n.resourceString(context, R.string.bm_search_overlay);
        if (TARGET_AMBIENT.equals(target) || TARGET_STANDBY.equals(target))
            return I18n.resourceString(context, R.string.text_ambient_mode_standby);
        if (TARGET_LOCK_SCREEN.equals(target))
            return I18n.resourceString(context, R.string.text_lock_screen);
        if (TARGET_POWER_OFF.equals(target))
            return I18n.resourceString(context, R.string.text_power_off_screen_off);
        if (target.startsWith(TARGET_KEYCODE_PREFIX)) {
            try {
                int kc = Integer.parseInt(target.substring(TARGET_KEYCODE_PREFIX.length()).trim());
                // "keycode:85" reads as the key text followed by sendKeyCodeName(85).
                return I18n.resourceString(context, R.string.text_key) + sendKeyCodeName(context, kc);
            } catch (Exception e) {
                return target;
            }
        }
        if (target.startsWith(TARGET_APP_PREFIX)) {
            String pkg = target.substring(TARGET_APP_PREFIX.length());
            try {
                PackageManager pm = context.getPackageManager();
                return pm.getApplicationLabel(
                        pm.getApplicationInfo(pkg, 0)).toString();
            } catch (Exception e) {
                // A package that cannot be resolved is shown by its package name.
                return pkg;
            }
        }
        return target;
    }

    /**
     * A few keys get dedicated strings; every other code reuses keyLabel and appends its number in
     * parentheses unless keyLabel already ends with it.
     */
    public static String sendKeyCodeName(Context context, int kc) {
        switch (kc) {
            case KeyEvent.KEYCODE_HOME:
                return I18n.resourceString(context, R.string.text_home_3);
            case KeyEvent.KEYCODE_BACK:
                return I18n.resourceString(context, R.string.text_back_4);
            case KeyEvent.KEYCODE_APP_SWITCH:
                return I18n.resourceString(context, R.string.text_app_switch_recents_187);
            case KeyEvent.KEYCODE_NOTIFICATION:
                return I18n.resourceString(context, R.string.text_notifications_83);
            case KeyEvent.KEYCODE_VOLUME_UP:
                return I18n.resourceString(context, R.string.text_volume_up_24);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return I18n.resourceString(context, R.string.text_volume_down_25);
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return I18n.resourceString(context, R.string.text_mute_unmute_164);
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                return I18n.resourceString(context, R.string.text_audio_track_222);
            case KeyEvent.KEYCODE_SLEEP:
                return I18n.resourceString(context, R.string.text_sleep_standby_223);
            default:
                String label = keyLabel(context, kc);
                return label.endsWith("(#" + kc + ")") ? label : label + " (" + kc + ")";
        }
    }

    /**
     * Any failure inside cancels open tap windows and returns false, so the event reaches the
     * system unchanged.
     */
    public static boolean handleKeyEvent(Context context, KeyEvent event) {
        try {
            return handleKeyEventInner(context, event);
        } catch (Throwable ignored) {
            cancelPendingTaps();
            return false;
        }
    }

    /**
     * Returns true to consume the event and false to hand it back. The checks run in a fixed
     * order: injected echo, ambient and screen-off swallowing, keys that are never remapped, home,
     * the capture dialog, and finally the mapping lookup.
     */
    private static boolean handleKeyEventInner(Context context, KeyEvent event) {
        if (event == null || context == null)
            return false;
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Let a key we just injected ourselves pass through untouched
        if (keyCode == injectedKeyCode && SystemClock.uptimeMillis() - injectedKeyTimeMs < 600L) {
            // Only the code within 600 ms of a send is matched, so a key mapped to send its own
            // code is not caught again by its own mapping.
            return false;
        }
        
        // While the ambient showcase is resumed, every key is swallowed for 600 ms after entering
        // it and passed through afterwards, so no mapping runs in that state.
        if (MainActivity.activeInstance != null && MainActivity.activeInstance.resumed && MainActivity.activeInstance.ambientShowcase) {
            return SystemClock.uptimeMillis() - MainActivity.activeInstance.ambientEnterTime <= 600L;
        }
        // The same rule applies to the screen-off view, timed from when it was entered.
        if (ControlPanelOverlay.isScreenOffShowing()) {
            return SystemClock.uptimeMillis() - ControlPanelOverlay.getScreenOffEnterTime() <= 600L;
        }

        // Gamepad buttons always pass through.
        if (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE)
            return false;

        // Back, confirm, escape and mute keys are never remapped.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            return false;

        // Arrow and volume keys are never remapped either; this test comes before the scan-code id
        // is built, so no scan-code mapping can override it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            return false;

        // With the home-key switch on, every home event is consumed and only the first down
        // launches this launcher's home; with the switch off, the system handles home.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (!isHomeFixEnabled(context)) return false;
            if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                final Context ctx = context.getApplicationContext();
                MAIN.post(() -> launchHome(ctx));
            }
            return true;
        }

        // Key code 85 with scan code 164 gives id 10747989; a missing or out-of-range scan code
        // gives plain 85.
        int keyId = makeKeyId(keyCode, event.getScanCode());

        KeyCaptureListener cap = captureListener;
        // While capture is armed and its dialog is showing, capturable keys are consumed and
        // reported once on the first down; other keys pass through so the dialog can still be
        // navigated.
        if (cap != null) {
            AlertDialog d = captureDialogRef != null ? captureDialogRef.get() : null;
            if (d != null && d.isShowing()) {
                if (isCapturableKey(keyCode)) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                        MAIN.post(() -> cap.onKeyCaptured(keyId));
                    return true;
                }
                return false;
            }
            // The listener outlived its dialog, so it is cleared and the press is handled as a
            // normal key.
            captureListener = null;
            captureDialogRef = null;
        }

        // Prefer a mapping bound to this exact scan code, else the plain key code
        int lookupId = keyId;
        // A button mapped with its scan code wins; otherwise the plain key code is looked up, so a
        // mapping stored under 85 serves every button that reports key code 85 and has no
        // scan-code mapping of its own.
        if (!hasAnyMapping(context, lookupId)) {
            lookupId = keyCode;
        }
        String a1 = getTarget(context, lookupId, TAP_SINGLE);
        String a2 = getTarget(context, lookupId, TAP_DOUBLE);
        String a3 = getTarget(context, lookupId, TAP_TRIPLE);
        // Unmapped keys return false and reach the system untouched.
        if (a1.isEmpty() && a2.isEmpty() && a3.isEmpty())
            return false;

        // Only the first down of a press counts toward taps; repeats and the up event do nothing
        // here.
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            final Context ctx = context.getApplicationContext();
            // The highest mapped slot sets how many presses to wait for; with only the single tap
            // set, maxTap is 1 and every press fires at once with no delay.
            int maxTap = a3.isEmpty() ? (a2.isEmpty() ? TAP_SINGLE : TAP_DOUBLE) : TAP_TRIPLE;

            // A new press inside the window cancels the pending resolution before counting.
            Runnable prev = pendingTapRunnables.remove(lookupId);
            if (prev != null) MAIN.removeCallbacks(prev);

            // The count continues from the open window, so a second press inside 300 ms counts 2.
            int tapCount = pendingTapCounts.containsKey(lookupId)
                    ? pendingTapCounts.get(lookupId) + 1 : 1;

            // Reaching the highest mapped slot fires at once; with single and double set, a second
            // press inside 300 ms runs the double target with no wait.
            if (tapCount >= maxTap) {
                pendingTapCounts.remove(lookupId);
                String target = getTargetForTapOrFallback(context, lookupId, tapCount);
                if (!target.isEmpty())
                    MAIN.post(() -> executeTarget(ctx, target));
            } else {
                // Wait for further taps before running the action
                pendingTapCounts.put(lookupId, tapCount);
                final int keyRef = lookupId;
                // Runs 300 ms after the last press if no further press arrives, using the number
                // of presses counted; one press with single and double set runs the single target.
                Runnable r = () -> {
                    pendingTapRunnables.remove(keyRef);
                    Integer savedCount = pendingTapCounts.remove(keyRef);
                    // Prefers the stored count, falling back to the count captured when this
                    // runnable was scheduled.
                    int actual = savedCount != null ? savedCount : tapCount;
                    // Empty slots fall back, so two presses with only single and triple set
                    // resolve to the single target.
                    String resolved = getTargetForTapOrFallback(ctx, keyRef, actual);
                    if (!resolved.isEmpty())
                        executeTarget(ctx, resolved);
                };
                pendingTapRunnables.put(keyRef, r);
                MAIN.postDelayed(r, MULTI_TAP_WINDOW_MS);
            }
        }
        // Mapped keys are consumed on every event, including repeats and the up event, so the
        // original key never leaks through.
        return true;
    }

    /**
     * Resolves an empty slot downward: triple falls back to double and then single, while double
     * falls back to single only; the result is "" only when all of those are empty.
     */
    private static String getTargetForTapOrFallback(Context context, int keyId, int tapType) {
        String t = getTarget(context, keyId, tapType);
        if (!t.isEmpty()) return t;
        if (tapType == TAP_TRIPLE) {
            t = getTarget(context, keyId, TAP_DOUBLE);
            if (!t.isEmpty()) return t;
        }
        return getTarget(context, keyId, TAP_SINGLE);
    }

    /**
     * Control panel and recents each close the other before toggling, search toggles without
     * closing anything, and ambient, lock, power-off and app targets close every overlay first.
     * Unknown strings do nothing.
     */
    public static void executeTarget(Context context, String target) {
        if (target == null || target.isEmpty())
            return;
        if (TARGET_CONTROL_PANEL.equals(target)) {
            RecentAppsOverlay.dismiss();
            ControlPanelOverlay.toggle(context);
            return;
        }
        if (TARGET_RECENT_APPS.equals(target)) {
            ControlPanelOverlay.dismiss();
            RecentAppsOverlay.toggle(context);
            return;
        }
        if (TARGET_INPUTS_OVERLAY.equals(target)) {
            RecentAppsOverlay.dismiss();
            SearchOverlayActivity.dismissActive();
            ControlPanelOverlay.toggleInputsOverlay(context);
            return;
        }
        if (TARGET_SEARCH_OVERLAY.equals(target)) {
            ControlPanelOverlay.toggleSearchOverlay(context);
            return;
        }
        if (TARGET_AMBIENT.equals(target) || TARGET_STANDBY.equals(target)) {
            ControlPanelOverlay.dismiss();
            RecentAppsOverlay.dismiss();
            SearchOverlayActivity.dismissActive();
            ControlPanelOverlay.startAmbientMode(context);
            return;
        }
        if (TARGET_LOCK_SCREEN.equals(target)) {
            ControlPanelOverlay.dismiss();
            RecentAppsOverlay.dismiss();
            SearchOverlayActivity.dismissActive();
            MainActivity.triggerLockScreen(context);
            return;
        }
        if (TARGET_POWER_OFF.equals(target)) {
            ControlPanelOverlay.dismiss();
            RecentAppsOverlay.dismiss();
            SearchOverlayActivity.dismissActive();
            SleepReceiver.sleepNow(context);
            return;
        }
        if (target.startsWith(TARGET_KEYCODE_PREFIX)) {
            try {
                // A non-numeric code is ignored, and sendKeyCode itself ignores codes of zero or
                // less.
                int kc = Integer.parseInt(target.substring(TARGET_KEYCODE_PREFIX.length()).trim());
                sendKeyCode(context, kc);
            } catch (Exception ignored) {
            }
            return;
        }
        if (target.startsWith(TARGET_APP_PREFIX)) {
            ControlPanelOverlay.dismiss();
            RecentAppsOverlay.dismiss();
            SearchOverlayActivity.dismissActive();
            String pkg = target.substring(TARGET_APP_PREFIX.length());
            // Usage is recorded before the launch intent is resolved, even if the package turns
            // out to have none.
            RecentAppsOverlay.recordAppUsed(context, pkg);
            PackageManager pm = context.getPackageManager();
            // A TV launcher entry is preferred, with the regular launcher entry as fallback; a
            // package with neither is not started.
            Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (launch == null)
                launch = pm.getLaunchIntentForPackage(pkg);
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    context.startActivity(launch);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * All dialogs here share the device default alert theme.
     */
    private static AlertDialog.Builder themedDialog(Activity activity, String title) {
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title);
    }

    /**
     * Opens the capture dialog, which has two ways to receive the pressed button: its own key
     * listener when the dialog gets the event, and captureListener when the event arrives through
     * handleKeyEvent. Either way the listener is cleared, the dialog closes and the per-key menu
     * opens.
     */
    public static void showCaptureAndConfigureDialog(final Activity activity, final Runnable onDone) {
        // A one-element holder, because the listener below is created before the dialog it must
        // close.
        final AlertDialog[] holder = new AlertDialog[1];
        captureListener = keyId -> activity.runOnUiThread(() -> {
            captureListener = null;
            // Dismisses only if the dialog is still showing, because the other capture path may
            // already have closed it.
            if (holder[0] != null && holder[0].isShowing()) {
                try {
                    holder[0].dismiss();
                } catch (Exception ignored) {
                }
            }
            // Inside SettingsActivity the key opens that activity's submenu; anywhere else the
            // configure dialog is shown.
            if (activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).openButtonKeySubMenu(keyId);
            } else {
                showConfigureKeyDialog(activity, keyId, onDone);
            }
        });
        // Every way the dialog can close clears captureListener, so handleKeyEvent stops consuming
        // keys for capture.
        AlertDialog dialog = themedDialog(activity, I18n.resourceString(activity, R.string.text_add_new_button_to_remap_e322f7))
                .setMessage(I18n.resourceString(activity, R.string.text_press_the_button_on_your_remote_that_you))
                .setNegativeButton(I18n.resourceString(activity, R.string.text_cancel), (di, w) -> captureListener = null)
                .setOnCancelListener(di -> captureListener = null)
                .setOnDismissListener(di -> {
                    captureListener = null;
                    captureDialogRef = null;
                })
                .create();
        holder[0] = dialog;
        // Published for handleKeyEvent, which captures only while this dialog is showing.
        captureDialogRef = new WeakReference<>(dialog);
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Back and escape close the dialog on release and are consumed on both down and up, so
            // the dialog's default back handling does not run.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    captureListener = null;
                    d.dismiss();
                }
                return true;
            }
            // A capturable key is taken on its first down; its repeats and its up are consumed so
            // they reach nothing else.
            if (isCapturableKey(keyCode)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    int keyId = makeKeyId(keyCode, event.getScanCode());
                    captureListener = null;
                    d.dismiss();
                    if (activity instanceof SettingsActivity) {
                        ((SettingsActivity) activity).openButtonKeySubMenu(keyId);
                    } else {
                        showConfigureKeyDialog(activity, keyId, onDone);
                    }
                }
                return true;
            }
            return false;
        });
        dialog.show();
    }

    /**
     * Shows one row per tap slot with its current target, then Done, then Remove only when a slot
     * is set; the row index alone picks the action.
     */
    public static void showConfigureKeyDialog(final Activity activity, final int keyId, final Runnable onDone) {
        String label = keyLabel(activity, keyId);
        String t1 = getTarget(activity, keyId, TAP_SINGLE);
        String t2 = getTarget(activity, keyId, TAP_DOUBLE);
        String t3 = getTarget(activity, keyId, TAP_TRIPLE);
        boolean hasAny = !t1.isEmpty() || !t2.isEmpty() || !t3.isEmpty();

        List<String> items = new ArrayList<>();
        items.add(tapTypeLabel(activity, TAP_SINGLE) + ":  " + targetLabel(activity, t1));
        items.add(tapTypeLabel(activity, TAP_DOUBLE) + ":  " + targetLabel(activity, t2));
        items.add(tapTypeLabel(activity, TAP_TRIPLE) + ":  " + targetLabel(activity, t3));
        items.add("✓  " + I18n.resourceString(activity, R.string.text_done));
        if (hasAny) {
            items.add("🗑  " + I18n.resourceString(activity, R.string.text_remove_button_remap));
        }

        themedDialog(activity, label)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    if (which == 0) {
                        showTargetPickerForKeyTap(activity, keyId, TAP_SINGLE, onDone);
                    } else if (which == 1) {
                        showTargetPickerForKeyTap(activity, keyId, TAP_DOUBLE, onDone);
                    } else if (which == 2) {
                        showTargetPickerForKeyTap(activity, keyId, TAP_TRIPLE, onDone);
                    } else if (which == 3) {
                        // Done only notifies the caller, because each slot was already saved by
                        // its own picker.
                        if (onDone != null) onDone.run();
                    } else if (which == 4) {
                        // The label was computed before removal, so the toast still names the key.
                        removeMapping(activity, keyId);
                        if (onDone != null) onDone.run();
                        Toast.makeText(activity, removedMappingMessage(activity, label), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(I18n.resourceString(activity, R.string.text_close), (d, w) -> {
                    if (onDone != null) onDone.run();
                })
                .show();
    }

    /**
     * An empty label selects a message with no placeholder; otherwise the label fills the format
     * argument.
     */
    static String removedMappingMessage(Context context, String keyLabel) {
        String label = String.valueOf(keyLabel);
        if (label.isEmpty()) {
            return I18n.resourceString(context, R.string.button_remap_removed_empty);
        }
        return I18n.resourceString(context, R.string.button_remap_removed, label);
    }

    /**
     * Builds two parallel lists, display rows and target strings, so the clicked index selects the
     * target. Fixed actions come first, then a clear row only when the slot is set, then the
     * installed apps.
     */
    public static void showTargetPickerForKeyTap(final Activity activity, final int keyId,
                                                   final int tapType, final Runnable onDone) {
        String label = keyLabel(activity, keyId);
        String tapLabel = tapTypeLabel(activity, tapType);
        String currentTarget = getTarget(activity, keyId, tapType);

        List<String> items = new ArrayList<>();
        List<String> targets = new ArrayList<>();

        items.add("🎛  " + I18n.resourceString(activity, R.string.text_control_panel_overlay));
        targets.add(TARGET_CONTROL_PANEL);
        items.add("🗂  " + I18n.resourceString(activity, R.string.text_recent_apps_switcher_overlay));
        targets.add(TARGET_RECENT_APPS);
        items.add("📺  " + I18n.resourceString(activity, R.string.text_bm_inputs_overlay));
        targets.add(TARGET_INPUTS_OVERLAY);
        items.add("🔍  " + I18n.resourceString(activity, R.string.bm_search_overlay));
        targets.add(TARGET_SEARCH_OVERLAY);
        items.add("🌙  " + I18n.resourceString(activity, R.string.text_ambient_mode_standby));
        targets.add(TARGET_AMBIENT);
        items.add("⏻  " + I18n.resourceString(activity, R.string.text_power_off_screen_off));
        targets.add(TARGET_POWER_OFF);
        items.add("⌨  " + I18n.resourceString(activity, R.string.text_send_key_code_566257));
        targets.add(TARGET_PICK_KEYCODE);

        if (!currentTarget.isEmpty()) {
            items.add("🚫  " + I18n.resourceString(activity, R.string.text_none_clear_action));
            targets.add("");
        }

        PackageManager pm = activity.getPackageManager();
        Set<String> seen = new HashSet<>();
        List<String[]> appList = new ArrayList<>();
        // TV launcher entries are queried before regular ones and the first label found wins for
        // each package; this launcher's own package is left out.
        String[] categories = { Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER };
        for (String category : categories) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
                if (ri.activityInfo == null)
                    continue;
                String pkg = ri.activityInfo.packageName;
                if (pkg.equals(activity.getPackageName()) || seen.contains(pkg))
                    continue;
                seen.add(pkg);
                appList.add(new String[] { ri.loadLabel(pm).toString(), TARGET_APP_PREFIX + pkg });
            }
        }
        // Apps are sorted case-insensitively by label and placed after the fixed rows, which keep
        // their order.
        Collections.sort(appList, (a, b) -> a[0].compareToIgnoreCase(b[0]));
        for (String[] app : appList) {
            items.add(app[0]);
            targets.add(app[1]);
        }

        themedDialog(activity, label + " · " + tapLabel)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    String selected = targets.get(which);
                    // The key-code row opens a second picker instead of saving; its completion
                    // notifies the caller and reopens the slot list.
                    if (TARGET_PICK_KEYCODE.equals(selected)) {
                        showSendKeyCodePickerDialog(activity, keyId, tapType, () -> {
                            if (onDone != null) onDone.run();
                            showConfigureKeyDialog(activity, keyId, onDone);
                        });
                        return;
                    }
                    // The clear row carries "", which makes setTarget remove the slot.
                    setTarget(activity, keyId, tapType, selected);
                    if (onDone != null) onDone.run();
                    // Reopens the slot list so the new target shows at once.
                    showConfigureKeyDialog(activity, keyId, onDone);
                })
                .setNegativeButton(I18n.resourceString(activity, R.string.text_back), (d, w) -> {
                    showConfigureKeyDialog(activity, keyId, onDone);
                })
                .show();
    }

    /**
     * The first row is a custom entry coded -1 that opens a number dialog; every other row saves
     * its key code directly and then runs onComplete.
     */
    public static void showSendKeyCodePickerDialog(final Activity activity, final int keyId,
                                                     final int tapType, final Runnable onComplete) {
        List<String> names = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        names.add("🔢  " + I18n.resourceString(activity, R.string.text_custom_key_code_enter_number));
        codes.add(-1);
        for (int[] kc : COMMON_SEND_KEYCODES) {
            names.add(sendKeyCodeName(activity, kc[0]));
            codes.add(kc[0]);
        }
        themedDialog(activity, I18n.resourceString(activity, R.string.text_send_key_code_fb16e1))
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    int code = codes.get(which);
                    if (code == -1) {
                        showCustomKeyCodeInputDialog(activity, keyId, tapType, onComplete);
                    } else {
                        // Saved as "keycode:<n>"; cancelling this dialog closes it without
                        // reopening the slot list.
                        setTarget(activity, keyId, tapType, TARGET_KEYCODE_PREFIX + code);
                        if (onComplete != null) onComplete.run();
                    }
                })
                .setNegativeButton(I18n.resourceString(activity, R.string.text_cancel), null)
                .show();
    }

    /**
     * Accepts only a positive integer; empty, non-numeric or zero input closes the dialog without
     * saving and without calling onComplete.
     */
    public static void showCustomKeyCodeInputDialog(final Activity activity, final int keyId,
                                                      final int tapType, final Runnable onComplete) {
        final android.widget.EditText input = new android.widget.EditText(activity);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint(I18n.resourceString(activity, R.string.text_e_g_85_play_pause_164_mute_178_tv_input));
        android.widget.FrameLayout box = new android.widget.FrameLayout(activity);
        // 16 scaled units of padding on the sides and half that on top.
        int pad = Math.round(16 * Ui.unit(activity));
        box.setPaddingRelative(pad, pad / 2, pad, 0);
        box.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(I18n.resourceString(activity, R.string.text_enter_android_key_code))
                .setView(box)
                .setPositiveButton(I18n.resourceString(activity, R.string.text_save), (d, w) -> {
                    try {
                        int code = Integer.parseInt(input.getText().toString().trim());
                        if (code > 0) {
                            setTarget(activity, keyId, tapType, TARGET_KEYCODE_PREFIX + code);
                            if (onComplete != null) onComplete.run();
                        }
                    } catch (Exception ignored) {}
                })
                .setNegativeButton(I18n.resourceString(activity, R.string.text_cancel), null)
                .show();
        Ui.setupDialogEditText(input, dialog);
        input.requestFocus();
    }

    /**
     * Tries the most direct route first: accessibility global actions for navigation keys,
     * AudioManager for volume and media keys, and otherwise a synthetic key press on a background
     * thread with local ADB and in-app fallbacks.
     */
    public static void sendKeyCode(Context context, int keyCode) {
        if (context == null || keyCode <= 0)
            return;
        // Recorded before any route is tried, so handleKeyEvent lets the resulting event through
        // instead of remapping it.
        injectedKeyCode = keyCode;
        injectedKeyTimeMs = SystemClock.uptimeMillis();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back and notifications fall through to key injection when the global action
                // fails, while home and recents fall back to in-app equivalents.
                if (PowerService.sendGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK))
                    return;
                break;
            case KeyEvent.KEYCODE_HOME:
                if (PowerService.sendGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME))
                    return;
                launchHome(context);
                return;
            case KeyEvent.KEYCODE_APP_SWITCH:
                if (PowerService.sendGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS))
                    return;
                RecentAppsOverlay.toggle(context);
                return;
            case KeyEvent.KEYCODE_NOTIFICATION:
                if (PowerService.sendGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS))
                    return;
                break;
            case KeyEvent.KEYCODE_SLEEP:
                // Sleep is handled in-app only and never injected.
                SleepReceiver.sleepNow(context);
                return;
        }
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Volume changes apply to the music stream and show the system volume UI.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    return;
                }
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    return;
                }
                if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE,
                            AudioManager.FLAG_SHOW_UI);
                    return;
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                        || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        || keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                        || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD
                        || keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK
                        || keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                    long now = SystemClock.uptimeMillis();
                    // A down and an up with the same timestamps make one complete press for the
                    // system's media key handling.
                    am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
                    am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK
                            || keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                        // These are also injected below
                    } else {
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // The application context is captured for the background thread and its main-thread
        // fallbacks.
        final Context keyCtx = context.getApplicationContext();
        // The synchronous Instrumentation call runs on its own named thread rather than on the
        // caller's.
        new Thread(() -> {
            boolean instrumentationWorked = false;
            try {
                // Any throwable here counts as failure and selects the fallbacks below.
                new Instrumentation().sendKeyDownUpSync(keyCode);
                instrumentationWorked = true;
            } catch (Throwable ignored) {}
            if (!instrumentationWorked) {
                // ADB is used only when its port was reachable and pairing is done; otherwise only
                // settings, TV input and search have in-app substitutes, and other keys are
                // dropped.
                if (LocalAdb.portReachable && LocalAdb.isPaired(keyCtx)) {
                    LocalAdb.sendKeyEventViaAdbAsync(keyCtx, keyCode);
                } else {
                    MAIN.post(() -> {
                        try {
                            if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
                                keyCtx.startActivity(
                                        new Intent(Settings.ACTION_SETTINGS)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } else if (keyCode == KeyEvent.KEYCODE_TV_INPUT) {
                                ControlPanelOverlay.openInputs(keyCtx, null);
                            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                ControlPanelOverlay.showSearchOverlay(keyCtx);
                            }
                        } catch (Throwable ignored2) {}
                    });
                }
            }
        }, "btn-send-keycode").start();
    }

    /**
     * Positive ids keep their low 16 bits, so 10747989 gives 85; zero and negative values are
     * returned unchanged.
     */
    public static int extractKeyCode(int keyId) {
        return keyId > 0 ? (keyId & 0xFFFF) : keyId;
    }

    /**
     * Takes bits 16 and up, so 10747989 gives 164; non-positive ids have no scan code.
     */
    public static int extractScanCode(int keyId) {
        return keyId > 0 ? ((keyId >>> 16) & 0xFFFF) : 0;
    }

    // Key code in the low 16 bits, scan code (if any) in the high bits
    public static int makeKeyId(int keyCode, int scanCode) {
        // Non-positive key codes pass through unchanged and never carry a scan code.
        if (keyCode <= 0) return keyCode;

        // Scan codes above 32767 are dropped, so the id stays a plain key code.
        if (scanCode <= 0 || scanCode > Short.MAX_VALUE)
            return keyCode & 0xFFFF;
        // The scan code is kept to 15 bits, so bit 31 stays clear and the id stays positive, which
        // extractKeyCode and extractScanCode rely on.
        return (keyCode & 0xFFFF) | ((scanCode & 0x7FFF) << 16);
    }
}
