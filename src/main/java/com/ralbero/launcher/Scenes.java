/*
 * Stores the launcher's scene, clock, dock and lock-screen choices in the private "settings"
 * preferences, describes every wallpaper as a Spec, and draws the chosen one in SceneView with a
 * glass-textured clock, greeting and date. Ids move from comma-joined preference strings through
 * getEnabledSceneIds or getEnabledLockSceneIds into SceneView.syncSettings, which picks the
 * current id and loads its bitmaps through ensureLoaded and loadSceneForId. onDraw composes a
 * whole frame once into a cached bitmap keyed by buildFrameKey. advanceScene renders the next
 * frame on one background worker and crossfades to it on the main thread. An id may carry a "#n"
 * suffix that only separates cache entries; baseSceneId strips it before any lookup.
 */
package com.ralbero.launcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class Scenes {
    /**
     * Prefix for per-app dock row keys; the app id is appended. These keys live in
     * Profiles.homePrefs, not the "settings" file, and clearAllAppDockRows finds them only by this
     * prefix.
     */
    private static final String PREFIX_APP_DOCK_ROW = "dock_app_row_";

    // Internal ids saved in prefs.
    public static final String[] CUSTOM_IDS = {
            "custom",
            "custom_2",
            "custom_3",
            "custom_4",
            "custom_5",
    };

    /**
     * Cycle order for alignments without "dynamic". The cycle methods step through it and wrap
     * from right back to left.
     */
    public static final String[] CLOCK_POSITIONS = {"left", "center", "right"};
    /**
     * Cycle order for the default clock position, used only while the small clock is off. With the
     * small clock on, cycleDefaultClockPos switches to CLOCK_POSITIONS, which has no dynamic
     * entry.
     */
    public static final String[] DEFAULT_CLOCK_POSITIONS = {
            "dynamic",
            "left",
            "center",
            "right",
    };
    /**
     * Cycle order for cycleClockStyle. A stored style that is not listed makes the next style duo.
     */
    public static final String[] CLOCK_STYLES = {"duo", "rounded", "tall"};
    /**
     * Seconds per scene, in cycle order. cycleStaySeconds wraps 3600 back to 10, and a stored
     * value that is not listed, such as 25, jumps to the first entry, 10.
     */
    public static final int[] STAY_OPTIONS = new int[]{
            10, 15, 20, 30, 45, 60, 120,
            180, 300, 600, 900, 1200, 1500, 1800, 3600
    };
    /**
     * Auto-lock idle minutes in cycle order, where 0 means off; 60 wraps back to 0.
     */
    public static final int[] LOCK_IDLE_OPTIONS = new int[]{
            0, 1, 2, 3, 5, 10, 15, 20, 25, 30, 60
    };

    /**
     * Slot 1 is stored without a number; slots 2 and up are "custom_N", which customId and
     * customSlotFromId convert in both directions.
     */
    public static final String CUSTOM_ID = "custom";
    public static final String FOLDER_SHUFFLE_ID = "folder_shuffle";
    public static final String REDDIT_WALLPAPER_ID = "reddit_wall";
    public static final String LOCK_CUSTOM_ID = "lock_custom";
    public static final String LOCK_FOLDER_SHUFFLE_ID = "lock_folder_shuffle";
    /**
     * Size of CUSTOM_SPECS, and the least number of custom ids getSceneOrder lists even before any
     * photo is chosen.
     */
    public static final int MAX_CUSTOM_SCENES = 5;
    public static final String LOOK_CLASSIC = "classic";
    public static final String LOOK_SCENES = "scenes";
    public static final String CLOCK_POS_DYNAMIC = "dynamic";
    public static final String CLOCK_POS_LEFT = "left";
    public static final String CLOCK_POS_CENTER = "center";
    public static final String CLOCK_POS_RIGHT = "right";
    public static final String CLOCK_STYLE_DUO = "duo";
    public static final String CLOCK_STYLE_ROUNDED = "rounded";
    public static final String CLOCK_STYLE_TALL = "tall";

    /**
     * Maps a 1-based slot to its stored id. Slot 1 and anything below it give "custom", so 0 or -3
     * also give "custom"; slot 3 gives "custom_3". No upper bound applies, so slot 9 gives
     * "custom_9".
     */
    public static String customId(int slot) {
        int n = Math.max(1, slot);
        return n == 1 ? CUSTOM_ID : "custom_" + n;
    }

    /** Alias of customId(int). */
    public static String customSlotToId(int slot) {
        return customId(slot);
    }

    /**
     * Reverse of customId: returns the 1-based slot, or 0 for null and non-custom ids. The id must
     * already be free of any "#" suffix, because "custom_2#1" fails to parse and gives 0.
     */
    public static int customSlotFromId(String id) {
        if (id == null) return 0;
        if (CUSTOM_ID.equals(id)) return 1;
        if (id.startsWith("custom_")) {
            try {
                // Parsed numbers below 1 clamp to slot 1, so "custom_0" and "custom_-2" both give
                // 1; text such as "custom_x" throws, is caught, and falls through to 0.
                return Math.max(1, Integer.parseInt(id.substring("custom_".length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * True for every id that is not a built-in scene from ALL: numbered custom slots, the folder,
     * reddit_wall and lock-only sources, and classic "photo:" or "grad:" ids. The suffix is
     * stripped first, so "folder_shuffle#1" counts. drawScene uses this to choose the custom clock
     * position.
     */
    public static boolean isCustomId(String id) {
        if (id == null) return false;
        String base = baseSceneId(id);
        return customSlotFromId(base) > 0 || FOLDER_SHUFFLE_ID.equals(base)
                || REDDIT_WALLPAPER_ID.equals(base) || LOCK_CUSTOM_ID.equals(base) || LOCK_FOLDER_SHUFFLE_ID.equals(base)
                || base.startsWith("photo:") || base.startsWith("grad:");
    }

    /** True when any custom scene slot is among the selected wallpapers. */
    public static boolean isCustomWallpaperSelected(Context c) {
        if (c == null) return false;
        // Uses the stored selection without availability checks, so a slot counts as selected even
        // before a photo is set for it.
        for (String id : getEnabledSceneIdsRaw(c)) {
            if (customSlotFromId(id) > 0) return true;
        }
        return false;
    }

    /** True when the shuffled wallpaper folder is part of the selected wallpapers. */
    public static boolean isFolderShuffleSelected(Context c) {
        if (c == null) return false;
        return getEnabledSceneIdsRaw(c).contains(FOLDER_SHUFFLE_ID);
    }

    /** True when Reddit wallpapers are part of the selected wallpapers. */
    public static boolean isRedditWallpaperSelected(Context c) {
        if (c == null) return false;
        return getEnabledSceneIdsRaw(c).contains(REDDIT_WALLPAPER_ID);
    }

    /**
     * Takes either an Integer index into ALL or any other object, which is turned into an id
     * string. Both forms set prefer_scene_id, which SceneView.syncSettings reads once to jump to
     * that scene. Only the id form also adds the id to the enabled list.
     */
    public static void setSelected(Context c, Object selected) {
        if (c == null || selected == null) return;
        if (selected instanceof Integer) {
            int i = (Integer) selected;
            // An out-of-range index writes nothing and gives no error.
            if (i >= 0 && i < ALL.length) {
                prefs(c).edit().putString("prefer_scene_id", ALL[i].id).apply();
            }
        } else {
            // String.valueOf means any object becomes an id; the result is joined with commas, the
            // same format getEnabledSceneIdsRaw splits.
            String id = String.valueOf(selected);
            List<String> ids = new ArrayList<>(getEnabledSceneIdsRaw(c));
            if (!ids.contains(id)) ids.add(id);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(ids.get(i));
            }
            prefs(c).edit()
                    .putString("scene_enabled", sb.toString())
                    .putString("prefer_scene_id", id)
                    .apply();
        }
    }

    /** Strip transient scene-asset suffixes (for example, folder_shuffle#0). */
    public static String baseSceneId(String id) {
        // Null becomes the empty string so callers can use String methods on the result without a
        // check. "folder_shuffle#0" becomes "folder_shuffle"; an id without '#' comes back
        // unchanged.
        if (id == null) return "";
        int idx = id.indexOf('#');
        return idx >= 0 ? id.substring(0, idx) : id;
    }

    /**
     * Immutable description of one scene: asset paths, which are null when absent, the clock and
     * date layout, and drawing flags. Layout values are in a 960x540 design space and are
     * multiplied by the view scale s in drawScene.
     */
    public static final class Spec {
        public final String id;
        /**
         * String resource for the title. For photo and gradient ids, byId builds a Spec with the
         * title taken from the matching ClassicWallpaper.
         */
        private final int titleResource;
        /**
         * Asset paths are read through loadAssetBitmap. fgAsset is drawn after the clock, so parts
         * of the scene pass in front of the digits; glassAsset is blurred into the clock's fill
         * texture.
         */
        public final String bgAsset;
        public final String glassAsset;
        public final String fgAsset;
        /** Water-line scene: the lower part of the clock uses a separate wet glass. */
        public final boolean waterSplit;
        /** Align clock/date/greeting left instead of center. */
        public final boolean leftAlign;
        /** Dark smoky glass clock instead of light glass. */
        public final boolean darkClock;
        /** Clock and date layout in 960x540 design units. */
        public final float clockTopU;
        /**
         * Clock text size in design units before the style factor, which is 0.78 for rounded and
         * 0.84 for duo. clockLeftU and dateLeftU matter only for leftAlign scenes when no custom
         * alignment applies.
         */
        public final float clockSizeU;
        public final float clockLeftU;
        /**
         * Date baseline in design units. drawScene adds the position offset, 19 or 62, and keeps
         * the baseline at least 46 units below that offset.
         */
        public final float dateTopU;
        public final float dateLeftU;
        /** Date/greeting drawn dark instead of light. */
        public final boolean darkDate;

        Spec(String id, int titleResource, String bgAsset, String glassAsset, String fgAsset,
             boolean waterSplit, boolean leftAlign, boolean darkClock,
             float clockTopU, float clockSizeU, float clockLeftU, float dateTopU, float dateLeftU,
             boolean darkDate) {
            this.id = id;
            this.titleResource = titleResource;
            this.bgAsset = bgAsset;
            this.glassAsset = glassAsset;
            this.fgAsset = fgAsset;
            this.waterSplit = waterSplit;
            this.leftAlign = leftAlign;
            this.darkClock = darkClock;
            this.clockTopU = clockTopU;
            this.clockSizeU = clockSizeU;
            this.clockLeftU = clockLeftU;
            this.dateTopU = dateTopU;
            this.dateLeftU = dateLeftU;
            this.darkDate = darkDate;
        }

        /**
         * Custom slots above 1 pass their number as a format argument, so "custom_3" passes "3";
         * slot 1 and all other specs use the plain resource.
         */
        public String title(Context c) {
            int slot = customSlotFromId(id);
            if (slot > 1) {
                return I18n.resourceString(c, titleResource, Integer.toString(slot));
            }
            return I18n.resourceString(c, titleResource);
        }
    }

    /**
     * Built-in scenes in default order. ALL[0] is the fallback result of byId, and its background
     * stands in whenever a custom, shuffle or reddit_wall source yields no bitmap. Water has no
     * foreground but splits the clock into dry and wet halves; fog is the only left-aligned scene
     * with a dark clock and dark date.
     */
    public static final Spec[] ALL = new Spec[]{
            new Spec("night", R.string.scene_night,
                    "backgrounds/scene-night.jpg",
                    "backgrounds/scene-night-glass.jpg",
                    "backgrounds/scene-night-fg.webp",
                    false, false, false, 62f, 178f, 0f, 42f, 0f,
                    false),
            new Spec("golden", R.string.scene_golden_hour,
                    "backgrounds/scene-golden.jpg",
                    "backgrounds/scene-golden-glass.jpg",
                    "backgrounds/scene-golden-fg.webp",
                    false, false, false, 76f, 195f, 0f, 53f, 0f,
                    false),
            new Spec("water", R.string.scene_waterline,
                    "backgrounds/scene-water.jpg",
                    "backgrounds/scene-water-glass.jpg",
                    null,
                    true, false, false, 134f, 210f, 0f, 108f, 0f,
                    false),
            new Spec("fog", R.string.scene_fog,
                    "backgrounds/scene-fog.jpg",
                    "backgrounds/scene-fog-glass.jpg",
                    "backgrounds/scene-fog-fg.webp",
                    false, true, true, 86f, 235f, 48f, 58f, 52f,
                    true),
            new Spec("dawn", R.string.scene_rainforest_dawn,
                    "backgrounds/scene-dawn.jpg",
                    "backgrounds/scene-dawn-glass.jpg",
                    "backgrounds/scene-dawn-fg.webp",
                    false, false, false, 115f, 200f, 0f, 88f, 0f,
                    false),
    };

    /**
     * Slot 1 spec. It shares the layout 68/190/48/45/52 that every non-built-in spec repeats, so
     * all user images place the clock the same way.
     */
    public static final Spec CUSTOM_SPEC =
            new Spec(CUSTOM_ID, R.string.text_custom, null, null, null, false, false, false,
                    68f, 190f, 48f, 45f, 52f, false);
    /**
     * Index is slot minus 1; the static block below fills it.
     */
    public static final Spec[] CUSTOM_SPECS = new Spec[MAX_CUSTOM_SCENES];
    static {
        // CUSTOM_SPEC is initialised above this block, so it is already built here; slots 2 to 5
        // take their ids from customId(i + 1) and a numbered title.
        CUSTOM_SPECS[0] = CUSTOM_SPEC;
        for (int i = 1; i < CUSTOM_SPECS.length; i++) {
            CUSTOM_SPECS[i] =
                    new Spec(customId(i + 1), R.string.scene_custom_number, null, null, null,
                            false, false, false,
                            68f, 190f, 48f, 45f, 52f, false);
        }
    }
    /**
     * Specs for sources that have no assets; loadSceneForId supplies their bitmaps at run time.
     */
    public static final Spec FOLDER_SHUFFLE_SPEC =
            new Spec(FOLDER_SHUFFLE_ID, R.string.scene_folder_shuffle, null, null, null,
                    false, false, false, 68f, 190f, 48f, 45f, 52f, false);
    public static final Spec REDDIT_WALLPAPER_SPEC =
            new Spec(REDDIT_WALLPAPER_ID, R.string.text_reddit_wallpapers, null, null, null,
                    false, false, false, 68f, 190f, 48f, 45f, 52f, false);
    /** Lock screen only — custom image. Does not replace home custom scene 1. */
    public static final Spec LOCK_CUSTOM_SPEC =
            new Spec(LOCK_CUSTOM_ID, R.string.scene_custom_lock_image, null, null, null,
                    false, false, false, 68f, 190f, 48f, 45f, 52f, false);
    /** Lock screen only — shuffles photos from the configured folder. */
    public static final Spec LOCK_FOLDER_SHUFFLE_SPEC =
            new Spec(LOCK_FOLDER_SHUFFLE_ID, R.string.scene_folder_shuffle, null, null, null,
                    false, false, false, 68f, 190f, 48f, 45f, 52f, false);

    /** Built-in classic wallpaper: a gradient id or a photo asset name under backgrounds/. */
    public static final class ClassicWallpaper {
        /**
         * For gradients this is the full "grad:" id. For photos it is the bare file name, which
         * scene ids prefix with "photo:" and asset paths with "backgrounds/".
         */
        public final String id;
        private final int titleResource;
        ClassicWallpaper(String id, int titleResource) {
            this.id = id;
            this.titleResource = titleResource;
        }
        public String title(Context c) {
            return I18n.resourceString(c, titleResource);
        }
    }

    /**
     * Gradient ids accepted by byId. Any other "grad:" id falls through to the built-in lookup and
     * ends at ALL[0].
     */
    public static final ClassicWallpaper[] CLASSIC_GRADIENTS = new ClassicWallpaper[]{
            new ClassicWallpaper("grad:aurora", R.string.scene_gradient_aurora),
            new ClassicWallpaper("grad:midnight", R.string.wallpaper_midnight),
            new ClassicWallpaper("grad:ocean", R.string.wallpaper_ocean),
            new ClassicWallpaper("grad:sunset", R.string.wallpaper_sunset),
            new ClassicWallpaper("grad:graphite", R.string.wallpaper_graphite),
    };
    /**
     * Photo file names offered in the lock-screen pool and in the default lock selection of
     * getEnabledLockSceneIds.
     */
    public static final ClassicWallpaper[] CLASSIC_PHOTOS = new ClassicWallpaper[]{
            new ClassicWallpaper("tessellated-pavement.jpg", R.string.scene_photo_tessellated),
            new ClassicWallpaper("grose-valley.jpg", R.string.wallpaper_grose_valley),
            new ClassicWallpaper("albury-storm.jpg", R.string.wallpaper_albury_storm),
            new ClassicWallpaper("aresquiers-beach.jpg", R.string.wallpaper_aresquiers_beach),
            new ClassicWallpaper("vang-vieng-sunset.jpg", R.string.wallpaper_vang_vieng_sunset),
    };

    /**
     * Resolves any id, with or without a "#" suffix, to a Spec and never returns null. The order
     * is custom slots, fixed source ids, classic photos and gradients, built-ins, and finally
     * ALL[0]. Photo and gradient specs are new objects on each call, so callers compare ids, not
     * references. Since unknown ids resolve to "night", callers test byId(t).id.equals(t) to
     * reject them.
     */
    public static Spec byId(String id) {
        String raw = baseSceneId(id);
        int customSlot = customSlotFromId(raw);
        if (customSlot > 0) {
            // Slots beyond the array, such as custom_7, get a fresh spec with the fallback title
            // instead of an index error.
            if (customSlot <= CUSTOM_SPECS.length) {
                return CUSTOM_SPECS[customSlot - 1];
            }
            return new Spec(customId(customSlot), R.string.scene_custom_number_fallback, null, null, null,
                    false, false, false, 68f, 190f, 48f, 45f, 52f, false);
        }
        if (FOLDER_SHUFFLE_ID.equals(raw)) {
            return FOLDER_SHUFFLE_SPEC;
        }
        if (REDDIT_WALLPAPER_ID.equals(raw)) {
            return REDDIT_WALLPAPER_SPEC;
        }
        if (LOCK_CUSTOM_ID.equals(raw)) {
            return LOCK_CUSTOM_SPEC;
        }
        if (LOCK_FOLDER_SHUFFLE_ID.equals(raw)) {
            return LOCK_FOLDER_SHUFFLE_SPEC;
        }
        if (raw.startsWith("photo:")) {
            // 6 is the length of "photo:", so "photo:grose-valley.jpg" gives "grose-valley.jpg". A
            // name missing from CLASSIC_PHOTOS falls through and ends at ALL[0].
            String assetName = raw.substring(6);
            for (ClassicWallpaper wallpaper : CLASSIC_PHOTOS) {
                if (wallpaper.id.equals(assetName)) {
                    return new Spec(raw, wallpaper.titleResource, "backgrounds/" + assetName, null, null, false, false, false,
                            68f, 190f, 48f, 45f, 52f, false);
                }
            }
        }
        if (raw.startsWith("grad:")) {
            for (ClassicWallpaper g : CLASSIC_GRADIENTS) {
                if (g.id.equals(raw)) {
                    return new Spec(raw, g.titleResource, null, null, null, false, false, false,
                            68f, 190f, 48f, 45f, 52f, false);
                }
            }
        }
        for (Spec s : ALL) {
            if (s.id.equals(raw)) return s;
        }
        // Unknown ids, including the empty string that a null id becomes, resolve to the first
        // built-in scene.
        return ALL[0];
    }

    /**
     * Draws a diagonal three-color gradient for a "grad:" id. Every id not listed here, including
     * "grad:aurora" and non-gradient ids, gets the last palette.
     */
    public static Bitmap createGradientBitmap(String id, int w, int h) {
        int[] colors;
        if ("grad:midnight".equals(id)) {
            colors = new int[]{0xFF07080F, 0xFF0E1326, 0xFF06070B};
        } else if ("grad:ocean".equals(id)) {
            colors = new int[]{0xFF051824, 0xFF0B354D, 0xFF071B2B};
        } else if ("grad:sunset".equals(id)) {
            colors = new int[]{0xFF230E24, 0xFF3E1828, 0xFF150E1E};
        } else if ("grad:graphite".equals(id)) {
            colors = new int[]{0xFF141519, 0xFF22242B, 0xFF0D0E11};
        } else {
            colors = new int[]{0xFF0E1629, 0xFF1E1535, 0xFF0B1C28};
        }
        // Each side is raised to at least 64 pixels before the bitmap is created.
        Bitmap bmp = Bitmap.createBitmap(Math.max(64, w), Math.max(64, h), Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from the top-left to the bottom-right corner, with the middle color
        // placed slightly past the center at 0.52.
        p.setShader(new LinearGradient(0, 0, w, h, colors, new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        g.drawRect(0, 0, w, h, p);
        return bmp;
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Scenes() {}

    /**
     * Every setting except the per-app dock rows lives in the private "settings" file. Getters
     * read it on every call, so a change made anywhere is seen on the next call.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getLook(Context c) {
        return prefs(c).getString("look_mode", LOOK_SCENES);
    }

    public static boolean isScenesLook(Context c) {
        return LOOK_SCENES.equals(getLook(c));
    }

    /**
     * Anything other than "classic", including null, is stored as "scenes", so the stored value is
     * always one of the two looks.
     */
    public static void setLook(Context c, String look) {
        prefs(c).edit().putString("look_mode",
                LOOK_CLASSIC.equals(look) ? LOOK_CLASSIC : LOOK_SCENES).apply();
    }

    /**
     * Clamped to 50..150 on read as well as on write, so a stored 200 reads as 150; a null context
     * gives 100.
     */
    public static int getDockScalePercent(Context c) {
        if (c == null) return 100;
        int pct = prefs(c).getInt("dock_scale_pct", 100);
        return Math.max(50, Math.min(150, pct));
    }

    public static void setDockScalePercent(Context c, int percent) {
        if (c == null) return;
        int v = Math.max(50, Math.min(150, percent));
        prefs(c).edit().putInt("dock_scale_pct", v).apply();
    }

    /** Visible dock rows, 1 to 3. */
    public static int getDockRows(Context c) {
        if (c == null) return 1;
        return Math.max(1, Math.min(3, prefs(c).getInt("dock_rows", 1)));
    }

    public static void setDockRows(Context c, int rows) {
        if (c == null) return;
        int v = Math.max(1, Math.min(3, rows));
        prefs(c).edit().putInt("dock_rows", v).apply();
    }

    /** Cycle 1 → 2 → 3 → 1 and return new value. */
    public static int cycleDockRows(Context c) {
        // rows % 3 + 1 maps 1 to 2, 2 to 3 and 3 to 1.
        int next = getDockRows(c) % 3 + 1;
        setDockRows(c, next);
        return next;
    }

    /**
     * Only a count of exactly 1 uses the singular unit, e.g. "1 " plus the singular word, or "3 "
     * plus the plural word.
     */
    public static String dockRowsLabel(Context c) {
        int rows = getDockRows(c);
        return rows + " " + I18n.resourceString(c, rows == 1 ? R.string.unit_row_one : R.string.unit_row_other);
    }

    /**
     * Per-app dock row override, 0..2. Row 0 means “not assigned” and is not stored.
     */
    public static int getAppDockRow(Context c, String id) {
        // Reads Profiles.homePrefs, not the settings file. Out-of-range stored values clamp into
        // 0..2, and null or empty ids give 0.
        if (c == null || id == null || id.isEmpty()) return 0;
        int row = Profiles.homePrefs(c).getInt(PREFIX_APP_DOCK_ROW + id, 0);
        return Math.max(0, Math.min(2, row));
    }

    /**
     * Row 0 removes the key instead of storing 0, so only real overrides stay stored; a requested
     * row of 5 is stored as 2.
     */
    public static void setAppDockRow(Context c, String id, int row) {
        if (c == null || id == null || id.isEmpty()) return;
        int v = Math.max(0, Math.min(2, row));
        SharedPreferences.Editor editor = Profiles.homePrefs(c).edit();
        if (v == 0) editor.remove(PREFIX_APP_DOCK_ROW + id);
        else editor.putInt(PREFIX_APP_DOCK_ROW + id, v);
        editor.apply();
    }

    /**
     * Gathers every key with the dock-row prefix onto one editor while walking getAll().
     */
    public static void clearAllAppDockRows(Context c) {
        if (c == null) return;
        SharedPreferences sp = Profiles.homePrefs(c);
        SharedPreferences.Editor editor = sp.edit();
        boolean changed = false;
        for (String key : sp.getAll().keySet()) {
            if (key != null && key.startsWith(PREFIX_APP_DOCK_ROW)) {
                editor.remove(key);
                changed = true;
            }
        }
        // Writes only when at least one key matched, so a call with nothing to clear changes
        // nothing.
        if (changed) editor.apply();
    }

    public static boolean isSmallClockEnabled(Context c) {
        if (c == null) return false;
        return prefs(c).getBoolean("scene_small_clock", false);
    }

    /**
     * Turning the small clock on also rewrites a "dynamic" or unset default position to center,
     * because the small clock cycles only left, center and right. Turning it off leaves the stored
     * position as it is.
     */
    public static void setSmallClockEnabled(Context c, boolean enabled) {
        if (c == null) return;
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("scene_small_clock", enabled);
        if (enabled && CLOCK_POS_DYNAMIC.equals(prefs(c).getString("default_clock_pos", CLOCK_POS_DYNAMIC))) {
            e.putString("default_clock_pos", CLOCK_POS_CENTER);
        }
        e.apply();
    }

    public static boolean isShowGreetingEnabled(Context c) {
        // A null context reports the greeting as shown, matching the stored default.
        if (c == null) return true;
        return prefs(c).getBoolean("show_greeting_line", true);
    }

    public static void setShowGreetingEnabled(Context c, boolean enabled) {
        if (c == null) return;
        prefs(c).edit().putBoolean("show_greeting_line", enabled).apply();
    }

    public static float getDockScaleFactor(Context c) {
        // Example: 120 percent gives 1.2f, 50 gives 0.5f.
        return getDockScalePercent(c) / 100f;
    }

    /**
     * Shows the signed change from 100: 120 gives "120% (+20%)", 80 gives "80% (-20%)", where the
     * minus comes from the negative number itself.
     */
    public static String dockScaleLabel(Context c) {
        int p = getDockScalePercent(c);
        int diff = p - 100;
        if (diff == 0) return "100% (" + I18n.resourceString(c, R.string.text_default) + ")";
        if (diff > 0) return p + "% (+" + diff + "%)";
        return p + "% (" + diff + "%)";
    }

    /**
     * Returns the display order of home scenes: stored ids that are known and unique, then every
     * built-in, custom slot and source id the stored string lacks, in default order. The result
     * always holds every built-in and at least five custom ids, so scenes missing from an older
     * saved order still appear.
     */
    public static List<String> getSceneOrder(Context c) {
        String raw = prefs(c).getString("scene_order",
                "night,golden,water,fog,dawn,custom,custom_2,custom_3,custom_4,custom_5,"
                        + FOLDER_SHUFFLE_ID + "," + REDDIT_WALLPAPER_ID);
        List<String> out = new ArrayList<>();
        for (String s : raw.split(",")) {
            String t = s.trim();
            if (t.isEmpty()) continue;
            // byId resolves unknown ids to "night", so this test drops stale or misspelled
            // entries; the contains check drops duplicates.
            if (byId(t).id.equals(t) && !out.contains(t)) out.add(t);
        }
        for (Spec spec : ALL) {
            if (!out.contains(spec.id)) out.add(spec.id);
        }
        // More configured slots extend the list, e.g. 7 slots give custom through custom_7.
        int configuredCustoms = CustomMedia.getCustomSlotCount(c, "scene");
        // Show at least five Custom slots even before photos are chosen.
        int maxScenes = Math.max(MAX_CUSTOM_SCENES, configuredCustoms);
        for (int i = 1; i <= maxScenes; i++) {
            String id = customId(i);
            if (!out.contains(id)) out.add(id);
        }
        if (!out.contains(FOLDER_SHUFFLE_ID)) out.add(FOLDER_SHUFFLE_ID);
        if (!out.contains(REDDIT_WALLPAPER_ID)) out.add(REDDIT_WALLPAPER_ID);
        return out;
    }

    /**
     * Stores the ids as given, joined with commas; getSceneOrder filters them on read.
     */
    public static void setSceneOrder(Context c, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        prefs(c).edit().putString("scene_order", sb.toString()).apply();
    }

    /** Raw selected ids, without live availability checks such as empty custom folders. */
    private static List<String> getEnabledSceneIdsRaw(Context c) {
        // Splits the stored comma list, trims entries and drops blanks and duplicates while
        // keeping first-seen order. Ids are neither validated nor checked for availability, so
        // this is exactly what was selected.
        String raw = prefs(c).getString("scene_enabled", "night,golden,water,fog,dawn");
        List<String> out = new ArrayList<>();
        for (String s : raw.split(",")) {
            String t = s.trim();
            if (t.isEmpty() || out.contains(t)) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * Returns the home scenes that can be shown now, never empty. With custom wallpaper on, sub
     * mode 2 returns only reddit_wall and sub mode 1 returns only folder_shuffle when a folder
     * exists. Sub mode 0 prefers custom slots that have a photo. In every other case custom,
     * folder and reddit_wall ids are filtered out and the remaining ids are put in getSceneOrder
     * order.
     */
    public static List<String> getEnabledSceneIds(Context c) {
        boolean customWallpaperEnabled = CustomMedia.isCustomWallpaperEnabled(c, "scene");
        int subMode = CustomMedia.getCustomWallpaperSubMode(c, "scene");
        if (customWallpaperEnabled) {
            // The early returns make these sources replace the whole rotation instead of joining
            // the built-in scenes.
            if (subMode == 2) {
                return java.util.Collections.singletonList(REDDIT_WALLPAPER_ID);
            }
            if (subMode == 1
                    && CustomMedia.hasWallpaperShuffleFolder(c, "scene")) {
                return java.util.Collections.singletonList(FOLDER_SHUFFLE_ID);
            }
        }

        String raw = prefs(c).getString("scene_enabled", "night,golden,water,fog,dawn");
        List<String> out = new ArrayList<>();
        for (String s : raw.split(",")) {
            String t = s.trim();
            int customSlot = customSlotFromId(t);
            // Custom slots count only in custom-photo mode and when the slot has a photo.
            if (customSlot > 0) {
                // A custom slot survives only in sub mode 0 and only when that slot has a photo;
                // in every other mode it is skipped.
                boolean activeCustomMode = customWallpaperEnabled
                        && subMode == 0;
                boolean hasSelectedCustom = CustomMedia.hasCustomSceneWallpaper(c, customSlot);
                if (!activeCustomMode || !hasSelectedCustom) continue;
            }
            // Folder/Reddit ids count only while their mode is active and usable.
            if (FOLDER_SHUFFLE_ID.equals(t)
                    && (!customWallpaperEnabled
                    || !CustomMedia.hasWallpaperShuffleFolder(c, "scene"))) continue;
            if (REDDIT_WALLPAPER_ID.equals(t)
                    && (!customWallpaperEnabled
                    || subMode != 2)) continue;
            // Drops blanks, ids byId does not know and duplicates, in that order of checks.
            if (!t.isEmpty() && byId(t).id.equals(t) && !out.contains(t)) out.add(t);
        }

        // In custom-photo mode, selected slots with photos win over built-ins and are returned in
        // stored order, skipping the getSceneOrder step below.
        if (customWallpaperEnabled && subMode == 0) {
            List<String> customOnly = new ArrayList<>();
            for (String id : out) {
                if (customSlotFromId(id) > 0) customOnly.add(id);
            }
            // Fall back to the active Custom slot when none is selected.
            if (customOnly.isEmpty()) {
                // Example: no slot selected but active slot 3 has a photo gives ["custom_3"]. If
                // the active slot has no photo either, the built-ins from the stored list are
                // used.
                int activeSlot = CustomMedia.getActiveCustomSlot(c, "scene");
                if (CustomMedia.hasCustomSceneWallpaper(c, activeSlot)) {
                    customOnly.add(customId(activeSlot));
                }
            }
            if (!customOnly.isEmpty()) return customOnly;
        }

        // Guarantees a non-empty list, so callers such as SceneView.syncSettings can read index 0.
        if (out.isEmpty()) out.add("night");

        // Reorders by getSceneOrder; ids missing from that order, such as unstored "photo:" ids,
        // are dropped, which is why the empty check repeats.
        List<String> ordered = new ArrayList<>();
        for (String id : getSceneOrder(c)) {
            if (out.contains(id)) ordered.add(id);
        }
        if (ordered.isEmpty()) ordered.add("night");
        return ordered;
    }

    /**
     * A slot without a photo, or the folder id without a folder, is reported off whatever the
     * stored list says. Any other id counts if it is usable now or merely stored, so a toggle for
     * an inactive mode still shows its saved state.
     */
    public static boolean isSceneEnabled(Context c, String id) {
        int customSlot = customSlotFromId(id);
        if (customSlot > 0 && !CustomMedia.hasCustomSceneWallpaper(c, customSlot)) return false;
        if (FOLDER_SHUFFLE_ID.equals(id)
                && !CustomMedia.hasWallpaperShuffleFolder(c, "scene")) return false;
        return getEnabledSceneIds(c).contains(id)
                || getEnabledSceneIdsRaw(c).contains(id);
    }

    /**
     * Returns at once when custom wallpaper mode is on; otherwise it scans the usable ids for a
     * custom slot or source id.
     */
    public static boolean isAnyCustomSceneEnabled(Context c) {
        if (CustomMedia.isCustomWallpaperEnabled(c, "scene")) return true;
        for (String id : getEnabledSceneIds(c)) {
            if (customSlotFromId(id) > 0
                    || FOLDER_SHUFFLE_ID.equals(id)
                    || REDDIT_WALLPAPER_ID.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Add or remove the shuffled wallpaper-folder scene without replacing normal scenes. */
    public static void enableFolderShuffleScene(Context c, boolean enable) {
        // Works on the raw list so that ids unavailable right now stay selected. Enabling also
        // sets prefer_scene_id so the view jumps to the folder on its next syncSettings.
        List<String> ids = new ArrayList<>(getEnabledSceneIdsRaw(c));
        if (enable) {
            if (!ids.contains(FOLDER_SHUFFLE_ID)) ids.add(FOLDER_SHUFFLE_ID);
            prefs(c).edit().putString("prefer_scene_id", FOLDER_SHUFFLE_ID).apply();
        } else {
            // Refuses to remove the folder id when it is the only entry, so the stored list never
            // becomes empty through this call.
            if (ids.size() <= 1 && ids.contains(FOLDER_SHUFFLE_ID)) return;
            ids.remove(FOLDER_SHUFFLE_ID);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        prefs(c).edit().putString("scene_enabled", sb.toString()).apply();
    }

    /** Add or remove a custom slot without replacing the built-in scenes. */
    public static void enableCustomScene(Context c, boolean enable) {
        enableCustomScene(c, 1, enable);
    }

    /**
     * Same pattern as enableFolderShuffleScene for one slot; the slot goes through customId, so 0
     * or less means slot 1.
     */
    public static void enableCustomScene(Context c, int slot, boolean enable) {
        String customId = customId(slot);
        List<String> ids = new ArrayList<>(getEnabledSceneIdsRaw(c));
        if (enable) {
            if (!ids.contains(customId)) ids.add(customId);
            prefs(c).edit().putString("prefer_scene_id", customId).apply();
        } else {
            if (ids.size() <= 1 && ids.contains(customId)) return; // keep at least one scene
            ids.remove(customId);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        prefs(c).edit().putString("scene_enabled", sb.toString()).apply();
    }

    // ── Clock alignment (settings drawer) ───────────────────────────

    /**
     * Default clock slot for scenes without their own placement.
     * Unset values resolve to "dynamic", or to center when the small clock is on.
     */
    public static String getDefaultClockPos(Context c) {
        // Only left, center and right are returned as stored. Anything else, including a stored
        // "dynamic", becomes center while the small clock is on and dynamic otherwise.
        String v = prefs(c).getString("default_clock_pos", CLOCK_POS_DYNAMIC);
        if (CLOCK_POS_LEFT.equals(v) || CLOCK_POS_CENTER.equals(v) || CLOCK_POS_RIGHT.equals(v)) {
            return v;
        }
        return isSmallClockEnabled(c) ? CLOCK_POS_CENTER : CLOCK_POS_DYNAMIC;
    }

    public static void setDefaultClockPos(Context c, String pos) {
        prefs(c).edit().putString("default_clock_pos", pos).apply();
    }

    /** Cycle the default clock alignment and return the new value. */
    public static String cycleDefaultClockPos(Context c) {
        // A current value missing from the chosen list makes next the first entry. Example: small
        // clock off and current right wraps to dynamic; with the small clock on, right wraps to
        // left.
        String[] options = isSmallClockEnabled(c)
                ? CLOCK_POSITIONS
                : DEFAULT_CLOCK_POSITIONS;
        String current = getDefaultClockPos(c);
        String next = options[0];
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(current)) {
                next = options[(i + 1) % options.length];
                break;
            }
        }
        setDefaultClockPos(c, next);
        return next;
    }

    /**
     * Any value other than left, center or right shows the dynamic label.
     */
    public static String defaultClockPosLabel(Context c) {
        String pos = getDefaultClockPos(c);
        if (CLOCK_POS_LEFT.equals(pos)) return I18n.resourceString(c, R.string.text_align_left);
        if (CLOCK_POS_CENTER.equals(pos)) return I18n.resourceString(c, R.string.text_align_center);
        if (CLOCK_POS_RIGHT.equals(pos)) return I18n.resourceString(c, R.string.text_align_right);
        return I18n.resourceString(c, R.string.text_align_dynamic);
    }

    /** Custom-scene clock position; never dynamic. */
    public static String getCustomClockPos(Context c) {
        // Anything other than left or right, including an unset key or "dynamic", reads as center.
        String v = prefs(c).getString("custom_clock_pos", CLOCK_POS_CENTER);
        if (!CLOCK_POS_LEFT.equals(v) && !CLOCK_POS_RIGHT.equals(v)) {
            return CLOCK_POS_CENTER;
        }
        return v;
    }

    public static void setCustomClockPos(Context c, String pos) {
        prefs(c).edit().putString("custom_clock_pos", pos).apply();
    }

    /**
     * getCustomClockPos always returns a listed value, so the loop always matches: left to center
     * to right to left.
     */
    public static String cycleCustomClockPos(Context c) {
        String current = getCustomClockPos(c);
        String next = CLOCK_POS_LEFT;
        for (int i = 0; i < CLOCK_POSITIONS.length; i++) {
            if (CLOCK_POSITIONS[i].equals(current)) {
                next = CLOCK_POSITIONS[(i + 1) % CLOCK_POSITIONS.length];
                break;
            }
        }
        setCustomClockPos(c, next);
        return next;
    }

    public static String customClockPosLabel(Context c) {
        String pos = getCustomClockPos(c);
        if (CLOCK_POS_LEFT.equals(pos)) return I18n.resourceString(c, R.string.text_align_left);
        if (CLOCK_POS_RIGHT.equals(pos)) return I18n.resourceString(c, R.string.text_align_right);
        return I18n.resourceString(c, R.string.text_align_center);
    }

    // ── Classic look — big full-screen clock ─────────────────────

    public static boolean isClassicBigClockEnabled(Context c) {
        // Defaults to on when the key was never written.
        return prefs(c).getBoolean("classic_big_clock", true);
    }

    public static void setClassicBigClockEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("classic_big_clock", enabled).apply();
    }

    /**
     * Same validation as getCustomClockPos: only left and right are kept, and everything else
     * reads as center.
     */
    public static String getClassicClockPos(Context c) {
        String v = prefs(c).getString("classic_clock_pos", CLOCK_POS_CENTER);
        if (CLOCK_POS_LEFT.equals(v) || CLOCK_POS_RIGHT.equals(v)) return v;
        return CLOCK_POS_CENTER;
    }

    public static void setClassicClockPos(Context c, String pos) {
        prefs(c).edit().putString("classic_clock_pos", pos).apply();
    }

    /**
     * Cycles left, center, right and back to left; the getter always returns a listed value.
     */
    public static String cycleClassicClockPos(Context c) {
        String current = getClassicClockPos(c);
        String next = CLOCK_POS_LEFT;
        for (int i = 0; i < CLOCK_POSITIONS.length; i++) {
            if (CLOCK_POSITIONS[i].equals(current)) {
                next = CLOCK_POSITIONS[(i + 1) % CLOCK_POSITIONS.length];
                break;
            }
        }
        setClassicClockPos(c, next);
        return next;
    }

    public static String classicClockPosLabel(Context c) {
        String pos = getClassicClockPos(c);
        if (CLOCK_POS_LEFT.equals(pos)) return I18n.resourceString(c, R.string.text_align_left);
        if (CLOCK_POS_RIGHT.equals(pos)) return I18n.resourceString(c, R.string.text_align_right);
        return I18n.resourceString(c, R.string.text_align_center);
    }

    /**
     * Starts from the usable list, not the raw one, so the stored list is rewritten from the ids
     * usable right now. Returns false and writes nothing when asked to remove the last remaining
     * scene; otherwise it adds or removes the id and returns true.
     */
    public static boolean toggleScene(Context c, String id) {
        List<String> ids = new ArrayList<>(getEnabledSceneIds(c));
        if (ids.contains(id)) {
            if (ids.size() <= 1) return false; // keep at least one scene on
            ids.remove(id);
        } else {
            ids.add(id);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        prefs(c).edit().putString("scene_enabled", sb.toString()).apply();
        return true;
    }

    /**
     * Every id the lock screen can offer, in a fixed order: built-ins, classic photos with a
     * "photo:" prefix, gradients, the five custom slots and the two lock-only sources.
     * Availability is not checked here.
     */
    public static List<String> getAllLockSceneCandidates() {
        List<String> out = new ArrayList<>();
        for (Spec s : ALL) out.add(s.id);
        for (ClassicWallpaper w : CLASSIC_PHOTOS) out.add("photo:" + w.id);
        for (ClassicWallpaper g : CLASSIC_GRADIENTS) out.add(g.id);
        for (String customId : CUSTOM_IDS) out.add(customId);
        out.add(LOCK_CUSTOM_ID);
        out.add(LOCK_FOLDER_SHUFFLE_ID);
        return out;
    }

    /**
     * Unlike the home list, ids are neither validated by byId nor reordered. Custom slots without
     * a photo and lock-only sources without their image or folder are skipped, duplicates are
     * dropped, and an empty result becomes ["night"].
     */
    public static List<String> getEnabledLockSceneIds(Context c) {
        // Default lock pool: the five built-in scenes plus the classic photos.
        String raw = prefs(c).getString("lock_scene_enabled",
                "night,golden,water,fog,dawn,photo:tessellated-pavement.jpg,photo:grose-valley.jpg,photo:albury-storm.jpg,photo:aresquiers-beach.jpg,photo:vang-vieng-sunset.jpg");
        List<String> out = new ArrayList<>();
        for (String s : raw.split(",")) {
            String t = s.trim();
            if (t.isEmpty()) continue;
            // Only numbered custom slots are checked here; the lock-only custom image has its own
            // check below.
            int customSlot = customSlotFromId(t);
            if (customSlot > 0 && !CustomMedia.hasCustomSceneWallpaper(c, customSlot)) continue;
            if (LOCK_CUSTOM_ID.equals(t) && !CustomMedia.hasCustomLockWallpaper(c)) continue;
            if (LOCK_FOLDER_SHUFFLE_ID.equals(t)
                    && !CustomMedia.hasWallpaperShuffleFolder(c, "lock")) continue;
            if (!out.contains(t)) out.add(t);
        }
        // This guarantees SceneView in lock mode always has at least one id to show.
        if (out.isEmpty()) out.add("night");
        return out;
    }

    /**
     * The availability checks match the filters of getEnabledLockSceneIds, so the result is
     * membership in the usable lock list.
     */
    public static boolean isLockSceneEnabled(Context c, String id) {
        int customSlot = customSlotFromId(id);
        if (customSlot > 0 && !CustomMedia.hasCustomSceneWallpaper(c, customSlot)) return false;
        if (LOCK_CUSTOM_ID.equals(id) && !CustomMedia.hasCustomLockWallpaper(c)) return false;
        if (LOCK_FOLDER_SHUFFLE_ID.equals(id)
                && !CustomMedia.hasWallpaperShuffleFolder(c, "lock")) return false;
        return getEnabledLockSceneIds(c).contains(id);
    }

    /**
     * Returns false without writing when removing the last lock scene; otherwise it saves the
     * changed list and returns true.
     */
    public static boolean toggleLockScene(Context c, String id) {
        List<String> ids = new ArrayList<>(getEnabledLockSceneIds(c));
        if (ids.contains(id)) {
            if (ids.size() <= 1) return false;
            ids.remove(id);
        } else {
            ids.add(id);
        }
        saveLockScenes(c, ids);
        return true;
    }

    /**
     * Lock-screen-only scene enable helper. Does not touch home-screen scene
     * prefs.
     */
    public static void enableLockScene(Context c, String id, boolean enable) {
        // Works on the filtered lock list. Enabling stores prefer_lock_scene_id, which SceneView
        // reads once in lock mode to jump to that id; disabling the only entry is refused.
        List<String> ids = new ArrayList<>(getEnabledLockSceneIds(c));
        if (enable) {
            if (!ids.contains(id)) ids.add(id);
            prefs(c).edit().putString("prefer_lock_scene_id", id).apply();
        } else {
            if (ids.size() <= 1 && ids.contains(id)) return;
            ids.remove(id);
        }
        saveLockScenes(c, ids);
    }

    /**
     * Comma-joins the ids into lock_scene_enabled, the format getEnabledLockSceneIds splits.
     */
    private static void saveLockScenes(Context c, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        prefs(c).edit().putString("lock_scene_enabled", sb.toString()).apply();
    }

    /**
     * Only left and right are kept; everything else, including "dynamic", reads as center.
     */
    public static String getLockClockPos(Context c) {
        String v = prefs(c).getString("lock_clock_pos", CLOCK_POS_CENTER);
        if (CLOCK_POS_LEFT.equals(v) || CLOCK_POS_RIGHT.equals(v)) return v;
        return CLOCK_POS_CENTER;
    }

    public static void setLockClockPos(Context c, String pos) {
        prefs(c).edit().putString("lock_clock_pos", pos).apply();
    }

    public static String cycleLockClockPos(Context c) {
        String current = getLockClockPos(c);
        String next = CLOCK_POS_LEFT;
        for (int i = 0; i < CLOCK_POSITIONS.length; i++) {
            if (CLOCK_POSITIONS[i].equals(current)) {
                next = CLOCK_POSITIONS[(i + 1) % CLOCK_POSITIONS.length];
                break;
            }
        }
        setLockClockPos(c, next);
        return next;
    }

    /**
     * Uses different label resources from the other position labels, but the same mapping, with
     * center as the fallback.
     */
    public static String lockClockPosLabel(Context c) {
        String pos = getLockClockPos(c);
        if (CLOCK_POS_LEFT.equals(pos)) return I18n.resourceString(c, R.string.text_left);
        if (CLOCK_POS_RIGHT.equals(pos)) return I18n.resourceString(c, R.string.text_right);
        return I18n.resourceString(c, R.string.text_center);
    }

    /** Auto-lock idle timeout in minutes. 0 = disabled. */
    public static int getLockIdleMinutes(Context c) {
        // A negative stored value reads as 0, which means auto-lock is off.
        return Math.max(0, prefs(c).getInt("lock_idle_minutes", 0));
    }

    public static void setLockIdleMinutes(Context c, int minutes) {
        prefs(c).edit().putInt("lock_idle_minutes", Math.max(0, minutes)).apply();
    }

    /** Cycle through LOCK_IDLE_OPTIONS and return the new value. */
    public static int cycleLockIdleMinutes(Context c) {
        // A stored value not in LOCK_IDLE_OPTIONS, such as 7, makes the next value 0; 60 wraps to
        // 0 as well.
        int current = getLockIdleMinutes(c);
        int next = LOCK_IDLE_OPTIONS[0];
        for (int i = 0; i < LOCK_IDLE_OPTIONS.length; i++) {
            if (LOCK_IDLE_OPTIONS[i] == current) {
                next = LOCK_IDLE_OPTIONS[(i + 1) % LOCK_IDLE_OPTIONS.length];
                break;
            }
        }
        setLockIdleMinutes(c, next);
        return next;
    }

    public static String lockIdleLabel(Context c) {
        int m = getLockIdleMinutes(c);
        // Zero shows the off label; otherwise the number is followed by the minutes unit, e.g. "15
        // " plus the unit.
        if (m <= 0) return I18n.resourceString(c, R.string.status_off);
        return m + " " + I18n.resourceString(c, R.string.text_min_938b57);
    }

    /**
     * Runs a one-time default migration guarded by a flag, then reads the value. Values below 5,
     * such as 0 or a negative number, read as 60 without being rewritten.
     */
    public static int getStaySeconds(Context c) {
        SharedPreferences sp = prefs(c);
        boolean defaultMigrated = sp.getBoolean("scene_seconds_default_60", false);
        if (!defaultMigrated) {
            // One-time migration to a 60s default: an unset or old 20s value
            // becomes 60s, other explicit choices are kept.
            SharedPreferences.Editor editor = sp.edit()
                    .putBoolean("scene_seconds_default_60", true);
            // Example: an unset key or a stored 20 becomes 60, while a stored 30 stays 30. The
            // flag goes into the same edit, so the migration runs only once.
            boolean oldDefault = !sp.contains("scene_seconds") || sp.getInt("scene_seconds", 20) == 20;
            if (oldDefault) editor.putInt("scene_seconds", 60);
            editor.apply();
        }
        // apply() updates the in-memory preferences at once, so this read already sees a migrated
        // 60.
        int s = sp.getInt("scene_seconds", 60);
        return s >= 5 ? s : 60;
    }

    /**
     * Writes the key directly rather than through a setter. Examples: 60 gives 120, 3600 wraps to
     * 10, and an unlisted 25 gives 10.
     */
    public static int cycleStaySeconds(Context c) {
        int current = getStaySeconds(c);
        int next = STAY_OPTIONS[0];
        for (int i = 0; i < STAY_OPTIONS.length; i++) {
            if (STAY_OPTIONS[i] == current) {
                next = STAY_OPTIONS[(i + 1) % STAY_OPTIONS.length];
                break;
            }
        }
        prefs(c).edit().putInt("scene_seconds", next).apply();
        return next;
    }

    /**
     * Whole minutes from 60 up are shown in minutes, e.g. 120 gives "2 " plus the plural minute
     * unit; 45 and 90 are shown in seconds.
     */
    public static String getStayIntervalLabel(Context c) {
        int s = getStaySeconds(c);
        if (s >= 60 && s % 60 == 0) {
            int minutes = s / 60;
            return minutes + " " + I18n.resourceString(c, minutes == 1 ? R.string.unit_minute_one : R.string.unit_minute_other);
        }
        return s + " " + I18n.resourceString(c, R.string.text_seconds_344f8a);
    }

    public static boolean isDockNamesShown(Context c) {
        return prefs(c).getBoolean("dock_names", true);
    }

    public static void setDockNamesShown(Context c, boolean show) {
        prefs(c).edit().putBoolean("dock_names", show).apply();
    }

    /**
     * formatTime reads this on every call, choosing "HH:mm" when it is on and "h:mm" otherwise.
     */
    public static boolean isClock24h(Context c) {
        return prefs(c).getBoolean("clock_24h", false);
    }

    public static void setClock24h(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("clock_24h", enabled).apply();
    }

    /**
     * Returns the stored string unchecked; drawScene treats any value other than duo or rounded as
     * the tall style.
     */
    public static String getClockStyle(Context c) {
        return prefs(c).getString("clock_style", CLOCK_STYLE_DUO);
    }

    public static void setClockStyle(Context c, String style) {
        prefs(c).edit().putString("clock_style", style).apply();
    }

    /**
     * Cycles duo, rounded, tall and back to duo; an unknown stored style restarts at duo.
     */
    public static String cycleClockStyle(Context c) {
        String current = getClockStyle(c);
        String next = CLOCK_STYLES[0];
        for (int i = 0; i < CLOCK_STYLES.length; i++) {
            if (CLOCK_STYLES[i].equals(current)) {
                next = CLOCK_STYLES[(i + 1) % CLOCK_STYLES.length];
                break;
            }
        }
        setClockStyle(c, next);
        return next;
    }

    /**
     * Any value that is not rounded or tall gets the duo label, matching the default style.
     */
    public static String clockStyleLabel(Context c) {
        String s = getClockStyle(c);
        if (CLOCK_STYLE_ROUNDED.equals(s)) return I18n.resourceString(c, R.string.text_iphone_rounded);
        if (CLOCK_STYLE_TALL.equals(s)) return I18n.resourceString(c, R.string.text_tall_glass);
        return I18n.resourceString(c, R.string.text_iphone_duo);
    }

    /** Opens an asset; a missing .jpg falls back to a .webp sibling, then to a backslash path. */
    private static java.io.InputStream openAssetStream(Context c, String assetPath) throws java.io.IOException {
        try {
            return c.getAssets().open(assetPath);
        } catch (java.io.IOException e) {
            // The path is lowercased only for the extension test, so ".JPG" also gets the webp
            // retry while the stem keeps its original case.
            String path = assetPath.toLowerCase(Locale.US);
            if (path.endsWith(".jpg")) {
                String stem = assetPath.substring(0, assetPath.length() - 4);
                try {
                    return c.getAssets().open(stem + ".webp");
                } catch (java.io.IOException ignored) {
                    // fall through to the backslash path below
                }
            }
            // Last attempt: the same path with backslashes. If it also fails, this IOException
            // reaches the caller, and loadAssetBitmap turns that into null. Example: a missing
            // "backgrounds/a.jpg" tries "backgrounds/a.webp" and then the backslash form.
            return c.getAssets().open(assetPath.replace('/', '\\'));
        }
    }

    /**
     * Decodes in two passes: one for bounds only, one for pixels with a power-of-two sample size.
     * Returns null for a null path or any failure, including a missing asset, so every caller must
     * handle null.
     */
    public static Bitmap loadAssetBitmap(Context c, String assetPath, int maxW, int maxH) {
        if (assetPath == null) return null;
        try (java.io.InputStream is = openAssetStream(c, assetPath)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            o.inSampleSize = 1;
            // Doubles the sample size while the next halving still meets both limits, so a large
            // source never decodes below maxW x maxH. Example: 3840x2160 with limits 1920x1080
            // gives 2; 3000x2000 stays at 1 because 1500 is below 1920.
            while (o.outWidth / (o.inSampleSize * 2) >= maxW
                    && o.outHeight / (o.inSampleSize * 2) >= maxH) {
                o.inSampleSize *= 2;
            }
            o.inJustDecodeBounds = false;
            // Opaque photos decode as RGB_565 to halve memory; foreground layers keep alpha.
            String base = assetPath.toLowerCase(Locale.US);
            // Names containing "-fg." mark foreground layers whose transparency must survive.
            // Other webp files and all jpg or jpeg files are treated as opaque, and every other
            // extension keeps alpha.
            boolean opaquePhoto = base.endsWith(".jpg") || base.endsWith(".jpeg")
                    || (base.endsWith(".webp") && !base.contains("-fg."));
            o.inPreferredConfig = opaquePhoto ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            // A second stream is opened because the bounds pass has already read the first.
            try (java.io.InputStream is2 = openAssetStream(c, assetPath)) {
                return BitmapFactory.decodeStream(is2, null, o);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Full-screen scene backdrop with the glass clock, greeting and date. */
    public static final class SceneView extends View {
        /**
         * Horizontal scale of duo glyphs. appendDuoTextPath, measureClockWidth and both duo
         * layouts all use it, so the measured width matches what is drawn.
         */
        private static final float DUO_SCALE_X = 0.86f; // horizontal squeeze of duo-style digits

        /**
         * Receives the raw scene background bitmap, not the composed frame with the clock.
         */
        public interface OnSceneChangedListener {
            void onSceneChanged(Bitmap sceneBitmap);
        }

        /**
         * Main-looper handler: the clock tick, rotation tick and worker results all run here, so
         * view state changes on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Keyed by render id, which may include a "#n" suffix, plus the special "__classic_wall__"
         * entry. evictUnusedScenes keeps only the currentId and prevId entries.
         */
        private final Map<String, LoadedScene> cache = new HashMap<>();
        /**
         * Base ids of the scenes in rotation, refreshed by syncSettings; the getters it calls
         * never return an empty list.
         */
        private List<String> activeIds = new ArrayList<>();
        /**
         * Index in activeIds of the base of currentId; advanceScene moves it forward with
         * wrap-around.
         */
        private int activeIdx = 0;
        /**
         * Render id now shown; for shuffle and reddit_wall scenes it carries a "#0" or "#1"
         * suffix.
         */
        private String currentId = "night";
        // Cross-fade: prevId stays cached while crossfade rises 0..1.
        private String prevId = null;
        /**
         * 1 means no fade is running; onDraw draws the crossfade only while this is below 1 and
         * prevId is set.
         */
        private float crossfade = 1f;
        private int advanceGen = 0; // invalidates late async scene loads after settings changes
        /** Notified when the scene background bitmap changes. */
        private OnSceneChangedListener listener;
        private Bitmap lastNotifiedBg;
        private String weatherTemp;
        private String weatherDesc;
        /**
         * -1 means no weather code; unlike temperature and description, the code only feeds the
         * frame key.
         */
        private int weatherCode = -1;

        private boolean lockScreenMode = false;
        private boolean classicClockOnlyMode = false;
        /**
         * Not owned by this view: the LoadedScene wrapping it sets ownsBg false, so recycling the
         * cache never frees it.
         */
        private Bitmap classicWallBmp; // classic wallpaper drawn under the clock in classic-only mode

        /** Alternates A/B cache keys for the same shuffle/Reddit slot. */
        private int folderFlipCounter = 0;

        /**
         * The paints are reused for every frame; drawScene sets typeface, size, shader and alpha
         * on each call, so no frame depends on values left by an earlier one.
         */
        private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint crossfadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint clockFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint clockWetPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint clockFrostPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint clockStrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint clockShadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint greetPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Scratch rectangles reused by drawCenterCrop and onDraw so drawing allocates no Rect
         * objects.
         */
        private final Rect srcRect = new Rect();
        private final Rect fullDstRect = new Rect();
        /**
         * Filled by getTextBounds on a sample of digits to measure how tall the clock glyphs rise
         * above the baseline.
         */
        private final Rect digitBounds = new Rect();
        private final RectF dstRect = new RectF();
        private final Matrix shaderMatrix = new Matrix(); // reused for glass texture scaling
        /**
         * Posted by scheduleNextRotation; each run moves to the next scene, and advanceScene
         * schedules the following run.
         */
        private final Runnable rotateTick = new Runnable() {
            @Override
            public void run() {
                advanceScene();
            }
        };

        /**
         * Redraws only when the formatted time or the greeting text changed, then schedules itself
         * again, so a tick that changes nothing costs no frame rebuild.
         */
        private final Runnable clockTick = new Runnable() {
            @Override
            public void run() {
                Context c = getContext();
                // The greeting changes on hour boundaries and with the profile name, so it is part
                // of the signature.
                String now = formatTime(c) + "|" + buildGreeting(c);
                if (!now.equals(lastTickSignature)) {
                    lastTickSignature = now;
                    invalidate();
                }
                // Next tick on the following 15-second wall-clock boundary.
                long delay = 15_000L - (System.currentTimeMillis() % 15_000L);
                // Example: at 12:00:07.400 the delay is 7600 ms, landing on 12:00:15. Near a
                // boundary, e.g. 14 ms before it, the floor raises the delay to one second.
                handler.postDelayed(this, Math.max(1000, delay));
            }
        };
        /**
         * Starts null, so the first tick after start() always invalidates.
         */
        private String lastTickSignature;

        /**
         * Sets the paint styles that never change; everything that depends on scene or settings is
         * set in drawScene.
         */
        public SceneView(Context c) {
            super(c);
            bmpPaint.setDither(true);
            clockFillPaint.setStyle(Paint.Style.FILL);
            clockWetPaint.setStyle(Paint.Style.FILL);
            clockFrostPaint.setStyle(Paint.Style.FILL);
            clockStrokePaint.setStyle(Paint.Style.STROKE);
            clockStrokePaint.setStrokeCap(Paint.Cap.ROUND);
            clockStrokePaint.setStrokeJoin(Paint.Join.ROUND);
            clockShadowPaint.setStyle(Paint.Style.FILL);
            datePaint.setTypeface(Ui.font(c, "semibold"));
            greetPaint.setTypeface(Ui.font(c, "semibold"));
        }

        public void setOnSceneChangedListener(OnSceneChangedListener l) {
            this.listener = l;
        }

        /**
         * Stores all three values but invalidates only when one of them changed; onDraw then
         * rebuilds the frame because weather is part of the frame key outside lock mode.
         */
        public void setWeather(String temp, String desc, int code) {
            boolean changed = !Objects.equals(weatherTemp, temp)
                    || !Objects.equals(weatherDesc, desc) || weatherCode != code;
            weatherTemp = temp;
            weatherDesc = desc;
            weatherCode = code;
            if (changed) invalidate();
        }

        /**
         * Switching modes reloads the rotation from the lock list or the home list through
         * syncSettings; clearing cachedFrameKey forces the next onDraw to rebuild the frame.
         */
        public void setLockScreenMode(boolean lockMode) {
            if (lockScreenMode == lockMode) return;
            lockScreenMode = lockMode;
            cachedFrameKey = null;
            syncSettings();
        }

        public boolean isLockScreenMode() {
            return lockScreenMode;
        }

        /**
         * When true, draw the clock, greeting and date over the provided
         * classic wallpaper bitmap instead of the scene background.
         */
        public void setClassicClockOnlyMode(boolean classicClock) {
            // Only redraws: in this mode ensureLoaded returns the classic wallpaper scene whatever
            // the current id is.
            if (classicClockOnlyMode == classicClock) return;
            classicClockOnlyMode = classicClock;
            cachedFrameKey = null;
            invalidate();
        }

        public boolean isClassicClockOnlyMode() {
            return classicClockOnlyMode;
        }

        /**
         * Compares references only; changed pixels in the same bitmap are caught by the generation
         * id check in ensureLoaded.
         */
        public void setClassicWallpaperBitmap(Bitmap bmp) {
            if (classicWallBmp == bmp) return;
            classicWallBmp = bmp;
            // Clear any cached classic-wall LoadedScene so it re-bakes.
            LoadedScene old = cache.remove("__classic_wall__");
            if (old != null) old.recycle();
            cachedFrameKey = null;
            invalidate();
        }

        /**
         * Refresh the Reddit wallpaper after a new post downloads. Drop the
         * cached scenes + frame so the next paint picks up the new image.
         */
        public void onRedditWallpaperUpdated() {
            // Removes every cached entry whose base id is reddit_wall, suffixed or not, through
            // the iterator so the map is not changed during the walk.
            java.util.Iterator<Map.Entry<String, LoadedScene>> it = cache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, LoadedScene> e = it.next();
                if (REDDIT_WALLPAPER_ID.equals(baseSceneId(e.getKey()))) {
                    LoadedScene s = e.getValue();
                    if (s != null) s.recycle();
                    it.remove();
                }
            }
            // Reloads the current scene now, so the listener and the next draw see the new image.
            ensureLoaded(currentId);
            notifySceneBackdrop();
            cachedFrameKey = null;
            invalidate();
        }

        /**
         * Re-reads the settings and re-chooses the current scene. Bumping advanceGen first makes
         * any background load or fetch callback started earlier discard its result. The steps then
         * consume a pending preferred id, snap to a valid scene, refresh shuffle or reddit_wall
         * entries, preload, evict, notify and reschedule.
         */
        public void syncSettings() {
            advanceGen++;
            Context c = getContext();
            activeIds = lockScreenMode
                    ? Scenes.getEnabledLockSceneIds(c)
                    : Scenes.getEnabledSceneIds(c);
            String preferKey = lockScreenMode ? "prefer_lock_scene_id" : "prefer_scene_id";
            // The preferred id is removed as soon as it is read, so it applies to one sync only,
            // and only when it is in the new active list.
            String preferId = prefs(c).getString(preferKey, null);
            if (preferId != null) {
                prefs(c).edit().remove(preferKey).apply();
                if (activeIds.contains(preferId)) {
                    currentId = preferId;
                    prevId = null;
                    crossfade = 1f;
                }
            }
            // Snap to a valid scene if current got disabled.
            String baseCurrent = baseSceneId(currentId);
            // activeIds holds base ids while currentId may be suffixed, such as
            // "folder_shuffle#1", so the comparison uses the base.
            if (!activeIds.contains(baseCurrent)) {
                currentId = activeIds.get(0);
                activeIdx = 0;
                prevId = null;
                crossfade = 1f;
            } else {
                // Keeps the rotation position in step with a scene that is still enabled, so the
                // next advance continues from it.
                activeIdx = activeIds.indexOf(baseCurrent);
            }
            // Shuffle/Reddit sources may have changed; drop the cached bitmap
            // so it reloads.
            if (FOLDER_SHUFFLE_ID.equals(baseSceneId(currentId))
                    || LOCK_FOLDER_SHUFFLE_ID.equals(baseSceneId(currentId))
                    || REDDIT_WALLPAPER_ID.equals(baseSceneId(currentId))) {
                // Entries are keyed by the full render id, so only the suffixed entry now shown is
                // dropped and reloaded.
                LoadedScene old = cache.remove(currentId);
                if (old != null) old.recycle();
                cachedFrameKey = null;
            }
            // Preload active; evict scenes that are no longer shown.
            ensureLoaded(currentId);
            // ensureLoaded has already run, so the current scene is in the cache and survives this
            // eviction.
            evictUnusedScenes();
            notifySceneBackdrop();
            scheduleNextRotation();
            invalidate();
        }

        /**
         * Keeps only the entries for currentId and prevId. The classic wallpaper entry is dropped
         * too, and ensureLoaded rebuilds it when needed.
         */
        private void evictUnusedScenes() {
            java.util.Iterator<Map.Entry<String, LoadedScene>> it = cache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, LoadedScene> e = it.next();
                String id = e.getKey();
                // prevId stays cached so it remains valid as the source of a crossfade until the
                // fade ends.
                if (id.equals(currentId) || id.equals(prevId)) continue;
                LoadedScene s = e.getValue();
                if (s != null) s.recycle();
                it.remove();
            }
        }

        /** Drop held scene bitmaps, e.g. while the launcher is backgrounded. */
        public void releaseCache() {
            // Stops ticks and any fade first, so nothing runs against the bitmaps freed below.
            stop();
            for (LoadedScene s : cache.values()) {
                if (s != null) s.recycle();
            }
            cache.clear();
            if (cachedFrameBmp != null && !cachedFrameBmp.isRecycled()) cachedFrameBmp.recycle();
            cachedFrameBmp = null;
            cachedFrameKey = null;
            if (nextFrameBmp != null && !nextFrameBmp.isRecycled()) nextFrameBmp.recycle();
            nextFrameBmp = null;
            nextFrameKey = null;
            // Cleared so the listener is notified again after the scene reloads, even if the
            // bitmap object happens to be the same.
            lastNotifiedBg = null;
        }

        /**
         * May decode the scene on the calling thread when it is not cached.
         */
        public Bitmap getCurrentBgBitmap() {
            LoadedScene s = ensureLoaded(currentId);
            return s != null ? s.bg : null;
        }

        private void notifySceneBackdrop() {
            if (listener == null) return;
            LoadedScene s = ensureLoaded(currentId);
            // Notifies only when the background bitmap object changed, which avoids repeated
            // callbacks on every sync.
            if (s != null && s.bg != null && s.bg != lastNotifiedBg) {
                lastNotifiedBg = s.bg;
                listener.onSceneChanged(s.bg);
            }
        }

        public void start() {
            // Removing before posting keeps repeated start() calls from stacking clock ticks; the
            // first tick runs on the next loop pass.
            handler.removeCallbacks(clockTick);
            handler.post(clockTick);
            scheduleNextRotation();
        }

        public void stop() {
            // Invalidates in-flight worker renders and reddit_wall fetches; their posted callbacks
            // see the mismatch and free what they made.
            advanceGen++;
            handler.removeCallbacks(clockTick);
            handler.removeCallbacks(rotateTick);
            // After a cancel the end-of-fade swap does not happen, so the prepared frame is
            // dropped below and the frame shown before the fade stays cached.
            if (fadeAnim != null) fadeAnim.cancel();
            // Drop any in-flight preloaded frame.
            if (nextFrameBmp != null && !nextFrameBmp.isRecycled()) nextFrameBmp.recycle();
            nextFrameBmp = null;
            nextFrameKey = null;
            // prevId only exists during an in-flight crossfade; release it here.
            if (prevId != null) {
                prevId = null;
                crossfade = 1f;
                evictUnusedScenes();
            }
        }

        private boolean canRotate() {
            if (classicClockOnlyMode) return false;
            // More than one scene always rotates, unless the classic clock-only mode checked above
            // is on.
            if (activeIds.size() > 1) return true;
            // Shuffle and Reddit scenes keep rotating even as the only enabled scene.
            for (String id : activeIds) {
                // Compares base ids, so a suffixed id in the list would still be recognised.
                String base = baseSceneId(id);
                if (FOLDER_SHUFFLE_ID.equals(base)
                        || LOCK_FOLDER_SHUFFLE_ID.equals(base)
                        || REDDIT_WALLPAPER_ID.equals(base)) return true;
            }
            return false;
        }

        private void scheduleNextRotation() {
            handler.removeCallbacks(rotateTick);
            if (!canRotate()) return;
            // Normal cycle = seconds-per-scene. Reddit uses its own interval
            // in minutes (at least one minute).
            long stayMs = Scenes.getStaySeconds(getContext()) * 1000L;
            // The delay is chosen by the scene now shown, so the interval after a reddit_wall
            // scene uses its own setting.
            boolean isReddit = REDDIT_WALLPAPER_ID.equals(baseSceneId(currentId));
            // Example: a stay of 60 seconds gives 60000 ms; a reddit_wall interval of 0 or less is
            // raised to the 60000 ms floor.
            long delayMs = isReddit
                    ? Math.max(60_000L, CustomMedia.getRedditIntervalMinutes(getContext(), "scene") * 60_000L)
                    : stayMs;
            handler.postDelayed(rotateTick, delayMs);
        }

        /** Crossfade animator; cancelled on stop() and replaced for each scene change. */
        private ValueAnimator fadeAnim;

        // Double-buffered frame cache: `cachedFrameBmp` is what onDraw draws
        // from; `nextFrameBmp` is prepared off the UI thread so the scene
        // swap has no synchronous blur/color-matrix stall.
        private Bitmap cachedFrameBmp;
        /**
         * Key of the frame held in cachedFrameBmp; setting it to null forces onDraw to rebuild
         * even when the inputs look the same.
         */
        private String cachedFrameKey;
        private Bitmap nextFrameBmp;
        private String nextFrameKey;

        /**
         * Moves to the next id with wrap-around, e.g. three ids at index 2 go to 0. The captured
         * generation lets later stages drop their results if syncSettings or stop ran meanwhile.
         * Rotation is rescheduled at once, without waiting for the load.
         */
        public void advanceScene() {
            if (!canRotate()) return;
            final int gen = ++advanceGen;
            activeIdx = (activeIdx + 1) % activeIds.size();
            final String nextId = activeIds.get(activeIdx);
            // Reddit: fetch the next post first, then crossfade to it when the
            // callback arrives.
            if (REDDIT_WALLPAPER_ID.equals(nextId)) {
                // The next post is fetched first and the crossfade starts only in the callback,
                // after checking that the generation is unchanged and the view is still attached.
                CustomMedia.fetchNextRedditWallpaperAsync(getContext(), "scene", () -> {
                    if (gen != advanceGen || !isAttachedToWindow()) return;
                    // Alternates the counter between 0 and 1: from 0 it becomes 1 and from 1 it
                    // becomes 0; the mask keeps the sum non-negative.
                    long fc = (folderFlipCounter + 1) & 0x7fffffff;
                    folderFlipCounter = (int) (fc % 2L);
                    // Flip-suffixed key so the crossfade has a fresh cache entry.
                    prepareAndCrossfade(REDDIT_WALLPAPER_ID + "#" + folderFlipCounter, gen);
                });
                scheduleNextRotation();
                return;
            }
            // For folder_shuffle: toggle a flip suffix (#0 / #1) so each rotation
            // loads a different photo from the configured folder instead of
            // reusing the same cached bitmap. Clear the cache entry first.
            String renderId = nextId;
            // The alternating suffix gives each rotation a new cache key, so the outgoing photo
            // stays cached under the other key as the crossfade source while this one loads a new
            // photo.
            if (FOLDER_SHUFFLE_ID.equals(nextId) || LOCK_FOLDER_SHUFFLE_ID.equals(nextId)) {
                long fc = (folderFlipCounter + 1) & 0x7fffffff;
                folderFlipCounter = (int) (fc % 2L);
                renderId = nextId + "#" + folderFlipCounter;
                // An old entry under this suffix would be reused by ensureLoaded, so it is removed
                // and freed to force a new photo.
                LoadedScene stale = cache.remove(renderId);
                if (stale != null) stale.recycle();
            }
            prepareAndCrossfade(renderId, gen);
            scheduleNextRotation();
        }

        /** Render off the UI thread, then swap + crossfade on the UI thread. */
        private void prepareAndCrossfade(final String nextId, final int gen) {
            final int w = getWidth();
            final int h = getHeight();
            // Size is read here, before the worker starts. A view that is not laid out yet renders
            // at 1920x1080, and larger views are capped at 1920x1080 and scaled up when drawn.
            final int renderW = Math.max(1, Math.min(w > 0 ? w : 1920, 1920));
            final int renderH = Math.max(1, Math.min(h > 0 ? h : 1080, 1080));
            // The worker is given the application context for loading and key building.
            final Context app = getContext().getApplicationContext();

            // Loading, glass baking and frame drawing all run on the single SCENE_IO worker, so
            // two prepares never run at once.
            SCENE_IO.execute(() -> {
                // Checked before the costly load and again after it, so superseded work stops as
                // early as possible.
                if (gen != advanceGen) return;
                LoadedScene s = loadSceneForId(app, nextId);
                if (gen != advanceGen || s == null || s.bg == null) return;

                // Built on the worker from the settings at this moment; if anything changes before
                // display, onDraw sees a different key and rebuilds.
                final String key = buildFrameKey(app, nextId, renderW, renderH);
                Bitmap bmp = Bitmap.createBitmap(renderW, renderH, frameBitmapConfig());
                // Draws at full alpha into an offscreen frame of the capped size.
                drawScene(new Canvas(bmp), s, renderW, renderH, 1f);

                handler.post(() -> {
                    // A stale result is freed here: the frame always, and the scene only when the
                    // cache does not already hold that same object.
                    if (gen != advanceGen || !isAttachedToWindow()) {
                        if (!bmp.isRecycled()) bmp.recycle();
                        if (!cache.containsValue(s)) s.recycle();
                        return;
                    }
                    // From here the cache owns the scene; prevId keeps the outgoing entry alive
                    // through evictUnusedScenes until the fade ends.
                    cache.put(nextId, s);
                    prevId = currentId;
                    currentId = nextId;
                    if (nextFrameBmp != null && !nextFrameBmp.isRecycled()) nextFrameBmp.recycle();
                    nextFrameBmp = bmp;
                    nextFrameKey = key;
                    notifySceneBackdrop();
                    // With no previous frame there is nothing to fade from, so the new frame is
                    // shown directly and the outgoing scene is evicted at once.
                    if (cachedFrameBmp == null || cachedFrameBmp.isRecycled()) {
                        // No frame to crossfade from: show the next frame directly.
                        cachedFrameBmp = nextFrameBmp;
                        cachedFrameKey = nextFrameKey;
                        nextFrameBmp = null;
                        nextFrameKey = null;
                        prevId = null;
                        crossfade = 1f;
                        evictUnusedScenes();
                        invalidate();
                        return;
                    }
                    // A fade still running is cancelled; its prepared frame was already replaced
                    // above, so the new fade starts from the frame last shown in full.
                    if (fadeAnim != null) fadeAnim.cancel();
                    crossfade = 0f;
                    fadeAnim = ValueAnimator.ofFloat(0f, 1f);
                    // The fade lasts 1.2 seconds; onDraw blends the two frames while crossfade
                    // rises.
                    fadeAnim.setDuration(1200L);
                    fadeAnim.addUpdateListener(anim -> {
                        crossfade = (float) anim.getAnimatedValue();
                        // At the end the prepared frame becomes the cached frame, the old one is
                        // freed, and prevId is cleared so eviction can drop the outgoing scene.
                        if (crossfade >= 1f) {
                            // Swap the prepared frame in as the new backdrop
                            // and recycle the old one.
                            if (cachedFrameBmp != null && !cachedFrameBmp.isRecycled()) {
                                cachedFrameBmp.recycle();
                            }
                            cachedFrameBmp = nextFrameBmp;
                            cachedFrameKey = nextFrameKey;
                            nextFrameBmp = null;
                            nextFrameKey = null;
                            prevId = null;
                            evictUnusedScenes();
                        }
                        invalidate();
                    });
                    fadeAnim.start();
                });
            });
        }

        // Single worker keeps asset decode/blur off the UI thread.
        private static final java.util.concurrent.ExecutorService SCENE_IO =
                Ui.newIdlePool(1, 20L, "scene-io");

        /**
         * Builds a new LoadedScene without reading or writing the cache; it runs on whichever
         * thread calls it. Each source branch records a timestamp in customTs for ensureLoaded to
         * compare later, and each falls back to ALL[0]'s background when its source yields
         * nothing.
         */
        private LoadedScene loadSceneForId(Context ctx, String id) {
            String baseId = baseSceneId(id);
            int customSlot = customSlotFromId(baseId);
            if (customSlot > 0) {
                long customTs = CustomMedia.getCustomSceneTimestamp(ctx, customSlot);
                long customFgTs = CustomMedia.getCustomSceneForegroundTimestamp(ctx, customSlot);
                LoadedScene loaded = new LoadedScene(byId(baseId));
                loaded.customTs = customTs;
                loaded.customFgTs = customFgTs;
                // Bitmaps from CustomMedia are marked not owned, so LoadedScene.recycle leaves
                // them alone; the asset fallback below was decoded here and is marked owned.
                loaded.ownsBg = false;
                loaded.ownsFg = false;
                loaded.bg = CustomMedia.getCustomSceneWallpaper(ctx, customSlot, 1920, 1080);
                if (loaded.bg == null) {
                    loaded.ownsBg = true;
                    loaded.bg = Scenes.loadAssetBitmap(ctx, Scenes.ALL[0].bgAsset, 1920, 1080);
                }
                loaded.fg = CustomMedia.getCustomSceneForeground(ctx, customSlot, 1920, 1080);
                // Glass is baked from the photo itself in the light variant, which also sets
                // dockGlass and clockLum.
                bakeLoadedGlassFromBg(loaded, false);
                return loaded;
            }
            if (REDDIT_WALLPAPER_ID.equals(baseId)) {
                Bitmap bmp = CustomMedia.getRedditWallpaperBitmap(ctx, "scene", 1920, 1080);
                long ts = CustomMedia.getRedditWallpaperTimestamp(ctx, "scene");
                LoadedScene loaded = new LoadedScene(REDDIT_WALLPAPER_SPEC);
                if (bmp != null && !bmp.isRecycled()) {
                    loaded.customTs = ts;
                    loaded.ownsBg = false;
                    loaded.bg = bmp;
                } else {
                    // -1 marks the fallback image, so ensureLoaded replaces it as soon as a saved
                    // post exists.
                    loaded.customTs = -1L;
                    loaded.ownsBg = true;
                    loaded.bg = Scenes.loadAssetBitmap(ctx, Scenes.ALL[0].bgAsset, 1920, 1080);
                }
                bakeLoadedGlassFromBg(loaded, false);
                return loaded;
            }
            if (LOCK_CUSTOM_ID.equals(baseId)) {
                long customTs = CustomMedia.getCustomLockTimestamp(ctx);
                LoadedScene loaded = new LoadedScene(LOCK_CUSTOM_SPEC);
                loaded.customTs = customTs;
                loaded.ownsBg = false;
                loaded.bg = CustomMedia.getCustomLockWallpaper(ctx, 1920, 1080);
                if (loaded.bg == null) {
                    loaded.ownsBg = true;
                    loaded.bg = Scenes.loadAssetBitmap(ctx, Scenes.ALL[0].bgAsset, 1920, 1080);
                }
                bakeLoadedGlassFromBg(loaded, false);
                return loaded;
            }
            boolean isFolderShuffle = FOLDER_SHUFFLE_ID.equals(baseId);
            boolean isLockShuffle = LOCK_FOLDER_SHUFFLE_ID.equals(baseId);
            if (isFolderShuffle || isLockShuffle) {
                String folderScope = isLockShuffle ? "lock" : "scene";
                Spec spec = isLockShuffle ? LOCK_FOLDER_SHUFFLE_SPEC : FOLDER_SHUFFLE_SPEC;
                LoadedScene loaded = new LoadedScene(spec);
                // The shuffle has no source timestamp; ensureLoaded never compares customTs for
                // shuffle ids.
                loaded.customTs = System.currentTimeMillis();
                // Owned in both cases, so recycling the scene frees the shuffled photo or the
                // fallback.
                loaded.ownsBg = true;
                loaded.bg = CustomMedia.getNextShuffledFolderBitmap(
                        ctx, folderScope, 1920, 1080, true);
                if (loaded.bg == null) {
                    loaded.bg = Scenes.loadAssetBitmap(ctx, Scenes.ALL[0].bgAsset, 1920, 1080);
                }
                bakeLoadedGlassFromBg(loaded, false);
                return loaded;
            }
            Spec spec = byId(baseId);
            LoadedScene loaded = new LoadedScene(spec);
            // Gradient backgrounds are drawn in code rather than decoded from an asset.
            if (baseId.startsWith("grad:")) {
                loaded.bg = Scenes.createGradientBitmap(baseId, 1920, 1080);
            } else {
                loaded.bg = Scenes.loadAssetBitmap(ctx, spec.bgAsset, 1920, 1080);
            }
            if (spec.fgAsset != null) {
                loaded.fg = Scenes.loadAssetBitmap(ctx, spec.fgAsset, 1920, 1080);
            }
            if (spec.glassAsset != null) {
                // The glass source is decoded small, since it is blurred and only used as a
                // texture scaled to the view.
                Bitmap src = Scenes.loadAssetBitmap(ctx, spec.glassAsset, 480, 270);
                if (src != null) {
                    // The dry texture follows the scene's dark or light clock; water-split scenes
                    // also get a light, more strongly blurred wet texture for the lower band.
                    loaded.glassBaked = bakeGlassTexture(src, spec.darkClock, false);
                    loaded.glassShader = new BitmapShader(
                            loaded.glassBaked, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    if (spec.waterSplit) {
                        loaded.glassWetBaked = bakeGlassTexture(src, false, true);
                        loaded.glassWetShader = new BitmapShader(
                                loaded.glassWetBaked, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    }
                    // Both baked textures are separate bitmaps, so the source can be freed here.
                    src.recycle();
                }
            } else {
                // No glass asset: derive glass from the scene background.
                bakeLoadedGlassFromBg(loaded, spec.darkClock);
            }
            return loaded;
        }

        /**
         * Returns the cached LoadedScene for id, reloading it on the calling thread when it is
         * missing, recycled or stale, and stores the result in the cache. In classic-only mode
         * with a wallpaper set, the id is ignored and the classic wallpaper scene is returned
         * instead.
         */
        private LoadedScene ensureLoaded(String id) {
            Context ctx = getContext();
            // Classic-only mode shows the provided classic wallpaper under the clock.
            if (classicClockOnlyMode && classicWallBmp != null && !classicWallBmp.isRecycled()) {
                // The classic wallpaper has its own fixed cache key, independent of the id passed
                // in.
                LoadedScene ls = cache.get("__classic_wall__");
                int curGen = classicWallBmp.getGenerationId();
                // The generation id changes when the bitmap's pixels change, so the same object
                // with new content is re-baked. A null glassBaked means the entry was recycled.
                if (ls != null && ls.bg == classicWallBmp && ls.customTs == curGen
                        && ls.glassBaked != null) return ls;
                // Recycling the old entry frees only its glass, since ownsBg is false for the
                // wallpaper.
                if (ls != null) ls.recycle();
                // ALL[0] supplies the layout fields; classic-only drawing overrides clock size and
                // top anyway.
                LoadedScene s = new LoadedScene(ALL[0]);
                s.customTs = curGen;
                s.ownsBg = false;
                s.bg = classicWallBmp;
                bakeLoadedGlassFromBg(s, false);
                cache.put("__classic_wall__", s);
                return s;
            }
            LoadedScene cached = cache.get(id);
            String baseId = baseSceneId(id);
            int customSlot = customSlotFromId(baseId);
            if (customSlot > 0) {
                long customTs = CustomMedia.getCustomSceneTimestamp(ctx, customSlot);
                long customFgTs = CustomMedia.getCustomSceneForegroundTimestamp(ctx, customSlot);
                // Reloads when the bitmap is gone or either stored timestamp changed, e.g. after a
                // new photo is picked for slot 2.
                if (cached == null || cached.bg == null || cached.bg.isRecycled()
                        || cached.customTs != customTs
                        || cached.customFgTs != customFgTs
                        || (cached.fg != null && cached.fg.isRecycled())) {
                    if (cached != null) cached.recycle();
                    cached = loadSceneForId(ctx, id);
                    cache.put(id, cached);
                }
                return cached;
            }
            if (REDDIT_WALLPAPER_ID.equals(baseId)) {
                Bitmap bmp = CustomMedia.getRedditWallpaperBitmap(
                        ctx, "scene", 1920, 1080);
                long ts = CustomMedia.getRedditWallpaperTimestamp(ctx, "scene");
                // Reloads when the provider now has a bitmap that differs from the cached one by
                // object or timestamp, or when it has none but the cache holds a real post. A
                // cached fallback with no post (customTs -1) is kept, so draws do not repeat the
                // reload.
                if (cached == null || cached.bg == null || cached.bg.isRecycled()
                        || (bmp != null && (cached.bg != bmp || cached.customTs != ts))
                        || (bmp == null && cached.customTs != -1L)) {
                    if (cached != null) cached.recycle();
                    LoadedScene s = new LoadedScene(REDDIT_WALLPAPER_SPEC);
                    if (bmp != null && !bmp.isRecycled()) {
                        s.customTs = ts;
                        s.ownsBg = false;
                        s.bg = bmp;
                    } else {
                        s.customTs = -1L;
                        s.ownsBg = true;
                        s.bg = Scenes.loadAssetBitmap(ctx, Scenes.ALL[0].bgAsset, 1920, 1080);
                        // No saved post yet: fetch one and redraw once it arrives.
                        CustomMedia.fetchNextRedditWallpaperAsync(ctx, "scene", () -> {
                            // The callback drops and frees the entry and the frame key, so the next
                            // draw reloads through this method and picks up the fetched image.
                            LoadedScene gone = cache.remove(id);
                            if (gone != null) gone.recycle();
                            cachedFrameKey = null;
                            notifySceneBackdrop();
                            invalidate();
                        });
                    }
                    bakeLoadedGlassFromBg(s, false);
                    cache.put(id, s);
                    return s;
                }
                return cached;
            }
            if (LOCK_CUSTOM_ID.equals(baseId)) {
                long customTs = CustomMedia.getCustomLockTimestamp(ctx);
                if (cached == null || cached.bg == null || cached.bg.isRecycled()
                        || cached.customTs != customTs) {
                    if (cached != null) cached.recycle();
                    cached = loadSceneForId(ctx, id);
                    cache.put(id, cached);
                }
                return cached;
            }
            // Folder shuffle: keep the photo already loaded for this key.
            if (FOLDER_SHUFFLE_ID.equals(baseId) || LOCK_FOLDER_SHUFFLE_ID.equals(baseId)) {
                // A live shuffle entry is kept, so redraws never advance the folder; new photos
                // come only from advanceScene's suffix flip.
                if (cached != null && cached.bg != null && !cached.bg.isRecycled()) {
                    return cached;
                }
                cached = loadSceneForId(ctx, id);
                cache.put(id, cached);
                return cached;
            }
            // Built-in asset bitmaps never change, so any live cached entry is reused.
            if (cached != null && cached.bg != null && !cached.bg.isRecycled()) {
                return cached;
            }
            cached = loadSceneForId(ctx, id);
            cache.put(id, cached);
            return cached;
        }

        /** Blur + tint glass texture from any decoded background (gradient, photo, classic, …). */
        private static void bakeLoadedGlassFromBg(LoadedScene scene, boolean darkClock) {
            // Center-crops bg into 480x270, measures brightness where the clock sits, blurs, tints
            // and adds a scrim or sheen, then stores the texture and its shader on scene. A
            // missing or recycled bg leaves the glass fields untouched.
            if (scene.bg == null || scene.bg.isRecycled()) return;
            Bitmap mini = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(mini);
            int bw = scene.bg.getWidth(), bh = scene.bg.getHeight();
            // Cover scale, the larger of the two ratios, so the crop fills 480x270. Example:
            // 1920x1080 gives 0.25 and a full-frame crop; a 1080x1920 portrait gives 0.444, a
            // 1080x607.5 crop starting at y 656.
            float ms = Math.max(480f / Math.max(1f, bw), 270f / Math.max(1f, bh));
            float fw = 480f / ms, fh = 270f / ms;
            int sx = Math.max(0, Math.round((bw - fw) * 0.5f));
            int sy = Math.max(0, Math.round((bh - fh) * 0.5f));
            mc.drawBitmap(scene.bg,
                    new Rect(sx, sy, Math.min(bw, Math.round(sx + fw)), Math.min(bh, Math.round(sy + fh))),
                    new Rect(0, 0, 480, 270),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            // Average luminance of the upper-middle band, where the clock sits.
            float sumLum = 0f;
            int samples = 0;
            // Grid of 45 columns (x 60 to 412, step 8) by 21 rows (y 27 to 147, step 6), 945
            // samples, weighted with Rec. 709 luma coefficients on the stored channel values.
            for (int y = 27; y < 148; y += 6) {
                for (int x = 60; x < 420; x += 8) {
                    int px = mini.getPixel(x, y);
                    sumLum += (((px >> 16) & 0xFF) / 255f) * 0.2126f
                            + (((px >> 8) & 0xFF) / 255f) * 0.7152f
                            + (((px) & 0xFF) / 255f) * 0.0722f;
                    samples++;
                }
            }
            float avgLum = samples > 0 ? sumLum / samples : 0.35f;
            // When blur returns null the unblurred crop is used instead.
            Bitmap blurred = Ui.blur(mini, 160, 90, 8, 3);
            Bitmap src = blurred != null ? blurred : mini;
            Bitmap frost = Bitmap.createScaledBitmap(src, 480, 270, true);
            // Identity checks keep a shared object from being freed while it is still used as
            // frost.
            if (blurred != null && blurred != frost && blurred != mini) {
                blurred.recycle();
            }
            mini.recycle();
            Bitmap out = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            Canvas oc = new Canvas(out);
            // Dark clocks: darken the texture. Light clocks: boost saturation
            // and brightness.
            ColorMatrix cm = new ColorMatrix();
            // Dark glass lowers saturation slightly and scales each color channel to 48 percent.
            // Light glass raises saturation to 1.6 and applies a gain of 1.05 plus 14 on the
            // 0..255 scale, e.g. a channel of 100 becomes 119.
            if (darkClock) {
                cm.setSaturation(0.95f);
                cm.postConcat(new ColorMatrix(new float[]{
                        0.48f, 0,    0,    0, 0,
                        0,    0.48f, 0,    0, 0,
                        0,    0,    0.48f, 0, 0,
                        0,    0,    0,    1, 0}));
            } else {
                cm.setSaturation(1.6f);
                cm.postConcat(new ColorMatrix(new float[]{
                        1.05f, 0, 0, 0, 14f,
                        0, 1.05f, 0, 0, 14f,
                        0, 0, 1.05f, 0, 14f,
                        0, 0, 0, 1, 0}));
            }
            Paint cp = new Paint(Paint.FILTER_BITMAP_FLAG);
            cp.setColorFilter(new ColorMatrixColorFilter(cm));
            oc.drawBitmap(frost, 0, 0, cp);
            if (frost != out) {
                frost.recycle();
            }
            // Light glass: darken bright backgrounds and lighten dark ones.
            // Dark glass gets a diagonal sheen instead.
            if (!darkClock) {
                int scrim;
                // Example: avgLum 0.65 gives black alpha round(31 + 0.2 / 0.40 * 61) = 62, capped
                // at 92 from 0.85 up. avgLum 0.25 gives white alpha 18, at most 36 from 0.05 down;
                // exactly 0.45 gives black 31.
                if (avgLum >= 0.45f) {
                    float t = Math.min(avgLum, 0.85f);
                    scrim = Color.argb(Math.round(31f + (t - 0.45f) / 0.40f * 61f), 0, 0, 0);
                } else {
                    float t = Math.max(avgLum, 0.05f);
                    scrim = Color.argb(Math.round((0.45f - t) / 0.40f * 36f), 255, 255, 255);
                }
                oc.drawColor(scrim);
                // dockGlass is set only for light glass baked from a background; asset-glass
                // scenes and dark bakes keep it false, so they never use drawDockGlassClock.
                scene.dockGlass = true;
                scene.clockLum = avgLum;
            } else {
                // Dark glass skips the scrim and gets a diagonal white sheen whose alphas fall
                // from 46 to 10 and rise again to 26.
                Paint lens = new Paint(Paint.ANTI_ALIAS_FLAG);
                lens.setShader(new LinearGradient(
                        0, 0, 480 * 0.45f, 270,
                        new int[]{Color.argb(46, 255, 255, 255), Color.argb(22, 255, 255, 255),
                                  Color.argb(10, 255, 255, 255), Color.argb(26, 255, 255, 255)},
                        new float[]{0f, 0.35f, 0.65f, 1f}, Shader.TileMode.CLAMP));
                oc.drawRect(0, 0, 480, 270, lens);
            }
            scene.glassBaked = out;
            scene.glassShader = new BitmapShader(
                    scene.glassBaked, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        /**
         * Pre-bake a "liquid glass" texture at a fixed small size: blur +
         * color-matrix tint + diagonal specular sheen. It is applied to the
         * clock through a BitmapShader scaled to the view.
         */
        private static Bitmap bakeGlassTexture(Bitmap src, boolean darkClock, boolean wet) {
            // Wet glass is blurred more strongly than dry glass; the returned texture is a new
            // bitmap and src is left for the caller to free.
            Bitmap blurred = Ui.blur(src, 480, 270, wet ? 4 : 2, 2);
            Bitmap out = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);

            // Light: brighten and saturate a little. Dark: darken.
            ColorMatrix cm = new ColorMatrix();
            // Dark glass scales every color channel to 46 percent after slight desaturation; light
            // glass multiplies by 1.08 and adds 10, 8 and 10 to red, green and blue.
            if (darkClock) {
                cm.setSaturation(0.90f);
                cm.postConcat(new ColorMatrix(new float[]{
                        0.46f, 0,    0,    0, 0,
                        0,    0.46f, 0,    0, 0,
                        0,    0,    0.46f, 0, 0,
                        0,    0,    0,    1, 0}));
            } else {
                cm.setSaturation(1.25f);
                cm.postConcat(new ColorMatrix(new float[]{
                        1.08f, 0,    0,    0, 10f,
                        0,    1.08f, 0,    0,  8f,
                        0,    0,    1.08f, 0, 10f,
                        0,    0,    0,    1, 0}));
            }
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            c.drawBitmap(blurred, 0, 0, p);
            // The blur result is freed only when it is a separate bitmap from the caller's source.
            if (blurred != src) {
                blurred.recycle();
            }
            // Diagonal sheen: bright specular corner → faint body → soft rim.
            Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The sheen runs from the top-left toward 45 percent of the width at the bottom,
            // bright at the corner, faint in the middle and slightly brighter at the rim.
            int[] sheenColors = darkClock
                    ? new int[]{Color.argb(65, 255, 255, 255), Color.argb(28, 255, 255, 255),
                                Color.argb(10, 255, 255, 255), Color.argb(25, 255, 255, 255)}
                    : new int[]{Color.argb(68, 255, 255, 255), Color.argb(28, 255, 255, 255),
                                Color.argb(10, 255, 255, 255), Color.argb(26, 255, 255, 255)};
            sheen.setShader(new LinearGradient(
                    0, 0, 480 * 0.45f, 270,
                    sheenColors,
                    new float[]{0f, 0.35f, 0.65f, 1f},
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, 480, 270, sheen);
            return out;
        }

        /**
         * RGB_565 halves frame memory but has no alpha. Classic-only frames skip the background,
         * so they need ARGB to keep the unpainted area transparent.
         */
        private Bitmap.Config frameBitmapConfig() {
            // Classic clock-only frames keep alpha; normal scenes use RGB_565.
            return classicClockOnlyMode ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        }

        /**
         * Joins every input that changes the composed frame's pixels; onDraw rebuilds only when
         * this string differs. Time has minute resolution, so the clock changes the key at most
         * once a minute. Non-custom ids use slot 1's timestamps, and weather is blanked in lock
         * mode.
         */
        private String buildFrameKey(Context c, String id, int w, int h) {
            int slot = Math.max(1, customSlotFromId(baseSceneId(id)));
            boolean lock = lockScreenMode;
            boolean classicOnly = classicClockOnlyMode;
            boolean small = isSmallClockEnabled(c);
            String time = formatTime(c);
            String date = I18n.formatSceneDate(c, new Date());
            String wT = lockScreenMode ? "" : ((weatherTemp != null) ? weatherTemp : "");
            String wD = lockScreenMode ? "" : ((weatherDesc != null) ? weatherDesc : "");
            int wC = lockScreenMode ? -1 : weatherCode;
            String clockStyle = getClockStyle(c);
            String defPos = getDefaultClockPos(c);
            String customPos = getCustomClockPos(c);
            String classicPos = getClassicClockPos(c);
            String lockPos = getLockClockPos(c);
            long customTs = CustomMedia.getCustomSceneTimestamp(c, slot);
            long customFgTs = CustomMedia.getCustomSceneForegroundTimestamp(c, slot);
            long redditTs = CustomMedia.getRedditWallpaperTimestamp(c, "scene");
            int classicWallGen = classicWallBmp != null && !classicWallBmp.isRecycled()
                    ? classicWallBmp.getGenerationId() : 0;
            long lockCustomTs = CustomMedia.getCustomLockTimestamp(c);
            boolean greet = isShowGreetingEnabled(c);
            String greetingText = buildGreeting(c);
            return id + "|" + lock + "|" + classicOnly + "|" + small + "|" + time + "|" + date + "|"
                    + wT + "|" + wD + "|" + wC + "|" + clockStyle + "|" + defPos + "|"
                    + customPos + "|" + classicPos + "|" + lockPos + "|"
                    + customTs + "|" + customFgTs + "|" + redditTs + "|"
                    + classicWallGen + "|" + lockCustomTs + "|" + greet + "|" + greetingText + "|" + w + "x" + h;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws either a crossfade between two prepared frames or the single cached frame,
            // rebuilding the cached frame only when its key, size or config changed. Nothing is
            // drawn before layout gives a size.
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            fullDstRect.set(0, 0, w, h);

            // The crossfade needs both frames alive; otherwise drawing falls through to the cached
            // path, which shows the current scene.
            if (prevId != null && crossfade < 1f && !classicClockOnlyMode
                    && cachedFrameBmp != null && !cachedFrameBmp.isRecycled()
                    && nextFrameBmp != null && !nextFrameBmp.isRecycled()) {
                // Crossfade: overlay the next prepared frame at increasing alpha.
                canvas.drawBitmap(cachedFrameBmp, null, fullDstRect, null);
                // Example: crossfade 0.5 gives alpha 128, so the new frame covers the old one half
                // way.
                crossfadePaint.setAlpha(Math.round(crossfade * 255f));
                canvas.drawBitmap(nextFrameBmp, null, fullDstRect, crossfadePaint);
                return;
            }

            // On a cache miss this decodes on the UI thread; the worker path in
            // prepareAndCrossfade avoids that for rotations.
            LoadedScene scene = ensureLoaded(currentId);
            if (scene == null) return;

            // Render the composite into a cached frame (at most 1920x1080) and
            // redraw it only when the frame key, size or config changes.
            int bgW = Math.min(w, 1920);
            int bgH = Math.min(h, 1080);
            Bitmap.Config cfg = frameBitmapConfig();
            String frameKey = buildFrameKey(getContext(), currentId, bgW, bgH);
            boolean alive = (cachedFrameBmp != null && !cachedFrameBmp.isRecycled());
            // Reuse needs the same key, size and config; a change in any of them redraws.
            boolean canReuse = alive && frameKey.equals(cachedFrameKey)
                    && cachedFrameBmp.getWidth() == bgW
                    && cachedFrameBmp.getHeight() == bgH
                    && cachedFrameBmp.getConfig() == cfg;
            if (!canReuse) {
                // Same size and config but a new key: the existing bitmap is reused instead of
                // allocating a new one.
                if (alive && cachedFrameBmp.getWidth() == bgW && cachedFrameBmp.getHeight() == bgH
                        && cachedFrameBmp.getConfig() == cfg) {
                    // Render into the existing bitmap instead of allocating a
                    // new one. ARGB must be cleared first; an RGB_565 frame
                    // is fully overwritten by the background.
                    if (cfg == Bitmap.Config.ARGB_8888) {
                        cachedFrameBmp.eraseColor(Color.TRANSPARENT);
                    }
                } else {
                    // Size or config changed: the old frame is freed before a new one is
                    // allocated.
                    if (alive) cachedFrameBmp.recycle();
                    cachedFrameBmp = Bitmap.createBitmap(bgW, bgH, cfg);
                }
                Canvas frameCanvas = new Canvas(cachedFrameBmp);
                drawScene(frameCanvas, scene, bgW, bgH, 1f);
                cachedFrameKey = frameKey;
            }
            canvas.drawBitmap(cachedFrameBmp, null, fullDstRect, null);
        }

        /**
         * Composes one frame onto any canvas: background and scrim, glass clock, foreground,
         * greeting, date and the optional small clock. Every position derives from s, the scale
         * from the 960x540 design space. It is called from onDraw and from the SCENE_IO worker and
         * sets the view's shared paints on every call, so the two calls take turns.
         */
        private synchronized void drawScene(Canvas canvas, LoadedScene scene, int w, int h, float sceneAlpha) {
            if (scene.bg == null) return;

            // The alpha is clamped to 0..1; below full opacity an offscreen layer fades the whole
            // frame evenly instead of each layer separately.
            int alpha = Math.round(Math.max(0f, Math.min(1f, sceneAlpha)) * 255);
            boolean useLayer = alpha < 255;
            if (useLayer) {
                canvas.saveLayerAlpha(0, 0, w, h, alpha);
            }

            Spec spec = scene.spec;
            // Classic clock-only mode skips the scene background and scrim.
            if (!classicClockOnlyMode) {
                // Full-bleed: cover the whole screen.
                drawCenterCrop(canvas, scene.bg, w, h);

                // Light legibility scrim.
                if ("water".equals(spec.id)) {
                    // Water and dawn also tint the top with their own hue; every other scene only
                    // darkens the bottom 40 percent, reaching alpha 128 at the bottom edge.
                    shadePaint.setShader(new LinearGradient(0, 0, 0, h,
                            new int[]{Color.argb(56, 14, 22, 40), Color.argb(15, 14, 22, 40),
                                    Color.argb(128, 0, 0, 0)},
                            new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                } else if ("dawn".equals(spec.id)) {
                    shadePaint.setShader(new LinearGradient(0, 0, 0, h,
                            new int[]{Color.argb(66, 30, 18, 12), Color.argb(20, 30, 18, 12),
                                    Color.argb(128, 0, 0, 0)},
                            new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
                } else {
                    shadePaint.setShader(new LinearGradient(0, 0, 0, h,
                            new int[]{0x00000000, 0x00000000, Color.argb(128, 0, 0, 0)},
                            new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                }
                canvas.drawRect(0, 0, w, h, shadePaint);
            }

            // Example: 1920x1080 gives s = 2; a 1080x2400 portrait gives min(1.125, 4.44) = 1.125,
            // so width limits the layout.
            float s = Math.min(w / 960f, h / 540f);

            // Scene clock uses the active clock style (duo/rounded/tall).
            Context ctx = getContext();
            // Any style other than duo or rounded uses the plain "clock" font, i.e. tall.
            String clockStyle = getClockStyle(ctx);
            boolean duo = CLOCK_STYLE_DUO.equals(clockStyle);
            boolean rounded = CLOCK_STYLE_ROUNDED.equals(clockStyle);
            Typeface clockFace;
            if (duo) {
                clockFace = Ui.font(ctx, "clock_duo");
            } else if (rounded) {
                clockFace = Ui.font(ctx, "clock_rounded");
            } else {
                clockFace = Ui.font(ctx, "clock");
            }
            clockFillPaint.setTypeface(clockFace);
            clockWetPaint.setTypeface(clockFace);
            clockFrostPaint.setTypeface(clockFace);
            clockStrokePaint.setTypeface(clockFace);
            clockShadowPaint.setTypeface(clockFace);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Duo style sets the variable font's weight and width axes.
                String fvs = duo ? "'wght' 345, 'wdth' 75" : null;
                // Font variation settings are set only on API 26 and later; non-duo styles clear
                // them with null.
                clockFillPaint.setFontVariationSettings(fvs);
                clockWetPaint.setFontVariationSettings(fvs);
                clockFrostPaint.setFontVariationSettings(fvs);
                clockStrokePaint.setFontVariationSettings(fvs);
                clockShadowPaint.setFontVariationSettings(fvs);
            }
            // Duo style rounds the glyph corners.
            android.graphics.PathEffect pe = duo
                    ? new android.graphics.CornerPathEffect(3.8f * s) : null;
            // Duo corners round with a radius that grows with s; other styles clear the effect,
            // which measureClockWidth also uses to detect duo.
            clockFillPaint.setPathEffect(pe);
            clockWetPaint.setPathEffect(pe);
            clockFrostPaint.setPathEffect(pe);
            clockStrokePaint.setPathEffect(pe);
            clockShadowPaint.setPathEffect(pe);
            String time = formatTime(ctx);
            // Classic-only mode uses a fixed clock size instead of the scene's.
            float clockSizeU = classicClockOnlyMode ? 186f : spec.clockSizeU;
            // Example: night with duo gives 178 * 0.84 = 149.52 design units, about 299 pixels at
            // s = 2.
            if (rounded) clockSizeU *= 0.78f;
            else if (duo) clockSizeU *= 0.84f;
            // Text size in pixels; the vertical stretch is applied later by a canvas scale or path
            // matrix, not by the size.
            float clockSize = clockSizeU * s;
            // Rounded and duo digits are drawn vertically stretched.
            float clockTextHeightScale = (rounded || duo) ? 1.24f : 1f;
            // Duo digits get slightly wider spacing, while rounded and tall are slightly
            // tightened.
            float clockLetterSpacing = duo ? 0.01f : (rounded ? -0.01f : -0.02f);
            clockFillPaint.setTextSize(clockSize);
            clockFillPaint.setLetterSpacing(clockLetterSpacing);
            clockWetPaint.setTextSize(clockSize);
            clockWetPaint.setLetterSpacing(clockLetterSpacing);
            clockFrostPaint.setTextSize(clockSize);
            clockFrostPaint.setLetterSpacing(clockLetterSpacing);
            clockStrokePaint.setTextSize(clockSize);
            clockStrokePaint.setLetterSpacing(clockLetterSpacing);
            clockShadowPaint.setTextSize(clockSize);
            clockShadowPaint.setLetterSpacing(clockLetterSpacing);
            float dateSize = 13.5f * s;
            float greetSize = 12.5f * s;

            // Effective clock pos for THIS scene: lock > classic-only >
            // custom scene > default setting ("dynamic" = scene layout).
            String mode = getDefaultClockPos(ctx);
            // customAlign true means placement follows mode, false means the scene's own layout.
            // Lock mode wins over classic-only, which wins over custom ids; "dynamic" falls back
            // to the scene layout with center as the mode.
            boolean customAlign;
            if (lockScreenMode) {
                mode = getLockClockPos(ctx);
                customAlign = true;
            } else if (classicClockOnlyMode) {
                mode = getClassicClockPos(ctx);
                customAlign = true;
            } else if (isCustomId(spec.id)) {
                mode = getCustomClockPos(ctx);
                customAlign = true;
            } else if (CLOCK_POS_DYNAMIC.equals(mode)) {
                mode = CLOCK_POS_CENTER;
                customAlign = false;
            } else {
                customAlign = true;
            }

            // The small clock applies only to home scenes, never to lock or classic-only drawing.
            boolean smallClock = !classicClockOnlyMode && !lockScreenMode && isSmallClockEnabled(ctx);
            // A right-aligned clock outside the lock screen starts lower.
            float clockTopOffset = !lockScreenMode && customAlign && CLOCK_POS_RIGHT.equals(mode) ? 62f : 19f;
            // Classic-only mode and the small clock use fixed date and clock tops instead of the
            // scene's values.
            float dateTopY = (classicClockOnlyMode || smallClock) ? 45f : spec.dateTopU;
            float clockTopY = classicClockOnlyMode ? 68f : spec.clockTopU;

            // Date baseline; the greeting sits just above it and the clock below it.
            float dateY = Math.max((clockTopOffset + 46f) * s, (dateTopY + clockTopOffset) * s);
            // Example: night, dynamic, s = 2: dateY = max(65 * 2, 61 * 2) = 130 and the greeting
            // sits at 130 - 37 = 93.
            float greetY = dateY - 18.5f * s;

            // Measures the digits to find how high glyphs rise above the baseline; the top is
            // negative, hence the sign flip.
            clockFillPaint.getTextBounds("0847", 0, 4, digitBounds);
            // At least 68 percent of the size, in case a font reports shorter bounds.
            float digitHeight = Math.max(0.68f * clockSize, -digitBounds.top);
            float clockVisualHeight = digitHeight * clockTextHeightScale;
            // The baseline sits a full clock height below the larger of the scene top and 14 units
            // under the date. Example: night at s = 2 gives max(162, 158) = 162 plus the stretched
            // height.
            float clockY = Math.max((clockTopY + clockTopOffset) * s, 14f * s + dateY) + clockVisualHeight;

            // Measured the same way the stylized layout draws, with a fixed gap instead of the
            // colon glyph, so centering and right alignment match.
            float timeWidth = measureClockWidth(time, clockFillPaint, s, duo || rounded);
            float timeX;
            // The clock margin is 48 units, while greeting and date use 52.
            if (customAlign) {
                if (CLOCK_POS_LEFT.equals(mode)) timeX = 48f * s;
                else if (CLOCK_POS_RIGHT.equals(mode)) timeX = w - timeWidth - 48f * s;
                else timeX = (w - timeWidth) * 0.5f;
            } else if (spec.leftAlign) {
                timeX = spec.clockLeftU * s;
            } else {
                timeX = (w - timeWidth) * 0.5f;
            }

            // Glass fill: the pre-baked texture scaled to the whole view.
            if (scene.glassShader != null && scene.glassBaked != null) {
                // The 480x270 texture is stretched over the whole view, so each glyph shows the
                // part of the blurred scene behind it.
                shaderMatrix.reset();
                shaderMatrix.setScale(w / (float) scene.glassBaked.getWidth(),
                        h / (float) scene.glassBaked.getHeight());
                scene.glassShader.setLocalMatrix(shaderMatrix);
                clockFillPaint.setShader(scene.glassShader);
            }

            boolean effectiveDarkClock;
            // Classic-only drawing always uses light glass, whatever the spec says.
            if (classicClockOnlyMode) {
                effectiveDarkClock = false;
            } else {
                effectiveDarkClock = spec.darkClock;
            }
            // Top of the stretched glyphs; the frost and rim gradients span from here to the
            // baseline.
            float clockHighlightTop = clockY - clockVisualHeight;
            // Vertical frost and rim gradients over the clock glyphs.
            clockFrostPaint.setShader(new LinearGradient(
                    0f, clockHighlightTop, 0f, clockY,
                    effectiveDarkClock
                            ? new int[]{Color.argb(38, 255, 255, 255), Color.argb(68, 255, 255, 255),
                                    Color.argb(118, 255, 255, 255)}
                            : new int[]{Color.argb(52, 218, 224, 255), Color.argb(86, 236, 232, 255),
                                    Color.argb(138, 255, 242, 252)},
                    new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
            // Duo gets a thicker rim; the stroke width never drops below 1.7 pixels.
            clockStrokePaint.setStrokeWidth(Math.max(1.7f, (duo ? 2.1f : 1.2f) * s));
            clockStrokePaint.setShader(new LinearGradient(
                    0f, clockHighlightTop, 0f, clockY,
                    effectiveDarkClock
                            ? new int[]{Color.argb(210, 255, 255, 255), Color.argb(160, 255, 255, 255),
                                    Color.argb(230, 255, 255, 255)}
                            : new int[]{Color.argb(228, 244, 248, 255), Color.argb(185, 232, 236, 255),
                                    Color.argb(250, 255, 255, 255)},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            // Default shadow color; the dock-glass branch below and the drawing methods may change
            // its alpha.
            clockShadowPaint.setColor(Color.argb(42, 0, 0, 0));

            // Replaces frost, rim and shadow for glass baked from the background when no
            // foreground covers the clock: the frost fades out over the upper 55 percent, and the
            // rim runs diagonally across the clock.
            if (scene.dockGlass && (classicClockOnlyMode || scene.fg == null)) {
                // Backgrounds with glass baked from the image and no foreground:
                // faint top frost, diagonal rim and a lighter shadow on bright bases.
                clockFrostPaint.setShader(new LinearGradient(
                        0f, clockHighlightTop, 0f, clockHighlightTop + clockVisualHeight * 0.55f,
                        Color.argb(31, 255, 255, 255),
                        Color.argb(0, 255, 255, 255),
                        Shader.TileMode.CLAMP));
                // Uses the same 0.45 threshold as the scrim in bakeLoadedGlassFromBg, so bright
                // backgrounds get the full-alpha rim and a lighter shadow.
                boolean brightBase = scene.clockLum >= 0.45f;
                int strokeLo = brightBase ? 255 : 235;
                clockStrokePaint.setStrokeWidth(Math.max(1.6f, (duo ? 2.0f : 1.6f) * s));
                // The rim gradient runs from the clock's top-left to its bottom-right, strongest
                // at the start and fading to about a third in the middle.
                clockStrokePaint.setShader(new LinearGradient(
                        timeX, clockHighlightTop, timeX + timeWidth, clockY,
                        new int[]{Color.argb(strokeLo, 255, 255, 255),
                                Color.argb(Math.round(strokeLo * 0.55f), 255, 255, 255),
                                Color.argb(Math.round(strokeLo * 0.32f), 255, 255, 255),
                                Color.argb(Math.round(strokeLo * 0.42f), 255, 255, 255),
                                Color.argb(Math.round(strokeLo * 0.85f), 255, 255, 255)},
                        new float[]{0f, 0.22f, 0.5f, 0.78f, 1f}, Shader.TileMode.CLAMP));
                clockShadowPaint.setColor(Color.argb(
                        brightBase ? 34 : 46, 0, 0, 0));
            }

            // The small clock replaces the big one with a line under the date.
            if (!smallClock) {
                // The split sits at 55 percent of the height: the upper clip draws dry glass and
                // the lower clip draws the same glyphs with the wet shader and lower alphas.
                if (spec.waterSplit && !classicClockOnlyMode) {
                    // Both halves use the same position, so the glyphs line up across the clip
                    // edge.
                    float split = h * 0.55f;
                    canvas.save();
                    canvas.clipRect(0, 0, w, split);
                    drawStylizedClock(canvas, time, timeX, clockY, clockTextHeightScale, digitHeight, clockSize, s, duo, rounded, false, scene, effectiveDarkClock);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(0, split, w, h);
                    if (scene.glassWetShader != null && scene.glassWetBaked != null) {
                        shaderMatrix.reset();
                        shaderMatrix.setScale(w / (float) scene.glassWetBaked.getWidth(),
                                h / (float) scene.glassWetBaked.getHeight());
                        scene.glassWetShader.setLocalMatrix(shaderMatrix);
                        clockWetPaint.setShader(scene.glassWetShader);
                    }
                    drawStylizedClock(canvas, time, timeX, clockY, clockTextHeightScale, digitHeight, clockSize, s, duo, rounded, true, scene, effectiveDarkClock);
                    canvas.restore();
                } else {
                    drawStylizedClock(canvas, time, timeX, clockY, clockTextHeightScale, digitHeight, clockSize, s, duo, rounded, false, scene, effectiveDarkClock);
                }
            }

            // Foreground after the clock so scene elements pass in front of it.
            if (!classicClockOnlyMode && scene.fg != null) {
                // Drawn after the clock so scene elements pass in front of the digits, but before
                // greeting and date, which stay on top.
                drawCenterCrop(canvas, scene.fg, w, h);
            }
            // Only dark-date scenes outside classic-only mode draw dark text without a shadow.
            boolean drawDark = !classicClockOnlyMode && spec.darkDate;

            // Greeting sits just above the date; skipped when hidden in settings.
            if (isShowGreetingEnabled(getContext())) {
                // Shares the hour boundaries with clockTick's signature, which triggers redraws
                // when the greeting changes.
                String greet = buildGreeting(getContext());
                greetPaint.setTextSize(greetSize);
                greetPaint.setLetterSpacing(0.015f);
                float greetScrim = 7f * s;
                if (drawDark) {
                    greetPaint.setColor(Color.argb(185, 22, 32, 29));
                    greetPaint.clearShadowLayer();
                } else {
                    greetPaint.setColor(Color.argb(215, 240, 242, 248));
                    greetPaint.setShadowLayer(greetScrim, 0f, 1.5f * s, Color.argb(135, 0, 0, 0));
                }
                float greetWidth = greetPaint.measureText(greet);
                float greetDrawX;
                // With custom alignment or the small clock, the text follows the clock mode with
                // 52-unit margins; otherwise left-aligned scenes use dateLeftU, and the rest are
                // centered.
                if (customAlign || smallClock) {
                    if (CLOCK_POS_LEFT.equals(mode)) greetDrawX = 52f * s;
                    else if (CLOCK_POS_RIGHT.equals(mode)) greetDrawX = w - greetWidth - 52f * s;
                    else greetDrawX = (w - greetWidth) * 0.5f;
                } else if (spec.leftAlign) {
                    greetDrawX = spec.dateLeftU * s;
                } else {
                    greetDrawX = (w - greetWidth) * 0.5f;
                }
                canvas.drawText(greet, greetDrawX, greetY, greetPaint);
            }

            // Build the date string, optionally with compact weather info.
            String date = I18n.formatSceneDate(ctx, new Date());
            // Appends the temperature and, when present, the description after a spaced middle
            // dot; with no temperature the description is not shown.
            if (weatherTemp != null && !weatherTemp.isEmpty()) {
                String wd = (weatherDesc != null && !weatherDesc.isEmpty())
                        ? " " + weatherDesc : "";
                date = date + "   \u00B7   " + weatherTemp + wd;
            }
            float dateWidth;
            float dateDrawX;
            datePaint.setTextSize(dateSize);
            datePaint.setLetterSpacing(0.01f);
            float dateScrim = 8f * s;
            if (drawDark) {
                datePaint.setColor(Color.argb(225, 22, 32, 29));
                datePaint.clearShadowLayer();
            } else {
                datePaint.setColor(Color.argb(246, 248, 248, 252));
                datePaint.setShadowLayer(dateScrim, 0f, 1.5f * s, Color.argb(145, 0, 0, 0));
            }
            dateWidth = datePaint.measureText(date);
            // Same alignment rules as the greeting, measured on the full date-and-weather string.
            if (customAlign || smallClock) {
                if (CLOCK_POS_LEFT.equals(mode)) dateDrawX = 52f * s;
                else if (CLOCK_POS_RIGHT.equals(mode)) dateDrawX = w - dateWidth - 52f * s;
                else dateDrawX = (w - dateWidth) * 0.5f;
            } else if (spec.leftAlign) {
                dateDrawX = spec.dateLeftU * s;
            } else {
                dateDrawX = (w - dateWidth) * 0.5f;
            }
            canvas.drawText(date, dateDrawX, dateY, datePaint);
            // The small clock is drawn with the date paint, 2 units larger and 21 units below the
            // date baseline. Dynamic mode was resolved to center above, so it centers then; the
            // paint is restored afterwards.
            if (smallClock) {
                datePaint.setTextSize(dateSize + (2f * s));
                datePaint.setLetterSpacing(0.02f);
                float clockWidth = datePaint.measureText(time);
                float clockDrawX = CLOCK_POS_LEFT.equals(mode) ? 52f * s
                        : CLOCK_POS_RIGHT.equals(mode) ? w - clockWidth - 52f * s
                        : (w - clockWidth) * 0.5f;
                canvas.drawText(time, clockDrawX, dateY + (21f * s), datePaint);
                datePaint.setTextSize(dateSize);
                datePaint.setLetterSpacing(0.01f);
            }

            // Closes the layer opened for partial alpha.
            if (useLayer) {
                canvas.restore();
            }
        }

        /** Time-of-day greeting, followed by the current profile name when one is set. */
        private static String buildGreeting(Context c) {
            // Hours 5 to 11 give morning, 12 to 17 afternoon, 18 to 21 evening, and 22 to 4 night,
            // e.g. 4:30 gives night.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String greet;
            if (hour >= 5 && hour < 12) {
                greet = I18n.resourceString(c, R.string.text_good_morning);
            } else if (hour >= 12 && hour < 18) {
                greet = I18n.resourceString(c, R.string.text_good_afternoon);
            } else if (hour >= 18 && hour < 22) {
                greet = I18n.resourceString(c, R.string.text_good_evening);
            } else {
                greet = I18n.resourceString(c, R.string.text_good_night);
            }
            // Any exception while reading the profile falls back to the bare greeting.
            try {
                Profiles.Profile prof = Profiles.current(c);
                if (prof != null && prof.name != null) {
                    String display = I18n.profileName(c, prof.name).trim();
                    if (!display.isEmpty()) {
                        return greet + ", " + display;
                    }
                }
            } catch (Exception ignored) {
                // a missing profile must never break the greeting
            }
            return greet;
        }

        /** Reused paths for the duo-style clock. */
        private final Path duoClockPath = new Path();
        /**
         * Scratch path holding one run of digits before it is scaled and appended to the caller's
         * path.
         */
        private final Path duoSubPath = new Path();
        /** Reused per-glyph path. */
        private final Path duoCharPath = new Path();
        /** Reused scale matrix for duo glyph paths. */
        private final Matrix duoScaleMatrix = new Matrix();

        /**
         * Outlines each glyph at its measured position, merges contours for most digits, then
         * scales the run by DUO_SCALE_X horizontally and scaleY vertically about the baseline, moves
         * it to x and appends it to out. Glyphs are laid out from 0, so the horizontal scale
         * pivots on the run's left edge.
         */
        private void appendDuoTextPath(TextPaint paint, String s, float x, float baseline, float scaleY, Path out) {
            duoSubPath.reset();
            int n = s.length();
            RectF bufRect = new RectF();
            for (int i = 0; i < n; i++) {
                // The width of the prefix gives each glyph's x, so the paint's letter spacing
                // carries into the path layout.
                float c0 = i == 0 ? 0f : paint.measureText(s, 0, i);
                char ch = s.charAt(i);
                duoCharPath.reset();
                paint.getTextPath(s, i, i + 1, c0, baseline, duoCharPath);
                // 0 and 8 keep their raw outline, since merging would fill their inner holes; for
                // 6 and 9 the smallest contour is subtracted back out as the hole.
                boolean keepRaw = ch == '0' || ch == '8';
                if (!keepRaw) {
                    // Merge the glyph's contours; for 6 and 9 cut the smallest
                    // contour back out as the counter.
                    try {
                        // Walks every contour of the glyph, closes it as its own path and records
                        // which has the smallest bounding box.
                        PathMeasure pm = new PathMeasure(duoCharPath, false);
                        List<Path> parts = new ArrayList<>();
                        int smallestIdx = -1;
                        float minArea = Float.MAX_VALUE;
                        do {
                            Path sub = new Path();
                            float len = pm.getLength();
                            if (pm.getSegment(0, len, sub, true)) {
                                sub.close();
                                sub.computeBounds(bufRect, true);
                                float area = bufRect.width() * bufRect.height();
                                // Zero-area contours are never chosen as the hole.
                                if (area > 0 && area < minArea) {
                                    minArea = area;
                                    smallestIdx = parts.size();
                                }
                                parts.add(sub);
                            }
                        } while (pm.nextContour());
                        // A single-contour glyph keeps its outline unchanged.
                        if (parts.size() > 1) {
                            boolean bowl = ch == '6' || ch == '9';
                            Path composed = new Path();
                            boolean first = true;
                            for (int pi = 0; pi < parts.size(); pi++) {
                                if (bowl && pi == smallestIdx) continue; // counter is subtracted below
                                if (first) {
                                    composed.set(parts.get(pi));
                                    first = false;
                                } else {
                                    composed.op(parts.get(pi), Path.Op.UNION);
                                }
                            }
                            if (bowl && smallestIdx >= 0) {
                                composed.op(parts.get(smallestIdx), Path.Op.DIFFERENCE);
                            }
                            // Only replaces the glyph when at least one contour was placed in the
                            // merged path.
                            if (!first) duoCharPath.set(composed);
                        }
                    } catch (Exception ignored) { /* keep raw getTextPath */ }
                }
                duoSubPath.addPath(duoCharPath);
            }
            duoScaleMatrix.reset();
            // Scales about (0, baseline) before moving to x, so the baseline stays fixed and the
            // left edge lands exactly at x.
            duoScaleMatrix.setScale(DUO_SCALE_X, scaleY, 0f, baseline);
            duoScaleMatrix.postTranslate(x, 0f);
            duoSubPath.transform(duoScaleMatrix);
            out.addPath(duoSubPath);
        }

        /**
         * Width of the clock as the stylized layouts draw it: hour and minute widths plus a fixed
         * gap in place of the colon glyph. A path effect marks duo, which multiplies by
         * DUO_SCALE_X and uses 20 units of gap instead of 24. Example: duo at scale = 2 with widths
         * 100 and 200 gives 300 * 0.86 + 40 = 298.
         */
        private float measureClockWidth(String time, TextPaint paint, float scale, boolean stylized) {
            if (!stylized) return paint.measureText(time);
            int colon = time.indexOf(':');
            if (colon < 0) return paint.measureText(time);
            String h = time.substring(0, colon);
            String m = time.substring(colon + 1);
            // Only duo sets a path effect in drawScene, so this check means duo.
            float cornered = paint.getPathEffect() != null ? DUO_SCALE_X : 1f;
            float gap = scale * (paint.getPathEffect() != null ? 20f : 24f);
            return (paint.measureText(h) + paint.measureText(m)) * cornered + gap;
        }

        /**
         * Three layouts: duo as one merged path, a single text run when no colon is split out
         * (tall style), and split digits with drawn colon dots for rounded. Dry glass baked from
         * the background with nothing in front goes to drawDockGlassClock instead. wet selects the
         * wet paint and lower alphas.
         */
        private void drawStylizedClock(Canvas c, String time, float x, float baselineY, float textHeightScale, float digitHeight, float size, float scale, boolean duo, boolean rounded, boolean wet, LoadedScene scene, boolean darkClock) {
            TextPaint p = wet ? clockWetPaint : clockFillPaint;
            // Only duo and rounded split at the colon; tall gets -1 and is drawn as one run.
            int midColon = (duo || rounded) ? time.indexOf(':') : -1;
            // Stronger treatment when no foreground layer covers the clock.
            boolean boosted = classicClockOnlyMode || scene == null || scene.fg == null;

            // Dock glass handles only the dry pass; a wet lower band keeps the normal treatment.
            if (!wet && boosted && scene != null && scene.dockGlass) {
                drawDockGlassClock(c, time, x, baselineY, textHeightScale, digitHeight, size, scale, duo, midColon, p);
                return;
            }

            if (duo && midColon >= 0) {
                String h = time.substring(0, midColon);
                String m = time.substring(midColon + 1);
                float hW = p.measureText(h);
                float sep = scale * 20f;
                // Center of the gap after the narrowed hours; the colon dots are drawn there.
                float avSep = x + hW * DUO_SCALE_X + sep * 0.5f; // center of colon gap
                this.duoClockPath.reset();
                Path outPath = this.duoClockPath;
                appendDuoTextPath(p, h, x, baselineY, textHeightScale, outPath);
                float rightX = x + hW * DUO_SCALE_X + sep;
                appendDuoTextPath(p, m, rightX, baselineY, textHeightScale, outPath);
                float skin = digitHeight * textHeightScale;
                // Dot radius is 4.8 percent of the stretched height; the dots sit 65 and 36
                // percent of that height above the baseline.
                float dotR = 0.048f * skin;
                this.duoClockPath.addCircle(avSep, baselineY - skin * 0.65f, dotR, Path.Direction.CW);
                this.duoClockPath.addCircle(avSep, baselineY - skin * 0.36f, dotR, Path.Direction.CW);

                // The shadow is drawn only in the dry pass, so the water band has none.
                if (!wet) {
                    float ds = 3f * scale;
                    clockShadowPaint.setAlpha(boosted ? 74 : 38);
                    c.save();
                    c.translate(0, ds);
                    c.drawPath(this.duoClockPath, clockShadowPaint);
                    c.restore();
                }
                // Fill, frost and rim alphas are lower in the wet band and higher when no
                // foreground covers the clock, except frost, which is stronger with a foreground.
                p.setAlpha(wet ? 155 : (boosted ? 242 : 215));
                c.drawPath(this.duoClockPath, p);
                clockFrostPaint.setAlpha(wet ? 120 : (boosted ? 152 : 235));
                c.drawPath(this.duoClockPath, clockFrostPaint);
                if (boosted && !wet) {
                    clockStrokePaint.setStrokeWidth(Math.max(1.4f, 1.55f * scale));
                    clockStrokePaint.setAlpha(150);
                    c.drawPath(this.duoClockPath, clockStrokePaint);
                }
                return;
            }

            c.save();
            if (textHeightScale != 1f) {
                // The vertical stretch pivots on the baseline, so the digits grow upward and the
                // baseline stays put.
                c.scale(1f, textHeightScale, x, baselineY);
            }

            // Tall style, or a time without a colon, is drawn as one text run with shadow, fill,
            // optional frost and rim.
            if (midColon < 0) {
                // No separately drawn colon: draw the time as one run.
                if (!wet) {
                    float ds = 4f * scale;
                    clockShadowPaint.setAlpha(boosted ? 68 : 42);
                    c.drawText(time, x, baselineY + ds, clockShadowPaint);
                }
                p.setAlpha(wet ? 158 : 255);
                c.drawText(time, x, baselineY, p);
                if (boosted && !wet) {
                    clockFrostPaint.setAlpha(120);
                    c.drawText(time, x, baselineY, clockFrostPaint);
                }
                clockStrokePaint.setAlpha(wet ? 60 : (boosted ? 145 : 140));
                c.drawText(time, x, baselineY, clockStrokePaint);
                c.restore();
                return;
            }

            String h = time.substring(0, midColon);
            String m = time.substring(midColon + 1);
            float hW = p.measureText(h);
            // Rounded uses a 24-unit gap; duo uses 20.
            float sep = scale * 24f;
            float mX = x + hW + sep;
            float avSep = x + hW + sep * 0.5f;
            // Dot positions are in unscaled space; the canvas scale stretches them with the
            // digits.
            float avTop  = baselineY - digitHeight * 0.68f;
            float avBot = baselineY - digitHeight * 0.42f;
            float dotR = size * 0.048f;

            if (!wet) {
                float ds = 3.5f * scale;
                clockShadowPaint.setAlpha(boosted ? 70 : 46);
                c.drawText(h, x, baselineY + ds, clockShadowPaint);
                c.drawText(m, mX, baselineY + ds, clockShadowPaint);
            }
            p.setAlpha(wet ? 158 : 255);
            c.drawText(h, x, baselineY, p);
            c.drawText(m, mX, baselineY, p);
            c.drawCircle(avSep, avTop, dotR, p);
            c.drawCircle(avSep, avBot, dotR, p);
            if (boosted && !wet) {
                clockFrostPaint.setAlpha(120);
                c.drawText(h, x, baselineY, clockFrostPaint);
                c.drawText(m, mX, baselineY, clockFrostPaint);
                c.drawCircle(avSep, avTop, dotR, clockFrostPaint);
                c.drawCircle(avSep, avBot, dotR, clockFrostPaint);
            }
            clockStrokePaint.setStrokeWidth(Math.max(1.5f, 1.5f * scale));
            clockStrokePaint.setAlpha(wet ? 65 : (boosted ? 155 : 165));
            c.drawText(h, x, baselineY, clockStrokePaint);
            c.drawText(m, mX, baselineY, clockStrokePaint);
            c.drawCircle(avSep, avTop, dotR, clockStrokePaint);
            c.drawCircle(avSep, avBot, dotR, clockStrokePaint);
            c.restore();
        }

        /**
         * Draws the clock as one path: offset shadow, then glass fill, frost
         * and rim at full alpha.
         */
        private void drawDockGlassClock(Canvas c, String time, float x, float baselineY,
                                        float textHeightScale, float digitHeight, float size,
                                        float scale, boolean duo, int midColon, TextPaint p) {
            // Builds one path for the whole clock, so shadow, fill, frost and rim cover exactly
            // the same shape. Duo paths are scaled inside appendDuoTextPath; the other layouts are
            // stretched here about the baseline.
            Path glyphs = new Path();
            if (duo && midColon >= 0) {
                String h = time.substring(0, midColon);
                String m = time.substring(midColon + 1);
                // The hour width is already narrowed by DUO_SCALE_X, so the gap and minutes follow
                // the drawn glyphs.
                float hW = p.measureText(h) * DUO_SCALE_X;
                float sep = scale * 20f;
                float mX = x + hW + sep;
                float avSep = x + hW + sep * 0.5f;
                appendDuoTextPath(p, h, x, baselineY, textHeightScale, glyphs);
                appendDuoTextPath(p, m, mX, baselineY, textHeightScale, glyphs);
                float skin = digitHeight * textHeightScale;
                float dotR = 0.048f * skin;
                glyphs.addCircle(avSep, baselineY - skin * 0.65f, dotR, Path.Direction.CW);
                glyphs.addCircle(avSep, baselineY - skin * 0.36f, dotR, Path.Direction.CW);
            } else if (midColon >= 0) {
                String h = time.substring(0, midColon);
                String m = time.substring(midColon + 1);
                float hW = p.measureText(h);
                float sep = scale * 24f;
                float mX = x + hW + sep;
                float avSep = x + hW + sep * 0.5f;
                float dotR = size * 0.048f;
                float avTop = baselineY - digitHeight * 0.68f;
                float avBot = baselineY - digitHeight * 0.42f;
                Path part = new Path();
                p.getTextPath(h, 0, h.length(), x, baselineY, part);
                glyphs.addPath(part);
                part.reset();
                p.getTextPath(m, 0, m.length(), mX, baselineY, part);
                glyphs.addPath(part);
                glyphs.addCircle(avSep, avTop, dotR, Path.Direction.CW);
                glyphs.addCircle(avSep, avBot, dotR, Path.Direction.CW);
                if (textHeightScale != 1f) {
                    Matrix sc = new Matrix();
                    sc.setScale(1f, textHeightScale, x, baselineY);
                    glyphs.transform(sc);
                }
            } else {
                p.getTextPath(time, 0, time.length(), x, baselineY, glyphs);
                if (textHeightScale != 1f) {
                    Matrix sc = new Matrix();
                    sc.setScale(1f, textHeightScale, x, baselineY);
                    glyphs.transform(sc);
                }
            }

            // Offset shadow, at least alpha 24.
            int shadowAlpha = (clockShadowPaint.getColor() >>> 24);
            // Keeps the alpha set by drawScene (34 or 46) but never lets it drop below 24.
            clockShadowPaint.setAlpha(Math.max(24, shadowAlpha));
            c.save();
            c.translate(0f, 3f * scale);
            c.drawPath(glyphs, clockShadowPaint);
            c.restore();

            // Glass fill, frost, then rim.
            p.setAlpha(255);
            c.drawPath(glyphs, p);
            clockFrostPaint.setAlpha(255);
            c.drawPath(glyphs, clockFrostPaint);
            clockStrokePaint.setAlpha(255);
            c.drawPath(glyphs, clockStrokePaint);
        }

        /** Cover-fit without distortion. */
        private void drawCenterCrop(Canvas canvas, Bitmap bmp, int w, int h) {
            float bw = bmp.getWidth();
            float bh = bmp.getHeight();
            // Cover fit: the larger ratio fills the view and the excess is cropped evenly from
            // both sides. Example: a 1920x1080 bitmap in a 1080x2400 view gives scale 2.22 and a
            // 486-pixel-wide source strip starting at x 717.
            float scale = Math.max(w / bw, h / bh);
            float cw = w / scale;
            float ch = h / scale;
            int sx = Math.max(0, Math.round((bw - cw) * 0.5f));
            int sy = Math.max(0, Math.round((bh - ch) * 0.5f));
            srcRect.set(sx, sy, Math.min(bmp.getWidth(), Math.round(sx + cw)),
                    Math.min(bmp.getHeight(), Math.round(sy + ch)));
            dstRect.set(0f, 0f, w, h);
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmp, srcRect, dstRect, bmpPaint);
        }

        private static String formatTime(Context c) {
            // Locale.US keeps ASCII digits and ':' so the colon split in drawStylizedClock works;
            // "h:mm" has no leading zero, e.g. "9:05", while "HH:mm" gives "09:05".
            String pattern = isClock24h(c) ? "HH:mm" : "h:mm";
            return new SimpleDateFormat(pattern, Locale.US).format(new Date());
        }

        /**
         * One scene's decoded bitmaps and baked glass, owned by the cache. Glass textures are
         * always freed by recycle; bg and fg only when owned.
         */
        private static final class LoadedScene {
            final Spec spec;
            Bitmap bg;
            Bitmap fg;
            /** Small pre-baked glass texture for the clock fill. */
            Bitmap glassBaked;
            /**
             * Shader over glassBaked that drawScene scales to the view; null when no glass was
             * baked.
             */
            BitmapShader glassShader;
            /** Wet glass for the lower band of water-line scenes. */
            Bitmap glassWetBaked;
            BitmapShader glassWetShader;
            /** When true, recycle() also frees bg / fg. */
            boolean ownsBg = true;
            /**
             * False for foregrounds supplied by CustomMedia, so they are never freed here.
             */
            boolean ownsFg = true;
            /** True when the glass was baked from the background image. */
            boolean dockGlass;
            /** Average luminance of the background behind the clock. */
            float clockLum = 0.35f;
            /** Source timestamp / generation used to detect changed sources. */
            long customTs;
            /**
             * Custom slot foreground timestamp; ensureLoaded reloads the slot when it differs.
             */
            long customFgTs;

            /**
             * Only the spec is set; loaders fill the bitmaps and flags afterwards.
             */
            LoadedScene(Spec spec) {
                this.spec = spec;
            }

            void recycle() {
                // Nulls every field after freeing, so a second call does nothing and the shaders
                // no longer point at freed bitmaps.
                if (ownsBg && bg != null && !bg.isRecycled()) bg.recycle();
                if (ownsFg && fg != null && !fg.isRecycled()) fg.recycle();
                if (glassBaked != null && !glassBaked.isRecycled()) glassBaked.recycle();
                if (glassWetBaked != null && !glassWetBaked.isRecycled()) glassWetBaked.recycle();
                bg = null;
                fg = null;
                glassBaked = null;
                glassWetBaked = null;
                glassShader = null;
                glassWetShader = null;
            }
        }
    }
}
