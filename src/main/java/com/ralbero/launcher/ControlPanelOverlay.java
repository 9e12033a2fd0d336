/*
 * The control panel that shows over any app: a row of tiles (search, inputs, ambient, audio,
 * power and sleep timer, close background apps, weather, button mapper, settings, and the
 * activities the user added) in a window of its own. From the key path it is called with an
 * application context, so its windows go through the bound PowerService as accessibility
 * overlays, else as application overlays. Also the black screen-off cover and the inputs list.
 */
package com.ralbero.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds at most one panel sheet, one inputs list and one screen-off cover, each as the root view
 * returned by addWindow in a static field; a null field means that window is not shown, including
 * when adding it failed.
 */
final class ControlPanelOverlay {
    private ControlPanelOverlay() {
    }

    /**
     * Sleep timer choices in minutes, each passed as is to SleepReceiver.setTimer; 0 is labelled
     * as off.
     */
    private static final int[] SLEEP_CHOICES = {0, 15, 30, 60, 90};

    /**
     * The main panel or the power sheet, whichever showSheet added last; both share this field, so
     * opening one closes the other.
     */
    private static View panel;
    private static View screenOff;
    /**
     * Uptime in milliseconds when the cover was last added; lifting the cover does not reset it.
     */
    private static long screenOffEnterTime;

    /**
     * Holds this class's settings: the blur flag and the added activities under "cp_activities".
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    /** Whether the panels blur what is behind them; a setting. */
    static boolean isBlurryBgMode(Context c) {
        return prefs(c).getBoolean("cp_blurry_bg", false);
    }

    static void setBlurryBgMode(Context c, boolean on) {
        prefs(c).edit().putBoolean("cp_blurry_bg", on).apply();
    }

    // --- Overlay windows, shared with RecentAppsOverlay ---------------------------------------

    /** The bound service's window context when there is one, else the application. */
    static Context windowContext(Context c) {
        // Read on each call, so windows use the service only while PowerService.instance is set.
        PowerService svc = PowerService.instance;
        return svc != null ? svc : c.getApplicationContext();
    }

    /**
     * Adds v as a focusable full-screen window over other apps; back (up) runs onBack. The
     * window's root sees back first, wherever focus is inside v.
     */
    static View addWindow(Context c, View v, Runnable onBack) {
        Context ctx = windowContext(c);
        // The accessibility overlay type goes with the service's context and the application
        // overlay type with any other, so the type always follows the context whose WindowManager
        // adds the window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                ctx instanceof PowerService ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Blur behind needs API 31; the radius scales with Ui.unit, e.g. a unit of 1.5 gives
        // round(63.0) = 63 px.
        if (isBlurryBgMode(ctx) && android.os.Build.VERSION.SDK_INT >= 31) {
            lp.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            lp.setBlurBehindRadius(Math.round(42 * Ui.unit(ctx)));
        }
        // Lets v take focus even in touch mode, so keys reach the views inside it.
        v.setFocusableInTouchMode(true);
        FrameLayout root = new FrameLayout(ctx) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Back is handled here before v sees it: both down and up are consumed and only
                // the up runs onBack, so one press closes once; other keys dispatch normally.
                if (e.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
                if (e.getAction() == KeyEvent.ACTION_UP) onBack.run();
                return true;
            }
        };
        // The window's root is this wrapper, not v, so removeWindow must be handed the returned
        // view.
        root.addView(v);
        // Any RuntimeException from adding the window yields null, which callers treat as not
        // shown.
        try {
            ctx.getSystemService(WindowManager.class).addView(root, lp);
        } catch (RuntimeException e) {
            return null;
        }
        return root;
    }

    static void removeWindow(View v) {
        if (v == null) return;
        try {
            // Removes through the view's own context, which is the ctx the root was built with and
            // added through.
            v.getContext().getSystemService(WindowManager.class).removeViewImmediate(v);
        } catch (RuntimeException ignored) {
            // Already gone.
        }
    }

    static TextView tile(Context c, String text, View.OnClickListener click) {
        float u = Ui.unit(c);
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        // Pixel sizes scale with Ui.unit, as do padding and corner radius below.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * u);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Math.round(18 * u), Math.round(14 * u), Math.round(18 * u), Math.round(14 * u));
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x33FFFFFF);
        normal.setCornerRadius(14 * u);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFFFFFFFF);
        focused.setCornerRadius(14 * u);
        // The focused state is added first because the first matching state wins; the empty state
        // set matches any state, so added earlier it would hide the focus look.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[]{}, normal);
        t.setBackground(bg);
        // Text turns black while focused so it stays readable on the white focused background.
        t.setOnFocusChangeListener((v, has) -> t.setTextColor(has ? 0xFF000000 : 0xFFFFFFFF));
        t.setOnClickListener(click);
        return t;
    }

    /** A dim full-screen frame holding a title and a wrapping row of tiles. */
    static View sheet(Context c, String title, List<TextView> tiles, boolean vertical) {
        float u = Ui.unit(c);
        FrameLayout frame = new FrameLayout(c);
        // With blur on, the dim is lighter since the blur already softens what is behind.
        frame.setBackgroundColor(isBlurryBgMode(c) ? 0x66000000 : 0xCC000000);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        if (title != null) {
            TextView head = new TextView(c);
            head.setText(title);
            head.setTextColor(0xFFFFFFFF);
            head.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * u);
            head.setPadding(0, 0, 0, Math.round(16 * u));
            box.addView(head);
        }
        LinearLayout row = null;
        for (int i = 0; i < tiles.size(); i++) {
            // Horizontal sheets start a new row at every sixth tile, e.g. 10 tiles give rows of 6
            // and 4; vertical sheets put all tiles in one column.
            if (row == null || (!vertical && i % 6 == 0)) {
                row = new LinearLayout(c);
                row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                box.addView(row);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    vertical ? Math.round(420 * u) : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Math.round(6 * u), Math.round(6 * u), Math.round(6 * u), Math.round(6 * u));
            row.addView(tiles.get(i), lp);
        }
        frame.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Focus starts on the first tile so D-pad navigation has a starting point.
        if (!tiles.isEmpty()) tiles.get(0).requestFocus();
        return frame;
    }

    // --- The panel ----------------------------------------------------------------------------

    static boolean isShowing() {
        return panel != null;
    }

    static void toggle(Context c) {
        if (isShowing()) dismiss();
        else show(c);
    }

    static void dismiss() {
        removeWindow(panel);
        panel = null;
    }

    private static void showSheet(Context c, String title, List<TextView> tiles, boolean vertical) {
        // Closes the previous sheet first, so replacing the panel with the power sheet never
        // leaves two windows.
        dismiss();
        // Tiles and sheet are built with the window context the window is added through; back
        // dismisses.
        panel = addWindow(c, sheet(windowContext(c), title, tiles, vertical), ControlPanelOverlay::dismiss);
    }

    static void show(Context c) {
        // Every tile and click handler below uses this same context, so later sheets go through
        // the same window owner.
        Context ctx = windowContext(c);
        List<TextView> tiles = new ArrayList<>();
        tiles.add(tile(ctx, "\uD83D\uDD0D  " + I18n.resourceString(ctx, R.string.control_item_search), v -> showSearchOverlay(ctx)));
        // The inputs tile appears only when Inputs.showButton allows it.
        if (Inputs.showButton(ctx)) {
            tiles.add(tile(ctx, "\uD83D\uDCFA  " + I18n.resourceString(ctx, R.string.control_item_inputs), v -> openInputs(ctx, null)));
        }
        tiles.add(tile(ctx, "\uD83C\uDF19  " + I18n.resourceString(ctx, R.string.control_item_ambient), v -> startAmbientMode(ctx)));
        // The label is read once when the panel is built; audio rebuilds the panel to refresh it.
        tiles.add(tile(ctx, "\uD83C\uDFB5  " + audioLabel(ctx), v -> audio(ctx)));
        tiles.add(tile(ctx, "\u23FB  " + I18n.resourceString(ctx, R.string.control_item_power), v -> showPower(ctx)));
        tiles.add(tile(ctx, "\uD83E\uDDF9  " + I18n.resourceString(ctx, R.string.control_item_memory), v -> closeBackgroundApps(ctx)));
        tiles.add(tile(ctx, "\u26C5  " + I18n.resourceString(ctx, R.string.control_item_weather_panel), v -> {
            dismiss();
            Suggestions.start(ctx, new Intent(ctx, MainActivity.class).putExtra("panel", "weather")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }));
        tiles.add(tile(ctx, "\uD83C\uDF9B  " + I18n.resourceString(ctx, R.string.control_item_mapper), v -> openSettings(ctx, "buttons")));
        tiles.add(tile(ctx, "\u2699  " + I18n.resourceString(ctx, R.string.control_item_settings), v -> openSettings(ctx, null)));
        // Each added activity becomes a tile with its saved label that launches its package and
        // class as a new task.
        for (String[] a : activities(ctx)) {
            tiles.add(tile(ctx, "\u2B50  " + a[2], v -> {
                dismiss();
                Suggestions.start(ctx, new Intent().setComponent(new ComponentName(a[0], a[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }));
        }
        // The main panel is the horizontal layout, wrapping at six tiles per row.
        showSheet(ctx, null, tiles, false);
    }

    private static void openSettings(Context c, String menu) {
        dismiss();
        Intent i = new Intent(c, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "menu" extra is set only for a named menu such as "buttons" or "listener".
        if (menu != null) i.putExtra("menu", menu);
        Suggestions.start(c, i);
    }

    /** The audio tile: what plays now, or the tile's name. */
    private static String audioLabel(Context c) {
        String title = MediaWatchService.playingTitle();
        // An empty or missing title falls back to the tile's name; otherwise the glyph shows pause
        // while playing and play when not.
        return TextUtils.isEmpty(title) ? I18n.resourceString(c, R.string.control_item_audio)
                : (MediaWatchService.isPlaying() ? "\u23F8  " : "\u25B6  ") + title;
    }

    /** Play/pause of the session that plays; without notification access, asks for it. */
    private static void audio(Context c) {
        // Without notification access, play/pause cannot run, so settings open at the "listener"
        // menu instead.
        if (!MediaWatchService.granted(c)) {
            openSettings(c, "listener");
            return;
        }
        MediaWatchService.playPause(c);
        // Rebuilds the panel so the audio tile shows the new play or pause state.
        show(c);
    }

    /** Screen off now, the sleep timer choices, and the system power dialog. */
    private static void showPower(Context c) {
        List<TextView> tiles = new ArrayList<>();
        tiles.add(tile(c, I18n.resourceString(c, R.string.text_screen_off), v -> {
            dismiss();
            showScreenOff(c);
        }));
        // Each tile captures its own minutes; after setting the timer the sheet is rebuilt so its
        // title shows the time left.
        for (int minutes : SLEEP_CHOICES) {
            String label = minutes == 0 ? I18n.resourceString(c, R.string.status_off)
                    : minutes + " " + I18n.resourceString(c, R.string.text_min_938b57);
            tiles.add(tile(c, "\u23F2  " + label, v -> {
                SleepReceiver.setTimer(c, minutes);
                showPower(c);
            }));
        }
        tiles.add(tile(c, I18n.resourceString(c, R.string.text_power_off_screen_off), v -> {
            dismiss();
            PowerService.showPowerDialog();
        }));
        // The title gets the minutes left only while the timer runs, that is, left > 0.
        int left = SleepReceiver.timerLeft(c);
        String title = I18n.resourceString(c, R.string.text_sleep_timer_3ba051)
                + (left > 0 ? "  \u00B7  " + I18n.resourceString(c, R.string.message_sleep_off_in_minutes, left) : "");
        showSheet(c, title, tiles, true);
    }

    /** Force-stops the recent apps other than the one in front, then says how many. */
    private static void closeBackgroundApps(Context c) {
        // Closes the panel before stopping apps so the panel is not part of what the user sees
        // change.
        dismiss();
        String front = PowerService.getTopApplicationWindowPackage(c);
        // Copies the recents list so removing the front package leaves the source list untouched.
        List<String> pkgs = new ArrayList<>(RecentAppsOverlay.recents(c));
        pkgs.remove(front);
        // Counted before stopping, so the toast reports how many were asked to stop, not how many
        // stopped.
        int n = pkgs.size();
        // With no bound service the packages also go to LocalAdb; PowerService.forceStop is called
        // in both cases and its callback shows the toast.
        if (PowerService.instance == null) LocalAdb.forceStopPackagesAsync(c, pkgs);
        PowerService.forceStop(c, pkgs, () -> Toast.makeText(c,
                I18n.resourceQuantityString(c, R.plurals.message_closed_apps, n, n), Toast.LENGTH_SHORT).show());
    }

    // --- Search, inputs, ambient ---------------------------------------------------------------

    static void toggleSearchOverlay(Context c) {
        // Pressing the same key again closes an open search overlay instead of opening a second
        // one.
        if (SearchOverlayActivity.isShowing()) SearchOverlayActivity.dismissActive();
        else showSearchOverlay(c);
    }

    static void showSearchOverlay(Context c) {
        dismiss();
        RecentAppsOverlay.dismiss();
        MainActivity home = MainActivity.activeInstance;
        // A backdrop for the search blur is handed over only while the home activity is resumed.
        if (home != null && home.resumed) SearchOverlayActivity.pendingBackdropBlur = home.glassSource.get();
        Suggestions.start(c, new Intent(c, SearchOverlayActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Kept apart from panel, so the inputs list has its own toggle; opening it still closes the
     * panel.
     */
    private static View inputsPanel;

    static void toggleInputsOverlay(Context c) {
        if (inputsPanel != null) {
            removeWindow(inputsPanel);
            inputsPanel = null;
        } else {
            openInputs(c, null);
        }
    }

    /** The inputs (Inputs.list when inputs is null) as tiles; centre switches to one. */
    static void openInputs(Context c, List<Inputs.Input> inputs) {
        dismiss();
        // Removes any previous inputs window so reopening replaces it rather than stacking.
        removeWindow(inputsPanel);
        Context ctx = windowContext(c);
        List<Inputs.Input> list = inputs != null ? inputs : Inputs.list(ctx);
        List<TextView> tiles = new ArrayList<>();
        // Shared by each tile and by back, so every way out clears the field as well as the
        // window.
        Runnable close = () -> {
            removeWindow(inputsPanel);
            inputsPanel = null;
        };
        for (Inputs.Input in : list) {
            tiles.add(tile(ctx, Inputs.glyph(in) + "  " + in.label, v -> {
                close.run();
                // A failed switch shows a toast; the list is already closed at that point.
                if (!Inputs.open(ctx, in)) {
                    Toast.makeText(ctx, I18n.resourceString(ctx, R.string.message_cannot_switch_input), Toast.LENGTH_SHORT).show();
                }
            }));
        }
        // An empty list still gets one tile that closes it, so the sheet always has something to
        // focus.
        if (tiles.isEmpty()) tiles.add(tile(ctx, I18n.resourceString(ctx, R.string.text_none), v -> close.run()));
        inputsPanel = addWindow(ctx, sheet(ctx, I18n.resourceString(ctx, R.string.text_inputs), tiles, true), close);
    }

    static boolean isInputsShowing() {
        return inputsPanel != null;
    }

    /** The home's ambient showcase. */
    static void startAmbientMode(Context c) {
        dismiss();
        RecentAppsOverlay.dismiss();
        Suggestions.start(c, new Intent(c, MainActivity.class).putExtra("ambient", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    // --- Screen off ---------------------------------------------------------------------------

    /** A black cover over everything that any key lifts; false when it cannot be shown. */
    static boolean showScreenOff(Context c) {
        // Already covered: reports success without adding a second cover.
        if (screenOff != null) return true;
        View black = new View(windowContext(c));
        black.setBackgroundColor(0xFF000000);
        black.setKeepScreenOn(false);
        // Back on the cover goes through addWindow's handler; other keys reach the key listener
        // below.
        screenOff = addWindow(c, black, ControlPanelOverlay::liftScreenOff);
        if (screenOff == null) return false;
        // Consumes every key and lifts the cover on its up action, so no key reaches the app
        // underneath.
        black.setOnKeyListener((v, keyCode, e) -> {
            if (e.getAction() == KeyEvent.ACTION_UP) liftScreenOff();
            return true;
        });
        black.requestFocus();
        // Recorded only after the cover was added, so a failed add leaves the previous time.
        screenOffEnterTime = SystemClock.uptimeMillis();
        return true;
    }

    static void liftScreenOff() {
        removeWindow(screenOff);
        screenOff = null;
    }

    static boolean isScreenOffShowing() {
        return screenOff != null;
    }

    static long getScreenOffEnterTime() {
        return screenOffEnterTime;
    }

    // --- Activities the user added as tiles -----------------------------------------------------

    /** Each added activity as {package, class, label}, in the order they were added. */
    static List<String[]> activities(Context c) {
        List<String[]> out = new ArrayList<>();
        String saved = prefs(c).getString("cp_activities", "");
        // An empty setting yields one empty line with one part, which is skipped; String.split
        // drops trailing empty parts, so a line with an empty label has two parts and is dropped
        // too.
        for (String line : saved.split("\n")) {
            String[] parts = line.split("\t");
            if (parts.length == 3) out.add(parts);
        }
        return out;
    }

    static void addActivity(Context c, String pkg, String cls, String label) {
        // Removing any entry for the same package and class first makes re-adding move it to the
        // end with the new label.
        removeActivity(c, pkg, cls);
        // Reads the setting again after removeActivity; apply updates the in-memory preferences at
        // once, so this read sees the removal.
        List<String> lines = new ArrayList<>(Arrays.asList(prefs(c).getString("cp_activities", "").split("\n")));
        // Drops the empty line that splitting an empty setting yields.
        lines.removeIf(String::isEmpty);
        // Tabs and newlines in the label become spaces so the line keeps its three tab-separated
        // parts.
        lines.add(pkg + "\t" + cls + "\t" + label.replace('\t', ' ').replace('\n', ' '));
        prefs(c).edit().putString("cp_activities", TextUtils.join("\n", lines)).apply();
    }

    static void removeActivity(Context c, String pkg, String cls) {
        List<String> lines = new ArrayList<>();
        for (String[] a : activities(c)) {
            // Rebuilds the list from the parsed entries, so lines activities drops as malformed
            // are gone after any removal.
            if (!(a[0].equals(pkg) && a[1].equals(cls))) lines.add(TextUtils.join("\t", a));
        }
        prefs(c).edit().putString("cp_activities", TextUtils.join("\n", lines)).apply();
    }
}
