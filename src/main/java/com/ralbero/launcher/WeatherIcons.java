/*
 * Renders weather pictograms into square bitmaps and caches them. get builds a key from the code,
 * the day flag and the pixel size. On a miss it draws onto a new ARGB bitmap through draw, which
 * picks a category with kind and combines the sun, moon, cloud and drop helpers. One Paint is
 * created for each render and passed from helper to helper, so each helper sets the style, shader
 * and colour it needs. All geometry is given as fractions of the icon size, so one layout serves
 * every pixel size.
 */
package com.ralbero.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;

/**
 * Small vector weather pictograms drawn straight to a Canvas. Each icon is a
 * flat glyph built from cloud/drop/ray primitives, scaled to the size asked.
 */
final class WeatherIcons {

    private static final int SUN_A = 0xFFFFE15A;
    private static final int SUN_B = 0xFFFFB300;
    private static final int RAIN = 0xFF4AB4FF;
    private static final int BOLT = 0xFFFFD60A;

    private WeatherIcons() {
    }

    /** Rendered icons, cached per weather code, day flag and size. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(48);

    /** A bitmap of the condition icon, rendered once and reused across frames. */
    static Bitmap get(int code, boolean day, int size) {
        // Code 3 by day at 26 px gives "3d26"; the letter between the two numbers keeps codes and
        // sizes of different lengths from running together.
        String key = code + (day ? "d" : "n") + size;
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            // The same Bitmap instance is returned to every caller, so callers may draw it but
            // must not change or recycle it.
            return cached;
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas, code, day, size);
        CACHE.put(key, bitmap);
        return bitmap;
    }

    /**
     * s is the side length in pixels and every coordinate below is a fraction of it, so for s =
     * 100 the clear-day sun is centred at (50, 50) with radius 22.
     */
    private static void draw(Canvas canvas, int code, boolean day, float s) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        switch (kind(code)) {
            case "clear":
                if (day) {
                    sun(canvas, p, s * .5f, s * .5f, s * .22f, true);
                } else {
                    moon(canvas, p, s * .5f, s * .5f, s * .3f);
                }
                break;
            // The sun or moon is drawn first and the cloud after it, so the cloud covers the lower
            // left of the body.
            case "partly":
                if (day) {
                    sun(canvas, p, s * .64f, s * .36f, s * .16f, true);
                } else {
                    moon(canvas, p, s * .64f, s * .36f, s * .20f);
                }
                cloud(canvas, p, s * .06f, s * .40f, s * .70f, false);
                break;
            case "cloudy":
                cloud(canvas, p, s * .30f, s * .20f, s * .62f, true);
                cloud(canvas, p, s * .06f, s * .36f, s * .74f, false);
                break;
            case "fog":
                cloud(canvas, p, s * .14f, s * .14f, s * .72f, false);
                p.setShader(null);
                p.setColor(0xCCE5E5EA);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(s * .06f);
                canvas.drawLine(s * .16f, s * .70f, s * .84f, s * .70f, p);
                canvas.drawLine(s * .26f, s * .84f, s * .74f, s * .84f, p);
                break;
            case "drizzle":
                cloud(canvas, p, s * .12f, s * .12f, s * .76f, false);
                // Drizzle and rain share the same cloud and three drops; only the drop length
                // differs, 10 versus 17 percent of the icon size.
                drops(canvas, p, s, 3, .10f);
                break;
            case "rain":
                cloud(canvas, p, s * .12f, s * .12f, s * .76f, false);
                drops(canvas, p, s, 3, .17f);
                break;
            case "snow":
                cloud(canvas, p, s * .12f, s * .12f, s * .76f, false);
                p.setShader(null);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFFFFFFF);
                float[][] flakes = {{.32f, .74f}, {.52f, .82f}, {.72f, .74f}, {.42f, .92f}, {.62f, .94f}};
                for (float[] f : flakes) {
                    canvas.drawCircle(f[0] * s, f[1] * s, s * .045f, p);
                }
                break;
            case "thunder":
                cloud(canvas, p, s * .12f, s * .10f, s * .76f, false);
                p.setShader(null);
                p.setStyle(Paint.Style.FILL);
                p.setColor(BOLT);
                // The bolt is a closed seven-point zig-zag that runs from the cloud base at 0.56
                // of the size down to a tip at 0.97.
                Path bolt = new Path();
                bolt.moveTo(s * .54f, s * .56f);
                bolt.lineTo(s * .38f, s * .78f);
                bolt.lineTo(s * .50f, s * .78f);
                bolt.lineTo(s * .43f, s * .97f);
                bolt.lineTo(s * .64f, s * .70f);
                bolt.lineTo(s * .52f, s * .70f);
                bolt.lineTo(s * .60f, s * .56f);
                bolt.close();
                canvas.drawPath(bolt, p);
                break;
            default:
                cloud(canvas, p, s * .12f, s * .24f, s * .76f, false);
                break;
        }
    }

    /** A round sun with a soft vertical gradient, optionally with eight rays. */
    private static void sun(Canvas c, Paint p, float cx, float cy, float r, boolean rays) {
        p.setStyle(Paint.Style.FILL);
        // The gradient runs down the disc's own diameter, from SUN_A at the top edge to SUN_B at
        // the bottom edge.
        p.setShader(new LinearGradient(cx, cy - r, cx, cy + r, SUN_A, SUN_B, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);
        if (!rays) {
            return;
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(r * .28f);
        p.setShader(null);
        p.setColor(SUN_B);
        // Eight rays are placed at 45 degree steps, each running from 1.45r to 1.85r from the
        // centre; for s = 100 and r = 22 a ray spans 31.9 to 40.7 px out, inside the 50 px
        // half-width.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            c.drawLine(cx + cos * r * 1.45f, cy + sin * r * 1.45f,
                    cx + cos * r * 1.85f, cy + sin * r * 1.85f, p);
        }
        // Sets the style back to fill for the helpers that use the shared Paint after this one.
        p.setStyle(Paint.Style.FILL);
    }

    /** A crescent: a full disc with a bite taken out by a second circle. */
    private static void moon(Canvas c, Paint p, float cx, float cy, float r) {
        Path disc = new Path();
        Path cut = new Path();
        disc.addCircle(cx, cy, r, Path.Direction.CW);
        // The cutting circle is shifted right and up (canvas y grows downward) and is slightly
        // smaller, so the DIFFERENCE leaves a crescent that opens to the upper right.
        cut.addCircle(cx + r * .55f, cy - r * .40f, r * .82f, Path.Direction.CW);
        disc.op(cut, Path.Op.DIFFERENCE);
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(cx, cy - r, cx, cy + r, 0xFFFFFFFF, 0xFFD9DCE8, Shader.TileMode.CLAMP));
        c.drawPath(disc, p);
        p.setShader(null);
    }

    /** A cumulus cloud built as one union of overlapping lobes. */
    private static void cloud(Canvas c, Paint p, float x, float y, float w, boolean faded) {
        // Height is 0.6 of the width. For w = 76 and x = y = 12 (s = 100), h is 45.6 and the base
        // rectangle spans x 21.1 to 85.0 and y 37.1 to 55.3.
        float h = w * .6f;
        Path path = new Path();
        Path scratch = new Path();

        path.addCircle(x + w * .56f, y + h * .44f, w * .27f, Path.Direction.CW);
        scratch.addCircle(x + w * .30f, y + h * .62f, w * .19f, Path.Direction.CW);
        path.op(scratch, Path.Op.UNION);
        scratch.reset();
        scratch.addCircle(x + w * .80f, y + h * .68f, w * .16f, Path.Direction.CW);
        path.op(scratch, Path.Op.UNION);
        scratch.reset();
        scratch.addRoundRect(new RectF(x + w * .12f, y + h * .55f, x + w * .96f, y + h * .95f),
                h * .20f, h * .20f, Path.Direction.CW);
        path.op(scratch, Path.Op.UNION);

        p.setStyle(Paint.Style.FILL);
        // The gradient varies only in y, from the cloud's top at y to y + h, so its x coordinates
        // can stay zero.
        p.setShader(faded
                ? new LinearGradient(0, y, 0, y + h, 0xFFB8BECB, 0xFF8E95A3, Shader.TileMode.CLAMP)
                : new LinearGradient(0, y, 0, y + h, 0xFFFFFFFF, 0xFFDDE1EA, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
    }

    /** Short slanted drops under a cloud. */
    private static void drops(Canvas c, Paint p, float s, int count, float length) {
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s * .065f);
        p.setColor(RAIN);
        for (int i = 0; i < count; i++) {
            // Drops start at 34, 51 and 68 percent of the width. With length 0.17 and s = 100 the
            // first drop runs from (34, 68) to (27.2, 85), slanting left by 0.4 of its length.
            float x = s * (0.34f + i * 0.17f);
            c.drawLine(x, s * .68f, x - s * length * .4f, s * .68f + s * length, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /** Maps a weather code to the icon category used by {@link #draw}. */
    static String kind(int code) {
        // Checks run in order, and any code that is not matched, such as 4 or 50, falls back to
        // "cloudy"; every code from 95 upward counts as thunder.
        if (code == 0) return "clear";
        if (code == 1 || code == 2) return "partly";
        if (code == 3) return "cloudy";
        if (code == 45 || code == 48) return "fog";
        if (code >= 51 && code <= 57) return "drizzle";
        if ((code >= 61 && code <= 67) || (code >= 80 && code <= 82)) return "rain";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "snow";
        if (code >= 95) return "thunder";
        return "cloudy";
    }
}
