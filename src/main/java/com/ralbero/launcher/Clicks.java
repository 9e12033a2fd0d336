/*
 * Plays short navigation sounds from a selectable asset pack through one shared SoundPool, and
 * falls back to system sound effects when the samples are not ready. The "sounds" preferences hold
 * the on/off switch and the pack index. init builds the pool lazily and loads three samples,
 * reload tears it down after a pack change, and playSample picks either the sample or the
 * fallback. All state is static and shared by every caller.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Navigation click sounds for the remote.
 */
final class Clicks {
    private Clicks() {}

    private static SoundPool pool;
    private static AudioManager audio;
    /**
     * Set by the load listener when any sample finishes loading with status 0, and read during
     * playback outside the lock, which is why it is volatile.
     */
    private static volatile boolean soundsLoaded;
    /**
     * Sample IDs returned by SoundPool.load; 0 means the load failed, and playSample then uses the
     * system effect.
     */
    private static int soundNavigate;
    private static int soundClick;
    private static int soundBack;
    /** Click sample that preview asked for while it was still loading; 0 when none waits. */
    private static volatile int pendingPreview;

    /** Playback volume, 0..1. */
    static final float VOLUME = 0.85f;

    // --- Pack selection ------------------------------------------------------
    //
    // Bundled packs live under assets/sounds/packs/<Name>/ as Navigate.wav,
    // Click.wav and Back.wav. The optional Apple Classic pack (index 0) lives
    // under assets/sounds/apple/ as .ogg files. The selected pack is stored in
    // the "sounds" preferences.

    static final String[] PACK_NAMES = {
        "Apple Classic", "Soft Tick", "Glass", "Wood", "Bubble", "Chime", "Pop"
    };
    /**
     * Indexed in step with PACK_NAMES, so both arrays must keep the same length and order.
     */
    private static final String[] PACK_DIRS = {
        "sounds/apple",
        "sounds/packs/SoftTick",
        "sounds/packs/Glass",
        "sounds/packs/Wood",
        "sounds/packs/Bubble",
        "sounds/packs/Chime",
        "sounds/packs/Pop",
    };

    static boolean enabled(Context ctx) {
        return ctx != null && ctx.getSharedPreferences("sounds", Context.MODE_PRIVATE).getBoolean("nav_sounds", false);
    }

    static void setEnabled(Context ctx, boolean on) {
        if (ctx == null) return;
        ctx.getSharedPreferences("sounds", Context.MODE_PRIVATE).edit().putBoolean("nav_sounds", on).apply();
        if (on) init(ctx);
    }

    /** True if the Apple Classic pack's assets are bundled. */
    static boolean appleAvailable(Context ctx) {
        if (ctx == null) return false;
        try {
            ctx.getApplicationContext().getAssets().openFd("sounds/apple/Navigate.ogg").close();
            return true;
        } catch (Throwable t) { return false; }
    }

    static int packIndex(Context ctx) {
        if (ctx == null) return 1;
        // A stored value out of range falls back to pack 1; for example, a stored 9 with seven
        // packs becomes 1.
        int i = ctx.getSharedPreferences("sounds", Context.MODE_PRIVATE).getInt("pack", 1);
        if (i < 0 || i >= PACK_NAMES.length) i = 1;
        // Apple Classic assets absent: never let that index stand.
        if (i == 0 && !appleAvailable(ctx)) i = 1;
        return i;
    }

    static String packName(Context ctx) {
        return PACK_NAMES[packIndex(ctx)];
    }

    /** Cycle to the next pack (skipping Apple Classic when its assets are absent) and preview it. */
    static void nextPack(Context ctx) {
        if (ctx == null) return;
        // Wraps past the last pack: from Pop (6) the next index is (6+1)%7 = 0, or 1 when Apple
        // Classic is absent.
        int next = (packIndex(ctx) + 1) % PACK_NAMES.length;
        if (next == 0 && !appleAvailable(ctx)) next = 1;
        ctx.getSharedPreferences("sounds", Context.MODE_PRIVATE).edit().putInt("pack", next).apply();
        // The index must be stored before reload, because init reads it back through packIndex.
        reload(ctx);
        preview(ctx);
    }

    /** Play the current pack's click sound, once its sample has loaded when it is still loading. */
    static void preview(Context ctx) {
        if (enabled(ctx) && pool != null && soundClick != 0 && !soundsLoaded) { pendingPreview = soundClick; return; }
        playSample(ctx, soundClick, AudioManager.FX_KEY_CLICK);
    }

    private static synchronized void reload(Context ctx) {
        // init builds a new pool only when pool is null, so this release and reset are required
        // for the new pack's samples to load.
        if (pool != null) { pool.release(); pool = null; }
        soundsLoaded = false;
        if (enabled(ctx)) init(ctx);
    }

    static synchronized void init(Context ctx) {
        if (ctx == null) return;
        ctx = ctx.getApplicationContext();
        if (audio == null) audio = ctx.getSystemService(AudioManager.class);
        // An existing pool means the samples were already requested, so calling init before every
        // sound costs little.
        if (pool != null) return;
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Up to four samples can sound at once.
            pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(aa).build();
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override public void onLoadComplete(SoundPool sp, int id, int status) {
                    if (status == 0) soundsLoaded = true;
                    if (status == 0 && id == pendingPreview) { pendingPreview = 0; sp.play(id, VOLUME, VOLUME, 1, 0, 1.0f); }
                }
            });
            int pack = packIndex(ctx);
            String dir = PACK_DIRS[pack];
            String ext = (pack == 0) ? ".ogg" : ".wav";
            // If the Apple Classic assets are missing, fall back to the first bundled pack.
            if (pack == 0 && !appleAvailable(ctx)) { dir = PACK_DIRS[1]; ext = ".wav"; }
            soundNavigate = loadAssetSound(ctx, dir + "/Navigate" + ext);
            soundClick    = loadAssetSound(ctx, dir + "/Click"    + ext);
            soundBack     = loadAssetSound(ctx, dir + "/Back"     + ext);
        } catch (Throwable t) {
        }
    }

    private static int loadAssetSound(Context ctx, String path) {
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(path);
            // Returns 0 on any failure, including a missing asset; the descriptor is closed once
            // the load has been queued.
            int id = pool.load(afd, 1);
            afd.close();
            return id;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void playSample(Context ctx, int id, int effect) {
        if (!enabled(ctx)) return;
        init(ctx);
        // A sample plays only when the pool exists, its ID is nonzero and some load has completed.
        if (pool != null && id != 0 && soundsLoaded) {
            pool.play(id, VOLUME, VOLUME, 1, 0, 1.0f);
        } else if (audio != null) {
            // Samples not ready: fall back to the system sound effect.
            audio.playSoundEffect(effect, VOLUME);
        }
    }

    // --- Public API ----------------------------------------------------------

    /** Focus moved. */
    static void move(Context ctx, int direction) {
        // Every direction plays the same Navigate sample, or falls back to the right-focus system
        // effect.
        playSample(ctx, soundNavigate, AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
    }

    /** Selecting an item. */
    static void select(Context ctx) {
        playSample(ctx, soundClick, AudioManager.FX_KEY_CLICK);
    }

    /** Back press. */
    static void back(Context ctx) {
        playSample(ctx, soundBack, AudioManager.FX_KEY_CLICK);
    }
}
