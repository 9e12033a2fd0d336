/*
 * The launcher's home: a full-screen Scenes.SceneView as the background, an optional video
 * wallpaper over it, and the dock of app tiles that Scenes' dock settings lay out (rows, scale,
 * per-app row, names). Tiles are ordered most recently launched first, per profile. The scene's
 * current picture, blurred, is the glass backdrop that the search overlay borrows.
 */
package com.ralbero.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class MainActivity extends Activity {
    /** The live home, set from onCreate until onDestroy. */
    public static MainActivity activeInstance;
    /** True between onResume and onPause. */
    public boolean resumed;

    /** One launchable app as the home and the search panel show it. */
    static final class AppEntry {
        String key;
        String pkg;
        String defaultLabel;
        String label;
        Drawable icon;
        Drawable banner;
        Intent launch;
    }

    /** The frosted-glass look: a source of the blurred picture behind a panel. */
    static final class LiquidGlass {
        private LiquidGlass() {
        }

        interface Backdrop {
            Bitmap get();
        }
    }

    /** Launchable apps by package, leanback apps first. */
    Map<String, AppEntry> all = new LinkedHashMap<>();
    List<Inputs.Input> inputs = new ArrayList<>();
    List<Suggestions.Item> heroItems = new ArrayList<>();
    /** The scene's current picture, blurred; null before the scene has one. */
    LiquidGlass.Backdrop glassSource = () -> {
        Bitmap b = MainActivity.this.glass;
        return b != null && !b.isRecycled() ? b : null;
    };

    private static final ExecutorService LOADER = Ui.newIdlePool(1, 20L, "home-loader");
    private static final String KEY_ORDER = "app_order";
    private static final String KEY_NAME_PREFIX = "app_name_";

    private FrameLayout root;
    Scenes.SceneView scene;
    private VideoWallpaperLayer video;
    LinearLayout dock;
    private volatile Bitmap glass;
    private float unit;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        activeInstance = this;
        unit = Ui.unit(this);
        root = new FrameLayout(this);
        scene = new Scenes.SceneView(this);
        scene.setOnSceneChangedListener(bmp -> glass = Ui.blur(bmp, 480, 270, 8, 2));
        root.addView(scene, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dock = new LinearLayout(this);
        dock.setOrientation(LinearLayout.VERTICAL);
        dock.setPadding(Math.round(48 * unit), 0, Math.round(48 * unit), Math.round(36 * unit));
        root.addView(dock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        I18n.applyDirection(this, root);
        setContentView(root);
        refreshAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
        resumed = true;
        scene.syncSettings();
        scene.start();
        syncVideoWallpaper();
        rebuildDock();
    }

    @Override
    protected void onPause() {
        resumed = false;
        scene.stop();
        if (video != null) video.pauseVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this) activeInstance = null;
        scene.releaseCache();
        if (video != null) video.release();
        super.onDestroy();
    }

    /** The home stays; back does not leave it. */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        navSound(this, e);
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            View f = getCurrentFocus();
            if (f != null && f.getTag() instanceof AppEntry) {
                showTileMenu((AppEntry) f.getTag());
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /** Click sounds for D-pad moves, centre/enter and back, on key down, when they are on. */
    static void navSound(Context c, KeyEvent e) {
        if (e == null || e.getAction() != KeyEvent.ACTION_DOWN || !Clicks.enabled(c)) return;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Clicks.move(c, e.getKeyCode());
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                Clicks.select(c);
                break;
            case KeyEvent.KEYCODE_BACK:
                Clicks.back(c);
                break;
            default:
                break;
        }
    }

    /** The name the user gave the app in this profile, else defaultLabel. */
    static String getCustomAppName(Context c, String key, String pkg, String defaultLabel) {
        String name = Profiles.homePrefs(c).getString(KEY_NAME_PREFIX + (key != null ? key : pkg), null);
        return TextUtils.isEmpty(name) ? defaultLabel : name;
    }

    /** Rescans apps and inputs, reloads the suggestions and rebuilds the screen. */
    void refreshAll() {
        PackageManager pm = getPackageManager();
        Map<String, AppEntry> found = new LinkedHashMap<>();
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String pkg = r.activityInfo.packageName;
                if (pkg.equals(getPackageName()) || found.containsKey(pkg)) continue;
                Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
                if (launch == null) continue;
                AppEntry e = new AppEntry();
                e.key = pkg;
                e.pkg = pkg;
                CharSequence label = r.loadLabel(pm);
                e.defaultLabel = TextUtils.isEmpty(label) ? pkg : label.toString();
                e.label = getCustomAppName(this, e.key, pkg, e.defaultLabel);
                e.icon = r.activityInfo.loadIcon(pm);
                e.banner = r.activityInfo.loadBanner(pm);
                e.launch = launch;
                found.put(pkg, e);
            }
        }
        all = found;
        try {
            inputs = Inputs.list(this);
        } catch (RuntimeException ex) {
            inputs = new ArrayList<>();
        }
        Context app = getApplicationContext();
        LOADER.execute(() -> {
            List<Suggestions.Item> items = Suggestions.load(app);
            runOnUiThread(() -> heroItems = items);
        });
        rebuildDock();
    }

    /** Moves the app first in this profile's home order. */
    void noteLaunched(String pkg) {
        List<String> order = homeOrder();
        order.remove(pkg);
        order.add(0, pkg);
        Profiles.homePrefs(this).edit().putString(KEY_ORDER, TextUtils.join(",", order)).apply();
        rebuildDock();
    }

    private List<String> homeOrder() {
        String saved = Profiles.homePrefs(this).getString(KEY_ORDER, "");
        List<String> order = new ArrayList<>();
        if (!saved.isEmpty()) order.addAll(Arrays.asList(saved.split(",")));
        return order;
    }

    /** Apps in home order: saved order first, then the rest in scan order. */
    List<AppEntry> orderedApps() {
        List<AppEntry> out = new ArrayList<>();
        for (String pkg : homeOrder()) {
            AppEntry e = all.get(pkg);
            if (e != null && !out.contains(e)) out.add(e);
        }
        for (AppEntry e : all.values()) if (!out.contains(e)) out.add(e);
        return out;
    }

    void rebuildDock() {
        if (dock == null) return;
        View focused = getCurrentFocus();
        Object focusedTag = focused != null ? focused.getTag() : null;
        dock.removeAllViews();
        int rows = Scenes.getDockRows(this);
        LinearLayout[] rowViews = new LinearLayout[rows];
        for (int i = 0; i < rows; i++) {
            rowViews[i] = new LinearLayout(this);
            rowViews[i].setOrientation(LinearLayout.HORIZONTAL);
        }
        View first = null;
        for (AppEntry e : orderedApps()) {
            View tile = tile(e);
            rowViews[Math.min(Scenes.getAppDockRow(this, e.key), rows - 1)].addView(tile);
            if (first == null || (focusedTag instanceof AppEntry && ((AppEntry) focusedTag).pkg.equals(e.pkg))) {
                first = tile;
            }
        }
        for (LinearLayout row : rowViews) if (row.getChildCount() > 0) dock.addView(row);
        if (first != null) first.requestFocus();
    }

    private View tile(AppEntry e) {
        float s = unit * Scenes.getDockScaleFactor(this);
        int w = Math.round(192 * s), h = Math.round(108 * s), pad = Math.round(4 * s);
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        t.setTag(e);
        t.setPadding(pad, pad, pad, pad);
        GradientDrawable focusRing = new GradientDrawable();
        focusRing.setCornerRadius(12 * s);
        focusRing.setStroke(Math.round(3 * s), 0xFFFFFFFF);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, focusRing);
        t.setBackground(bg);
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap pack = IconPack.artFor(this, e.pkg);
        if (pack != null) art.setImageBitmap(pack);
        else art.setImageDrawable(e.banner != null ? e.banner : e.icon);
        art.setContentDescription(e.label);
        t.addView(art, new LinearLayout.LayoutParams(w, h));
        if (Scenes.isDockNamesShown(this)) {
            TextView label = new TextView(this);
            label.setText(e.label);
            label.setTextColor(0xFFFFFFFF);
            label.setShadowLayer(4 * s, 0, s, 0xCC000000);
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 15 * s);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            t.addView(label, new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        t.setOnClickListener(v -> launch(e));
        t.setOnLongClickListener(v -> showTileMenu(e));
        return t;
    }

    void launch(AppEntry e) {
        if (e.launch != null && Suggestions.start(this, new Intent(e.launch))) {
            noteLaunched(e.pkg);
        } else {
            Toast.makeText(this, I18n.resourceString(this, R.string.message_cannot_open_app, e.label),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Offers to move the app to another dock row when there is more than one. */
    private boolean showTileMenu(AppEntry e) {
        int rows = Scenes.getDockRows(this);
        if (rows <= 1) return false;
        String[] items = new String[rows];
        for (int i = 0; i < rows; i++) items[i] = I18n.resourceString(this, R.string.scene_move_to_row, i + 1);
        new AlertDialog.Builder(this).setTitle(e.label).setItems(items, (d, which) -> {
            Scenes.setAppDockRow(this, e.key, which);
            rebuildDock();
        }).show();
        return true;
    }

    /** Puts the video wallpaper over the scene while one is set, else removes it. */
    private void syncVideoWallpaper() {
        String path = VideoWallpaper.getPath(this);
        if (video != null && (path == null || !path.equals(video.getTag()))) {
            video.release();
            root.removeView(video);
            video = null;
        }
        if (path != null && video == null) {
            video = new VideoWallpaperLayer(this, path);
            video.setTag(path);
            root.addView(video, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (video != null) video.resumeVideo();
    }
}
