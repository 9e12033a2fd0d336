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
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbero.launcher.present.Presenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Builds its view tree once in onCreate, then re-applies settings on every onResume: look, scene,
 * video layer, dock, idle lock, weather and pairing note, so changes made on other screens show
 * when the home returns. The dock is regenerated from the app map filled by refreshAll, the
 * current profile's saved launch order and each app's dock row. Overlays such as the profile
 * picker and the weather panel are plain views added to the root and tracked in fields, and
 * whether those fields are null decides where focus goes and what back does. Slow work
 * (suggestions, weather) runs on a shared background executor and reaches the UI thread again
 * through runOnUiThread.
 */
public class MainActivity extends Activity {
    /** The live home, set from onCreate until onDestroy. */
    public static MainActivity activeInstance;
    /** True between onResume and onPause. */
    public boolean resumed;
    /** The scene alone, entered through the "ambient" extra; any key leaves it. */
    boolean ambientShowcase;
    /** SystemClock.uptimeMillis() when the ambient showcase was entered. */
    long ambientEnterTime;
    /** The lock screen: the scene in lock mode until a key. */
    boolean locked;

    /** One launchable app as the home and the search panel show it. */
    static final class AppEntry {
        /**
         * Lookup key for the custom name and the dock row; refreshAll sets it equal to pkg.
         */
        String key;
        /**
         * Package name; the saved home order and the custom tile image file are keyed by it.
         */
        String pkg;
        String defaultLabel;
        /**
         * The name shown on the tile: the profile's custom name when one is saved, otherwise
         * defaultLabel.
         */
        String label;
        Drawable icon;
        Drawable banner;
        Intent launch;
    }

    /** The frosted-glass look: a source of the blurred picture behind a panel. */
    static final class LiquidGlass {
        /**
         * Not instantiable; the class only groups the Backdrop type.
         */
        private LiquidGlass() {
        }

        /**
         * Supplies the current blurred bitmap, or null when none is usable.
         */
        interface Backdrop {
            Bitmap get();
        }
    }

    /** Launchable apps by package, leanback apps first. */
    Map<String, AppEntry> all = new LinkedHashMap<>();
    /**
     * TV inputs from Inputs.list; empty when listing throws, which keeps the inputs card out of
     * the dock.
     */
    List<Inputs.Input> inputs = new ArrayList<>();
    /**
     * Suggestions loaded in the background by refreshAll and swapped in on the UI thread when
     * loading ends.
     */
    List<Suggestions.Item> heroItems = new ArrayList<>();
    /** The scene's current picture, blurred; null before the scene has one. */
    LiquidGlass.Backdrop glassSource = () -> {
        // Reads the volatile field once, so the null check, the recycled check and the return all
        // see the same bitmap.
        Bitmap b = MainActivity.this.glass;
        return b != null && !b.isRecycled() ? b : null;
    };

    /**
     * Static, so one executor serves every instance; both suggestion loading and weather fetches
     * are queued on it.
     */
    private static final ExecutorService LOADER = Ui.newIdlePool(1, 20L, "home-loader");
    /**
     * Preference holding the launch order as comma-separated package names, most recent first, in
     * the current profile's home preferences.
     */
    private static final String KEY_ORDER = "app_order";
    /**
     * A custom name is stored under this prefix plus the entry key, so each profile can rename
     * apps separately.
     */
    private static final String KEY_NAME_PREFIX = "app_name_";

    /**
     * The scene is added first; the classic wallpaper is later inserted at index 0 beneath it, the
     * video layer at index 1, and overlays are appended on top.
     */
    private FrameLayout root;
    Scenes.SceneView scene;
    private VideoWallpaperLayer video;
    LinearLayout dock;
    /**
     * Written by the scene-change listener and read by glassSource; volatile makes the latest
     * assigned bitmap visible to any reading thread.
     */
    private volatile Bitmap glass;
    /**
     * Size multiplier from Ui.unit; every pixel size in this class is a design value times unit.
     */
    private float unit;
    /** The compact weather in the corner, and the full one while the weather panel is open. */
    WeatherView weatherCompact;
    FrameLayout weatherPanel;
    /**
     * True from the moment a fetch is queued until its result is handled, so refreshWeather never
     * starts a second one meanwhile.
     */
    private boolean weatherLoading;
    /** The presentation pairing line while it is shown. */
    private TextView pairingNote;
    /** The profile picker while it is shown. */
    LinearLayout profilePicker;
    /**
     * Full-screen image of the classic wallpaper; present only while the classic look is active.
     */
    private ImageView classicWall;
    /** The language the home was created in; a change rebuilds it. */
    private String lang;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single object so removeCallbacks cancels exactly the Runnable that postDelayed
     * queued.
     */
    private final Runnable idleLock = this::lock;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any resource is resolved, so strings and layout direction
        // follow the app's chosen language.
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Registered early so static helpers can reach this home even before its first resume.
        activeInstance = this;
        lang = I18n.getLang(this);
        unit = Ui.unit(this);
        root = new FrameLayout(this);
        scene = new Scenes.SceneView(this);
        // Each new scene picture is blurred into a 480 by 270 copy, which glassSource then hands
        // to the search overlay.
        scene.setOnSceneChangedListener(bmp -> glass = Ui.blur(bmp, 480, 270, 8, 2));
        root.addView(scene, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dock = new LinearLayout(this);
        dock.setOrientation(LinearLayout.VERTICAL);
        // Side padding of 48 units and bottom padding of 36; with unit 2 that is 96 and 72 pixels.
        dock.setPadding(Math.round(48 * unit), 0, Math.round(48 * unit), Math.round(36 * unit));
        root.addView(dock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        weatherCompact = new WeatherView(this, false, unit);
        weatherCompact.setFocusable(true);
        weatherCompact.setFocusableInTouchMode(true);
        weatherCompact.setOnClickListener(v -> showWeatherPanel());
        // Sized by WeatherView's compact dimensions; Gravity.END puts it at the right edge, or the
        // left in right-to-left layouts.
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(Math.round(WeatherView.COMPACT_W * unit),
                Math.round(WeatherView.COMPACT_H * unit), Gravity.TOP | Gravity.END);
        corner.setMargins(0, Math.round(28 * unit), Math.round(36 * unit), 0);
        root.addView(weatherCompact, corner);
        // Called after all children are added so the whole tree is mirrored for right-to-left
        // languages.
        I18n.applyDirection(this, root);
        setContentView(root);
        // The last stored reading fills the corner at once, before any fetch finishes.
        Weather.Data last = Weather.last(this);
        if (last != null) applyWeather(last);
        // Runs before handleIntent so the dock already exists when a lock or ambient extra hides
        // it.
        refreshAll();
        handleIntent(getIntent());
        // Setup opens over the home on every creation until SetupActivity.done reports it
        // finished.
        if (!SetupActivity.done(this)) startActivity(new Intent(this, SetupActivity.class));
    }

    /** Keeps this window's screen on exactly while caffeine is on. */
    void syncCaffeineWindowFlag() {
        // Re-applied on every resume because the flag belongs to this window and the setting may
        // change while the home is away.
        if (PowerService.isCaffeineEnabled(this)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req == Perms.REQ_LOCATION) {
            // Clearing the shown data stops refreshWeather from skipping on freshness, so it
            // fetches for whatever place the new permission state gives.
            weatherCompact.data = null;
            refreshWeather();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent for later reads.
        setIntent(intent);
        handleIntent(intent);
    }

    /** The extras other screens send the home: lock, ambient and panel=profiles. */
    private void handleIntent(Intent i) {
        // Each extra is checked on its own, so one intent can both lock and open a panel.
        if (i == null) return;
        if (i.getBooleanExtra("lock", false)) lock();
        if (i.getBooleanExtra("ambient", false)) enterAmbient();
        if ("profiles".equals(i.getStringExtra("panel"))) showProfilePicker();
        if ("weather".equals(i.getStringExtra("panel"))) showWeatherPanel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A language changed elsewhere rebuilds the activity; returning skips syncing a view tree
        // that is about to be discarded.
        if (!lang.equals(I18n.getLang(this))) {
            recreate();
            return;
        }
        // Set again on every resume so the static points at the home that is now in front.
        activeInstance = this;
        resumed = true;
        syncCaffeineWindowFlag();
        AirPlayGuard.check(this, false);
        // syncLook runs before syncVideoWallpaper, so the classic wallpaper is already at index 0
        // when the video layer is placed by index.
        syncLook();
        scene.syncSettings();
        scene.start();
        syncVideoWallpaper();
        // Rebuilt on each resume because row count, scale, names and custom icons may have changed
        // in settings.
        rebuildDock();
        scheduleIdleLock();
        refreshWeather();
        Presenter.ensureRunning(this);
        syncPairingNote();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Cancels the pending idle lock so it cannot fire while another app is in front.
        handler.removeCallbacks(idleLock);
        scene.stop();
        if (video != null) video.pauseVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the static only when it still refers to this instance, leaving any other live
        // home registered.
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
        // Sounds and the idle timer run for every key before any branch, so even the key that
        // wakes the home restarts the countdown.
        navSound(this, e);
        scheduleIdleLock();
        // Both down and up are consumed here; waking on up means the whole press is swallowed
        // instead of reaching the dock that reappears.
        if (locked || ambientShowcase) {
            // Any key wakes the home; the key itself does nothing else.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (locked) unlock();
                else leaveAmbient();
            }
            return true;
        }
        // Back while the profile picker or weather panel is up closes both and stops there, so it
        // never reaches onBackPressed.
        if ((profilePicker != null || weatherPanel != null) && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                closeProfilePicker();
                closeWeatherPanel();
            }
            return true;
        }
        // The search key opens the search overlay on release; its down event is consumed as well.
        if (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            if (e.getAction() == KeyEvent.ACTION_UP) ControlPanelOverlay.showSearchOverlay(this);
            return true;
        }
        // Menu on a focused tile opens the tile menu, on a profile card the profile menu; the
        // add-profile card carries a null tag and falls through.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            View f = getCurrentFocus();
            if (f != null && f.getTag() instanceof AppEntry) {
                showTileMenu((AppEntry) f.getTag());
                return true;
            }
            if (f != null && f.getTag() instanceof Profiles.Profile) {
                showProfileMenu((Profiles.Profile) f.getTag());
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /** Click sounds for D-pad moves, centre/enter and back, on key down, when they are on. */
    static void navSound(Context c, KeyEvent e) {
        // Only key-down events sound, so a held key sounds with each auto-repeat down event while
        // releases stay silent.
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
        // A null key falls back to the package name; for example key null and package p reads the
        // entry named "app_name_" + p.
        String name = Profiles.homePrefs(c).getString(KEY_NAME_PREFIX + (key != null ? key : pkg), null);
        // A missing value and an empty saved name both give defaultLabel.
        return TextUtils.isEmpty(name) ? defaultLabel : name;
    }

    /** Rescans apps and inputs, reloads the suggestions and rebuilds the screen. */
    void refreshAll() {
        PackageManager pm = getPackageManager();
        Map<String, AppEntry> found = new LinkedHashMap<>();
        // Leanback launcher activities are scanned first; the containsKey check then drops a
        // package's plain launcher entry, so each package appears once and leanback apps lead the
        // map's order.
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String pkg = r.activityInfo.packageName;
                if (pkg.equals(getPackageName()) || found.containsKey(pkg)) continue;
                // The leanback launch intent is preferred; a package with neither intent is left
                // out of the home entirely.
                Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
                if (launch == null) continue;
                AppEntry e = new AppEntry();
                e.key = pkg;
                e.pkg = pkg;
                CharSequence label = r.loadLabel(pm);
                // An empty label falls back to the package name.
                e.defaultLabel = TextUtils.isEmpty(label) ? pkg : label.toString();
                e.label = getCustomAppName(this, e.key, pkg, e.defaultLabel);
                e.icon = r.activityInfo.loadIcon(pm);
                e.banner = r.activityInfo.loadBanner(pm);
                e.launch = launch;
                found.put(pkg, e);
            }
        }
        // The map is replaced whole, so apps uninstalled since the last scan disappear from the
        // dock.
        all = found;
        try {
            inputs = Inputs.list(this);
        } catch (RuntimeException ex) {
            inputs = new ArrayList<>();
        }
        // The application context keeps the queued task from holding a reference to this activity.
        Context app = getApplicationContext();
        LOADER.execute(() -> {
            List<Suggestions.Item> items = Suggestions.load(app);
            // Assigned on the UI thread, so heroItems is only ever written there.
            runOnUiThread(() -> heroItems = items);
        });
        // The dock is rebuilt immediately, without waiting for the suggestions to load.
        rebuildDock();
    }

    /** Moves the app first in this profile's home order. */
    void noteLaunched(String pkg) {
        // Example: saved order "a,b,c" and launching c removes c, then prepends it, storing
        // "c,a,b"; a package not yet listed is simply prepended.
        List<String> order = homeOrder();
        order.remove(pkg);
        order.add(0, pkg);
        Profiles.homePrefs(this).edit().putString(KEY_ORDER, TextUtils.join(",", order)).apply();
        rebuildDock();
    }

    private List<String> homeOrder() {
        String saved = Profiles.homePrefs(this).getString(KEY_ORDER, "");
        List<String> order = new ArrayList<>();
        // Splitting an empty string would give one empty entry, so an empty value is turned into
        // an empty list instead.
        if (!saved.isEmpty()) order.addAll(Arrays.asList(saved.split(",")));
        return order;
    }

    /** Apps in home order: saved order first, then the rest in scan order. */
    List<AppEntry> orderedApps() {
        // Saved packages no longer installed are skipped and repeated ones ignored; installed apps
        // missing from the saved order follow in scan order. Example: saved "b,x" with installed
        // a, b gives b, a.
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
        // The focused view's tag is read before the views are removed, so the same app's new tile
        // can take focus again.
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
            // A saved row beyond the current row count is clamped to the last row; with 2 rows, an
            // app saved to row 3 lands in row 1.
            rowViews[Math.min(Scenes.getAppDockRow(this, e.key), rows - 1)].addView(tile);
            // first starts as the first tile, then is replaced by the tile of the app that had
            // focus before the rebuild, if it is still there.
            if (first == null || (focusedTag instanceof AppEntry && ((AppEntry) focusedTag).pkg.equals(e.pkg))) {
                first = tile;
            }
        }
        // Cards are appended to the first row after its app tiles.
        if (Inputs.showCard(this) && !inputs.isEmpty()) {
            card(rowViews[0], "\uD83D\uDCFA  " + I18n.resourceString(this, R.string.text_inputs),
                    v -> ControlPanelOverlay.openInputs(this, inputs));
        }
        if (Presenter.homeCard(this)) {
            card(rowViews[0], "\uD83D\uDCFD  " + I18n.resourceString(this, R.string.text_presentation_mode), v -> {
                // why is 0 when the presentation can open; otherwise it holds the message to show
                // instead.
                int why = !Presenter.enabled(this) ? R.string.text_turn_on_presentation_mode_first
                        : Presenter.hasSlides(this) ? 0 : R.string.text_nothing_to_present_yet;
                if (why == 0) Presenter.open(this);
                else Toast.makeText(this, I18n.resourceString(this, why), Toast.LENGTH_SHORT).show();
            });
        }
        // Rows that received no tiles or cards are not added, so the dock has no empty gaps.
        for (LinearLayout row : rowViews) if (row.getChildCount() > 0) dock.addView(row);
        // Focus is not taken while an overlay is open, so the picker or panel keeps it.
        if (first != null && profilePicker == null && weatherPanel == null) first.requestFocus();
    }

    /** A text card in the dock row, as tall as the tiles. */
    private void card(LinearLayout row, String text, View.OnClickListener click) {
        // Height follows the tile art height, 108 units times the dock scale, so cards line up
        // with tiles.
        row.addView(ControlPanelOverlay.tile(this, text, click), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(108 * unit * Scenes.getDockScaleFactor(this))));
    }

    private View tile(AppEntry e) {
        float s = unit * Scenes.getDockScaleFactor(this);
        // With dock scale 1 and unit 2, the art is 384 by 216 pixels, a 16:9 box, with 8 pixels of
        // padding.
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
        // The white ring is only drawn in the focused state; an unfocused tile has no background.
        bg.addState(new int[]{android.R.attr.state_focused}, focusRing);
        t.setBackground(bg);
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File custom = customIconFile(e.pkg);
        // A profile's custom image takes precedence and the icon pack is then not consulted; if
        // the file fails to decode, pack is null and the banner or icon is shown.
        Bitmap pack = custom.isFile() ? BitmapFactory.decodeFile(custom.getPath()) : IconPack.artFor(this, e.pkg);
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
        // Launches a copy of the stored intent; only a successful start moves the app to the front
        // of the order.
        if (e.launch != null && Suggestions.start(this, new Intent(e.launch))) {
            noteLaunched(e.pkg);
        } else {
            Toast.makeText(this, I18n.resourceString(this, R.string.message_cannot_open_app, e.label),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** The tile menu: edit the icon, reset it, and move the app to another dock row. */
    private boolean showTileMenu(AppEntry e) {
        int rows = Scenes.getDockRows(this);
        List<String> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        items.add(I18n.resourceString(this, R.string.text_app_icon_editor));
        actions.add(() -> showIconEditor(e));
        // Reset is offered only while a custom image file exists for this profile.
        if (customIconFile(e.pkg).isFile()) {
            items.add(I18n.resourceString(this, R.string.text_reset_to_default_icon));
            actions.add(() -> {
                customIconFile(e.pkg).delete();
                rebuildDock();
            });
        }
        // Row entries appear only when there are at least two rows; labels count from 1 while
        // stored rows count from 0.
        for (int i = 0; rows > 1 && i < rows; i++) {
            int row = i;
            items.add(I18n.resourceString(this, R.string.scene_move_to_row, i + 1));
            actions.add(() -> {
                Scenes.setAppDockRow(this, e.key, row);
                rebuildDock();
            });
        }
        new AlertDialog.Builder(this).setTitle(e.label)
                .setItems(items.toArray(new String[0]), (d, which) -> actions.get(which).run()).show();
        // Returns true so the long click is consumed.
        return true;
    }

    /** This profile's own tile image of the app. */
    File customIconFile(String pkg) {
        // One file per profile id and package, so the same app can have different tiles in
        // different profiles.
        return new File(getFilesDir(), "icon_" + Profiles.current(this).id + "_" + pkg + ".png");
    }

    /** The app's art (icon pack, else banner, else icon) as a 16:9 bitmap. */
    private Bitmap baseArt(AppEntry e) {
        Bitmap pack = IconPack.artFor(this, e.pkg);
        if (pack != null) return pack;
        // 320 by 180 keeps the 16:9 tile shape.
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Drawable d = e.banner != null ? e.banner : e.icon;
        if (d != null) {
            // The drawable is stretched over the whole canvas; without one the bitmap stays
            // transparent.
            d.setBounds(0, 0, 320, 180);
            d.draw(new android.graphics.Canvas(b));
        }
        return b;
    }

    /**
     * The icon editor: a backdrop layer and an icon layer of the app's art on a 16 x 9 canvas; up and
     * down choose the property, left and right change it, the menu key switches the layer. Save
     * stores the image as the app's tile for this profile.
     */
    void showIconEditor(AppEntry e) {
        Bitmap base = baseArt(e);
        int w = 16, h = 9;
        // Index 0 is the backdrop layer and index 1 the icon layer: the backdrop starts at the
        // corner at full size with 0.35 opacity, the icon at (4, 1) at 0.78 size, fully opaque.
        int[] left = {0, 4};
        int[] top = {0, 1};
        float[] size = {1f, 0.78f};
        float[] rot = {0f, 0f};
        float[] op = {0.35f, 1f};
        String[] names = {I18n.resourceString(this, R.string.text_choose_a_background),
                I18n.resourceString(this, R.string.text_move_icon)};
        // The preview is 16 by 9 cells of 24 units, 384 by 216 units; with unit 2 that is 768 by
        // 432 pixels.
        float previewCell = 24 * unit;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView preview = new ImageView(this);
        box.addView(preview, new LinearLayout.LayoutParams(Math.round(w * previewCell), Math.round(h * previewCell)));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0xFF202833);
        TextView layerLabel = new TextView(this);
        // The view tags hold the editor state the key listener changes: the current layer,
        // starting at 1 (the icon), and the current property, starting at 0.
        layerLabel.setTag(1);
        TextView value = new TextView(this);
        value.setTag(0);
        box.addView(layerLabel);
        box.addView(value);
        // The one-slot array lets the Save listener reach the dialog, which does not exist yet
        // when that lambda is written.
        AlertDialog[] holder = new AlertDialog[1];
        CustomMedia.ImagePickedCallback saved = (file, icon) -> {
            // A write failure returns before the dock rebuild and the toast; PNG is lossless, so
            // the quality value has no effect.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(customIconFile(e.pkg))) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException ex) {
                return;
            }
            rebuildDock();
            Toast.makeText(this, I18n.resourceString(this, R.string.text_app_icon_updated), Toast.LENGTH_SHORT).show();
        };
        holder[0] = new AlertDialog.Builder(this).setTitle(I18n.resourceString(this, R.string.text_app_icon_editor))
                .setView(box)
                .setPositiveButton(I18n.resourceString(this, R.string.text_save), (d, which) ->
                        new AppIconEditorApplyRunnable(w, h, 20f, base, left, top, size, rot, op, holder[0], saved).run())
                .setNegativeButton(I18n.resourceString(this, R.string.text_cancel), null).create();
        // Posting defers the preview redraw until the key handler has returned.
        Runnable refresh = () -> handler.post(new AppIconEditorPreviewRunnable(w, h, previewCell, base, left, top, size,
                rot, op, preview, fill, layerLabel, names, value));
        holder[0].setOnKeyListener((d, keyCode, ev) -> {
            // Only down events change values, so each press acts once; up events go on to the
            // dialog.
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            int layer = (Integer) layerLabel.getTag();
            int property = (Integer) value.getTag();
            int dir = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Menu toggles between the two layers, 1 to 0 and back to 1.
                layerLabel.setTag((layer + 1) % names.length);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int n = CustomMedia.ICON_PROPERTIES.length;
                // Down steps to the next property and up to the previous, wrapping; up from
                // property 0 gives n - 1, the last one.
                value.setTag((property + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : n - 1)) % n);
            } else if (dir != 0) {
                // Property 0 moves left, 1 moves top, 2 scales in steps of 0.05 down to 0.1, 3
                // rotates in 5 degree steps, and any higher index changes opacity, held between 0
                // and 1.
                if (property == 0) left[layer] += dir;
                else if (property == 1) top[layer] += dir;
                else if (property == 2) size[layer] = Math.max(0.1f, size[layer] + 0.05f * dir);
                else if (property == 3) rot[layer] += 5f * dir;
                else op[layer] = Math.max(0f, Math.min(1f, op[layer] + 0.05f * dir));
            } else {
                // Other keys are left to the dialog, so centre and back still reach its buttons.
                return false;
            }
            refresh.run();
            return true;
        });
        holder[0].show();
        // Draws the first preview right after the dialog is shown.
        refresh.run();
    }

    /** While presentation mode is on and no browser is paired: the admin address and the PIN. */
    private void syncPairingNote() {
        // pin stays null when presentation mode is off or a browser is already paired, which
        // removes the note.
        String pin = Presenter.enabled(this) && !Presenter.paired(this) ? Presenter.pin() : null;
        if (pin == null) {
            if (pairingNote != null) root.removeView(pairingNote);
            pairingNote = null;
            return;
        }
        // Created once and reused across resumes; only its text changes.
        if (pairingNote == null) {
            pairingNote = new TextView(this);
            pairingNote.setTextColor(0xFFFFFFFF);
            pairingNote.setShadowLayer(4, 0, 1, 0xCC000000);
            pairingNote.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 16 * unit);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            lp.setMargins(Math.round(36 * unit), Math.round(28 * unit), 0, 0);
            root.addView(pairingNote, lp);
        }
        // The text is reset on each call so a changed address, port or PIN shows.
        pairingNote.setText(I18n.resourceString(this, R.string.text_pairing_code_216a41,
                Presenter.address(), Presenter.port(this), pin));
    }

    /**
     * Fetches the weather off the main thread when the shown data is older than 30 minutes or is
     * of another place.
     */
    void refreshWeather() {
        if (weatherLoading) return;
        double[] place = Weather.storedPlace(this);
        String name = Weather.prefs(this).getString("place", "");
        if (Weather.prefs(this).getBoolean("use_location", false)) {
            if (!Perms.hasLocation(this)) {
                // Asked once; the answer comes back as request 41.
                if (!Weather.prefs(this).getBoolean("location_asked", false)) {
                    Weather.prefs(this).edit().putBoolean("location_asked", true).apply();
                    Perms.requestLocation(this);
                }
            } else {
                LocationManager lm = getSystemService(LocationManager.class);
                // The network fix is tried before GPS; with neither, the stored place and name
                // stay in use.
                Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (loc == null) loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    place = new double[]{loc.getLatitude(), loc.getLongitude()};
                    // With a live fix the name becomes empty, so the freshness check compares the
                    // shown data against an empty place name.
                    name = "";
                }
            }
        }
        Weather.Data shown = weatherCompact.data;
        // Skips when there is no place at all, or when the shown data has the same place name and
        // is younger than Weather.MAX_AGE_MS; only names are compared, not coordinates.
        if (place == null || (shown != null && shown.place.equals(name)
                && System.currentTimeMillis() - shown.fetchedAt < Weather.MAX_AGE_MS)) return;
        weatherLoading = true;
        Context app = getApplicationContext();
        // Final copies, because the lambda below cannot capture the reassigned locals.
        double[] at = place;
        String placeName = name;
        LOADER.execute(() -> {
            Weather.Data d = null;
            try {
                d = Weather.fetch(app, at[0], at[1], placeName);
            } catch (Exception ignored) {
                // Service unreachable: the last data or the placeholder stays.
            }
            Weather.Data fetched = d;
            runOnUiThread(() -> {
                // The flag is cleared even when the fetch failed, so the next resume can try
                // again.
                weatherLoading = false;
                if (fetched != null) applyWeather(fetched);
            });
        });
    }

    void applyWeather(Weather.Data d) {
        weatherCompact.setData(d);
        // The panel's child at index 0 is its full WeatherView, the only child it is given.
        if (weatherPanel != null) ((WeatherView) weatherPanel.getChildAt(0)).setData(d);
        // The scene shows the temperature with a degree sign and a localized description of the
        // condition code.
        scene.setWeather(d.temp + "°", Weather.describe(this, d.code, d.day), d.code);
    }

    /** The full weather over the home; back closes it. */
    void showWeatherPanel() {
        // Closing any open panel first keeps at most one in the root.
        closeWeatherPanel();
        weatherPanel = new FrameLayout(this);
        weatherPanel.setBackgroundColor(0xAA000000);
        // Clickable, so touches on the dimmed backdrop do not fall through to the dock.
        weatherPanel.setClickable(true);
        WeatherView full = new WeatherView(this, true, unit);
        full.setData(weatherCompact.data);
        weatherPanel.addView(full, new FrameLayout.LayoutParams(Math.round(WeatherView.FULL_W * unit),
                Math.round(WeatherView.FULL_H * unit), Gravity.CENTER));
        root.addView(weatherPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        weatherPanel.requestFocus();
    }

    void closeWeatherPanel() {
        if (weatherPanel != null) root.removeView(weatherPanel);
        weatherPanel = null;
    }

    /** Shows the lock screen: the home comes up with its scene in lock mode until a key. */
    static void triggerLockScreen(Context c) {
        MainActivity home = activeInstance;
        // When the home is resumed in front, it locks in place without starting anything.
        if (home != null && home.resumed) {
            home.lock();
            return;
        }
        // NEW_TASK because c may not be an activity; SINGLE_TOP sends the intent to an existing
        // home on top through onNewIntent, where handleIntent locks.
        Suggestions.start(c, new Intent(c, MainActivity.class).putExtra("lock", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    void lock() {
        // The profile picker is closed first so it neither covers the lock screen nor keeps focus.
        closeProfilePicker();
        locked = true;
        // No idle lock is rescheduled here, and scheduleIdleLock posts nothing while locked.
        dock.setVisibility(View.GONE);
        scene.setLockScreenMode(true);
    }

    void unlock() {
        locked = false;
        scene.setLockScreenMode(false);
        dock.setVisibility(View.VISIBLE);
        dock.requestFocus();
        scheduleIdleLock();
        // When the profile setting asks on wake, the picker opens right after unlocking.
        if (Profiles.askOnWake(this)) showProfilePicker();
    }

    /** Locks the home after Scenes.getLockIdleMinutes without a key, when that is above 0. */
    private void scheduleIdleLock() {
        handler.removeCallbacks(idleLock);
        int minutes = Scenes.getLockIdleMinutes(this);
        // Example: 5 minutes posts the lock 300,000 ms later; the long literal keeps large minute
        // values from overflowing int.
        if (resumed && !locked && minutes > 0) handler.postDelayed(idleLock, minutes * 60_000L);
    }

    void enterAmbient() {
        closeProfilePicker();
        ambientShowcase = true;
        // uptimeMillis does not advance during deep sleep.
        ambientEnterTime = SystemClock.uptimeMillis();
        dock.setVisibility(View.GONE);
    }

    void leaveAmbient() {
        ambientShowcase = false;
        dock.setVisibility(View.VISIBLE);
        dock.requestFocus();
        scheduleIdleLock();
    }

    /**
     * The classic look: the chosen classic wallpaper behind a clock-only scene (or alone when the
     * big clock is off) in place of the scenes; the clock-only scene paints no background.
     */
    private void syncLook() {
        boolean classic = !Scenes.isScenesLook(this);
        Bitmap wall = null;
        if (classic) {
            String id = classicWallpaperId(this);
            // Ids starting with "grad:" are drawn as gradients; any other id is loaded from the
            // backgrounds asset folder, both at 1920 by 1080.
            wall = id.startsWith("grad:") ? Scenes.createGradientBitmap(id, 1920, 1080)
                    : Scenes.loadAssetBitmap(this, "backgrounds/" + id, 1920, 1080);
        }
        scene.setClassicWallpaperBitmap(wall);
        scene.setClassicClockOnlyMode(classic);
        boolean bigClock = !classic || Scenes.isClassicBigClockEnabled(this);
        // The scene is hidden only in the classic look with the big clock off, leaving the
        // wallpaper image alone.
        scene.setVisibility(bigClock ? View.VISIBLE : View.INVISIBLE);
        // The old wallpaper view is removed on each call, so repeated resumes never stack copies.
        if (classicWall != null) root.removeView(classicWall);
        classicWall = null;
        if (classic) {
            classicWall = new ImageView(this);
            classicWall.setScaleType(ImageView.ScaleType.CENTER_CROP);
            classicWall.setImageBitmap(wall);
            // Index 0 places the wallpaper beneath the scene.
            root.addView(classicWall, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** The classic wallpaper chosen in settings: a gradient id or a photo file name. */
    static String classicWallpaperId(Context c) {
        // Without a saved choice the first classic gradient is used.
        return c.getSharedPreferences("settings", MODE_PRIVATE)
                .getString("classic_wallpaper", Scenes.CLASSIC_GRADIENTS[0].id);
    }

    /** One card per profile and, while there is room, an "add" card. */
    void showProfilePicker() {
        // Rebuilt from scratch each time so names, avatars and the add card reflect the latest
        // profiles.
        closeProfilePicker();
        float s = unit;
        profilePicker = new LinearLayout(this);
        profilePicker.setGravity(Gravity.CENTER);
        profilePicker.setBackgroundColor(0xCC000000);
        profilePicker.setClickable(true);
        View first = null;
        for (Profiles.Profile p : Profiles.list(this)) {
            View card = profileCard(Profiles.avatar(this, p, Math.round(120 * s)), I18n.profileName(this, p.name), p);
            card.setOnClickListener(v -> {
                Profiles.setCurrent(this, p.id);
                closeProfilePicker();
                // refreshAll reloads names, order and icons, which belong to the newly current
                // profile.
                refreshAll();
            });
            card.setOnLongClickListener(v -> showProfileMenu(p));
            // Focus starts on the current profile's card.
            if (p.id.equals(Profiles.current(this).id)) first = card;
            profilePicker.addView(card);
        }
        if (Profiles.canAdd(this)) {
            Profiles.Profile blank = new Profiles.Profile();
            blank.name = "+";
            View add = profileCard(Profiles.avatar(this, blank, Math.round(120 * s)),
                    I18n.resourceString(this, R.string.text_new_profile), null);
            add.setOnClickListener(v -> {
                // The new profile is named from the count; with 2 profiles it becomes "Person 3",
                // and the picker reopens to show its card.
                Profiles.add(this, "Person " + (Profiles.list(this).size() + 1));
                showProfilePicker();
            });
            profilePicker.addView(add);
        }
        root.addView(profilePicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (first != null) first.requestFocus();
    }

    private View profileCard(Bitmap avatar, String name, Profiles.Profile tag) {
        int pad = Math.round(16 * unit);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(pad, pad, pad, pad);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        // A null tag marks the add card, which the menu key and profile menu then ignore.
        card.setTag(tag);
        GradientDrawable ring = new GradientDrawable();
        ring.setCornerRadius(pad);
        ring.setStroke(Math.round(3 * unit), 0xFFFFFFFF);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, ring);
        card.setBackground(bg);
        ImageView image = new ImageView(this);
        image.setImageBitmap(avatar);
        card.addView(image);
        TextView label = new TextView(this);
        label.setText(name);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20 * unit);
        card.addView(label);
        return card;
    }

    void closeProfilePicker() {
        if (profilePicker != null) root.removeView(profilePicker);
        profilePicker = null;
    }

    /** Rename (an empty name is refused) or delete, after a confirmation, one profile. */
    private boolean showProfileMenu(Profiles.Profile p) {
        // Returns false for a null profile so the long click is not consumed.
        if (p == null) return false;
        String[] items = {I18n.resourceString(this, R.string.text_rename_profile),
                I18n.resourceString(this, R.string.text_delete)};
        new AlertDialog.Builder(this).setTitle(I18n.profileName(this, p.name)).setItems(items, (d, which) -> {
            if (which == 0) {
                EditText input = new EditText(this);
                input.setSingleLine(true);
                input.setText(p.name);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(I18n.resourceString(this, R.string.text_rename_profile)).setView(input)
                        .setPositiveButton(I18n.resourceString(this, R.string.text_save), (d2, w) -> {
                            String name = input.getText().toString().trim();
                            // A name that is empty after trimming leaves the profile unchanged
                            // while the dialog still closes.
                            if (name.isEmpty()) return;
                            p.name = name;
                            Profiles.update(this, p);
                            showProfilePicker();
                        })
                        .setNegativeButton(I18n.resourceString(this, R.string.text_cancel), null).show();
                Ui.setupDialogEditText(input, dialog);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(I18n.resourceString(this, R.string.message_delete_profile, I18n.profileName(this, p.name)))
                        .setPositiveButton(I18n.resourceString(this, R.string.text_delete), (d2, w) -> {
                            Profiles.delete(this, p.id);
                            // The dock is reloaded for whichever profile is current after the
                            // delete, then the picker reopens.
                            refreshAll();
                            showProfilePicker();
                        })
                        .setNegativeButton(I18n.resourceString(this, R.string.text_cancel), null).show();
            }
        }).show();
        return true;
    }

    /** Puts the video wallpaper over the scene while one is set, else removes it. */
    private void syncVideoWallpaper() {
        String path = VideoWallpaper.getPath(this);
        // The view's tag holds the path it plays, so a cleared or changed path releases and
        // removes the old layer.
        if (video != null && (path == null || !path.equals(video.getTag()))) {
            video.release();
            root.removeView(video);
            video = null;
        }
        if (path != null && video == null) {
            video = new VideoWallpaperLayer(this, path);
            video.setTag(path);
            // Index 1 puts the video just above the view at index 0: the scene in the scenes look,
            // the classic wallpaper otherwise.
            root.addView(video, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Resumed on every call, covering both a new layer and one paused in onPause.
        if (video != null) video.resumeVideo();
    }
}
