/*
 * The user's own wallpapers: numbered custom scene slots (a background and an optional foreground
 * image each), one custom lock image, a folder whose images are shuffled, and the next image post
 * of a Reddit listing. Choices live in the "custom_media" preferences, each image path with a
 * timestamp that changes when the image does; decoded images are cached for Scenes, which does not
 * recycle them. The folder browser dialog that picks an image or a folder is here too.
 */
package com.ralbero.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public final class CustomMedia {
    private CustomMedia() {
    }

    /** Handed what the folder browser picked: the image or folder chosen, or a composed bitmap. */
    public interface ImagePickedCallback {
        void onPicked(File file, Bitmap bitmap);
    }

    static final String PREFS = "custom_media";
    /** Where the Reddit listing is read from; a run points it at the stubs/ server. */
    static final String KEY_REDDIT_BASE_URL = "reddit_base_url";
    static final String DEFAULT_REDDIT_BASE_URL = "https://www.reddit.com";
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".webp", ".bmp"};
    /** Entries of one kind that one browser step lists before a "more" entry. */
    private static final int PAGE = 40;

    /** Decoded images by preference key, valid while the stored timestamp matches. */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();
    private static final Map<String, Long> CACHE_TS = new HashMap<>();
    private static final Map<String, String> LAST_SHUFFLED = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static final ExecutorService NET = Ui.newIdlePool(1, 20L, "custom-media");

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String slotKey(int slot, boolean foreground) {
        return "scene_slot_" + slot + (foreground ? "_fg" : "");
    }

    static String shuffleFolderKey(String scope) {
        return scope + "_shuffle_folder";
    }

    static final String LOCK_IMAGE_KEY = "lock_image";

    // --- Modes ---------------------------------------------------------------

    public static boolean isCustomWallpaperEnabled(Context c, String scope) {
        return prefs(c).getBoolean(scope + "_custom_enabled", false);
    }

    static void setCustomWallpaperEnabled(Context c, String scope, boolean on) {
        prefs(c).edit().putBoolean(scope + "_custom_enabled", on).apply();
    }

    /** 0 custom slots, 1 folder shuffle, 2 Reddit. */
    public static int getCustomWallpaperSubMode(Context c, String scope) {
        return prefs(c).getInt(scope + "_custom_sub_mode", 0);
    }

    static void setCustomWallpaperSubMode(Context c, String scope, int mode) {
        prefs(c).edit().putInt(scope + "_custom_sub_mode", mode).apply();
    }

    // --- Slots and lock image --------------------------------------------------

    /** The highest slot that holds an image; 0 when none does. */
    public static int getCustomSlotCount(Context c, String scope) {
        int max = 0;
        String prefix = scope + "_slot_";
        for (String key : prefs(c).getAll().keySet()) {
            if (!key.startsWith(prefix) || key.endsWith("_ts") || key.endsWith("_fg")) continue;
            try {
                max = Math.max(max, Integer.parseInt(key.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return max;
    }

    /** The slot whose image was picked last; 1 before any. */
    public static int getActiveCustomSlot(Context c, String scope) {
        return prefs(c).getInt(scope + "_active_slot", 1);
    }

    public static boolean hasCustomSceneWallpaper(Context c, int slot) {
        return imageFile(c, slotKey(slot, false)) != null;
    }

    public static boolean hasCustomLockWallpaper(Context c) {
        return imageFile(c, LOCK_IMAGE_KEY) != null;
    }

    public static long getCustomSceneTimestamp(Context c, int slot) {
        return prefs(c).getLong(slotKey(slot, false) + "_ts", 0L);
    }

    public static long getCustomSceneForegroundTimestamp(Context c, int slot) {
        return prefs(c).getLong(slotKey(slot, true) + "_ts", 0L);
    }

    public static long getCustomLockTimestamp(Context c) {
        return prefs(c).getLong(LOCK_IMAGE_KEY + "_ts", 0L);
    }

    public static Bitmap getCustomSceneWallpaper(Context c, int slot, int w, int h) {
        return cachedImage(c, slotKey(slot, false), w, h);
    }

    public static Bitmap getCustomSceneForeground(Context c, int slot, int w, int h) {
        return cachedImage(c, slotKey(slot, true), w, h);
    }

    public static Bitmap getCustomLockWallpaper(Context c, int w, int h) {
        return cachedImage(c, LOCK_IMAGE_KEY, w, h);
    }

    /** The stored file of key when it still exists, else null. */
    private static File imageFile(Context c, String key) {
        String path = prefs(c).getString(key, null);
        if (path == null) return null;
        File f = new File(path);
        return f.isFile() ? f : null;
    }

    private static synchronized Bitmap cachedImage(Context c, String key, int w, int h) {
        long ts = prefs(c).getLong(key + "_ts", 0L);
        String cacheKey = key + "@" + w + "x" + h;
        Bitmap cached = CACHE.get(cacheKey);
        Long cachedTs = CACHE_TS.get(cacheKey);
        if (cached != null && !cached.isRecycled() && cachedTs != null && cachedTs == ts) return cached;
        File f = imageFile(c, key);
        Bitmap bmp = f == null ? null : decodeScaled(f, w, h);
        if (bmp == null) {
            CACHE.remove(cacheKey);
            return null;
        }
        CACHE.put(cacheKey, bmp);
        CACHE_TS.put(cacheKey, ts);
        return bmp;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at least w x h, then
     * scales it down to fit w x h when it is still larger.
     */
    static Bitmap decodeScaled(File f, int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (bmp == null) return null;
        float scale = Math.min(w / (float) bmp.getWidth(), h / (float) bmp.getHeight());
        if (scale >= 1f) return bmp;
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        if (scaled != bmp) bmp.recycle();
        return scaled;
    }

    /** Stores path under key with a new timestamp; a slot image also becomes the active slot. */
    static void store(Context c, String key, String path) {
        SharedPreferences.Editor e = prefs(c).edit().putString(key, path)
                .putLong(key + "_ts", System.currentTimeMillis());
        if (key.startsWith("scene_slot_") && !key.endsWith("_fg")) {
            try {
                e.putInt("scene_active_slot", Integer.parseInt(key.substring("scene_slot_".length())));
            } catch (NumberFormatException ignored) {
            }
        }
        e.commit();
    }

    // --- Folder shuffle --------------------------------------------------------

    private static List<File> imagesIn(File dir) {
        List<File> out = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files) {
            if (f.isFile() && !f.getName().startsWith(".") && isImageName(f.getName())) out.add(f);
        }
        Collections.sort(out, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    private static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : IMAGE_EXTENSIONS) if (lower.endsWith(ext)) return true;
        return false;
    }

    private static File shuffleFolder(Context c, String scope) {
        String path = prefs(c).getString(shuffleFolderKey(scope), null);
        return path == null ? null : new File(path);
    }

    public static boolean hasWallpaperShuffleFolder(Context c, String scope) {
        return !imagesIn(shuffleFolder(c, scope)).isEmpty();
    }

    /**
     * A new bitmap of a randomly chosen image of the scope's folder, owned by the caller; with
     * avoidRepeat, never the image handed out last while the folder has another. Null when the
     * folder has no readable image.
     */
    public static Bitmap getNextShuffledFolderBitmap(Context c, String scope, int w, int h,
            boolean avoidRepeat) {
        List<File> images = imagesIn(shuffleFolder(c, scope));
        synchronized (LAST_SHUFFLED) {
            String last = LAST_SHUFFLED.get(scope);
            if (avoidRepeat && images.size() > 1 && last != null) images.remove(new File(last));
            while (!images.isEmpty()) {
                File pick = images.remove(RANDOM.nextInt(images.size()));
                Bitmap bmp = decodeScaled(pick, w, h);
                if (bmp != null) {
                    LAST_SHUFFLED.put(scope, pick.getAbsolutePath());
                    return bmp;
                }
            }
        }
        return null;
    }

    // --- Reddit ----------------------------------------------------------------

    public static int getRedditIntervalMinutes(Context c, String scope) {
        return prefs(c).getInt(scope + "_reddit_interval", 30);
    }

    static void setRedditIntervalMinutes(Context c, String scope, int minutes) {
        prefs(c).edit().putInt(scope + "_reddit_interval", minutes).apply();
    }

    private static File redditFile(Context c, String scope) {
        return new File(c.getFilesDir(), "reddit_" + scope + ".img");
    }

    public static long getRedditWallpaperTimestamp(Context c, String scope) {
        return prefs(c).getLong(scope + "_reddit_ts", 0L);
    }

    /** The saved post's image; the same instance until another post is saved. */
    public static Bitmap getRedditWallpaperBitmap(Context c, String scope, int w, int h) {
        String key = scope + "_reddit";
        synchronized (CustomMedia.class) {
            long ts = getRedditWallpaperTimestamp(c, scope);
            Bitmap cached = CACHE.get(key);
            Long cachedTs = CACHE_TS.get(key);
            if (cached != null && !cached.isRecycled() && cachedTs != null && cachedTs == ts) return cached;
            File f = redditFile(c, scope);
            Bitmap bmp = f.isFile() ? decodeScaled(f, w, h) : null;
            if (bmp != null) {
                CACHE.put(key, bmp);
                CACHE_TS.put(key, ts);
            }
            return bmp;
        }
    }

    /**
     * Reads the scope's subreddit listing, saves the image of the next image post after the one
     * saved last (wrapping), and then runs done on the main thread. Nothing runs when no post could
     * be saved.
     */
    public static void fetchNextRedditWallpaperAsync(Context ctx, String scope, Runnable done) {
        final Context c = ctx.getApplicationContext();
        NET.execute(() -> {
            try {
                SharedPreferences p = prefs(c);
                String base = p.getString(KEY_REDDIT_BASE_URL, DEFAULT_REDDIT_BASE_URL);
                String sub = p.getString(scope + "_subreddit", "wallpapers");
                JSONArray children = new JSONObject(new String(httpGet(base + "/r/" + sub
                        + "/hot.json?limit=50"), StandardCharsets.UTF_8))
                        .getJSONObject("data").getJSONArray("children");
                List<JSONObject> posts = new ArrayList<>();
                for (int i = 0; i < children.length(); i++) {
                    JSONObject d = children.getJSONObject(i).optJSONObject("data");
                    if (d != null && ("image".equals(d.optString("post_hint"))
                            || isImageName(d.optString("url")))) posts.add(d);
                }
                String last = p.getString(scope + "_reddit_post", null);
                int start = 0;
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).optString("id").equals(last)) start = i + 1;
                }
                for (int n = 0; n < posts.size(); n++) {
                    JSONObject post = posts.get((start + n) % posts.size());
                    byte[] image;
                    try {
                        image = httpGet(post.getString("url"));
                    } catch (Exception e) {
                        continue;
                    }
                    if (BitmapFactory.decodeByteArray(image, 0, image.length) == null) continue;
                    try (FileOutputStream out = new FileOutputStream(redditFile(c, scope))) {
                        out.write(image);
                    }
                    p.edit().putString(scope + "_reddit_post", post.optString("id"))
                            .putLong(scope + "_reddit_ts", System.currentTimeMillis()).commit();
                    if (done != null) new Handler(Looper.getMainLooper()).post(done);
                    return;
                }
            } catch (Exception ignored) {
                // No listing or no readable post: keep the saved one.
            }
        });
    }

    /** The body of a GET of url; an exception for anything but 200. */
    static byte[] httpGet(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10_000);
        con.setReadTimeout(20_000);
        con.setRequestProperty("User-Agent", "android:com.ralbero.launcher");
        try (InputStream in = con.getInputStream()) {
            if (con.getResponseCode() != 200) throw new java.io.IOException("HTTP " + con.getResponseCode());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    // --- The app icon editor ------------------------------------------------------

    /** Names of the editor's layer properties, in the order value's tag selects them. */
    static final String[] ICON_PROPERTIES = {"\u2194", "\u2195", "\u2922", "\u21BB", "\u25D0"};

    /**
     * Draws every layer of the editor onto a new (w * cell) x (h * cell) bitmap: layer i is base at
     * left[i], top[i] (in cells), scaled to size[i] of the canvas height, turned rot[i] degrees
     * about its centre and drawn at opacity op[i].
     */
    static Bitmap renderAppIcon(int w, int h, float cell, Bitmap base, int[] left, int[] top, float[] size,
            float[] rot, float[] op) {
        int outW = Math.max(1, Math.round(w * cell)), outH = Math.max(1, Math.round(h * cell));
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG
                | android.graphics.Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < left.length; i++) {
            float layerH = outH * size[i];
            float layerW = layerH * base.getWidth() / base.getHeight();
            float x = left[i] * cell, y = top[i] * cell;
            canvas.save();
            canvas.rotate(rot[i], x + layerW / 2f, y + layerH / 2f);
            paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, op[i]))));
            canvas.drawBitmap(base, null, new android.graphics.RectF(x, y, x + layerW, y + layerH), paint);
            canvas.restore();
        }
        return out;
    }

    /**
     * Shows the layers in the preview over its fill, the selected layer's name (layerLabel's tag
     * is its index) and the selected property's value (value's tag is its index).
     */
    static void showAppIconEditorPreview(int w, int h, float cell, Bitmap base, int[] left, int[] top,
            float[] size, float[] rot, float[] op, android.widget.ImageView preview,
            android.graphics.drawable.GradientDrawable fill, android.widget.TextView layerLabel,
            String[] layerNames, android.widget.TextView value) {
        preview.setBackground(fill);
        preview.setImageBitmap(renderAppIcon(w, h, cell, base, left, top, size, rot, op));
        int layer = layerLabel.getTag() instanceof Integer ? (Integer) layerLabel.getTag() : 0;
        int property = value.getTag() instanceof Integer ? (Integer) value.getTag() : 0;
        layerLabel.setText(layerNames[layer]);
        float[] values = {left[layer], top[layer], size[layer] * 100f, rot[layer], op[layer] * 100f};
        value.setText(ICON_PROPERTIES[property] + "  " + Math.round(values[property]));
    }

    /** Renders the layers at full size, closes the editor and hands the image to the callback. */
    static void applyAppIconEditor(int w, int h, float cell, Bitmap base, int[] left, int[] top, float[] size,
            float[] rot, float[] op, AlertDialog dialog, ImagePickedCallback callback) {
        Bitmap icon = renderAppIcon(w, h, cell, base, left, top, size, rot, op);
        dialog.dismiss();
        if (callback != null) callback.onPicked(null, icon);
    }

    // --- Storage and the folder browser ------------------------------------------

    /** Asks once for read access to the user's images and videos where it is not granted. */
    public static void ensureStoragePermissions(Activity a) {
        String[] perms = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) a.requestPermissions(missing.toArray(new String[0]), 43);
    }

    /** Internal storage, then each mounted removable volume, by label. */
    public static Map<String, File> getStorageRoots(Activity a) {
        Map<String, File> roots = new LinkedHashMap<>();
        roots.put(I18n.resourceString(a, R.string.text_internal_storage),
                Environment.getExternalStorageDirectory());
        StorageManager sm = a.getSystemService(StorageManager.class);
        if (sm != null && Build.VERSION.SDK_INT >= 30) {
            for (StorageVolume v : sm.getStorageVolumes()) {
                File dir = v.getDirectory();
                if (!v.isRemovable() || dir == null || !Environment.MEDIA_MOUNTED.equals(v.getState())) continue;
                roots.put(I18n.resourceString(a, R.string.text_usb_storage) + " · " + v.getDescription(a), dir);
            }
        }
        return roots;
    }

    /**
     * Opens the folder browser at a storage root (a list of roots first when there are several).
     * The picked image, or with folderLabel the folder, is stored under prefKey.
     */
    public static void browse(Activity host, String prefKey, String folderLabel, Runnable rebuildScreen,
            ImagePickedCallback callback) {
        ensureStoragePermissions(host);
        Map<String, File> roots = getStorageRoots(host);
        if (roots.size() == 1) {
            new DirectoryBrowseRunnable(host, prefKey, roots.values().iterator().next(), false, 0, 0,
                    folderLabel, rebuildScreen, callback).run();
            return;
        }
        List<File> dirs = new ArrayList<>(roots.values());
        new AlertDialog.Builder(host)
                .setItems(roots.keySet().toArray(new String[0]), (d, which) -> new DirectoryBrowseRunnable(host,
                        prefKey, dirs.get(which), false, 0, 0, folderLabel, rebuildScreen, callback).run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * One step of the browser: the parent when hasParent, "use this folder" when newLabel is set,
     * then up to PAGE subfolders from firstSub and PAGE images from firstIcon, each kind followed
     * by a "more" entry when it goes on. entries and actions are parallel lists.
     */
    public static void showDirectoryBrowserStep(Activity host, String prefKey, File dir, boolean hasParent,
            int firstIcon, int firstSub, String newLabel, Runnable rebuildScreen,
            ImagePickedCallback callback) {
        if (host == null || host.isFinishing()) return;
        List<String> entries = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        Collection<File> roots = getStorageRoots(host).values();
        if (hasParent && dir.getParentFile() != null) {
            File parent = dir.getParentFile();
            entries.add("\u2b06\ufe0f  " + I18n.resourceString(host, R.string.text_back_to_parent_folder));
            actions.add(new DirectoryBrowseRunnable(host, prefKey, parent, !roots.contains(parent), 0, 0,
                    newLabel, rebuildScreen, callback));
        }
        Runnable picked = () -> {
            if (rebuildScreen != null) rebuildScreen.run();
        };
        if (newLabel != null) {
            entries.add("\u2705  " + newLabel);
            actions.add(() -> {
                store(host, prefKey, dir.getAbsolutePath());
                if (callback != null) callback.onPicked(dir, null);
                picked.run();
            });
        }
        File[] files = dir.listFiles();
        List<File> subdirs = new ArrayList<>();
        if (files != null) for (File f : files) {
            if (f.isDirectory() && !f.getName().startsWith(".")) subdirs.add(f);
        }
        Collections.sort(subdirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<File> images = imagesIn(dir);
        for (int i = firstSub; i < Math.min(subdirs.size(), firstSub + PAGE); i++) {
            File sub = subdirs.get(i);
            entries.add("\uD83D\uDCC1  " + sub.getName());
            actions.add(new DirectoryBrowseRunnable(host, prefKey, sub, true, 0, 0, newLabel,
                    rebuildScreen, callback));
        }
        if (subdirs.size() > firstSub + PAGE) {
            entries.add("\u2026  \uD83D\uDCC1");
            actions.add(new DirectoryBrowseRunnable(host, prefKey, dir, hasParent, firstIcon, firstSub + PAGE,
                    newLabel, rebuildScreen, callback));
        }
        for (int i = firstIcon; i < Math.min(images.size(), firstIcon + PAGE); i++) {
            File image = images.get(i);
            entries.add("\uD83D\uDDBC\uFE0F  " + image.getName());
            actions.add(() -> {
                store(host, prefKey, image.getAbsolutePath());
                if (callback != null) callback.onPicked(image, null);
                picked.run();
            });
        }
        if (images.size() > firstIcon + PAGE) {
            entries.add("\u2026  \uD83D\uDDBC\uFE0F");
            actions.add(new DirectoryBrowseRunnable(host, prefKey, dir, hasParent, firstIcon + PAGE, firstSub,
                    newLabel, rebuildScreen, callback));
        }
        if (images.isEmpty()) {
            // setItems closes the dialog on any click, so the notice reopens the same step.
            entries.add("\u2139\uFE0F  " + I18n.resourceString(host, R.string.text_no_images_in_this_folder_open_a_subfolde));
            actions.add(new DirectoryBrowseRunnable(host, prefKey, dir, hasParent, firstIcon, firstSub,
                    newLabel, rebuildScreen, callback));
        }
        new AlertDialog.Builder(host).setTitle(dir.getAbsolutePath())
                .setItems(entries.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
