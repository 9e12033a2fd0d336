/*
 * Maps app package names to bundled JPEG art under the icon-pack asset folder and decodes each
 * file on demand. At class load, ENTRIES is flattened into FILE_BY_PKG. artFor resolves a package
 * to an asset path, returns a still-usable cached bitmap, or else decodes the file and caches the
 * result.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class IconPack {

    private static final String DIR = "icon-pack/";

    /**
     * Each row is a file name followed by every package that shares it; a row with one package is
     * also valid.
     */
    private static final String[][] ENTRIES = {
            {"youtube.jpg",
                    "com.google.android.youtube.tv",
                    "io.gh.reisxd.tizentube.cobalt"},
            {"youtube-music.jpg",
                    "com.google.android.youtube.tvmusic"},
            {"spotify.jpg",
                    "com.spotify.tv.android",
                    "com.spotify.music"},
            {"stremio.jpg",
                    "com.stremio.one",
                    "com.stremio.tv"},
            {"netflix.jpg",
                    "com.netflix.ninja",
                    "com.netflix.mediaclient"},
            {"disney.jpg",
                    "com.disney.disneyplus"},
            {"crunchyroll.jpg",
                    "com.crunchyroll.crunchyroid"},
            {"browser.jpg",
                    "com.android.chrome",
                    "com.amazon.cloud9",
                    "net.quetta.browser",
                    "org.mozilla.firefox",
                    "com.brave.browser",
                    "com.opera.browser",
                    "com.microsoft.emmx",
                    "com.internet.tvbrowser"},
            {"appstore.jpg",
                    "com.amazon.venezia"},
            {"amazon-prime.jpg",
                    "com.amazon.avod.thirdpartyclient",
                    "com.amazon.amazonvideo.livingroom"},
            {"nuvio.jpg",
                    "com.nuvio.tv"},
    };

    /**
     * Package name to asset path, filled once in the static block. A package listed in two rows
     * would get the later row's file.
     */
    private static final Map<String, String> FILE_BY_PKG = new HashMap<>();

    /**
     * Keyed by asset path, so packages sharing a file share one bitmap; entries are never removed.
     */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    static {
        for (String[] row : ENTRIES) {
            for (int i = 1; i < row.length; i++) {
                FILE_BY_PKG.put(row[i], DIR + row[0]);
            }
        }
    }

    private IconPack() {
    }

    /**
     * synchronized makes lookup, decode and insert one step, so the same file is not decoded twice
     * at once. Returns null for null input, unknown packages or failed decodes. Failures are not
     * cached, so a missing asset is retried on every call, and a recycled bitmap is decoded again.
     */
    static synchronized Bitmap artFor(Context context, String packageName) {
        if (context == null || packageName == null) return null;
        String path = FILE_BY_PKG.get(packageName);
        if (path == null) return null;

        Bitmap cached = CACHE.get(path);
        if (cached != null && !cached.isRecycled()) return cached;

        Bitmap bmp = null;
        try (InputStream in = context.getAssets().open(path)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which suits opaque
            // JPEG art. For example, a 512 by 288 image takes 294,912 bytes instead of 589,824.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable ignored) {
            // Missing or unreadable asset: no art.
        }
        if (bmp != null) CACHE.put(path, bmp);
        return bmp;
    }
}
