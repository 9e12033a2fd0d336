/*
 * The settings: a D-pad list of rows, each a label and its current value, where centre changes the
 * value or opens a submenu; back returns to the menu before. Every row calls the setting's own
 * class (Scenes, ButtonMapper, CustomMedia, Inputs, Clicks, Profiles, PowerService, ...), and the
 * home picks the changes up when it resumes.
 */
package com.ralbero.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbero.launcher.present.BootReceiver;
import com.ralbero.launcher.present.Presenter;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Settings screen built as a stack of menu builders: each builder fills the shared list with rows
 * for the menu on top, and every change rebuilds that menu through render so the values shown are
 * read fresh from the setting's own class.
 */
public class SettingsActivity extends Activity {
    /**
     * Each entry is a method that adds rows and sets the heading; push and pop work on the head,
     * so peek in render always yields the menu most recently opened, and the root stays at the
     * bottom.
     */
    private final ArrayDeque<Runnable> menus = new ArrayDeque<>();
    private LinearLayout list;
    private TextView heading;
    /**
     * Scale factor from Ui.unit; every size here is a multiple of it, so it must be set before px
     * or any text size is used.
     */
    private float u;

    @Override
    protected void attachBaseContext(Context b) {
        // Wrapping the base context with I18n applies the chosen language to every resource string
        // this activity loads, which is why recreate is enough to switch language.
        super.attachBaseContext(I18n.wrap(b));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        u = Ui.unit(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF15171C);
        page.setPadding(px(96), px(40), px(96), px(24));
        heading = new TextView(this);
        heading.setTextColor(0xFFFFFFFF);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * u);
        heading.setPadding(0, 0, 0, px(16));
        page.addView(heading);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take all the height left under the heading
        // instead of pushing it off screen.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        I18n.applyDirection(this, page);
        setContentView(page);
        // The root is pushed first so that back from a menu opened by the intent extra lands on
        // it; open renders at once, so with the "buttons" extra the root is built and then
        // replaced by the button menu.
        open(this::rootMenu);
        String menu = getIntent().getStringExtra("menu");
        if ("buttons".equals(menu)) open(this::buttonsMenu);
        // The rows are already built here; when the request returns, onActivityResult or
        // onRequestPermissionsResult rebuilds them so the access row shows its new state.
        if ("listener".equals(menu)) Perms.requestListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on resume picks up changes made in other screens, such as system home or
        // permission settings, while this one was hidden.
        render();
    }

    @Override
    public void onBackPressed() {
        // Back pops one menu at a time; at the root it closes the screen instead of leaving an
        // empty stack, which render would refuse to draw.
        if (menus.size() > 1) {
            menus.pop();
            render();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        render();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        render();
    }

    // --- The list ------------------------------------------------------------------------------

    private int px(float units) {
        // Rounded to the nearest whole pixel; with u = 1.5, px(14) gives 21.
        return Math.round(units * u);
    }

    void open(Runnable menu) {
        menus.push(menu);
        render();
    }

    /** Rebuilds the menu on top, keeping the focused row. */
    void render() {
        // Guards against calls before onCreate has made the list or pushed the root menu.
        if (menus.isEmpty() || list == null) return;
        View focused = getCurrentFocus();
        // indexOfChild returns -1 when the focused view is not a row of the list, and -1 also
        // stands for no focus at all.
        int index = focused != null ? list.indexOfChild(focused) : -1;
        list.removeAllViews();
        menus.peek().run();
        // Clamps the old index into the new list: a focused sixth row (index 5) in a menu now
        // holding three rows focuses index min(5, 2) = 2; an index of -1 becomes 0, and an empty
        // list gives null, so nothing is focused.
        View target = list.getChildAt(Math.max(0, Math.min(index, list.getChildCount() - 1)));
        if (target != null) target.requestFocus();
    }

    void title(int res) {
        heading.setText(I18n.resourceString(this, res));
    }

    /** A row: label, value, and what centre does (the list is rebuilt after it). */
    TextView row(String label, String value, Runnable action) {
        TextView t = new TextView(this);
        // An empty or null value shows the label alone; otherwise label and value are joined by a
        // spaced middle dot.
        t.setText(value == null || value.isEmpty() ? label : label + "   \u00B7   " + value);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * u);
        t.setPadding(px(20), px(14), px(20), px(14));
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        GradientDrawable focusedBg = new GradientDrawable();
        focusedBg.setColor(0x33FFFFFF);
        focusedBg.setCornerRadius(12 * u);
        focusedBg.setStroke(px(2), 0xFFFFFFFF);
        StateListDrawable bg = new StateListDrawable();
        // Only the focused state has a drawable, so unfocused rows stay transparent and the white
        // frame marks the D-pad position.
        bg.addState(new int[]{android.R.attr.state_focused}, focusedBg);
        t.setBackground(bg);
        t.setGravity(Gravity.CENTER_VERTICAL);
        // Rendering after every action shows the new value at once; when the action itself opened
        // a menu, open has already rendered it and this second pass rebuilds the same top menu.
        t.setOnClickListener(v -> {
            action.run();
            render();
        });
        list.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    TextView row(int label, String value, Runnable action) {
        return row(I18n.resourceString(this, label), value, action);
    }

    String onOff(boolean on) {
        return I18n.resourceString(this, on ? R.string.status_on : R.string.status_off);
    }

    void toggle(int label, boolean on, Consumer<Boolean> set) {
        // The lambda keeps the value read when the row was built and sends its negation; because
        // each click rebuilds the row, the kept value is current on the next click.
        row(label, onOff(on), () -> set.accept(!on));
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // --- Menus ---------------------------------------------------------------------------------

    /** The first menu; the setup screen has its own. */
    void rootMenu() {
        Context c = this;
        title(R.string.control_item_settings);
        // Flips between the two looks: scenes becomes classic and any other look becomes scenes.
        row(R.string.text_look, I18n.resourceString(c, Scenes.isScenesLook(c) ? R.string.text_scenes : R.string.text_classic),
                () -> Scenes.setLook(c, Scenes.isScenesLook(c) ? Scenes.LOOK_CLASSIC : Scenes.LOOK_SCENES));
        row(R.string.text_classic_wallpapers, classicWallpaper().title(c), this::nextClassicWallpaper);
        row(R.string.text_choose_your_scenes, "", () -> open(this::scenesMenu));
        row(R.string.text_clock_font, Scenes.clockStyleLabel(c), () -> Scenes.cycleClockStyle(c));
        row(R.string.text_clock_position, Scenes.defaultClockPosLabel(c), () -> Scenes.cycleDefaultClockPos(c));
        row(R.string.text_custom_wallpaper_clock_alignment, Scenes.customClockPosLabel(c), () -> Scenes.cycleCustomClockPos(c));
        row(R.string.text_clock_alignment, Scenes.classicClockPosLabel(c), () -> Scenes.cycleClassicClockPos(c));
        toggle(R.string.text_24_hour, Scenes.isClock24h(c), on -> Scenes.setClock24h(c, on));
        toggle(R.string.settings_show_greeting_line, Scenes.isShowGreetingEnabled(c), on -> Scenes.setShowGreetingEnabled(c, on));
        toggle(R.string.text_small_clock, Scenes.isSmallClockEnabled(c), on -> Scenes.setSmallClockEnabled(c, on));
        toggle(R.string.text_big_clock_night_scene_style, Scenes.isClassicBigClockEnabled(c),
                on -> Scenes.setClassicBigClockEnabled(c, on));
        row(R.string.text_each_scene_stays, Scenes.getStayIntervalLabel(c), () -> Scenes.cycleStaySeconds(c));
        row(R.string.text_lock_screen_options, "", () -> open(this::lockMenu));
        row(R.string.text_dock_rows, Scenes.dockRowsLabel(c), () -> Scenes.cycleDockRows(c));
        row(R.string.text_dock_size, Scenes.dockScaleLabel(c), () -> {
            // Steps the dock scale by 10 percent and wraps above 150 to 50: 140 goes to 150, 150
            // goes to 50.
            int next = Scenes.getDockScalePercent(c) + 10;
            Scenes.setDockScalePercent(c, next > 150 ? 50 : next);
        });
        toggle(R.string.text_show_app_names, Scenes.isDockNamesShown(c), on -> Scenes.setDockNamesShown(c, on));
        row(R.string.text_button_remapping, "", () -> open(this::buttonsMenu));
        // Opens a submenu rather than toggling, since becoming default home is done through the
        // system.
        row(R.string.text_default_home_screen_3e8523, onOff(Perms.isDefaultHome(this)), this::openDefaultHomeSubMenu);
        row(R.string.text_continue_watching_dnd_notification_acces, onOff(Perms.hasListener(this)),
                () -> Perms.requestListener(this));
        row(R.string.text_language, languageTitle(), () -> open(this::languageMenu));
        toggle(R.string.text_caffeine_title, PowerService.isCaffeineEnabled(c), on -> PowerService.setCaffeineEnabled(c, on));
        row(R.string.text_video_wallpaper, VideoWallpaper.summary(c), () -> VideoWallpaper.pick(this, this::render));
        row(R.string.text_custom_wallpaper_settings, "", () -> open(this::subMenuCustomWallpaper));
        row(R.string.text_inputs, "", () -> open(this::inputsMenu));
        toggle(R.string.text_navigation_click_sounds, Clicks.enabled(c), on -> Clicks.setEnabled(c, on));
        row(R.string.text_sound, Clicks.packName(c), () -> Clicks.nextPack(c));
        toggle(R.string.text_ask_who_is_watching_on_wake, Profiles.askOnWake(c), on -> Profiles.setAskOnWake(c, on));
        row(R.string.settings_searchable_apps_title, "", () -> open(this::searchMenu));
        toggle(R.string.text_cp_bg_blurry, ControlPanelOverlay.isBlurryBgMode(c), on -> ControlPanelOverlay.setBlurryBgMode(c, on));
        row(R.string.text_button_mapper_control_panel, "", () -> open(this::subMenuControlPanelActivities));
        // Shows the stored place name, or the label alone when none has been set.
        row(R.string.text_weather_and_location, Weather.prefs(c).getString("place", ""), () -> open(this::weatherMenu));
        toggle(R.string.text_launch_automatically_on_system_boot, BootReceiver.isLaunchOnBootEnabled(c),
                on -> BootReceiver.setLaunchOnBootEnabled(c, on));
        toggle(R.string.text_presentation_mode, Presenter.enabled(c), on -> Presenter.setEnabled(c, on));
        toggle(R.string.text_use_presentation, Presenter.startOnBoot(c), on -> Presenter.setStartOnBoot(c, on));
        toggle(R.string.text_adds_a_presentation_card_to_home, Presenter.homeCard(c), on -> Presenter.setHomeCard(c, on));
    }

    private Scenes.ClassicWallpaper[] classicWallpapers() {
        // The copy into an ArrayList is needed because the list from Arrays.asList is fixed-size
        // and addAll on it would throw; gradients come first, then photos.
        List<Scenes.ClassicWallpaper> all = new ArrayList<>(Arrays.asList(Scenes.CLASSIC_GRADIENTS));
        all.addAll(Arrays.asList(Scenes.CLASSIC_PHOTOS));
        return all.toArray(new Scenes.ClassicWallpaper[0]);
    }

    private Scenes.ClassicWallpaper classicWallpaper() {
        String id = MainActivity.classicWallpaperId(this);
        // A stored id that matches no wallpaper falls back to the first gradient.
        for (Scenes.ClassicWallpaper w : classicWallpapers()) if (w.id.equals(id)) return w;
        return Scenes.CLASSIC_GRADIENTS[0];
    }

    private void nextClassicWallpaper() {
        List<Scenes.ClassicWallpaper> all = Arrays.asList(classicWallpapers());
        // Moves to the next wallpaper and wraps: with three gradients and two photos, the last
        // photo at index 4 goes to (4 + 1) % 5 = 0, the first gradient.
        Scenes.ClassicWallpaper next = all.get((all.indexOf(classicWallpaper()) + 1) % all.size());
        getSharedPreferences("settings", MODE_PRIVATE).edit().putString("classic_wallpaper", next.id).apply();
    }

    private void scenesMenu() {
        title(R.string.text_choose_your_scenes);
        for (String id : Scenes.getSceneOrder(this)) {
            row(Scenes.byId(id).title(this), onOff(Scenes.isSceneEnabled(this, id)), () -> {
                // toggleScene returns false when it refuses the change; the toast then tells that
                // one scene has to stay on.
                if (!Scenes.toggleScene(this, id)) toast(I18n.resourceString(this, R.string.text_one_scene_has_to_stay_on));
            });
        }
    }

    private void lockMenu() {
        title(R.string.text_lock_screen_options);
        row(R.string.text_auto_launch_lock_screen_when_idle, Scenes.lockIdleLabel(this), () -> Scenes.cycleLockIdleMinutes(this));
        row(R.string.text_clock_position, Scenes.lockClockPosLabel(this), () -> Scenes.cycleLockClockPos(this));
        // Lists every lock scene candidate, not only the enabled ones, so each can be switched on
        // or off here.
        for (String id : Scenes.getAllLockSceneCandidates()) {
            row(Scenes.byId(id).title(this), onOff(Scenes.isLockSceneEnabled(this, id)), () -> {
                if (!Scenes.toggleLockScene(this, id)) toast(I18n.resourceString(this, R.string.text_one_scene_has_to_stay_on));
            });
        }
    }

    private void buttonsMenu() {
        title(R.string.text_button_remapping);
        // One row per remapped key, each opening that key's tap submenu.
        for (int keyId : ButtonMapper.getMappedKeys(this)) {
            row(ButtonMapper.keyLabel(this, keyId), ButtonMapper.keySummaryLabel(this, keyId), () -> openButtonKeySubMenu(keyId));
        }
        // The render callback rebuilds the list once the dialog has stored a new mapping, so the
        // new key shows as a row.
        row(R.string.text_add_new_button_to_remap_7d8e68, "", () -> ButtonMapper.showCaptureAndConfigureDialog(this, this::render));
        row(R.string.text_clear_all_remapped_buttons, "", () -> {
            ButtonMapper.clearAll(this);
            toast(I18n.resourceString(this, R.string.text_all_button_mappings_cleared));
        });
        toggle(R.string.text_long_press_volume_button_fix, ButtonMapper.isVolumeHoldFixEnabled(this),
                on -> ButtonMapper.setVolumeHoldFixEnabled(this, on));
        // Cycles the mode 1, 2, 3 and back: 3 % 3 + 1 = 1, and 2 % 3 + 1 = 3.
        row(R.string.text_volume_button_fix_mode_28c643, ButtonMapper.getVolumeHoldFixModeLabel(this),
                () -> ButtonMapper.setVolumeHoldFixMode(this, ButtonMapper.getVolumeHoldFixMode(this) % 3 + 1));
    }

    /** One remapped key: its 1x, 2x and 3x targets, and removing it. */
    void openButtonKeySubMenu(int keyId) {
        // The submenu is a lambda holding keyId; it sets the heading directly because the key
        // label is a string, not a resource.
        open(() -> {
            heading.setText(ButtonMapper.keyLabel(this, keyId));
            for (int tap : new int[]{ButtonMapper.TAP_SINGLE, ButtonMapper.TAP_DOUBLE, ButtonMapper.TAP_TRIPLE}) {
                // Value shows the current target of this key for the tap count; the picker calls
                // render when a target is chosen.
                row(ButtonMapper.tapTypeLabel(this, tap),
                        ButtonMapper.targetLabel(this, ButtonMapper.getTarget(this, keyId, tap)),
                        () -> ButtonMapper.showTargetPickerForKeyTap(this, keyId, tap, this::render));
            }
            row(R.string.text_remove_button_remap, "", () -> {
                // The label is read before the mapping is removed so the message can still name
                // the key.
                String label = ButtonMapper.keyLabel(this, keyId);
                ButtonMapper.removeMapping(this, keyId);
                toast(ButtonMapper.removedMappingMessage(this, label));
                // Popping here removes this submenu; the row's click listener then renders, which
                // shows the button list without the removed key.
                menus.pop();
            });
        });
    }

    /** Whether this is the default home, and the ways to make it so. */
    void openDefaultHomeSubMenu() {
        open(this::defaultHomeMenu);
    }

    void defaultHomeMenu() {
        title(R.string.text_set_default_home_launcher);
        // The empty action makes this a status row: centre only rebuilds the list, refreshing the
        // shown state.
        row(R.string.text_default_home_screen_57e442, onOff(Perms.isDefaultHome(this)), () -> { });
        row(R.string.text_open_android_default_home_settings, "", () -> Perms.openSystemHomeSettingsUi(this));
        toggle(R.string.text_fix_home_button_launch_tvos_launcher, ButtonMapper.isHomeFixEnabled(this),
                on -> ButtonMapper.setHomeFixEnabled(this, on));
    }

    private String languageTitle() {
        String lang = I18n.getLang(this);
        for (I18n.LanguageOption o : I18n.languageOptions(this)) if (o.code.equals(lang)) return o.title;
        // With no matching option the raw language code is shown.
        return lang;
    }

    void languageMenu() {
        title(R.string.text_language);
        for (I18n.LanguageOption o : I18n.languageOptions(this)) {
            row(o.title, o.description, () -> {
                // Stores the code before recreate so the rebuilt activity wraps its context with
                // the new language.
                I18n.setLang(this, o.code);
                languageChosen();
            });
        }
    }

    /** After a language is chosen: the rows are built again in it. */
    void languageChosen() {
        // Recreating makes a new activity instance, so the menu stack starts again from the root,
        // now in the new language.
        recreate();
    }

    private void inputsMenu() {
        title(R.string.text_inputs);
        toggle(R.string.text_inputs_app_on_dock, Inputs.showCard(this),
                on -> Inputs.prefs(this).edit().putBoolean(Inputs.K_CARD, on).apply());
        toggle(R.string.text_inputs_control_panel_dock, Inputs.showButton(this),
                on -> Inputs.prefs(this).edit().putBoolean(Inputs.K_BUTTON, on).apply());
        for (Inputs.Input in : Inputs.listAllForSettings(this)) {
            String key = Inputs.getInputKey(in);
            // Read once per build; the dialog's first item shows onOff(hidden), the visibility
            // choosing it would switch to, while the row shows the current one.
            boolean hidden = Inputs.isInputHidden(this, key);
            row(Inputs.glyph(in) + "  " + in.label, onOff(!hidden), () -> {
                String[] items = {onOff(hidden), I18n.resourceString(this, R.string.text_change_name_of_input)};
                new AlertDialog.Builder(this).setTitle(in.origLabel).setItems(items, (d, which) -> {
                    // Item 0 flips visibility; any other item asks for a new name, and ask renders
                    // again itself when the name is saved.
                    if (which == 0) Inputs.setInputHidden(this, key, !hidden);
                    else ask(in.label, name -> Inputs.setCustomInputLabel(this, key, name));
                    render();
                }).show();
            });
        }
    }

    /** A text dialog; answer gets the trimmed text, never an empty one. */
    void ask(String current, Consumer<String> answer) {
        // Single line keeps the Enter key from adding new lines to the name.
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(current);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(input)
                .setPositiveButton(I18n.resourceString(this, R.string.text_save), (d, w) -> {
                    String text = input.getText().toString().trim();
                    // Text that trims to nothing is dropped without calling answer, but the list
                    // is still rebuilt.
                    if (!text.isEmpty()) answer.accept(text);
                    render();
                })
                .setNegativeButton(I18n.resourceString(this, R.string.text_cancel), null).show();
        Ui.setupDialogEditText(input, dialog);
    }

    private void searchMenu() {
        title(R.string.settings_searchable_apps_title);
        for (Search.AppSearchEntry e : Search.sources(this)) {
            // The enabled flag is captured at build time and negated, like toggle; render after
            // the click reads the new state.
            row(e.label, onOff(e.enabled), () -> Search.setEnabled(this, e.pkg, !e.enabled));
        }
        row(R.string.settings_reset_searchable_apps, "", () -> {
            Search.resetDefaults(this);
            toast(I18n.resourceString(this, R.string.settings_reset_searchable_apps_done));
        });
    }

    private void weatherMenu() {
        title(R.string.text_weather_and_location);
        // Location use defaults to off; turning it on also asks for the location permission, and
        // the permission result callback rebuilds the list.
        toggle(R.string.text_use_my_location, Weather.prefs(this).getBoolean("use_location", false), on -> {
            Weather.prefs(this).edit().putBoolean("use_location", on).apply();
            if (on) Perms.requestLocation(this);
        });
        row(R.string.text_search_for_a_city_or_town, Weather.prefs(this).getString("place", ""), () ->
                ask(Weather.prefs(this).getString("place", ""), name -> new Thread(() -> {
                    boolean found = Weather.setPlace(this, name);
                    runOnUiThread(() -> {
                        // The place is read again after setPlace so the message names the place as
                        // it was stored, not as it was typed.
                        toast(found ? I18n.resourceString(this, R.string.message_location_set,
                                Weather.prefs(this).getString("place", "")) : I18n.resourceString(this, R.string.message_no_place_found));
                        render();
                    });
                }).start()));
    }

    // --- Custom wallpapers -----------------------------------------------------------------------

    private String fileName(String key) {
        String path = getSharedPreferences(CustomMedia.PREFS, MODE_PRIVATE).getString(key, null);
        // Only the last path segment is shown; a key with no stored path shows the text for none.
        return path == null ? I18n.resourceString(this, R.string.text_none) : new File(path).getName();
    }

    void subMenuCustomWallpaper() {
        title(R.string.text_custom_wallpaper_settings);
        toggle(R.string.text_turn_on_custom_scene, CustomMedia.isCustomWallpaperEnabled(this, "scene"),
                on -> CustomMedia.setCustomWallpaperEnabled(this, "scene", on));
        int mode = CustomMedia.getCustomWallpaperSubMode(this, "scene");
        int[] modeNames = {R.string.text_custom_image, R.string.text_custom_folder_shuffle, R.string.text_reddit_wallpapers};
        // mode % 3 keeps the index within the three mode names, and the next mode wraps: 2 becomes
        // (2 + 1) % 3 = 0.
        row(R.string.text_custom_wallpaper_mode_9acb13, I18n.resourceString(this, modeNames[mode % 3]),
                () -> CustomMedia.setCustomWallpaperSubMode(this, "scene", (mode + 1) % 3));
        // One slot more than are in use: with two in use, slots 1 to 3 are listed, the third
        // showing none so a new image can be picked for it.
        int slots = CustomMedia.getCustomSlotCount(this, "scene") + 1;
        for (int slot = 1; slot <= slots; slot++) {
            String key = CustomMedia.slotKey(slot, false);
            row(Scenes.byId(Scenes.customId(slot)).title(this), fileName(key),
                    new CustomWallpaperPickRunnable(this, "scene", key, slot, false));
            // The foreground row appears only under slots that already have a scene wallpaper.
            if (CustomMedia.hasCustomSceneWallpaper(this, slot)) {
                String fg = CustomMedia.slotKey(slot, true);
                row("  \u21B3 " + I18n.resourceString(this, R.string.text_choose_custom_scene_image), fileName(fg),
                        new CustomWallpaperPickRunnable(this, "scene", fg, slot, true));
            }
        }
        row(R.string.text_choose_lock_screen_image, fileName(CustomMedia.LOCK_IMAGE_KEY),
                new CustomWallpaperPickRunnable(this, "lock", CustomMedia.LOCK_IMAGE_KEY, 0, false));
        // Builds the folder row for both scopes; picking a folder turns on the matching shuffle
        // scene, the lock one for the lock scope and the scene one otherwise.
        for (String scope : new String[]{"scene", "lock"}) {
            String key = CustomMedia.shuffleFolderKey(scope);
            row(scope.equals("lock") ? R.string.text_choose_lock_screen_folder_to_shuffle : R.string.text_choose_wallpaper_folder_to_shuffle,
                    fileName(key), () -> CustomMedia.browse(this, key,
                            I18n.resourceString(this, R.string.text_choose_folder_768e16), this::render, (dir, none) -> {
                                if (scope.equals("lock")) Scenes.enableLockScene(this, Scenes.LOCK_FOLDER_SHUFFLE_ID, true);
                                else Scenes.enableFolderShuffleScene(this, true);
                            }));
        }
        row(R.string.text_each_wallpaper_stays, CustomMedia.getRedditIntervalMinutes(this, "scene") + " "
                + I18n.resourceString(this, R.string.text_min_938b57), () -> {
            int[] choices = {15, 30, 60, 120, 240};
            int now = CustomMedia.getRedditIntervalMinutes(this, "scene");
            int next = choices[0];
            // Moves to the next interval and wraps: 240 becomes choices[5 % 5] = 15; a stored
            // value not in the list leaves next at 15.
            for (int i = 0; i < choices.length; i++) if (choices[i] == now) next = choices[(i + 1) % choices.length];
            CustomMedia.setRedditIntervalMinutes(this, "scene", next);
        });
    }

    /**
     * Picks the image of one slot (or its foreground, or the lock image) in the folder browser and
     * puts the picked scene into its rotation.
     */
    void pickCustomWallpaper(String scope, String prefKey,
            int slot, boolean foreground) {
        // A null title lets the browser use its own; the callback runs after a pick and render
        // rebuilds the list when the browser is done.
        CustomMedia.browse(this, prefKey, null, this::render, (file, bmp) -> {
            // A lock pick turns on the custom lock scene; a slot image turns on that slot's scene,
            // while a foreground pick turns on nothing.
            if ("lock".equals(scope)) Scenes.enableLockScene(this, Scenes.LOCK_CUSTOM_ID, true);
            else if (!foreground) Scenes.enableCustomScene(this, slot, true);
            toast(I18n.resourceString(this,
                    "lock".equals(scope) ? R.string.text_custom_lock_screen_image_updated : R.string.text_custom_scene_wallpaper_updated));
        });
    }

    // --- Control-panel activities -----------------------------------------------------------------

    void subMenuControlPanelActivities() {
        title(R.string.text_button_mapper_control_panel);
        for (String[] a : ControlPanelOverlay.activities(this)) {
            // Each added tile is a row whose centre runs the "remove" action through
            // runControlPanelActivityAction.
            row("\u2B50  " + a[2], "\uD83D\uDDD1", new ControlPanelActivityActionRunnable(this, a[0], a[1], a[2], a[0], "remove"));
        }
        row(R.string.text_choose_activity, "", () -> open(this::chooseAppForActivity));
    }

    /** Apps with exported activities; centre lists an app's activities. */
    private void chooseAppForActivity() {
        title(R.string.text_choose_activity);
        PackageManager pm = getPackageManager();
        // One row per launcher activity with no grouping, so an app with two launcher entries is
        // listed twice.
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String pkg = r.activityInfo.packageName;
            // This launcher's own activities are left out of the list.
            if (pkg.equals(getPackageName())) continue;
            String appLabel = String.valueOf(r.loadLabel(pm));
            row(appLabel, "", () -> open(() -> {
                heading.setText(I18n.resourceString(this, R.string.text_activities_in) + " " + appLabel);
                ActivityInfo[] acts = new ActivityInfo[0];
                try {
                    PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                    // activities can be null for a package with none, in which case the empty
                    // array stays and no rows are added.
                    if (info.activities != null) acts = info.activities;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Uninstalled meanwhile: nothing to list.
                }
                for (ActivityInfo ai : acts) {
                    // Activities that are not exported are skipped.
                    if (!ai.exported) continue;
                    String label = String.valueOf(ai.loadLabel(pm));
                    // The value is the class name after the last dot: "a.b.PlayerActivity" shows
                    // "PlayerActivity", and a name with no dot shows whole, since lastIndexOf
                    // gives -1.
                    row(label, ai.name.substring(ai.name.lastIndexOf('.') + 1),
                            new ControlPanelActivityAddRunnable(this, pkg, ai.name, label, appLabel));
                }
            }));
        }
    }

    /** Adds the activity as a control-panel tile. */
    void addControlPanelActivity(String pkg, String cls,
            String label, String appLabel) {
        // The tile label is the activity label alone when it equals the app label, otherwise "app
        // · activity".
        ControlPanelOverlay.addActivity(this, pkg, cls, label.equals(appLabel) ? label : appLabel + " \u00B7 " + label);
        // Two menus are popped without rendering; run from a row, its click listener renders next
        // and shows the menu two levels below.
        menus.pop();
        menus.pop();
    }

    /** Runs the action ("remove") on an added tile. */
    void runControlPanelActivityAction(String pkg, String cls,
            String label, String appLabel, String action) {
        // Only the "remove" action does anything; any other action string is ignored.
        if ("remove".equals(action)) ControlPanelOverlay.removeActivity(this, pkg, cls);
    }
}
