/*
 * Shows the search panel in a full-screen translucent activity and gives it everything it needs
 * through the inner OverlayHost: screen metrics, a blurred backdrop, the app map and input list,
 * and callbacks for launching apps and moving to other screens. onCreate first picks a backdrop
 * bitmap, then loads apps and inputs, builds the panel and fades it in. Query and voice extras are
 * applied only after the first layout pass. A static weak reference to the newest instance lets
 * other code ask whether the overlay is up or close it. Every close path goes through the closing
 * flag, so the panel is released and finish is called once per close request.
 */
package com.ralbero.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the SearchPanel in its own translucent activity window, so it can be opened
 * over any app by just starting the activity.
 */
public class SearchOverlayActivity extends Activity {

    /**
     * Main-looper handler given to the panel and used for the delayed control-panel open. Nothing
     * here removes its callbacks, so a delayed post still runs after the activity has finished.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    SearchPanel search;

    /**
     * Pixel size from Ui.screen, read once in onCreate and served to the panel by OverlayHost.
     */
    int screenW, screenH;
    /**
     * Also scales the system blur radius below.
     */
    float unit;

    /** Most recently created instance, used by isShowing() and dismissActive(). */
    private static WeakReference<SearchOverlayActivity> activeRef;
    /** True while an overlay instance is alive and not finishing. */
    public static boolean isShowing() {
        // activeRef is set in onCreate and cleared in onDestroy only while it still points at that
        // instance, so an older instance being destroyed never wipes a newer one's reference.
        SearchOverlayActivity a = activeRef != null ? activeRef.get() : null;
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }
    /** Close the open overlay (if any) instantly, no animation. */
    public static void dismissActive() {
        SearchOverlayActivity a = activeRef != null ? activeRef.get() : null;
        // Finishing is posted to the UI thread so callers on any thread can use this.
        // finishImmediate also returns early if a close has already started.
        if (a != null && !a.isFinishing() && !a.isDestroyed()) a.runOnUiThread(a::finishImmediate);
    }

    // blurred backdrop bitmap shown behind the panel (null when none is available)
    Bitmap backdropBlur;
    /**
     * Wraps backdropBlur so the panel gets null once the bitmap is recycled. It is assigned in
     * onCreate before the panel is built.
     */
    MainActivity.LiquidGlass.Backdrop glassSource;
    /**
     * Insertion order is kept; on a cold scan, leanback launcher apps come first.
     */
    Map<String, MainActivity.AppEntry> apps = new LinkedHashMap<>();
    List<Inputs.Input> inputs = new ArrayList<>();
    /** One-shot blurred backdrop handed off right before the activity is started. Read and cleared in onCreate. */
    static volatile Bitmap pendingBackdropBlur;
    /**
     * Set by the first call to finishOverlay or finishImmediate. It blocks a second
     * release/finish, and it stops the deferred focus and intent handling from touching a closing
     * panel.
     */
    boolean closing;

    @Override protected void attachBaseContext(Context b) { super.attachBaseContext(I18n.wrap(b)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // no window transition animation; the panel fades itself in
        overridePendingTransition(0, 0);
        // Registered first, so isShowing already reports true for the rest of creation.
        activeRef = new WeakReference<>(this);
        // translucent themed window
        if (getWindow() != null) {
            // A transparent background with no dimming lets the app underneath show through until
            // the panel's own backdrop covers it.
            getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x00000000));
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
            // leave the IME state unchanged and do not resize or pan the window for it
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // Ui.screen fills screenW and screenH, and Ui.unit fills unit; OverlayHost later reads all
        // three.
        Point p = Ui.screen(this); screenW = p.x; screenH = p.y; unit = Ui.unit(this);

        // Backdrop source, best-case first:
        //  1) the one-shot bitmap handed off through pendingBackdropBlur (consumed once);
        //  2) else the live, resumed MainActivity's glass source bitmap.
        Bitmap pending = pendingBackdropBlur;
        // Cleared before the checks, so one handed-off bitmap is used by at most one overlay, even
        // if it turns out to be recycled.
        pendingBackdropBlur = null;
        if (pending != null && !pending.isRecycled()) {
            backdropBlur = pending;
        } else if (MainActivity.activeInstance != null && MainActivity.activeInstance.resumed && MainActivity.activeInstance.glassSource != null) {
            // Borrowed only while the launcher is resumed. This class only references the bitmap
            // and never recycles it.
            Bitmap g = MainActivity.activeInstance.glassSource.get();
            if (g != null && !g.isRecycled()) backdropBlur = g;
        }
        // Blurry mode without a backdrop bitmap: ask the system to blur what is behind the window (API 31+).
        if (ControlPanelOverlay.isBlurryBgMode(this)) {
            // The system blur is requested only when no bitmap exists, because addBackdrop draws
            // any bitmap over the whole window anyway.
            if (backdropBlur == null && android.os.Build.VERSION.SDK_INT >= 31 && getWindow() != null) {
                try {
                    // Any failure is swallowed; the window then shows only the 0x88000000 dim
                    // layer that addBackdrop adds.
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    // Example: unit 1.5 gives a radius of round(63.0) = 63 px.
                    android.view.WindowManager.LayoutParams wlp = getWindow().getAttributes();
                    wlp.setBlurBehindRadius(Math.round(42f * unit)); // scales with the screen unit
                    getWindow().setAttributes(wlp);
                } catch (Throwable ignored) {}
            }
        }
        // Reads backdropBlur on every call rather than capturing it, so the recycled check is
        // always current.
        glassSource = new MainActivity.LiquidGlass.Backdrop() { public Bitmap get() { Bitmap b = backdropBlur; return (b != null && !b.isRecycled()) ? b : null; } };

        // load apps + inputs
        loadAppsAndInputs();

        // OverlayHost only returns this activity's fields, so apps, inputs, metrics and
        // glassSource must all be set before the panel is constructed and can query them.
        search = new SearchPanel(this, new OverlayHost());
        // keep the panel laid out left-to-right
        I18n.keepLtr(this, search.layer);
        setContentView(search.layer);
        // Starts invisible and fades in over 190 ms, which replaces the window animation disabled
        // above.
        search.layer.setAlpha(0f);
        search.layer.animate().alpha(1f).setDuration(190).start();
        // Posted so focus and the extras run after the first layout. It re-checks closing because
        // the overlay may be dismissed before the post runs.
        search.layer.post(() -> { if (search != null && !closing) { search.firstKey().requestFocus(); handleIntentExtras(getIntent()); } });
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent calls return this newest intent. Extras apply at once
        // here because the panel already exists.
        setIntent(i);
        if (search != null && !closing) handleIntentExtras(i);
    }

    /** Pre-fill the query / auto-start voice input from the intent extras. */
    private void handleIntentExtras(Intent i) {
        // Runs from the onCreate post or from onNewIntent, and does nothing once the panel has
        // been released.
        if (i == null || search == null) return;
        String q = i.getStringExtra("q");
        // An empty or missing q leaves the current query alone. Example: q="news" with voice=true
        // sets the query, focuses the mic if there is one, then starts listening.
        if (q != null && !q.isEmpty()) search.setQuery(q);
        if (i.getBooleanExtra("voice", false)) {
            if (search.mic != null) search.mic.requestFocus();
            search.listen();
        }
    }

    private void loadAppsAndInputs() {
        // Reuse the already-running launcher's in-memory scan when available;
        // otherwise fall back to a fresh query so the overlay still works on a cold start.
        MainActivity host = MainActivity.activeInstance;
        // Shallow copies: this overlay gets its own map and list, but the AppEntry objects are
        // shared with the launcher.
        if (host != null && host.all != null && !host.all.isEmpty()) {
            apps = new LinkedHashMap<>(host.all);
            inputs = host.inputs != null ? new ArrayList<>(host.inputs) : Inputs.list(this);
            return;
        }
        apps = new LinkedHashMap<>();
        try {
            PackageManager pm = getPackageManager();
            String self = getPackageName();
            // Leanback is queried first, so an app listed in both categories keeps its leanback
            // entry. containsKey skips the second match, and this app's own package is excluded.
            for (String cat : new String[]{"android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER"}) {
                List<ResolveInfo> res = pm.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory(cat), 0);
                if (res == null) continue;
                for (ResolveInfo r : res) {
                    if (r.activityInfo == null) continue;
                    String pkg = r.activityInfo.packageName;
                    if (pkg == null || pkg.equals(self) || apps.containsKey(pkg)) continue;
                    // Prefers the leanback launch intent; a package with neither launch intent is
                    // left out.
                    Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
                    if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
                    if (launch == null) continue;
                    MainActivity.AppEntry e = new MainActivity.AppEntry();
                    e.key = pkg; e.pkg = pkg;
                    CharSequence lab = r.loadLabel(pm);
                    // An empty or missing label falls back to the package name, e.g.
                    // "com.example.app".
                    e.defaultLabel = (lab != null && lab.length() > 0) ? lab.toString() : pkg;
                    e.label = MainActivity.getCustomAppName(this, e.key, e.pkg, e.defaultLabel);
                    // A failed icon or banner load leaves that field as the entry had it, and the
                    // scan goes on.
                    try { e.icon = r.activityInfo.loadIcon(pm); } catch (Throwable ignored) {}
                    try { e.banner = r.activityInfo.loadBanner(pm); } catch (Throwable ignored) {}
                    e.launch = launch;
                    apps.put(pkg, e);
                }
            }
        } catch (Throwable ignored) {}
        // Inputs become an empty list if Inputs.list throws.
        try { inputs = Inputs.list(this); } catch (Throwable ignored) { inputs = new ArrayList<>(); }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // navigation key sound
        MainActivity.navSound(this, e);
        if (search != null && search.dispatch(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    /**
     * Back uses the fade-out path instead of the default immediate finish.
     */
    @Override public void onBackPressed() { finishOverlay(); }

    // ─── results routed back to the search panel ────────────────────────────
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a REQ_VOICE result with RESULT_OK reaches the panel; cancelled or other results are
        // dropped.
        if (req == SearchPanel.REQ_VOICE && res == RESULT_OK && search != null) search.onVoice(data);
    }
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        // An empty grants array, as from an interrupted request, counts as denied.
        if (req == SearchPanel.REQ_MIC && search != null)
            search.onMicPermission(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
    }

    void finishOverlay() {
        if (closing) return;
        closing = true;
        // The panel is held in a local so the end action releases this exact panel after the 150
        // ms fade.
        SearchPanel panel = search;
        if (panel != null) {
            panel.hideSoftKeyboard(); // hide the soft keyboard before fading out
            panel.layer.animate().alpha(0f).setDuration(150).withEndAction(() -> {
                panel.release(); search = null;
                // The zero transition after finish suppresses the exit animation, since the fade
                // has already hidden the panel.
                finish(); overridePendingTransition(0, 0);
            }).start();
        } else {
            finish(); overridePendingTransition(0, 0);
        }
    }

    /** Instant dismiss — no fade. */
    void finishImmediate() {
        if (closing) return;
        closing = true;
        // Same teardown as finishOverlay but synchronous, so callers can start the next activity
        // right after.
        if (search != null) { search.release(); search = null; }
        finish(); overridePendingTransition(0, 0);
    }

    @Override protected void onDestroy() {
        // Releases the panel if neither finish path did, e.g. when the system destroys the
        // activity.
        if (search != null) { search.release(); search = null; }
        if (activeRef != null && activeRef.get() == this) activeRef = null;
        super.onDestroy();
    }

    // ─── SearchPanel host (overlay flavour: the host activity IS the window) ────
    private final class OverlayHost implements SearchPanel.Host {
        @Override public Handler handler() { return handler; }
        @Override public int screenW() { return screenW; }
        @Override public int screenH() { return screenH; }
        @Override public float unit() { return unit; }
        @Override public MainActivity.LiquidGlass.Backdrop glassSource() { return glassSource; }
        /**
         * Adds exactly one full-size child as the bottom layer of the given root.
         */
        @Override public void addBackdrop(FrameLayout root) {
            // the blurred backdrop bitmap, darkened by a color filter; a plain dim layer if there is none
            if (backdropBlur != null && !backdropBlur.isRecycled()) {
                android.widget.ImageView bg = new android.widget.ImageView(SearchOverlayActivity.this);
                // FIT_XY stretches the bitmap to the screen whatever its size.
                bg.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                bg.setImageBitmap(backdropBlur);
                // Draws 0x55000000 black over the image with SRC_OVER to darken it.
                bg.setColorFilter(0x55000000, android.graphics.PorterDuff.Mode.SRC_OVER);
                root.addView(bg, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                View solid = new View(SearchOverlayActivity.this);
                // 0x88000000 black over whatever is behind the window, which may be the system
                // blur.
                solid.setBackgroundColor(0x88000000);
                root.addView(solid, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        /**
         * Returns the live field, so the panel sees the copy or scan made in loadAppsAndInputs.
         */
        @Override public Map<String, MainActivity.AppEntry> apps() { return apps; }
        @Override public List<Inputs.Input> inputs() { return inputs; }
        @Override public List<Suggestions.Item> heroItems() {
            MainActivity host = MainActivity.activeInstance;
            // Null when the launcher is not running; the panel must handle that.
            return host != null ? host.heroItems : null;
        }
        @Override public void launchApp(View source, MainActivity.AppEntry e) {
            // Entries with no launch intent are ignored without any message.
            if (e == null || e.launch == null) return;
            noteLaunched(e.pkg); // same recency feed the launcher home uses
            // The stored intent is copied, so adding NEW_TASK does not change the shared AppEntry
            // intent.
            Intent launch = new Intent(e.launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The overlay closes only when the start succeeds; otherwise it stays open and shows a
            // toast with the label, or an empty string if there is none.
            if (Suggestions.start(SearchOverlayActivity.this, launch)) finishImmediate();
            else toast(I18n.resourceString(SearchOverlayActivity.this,
                R.string.message_cannot_open_app, e.label != null ? e.label : ""));
        }
        @Override public void noteLaunched(String pkg) {
            MainActivity host = MainActivity.activeInstance;
            // The recency update is dropped silently when the launcher is absent or throws.
            if (host != null && pkg != null) { try { host.noteLaunched(pkg); } catch (Throwable ignored) {} }
        }
        @Override public void onExternalLaunched() { finishImmediate(); }
        @Override public void closeSearch() { finishOverlay(); }
        @Override public void toast(String m) { Toast.makeText(SearchOverlayActivity.this, m, Toast.LENGTH_SHORT).show(); }
        // finish this overlay first, then open the control panel after a short delay
        @Override public void openControlCenter() {
            // The application context is taken before finishing, so the call 180 ms later does not
            // go through the finished activity.
            Context app = getApplicationContext();
            finishImmediate();
            handler.postDelayed(() -> ControlPanelOverlay.show(app), 180);
        }
        // cross-activity panel jumps: finish this overlay instantly, then open the launcher's target panel
        @Override public void openWeather() {
            // SINGLE_TOP reuses a MainActivity already on top of its task, which then receives the
            // "panel" extra as a new intent.
            finishImmediate();
            Intent i = new Intent(SearchOverlayActivity.this, MainActivity.class)
                .putExtra("panel", "weather").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Suggestions.start(SearchOverlayActivity.this, i);
        }
        @Override public void openProfilePicker() {
            finishImmediate();
            Intent i = new Intent(SearchOverlayActivity.this, MainActivity.class)
                .putExtra("panel", "profiles").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Suggestions.start(SearchOverlayActivity.this, i);
        }
        @Override public void openHomeSettings() {
            finishImmediate();
            Intent i = new Intent(SearchOverlayActivity.this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Suggestions.start(SearchOverlayActivity.this, i);
        }
        @Override public void refreshHome() {
            finishImmediate();
            // refreshAll runs on the launcher's own UI thread, after this overlay has already
            // finished.
            if (MainActivity.activeInstance != null)
                MainActivity.activeInstance.runOnUiThread(() -> MainActivity.activeInstance.refreshAll());
        }
    }
}
