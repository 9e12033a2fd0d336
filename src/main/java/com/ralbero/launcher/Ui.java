/*
 * Small static helpers shared by the screens: fonts from assets/fonts, the layout unit, the real
 * screen size, idle-dying worker pools, a box blur and the IME setup of dialog text fields.
 */
package com.ralbero.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class Ui {
    private Ui() {
    }

    private static final Map<String, Typeface> FONTS = new HashMap<>();

    /** assets/fonts/&lt;name&gt;.ttf, loaded once; the default typeface when the file is missing. */
    static synchronized Typeface font(Context ctx, String name) {
        Typeface t = FONTS.get(name);
        if (t == null) {
            try {
                t = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                t = Typeface.DEFAULT;
            }
            FONTS.put(name, t);
        }
        return t;
    }

    /** One layout unit in px: the screen measured against a 1280x720 design. */
    static float unit(Context ctx) {
        Point p = screen(ctx);
        return Math.min(p.x / 1280f, p.y / 720f);
    }

    /** The real screen size in px, landscape or not as the display reports it. */
    static Point screen(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** FIFO pool on an unbounded queue whose threads die after keepAliveSeconds idle. */
    static ExecutorService newIdlePool(int threads, long keepAliveSeconds, String name) {
        AtomicInteger n = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Box blur of src scaled to outW x outH, radius px, repeated passes times. Returns a new bitmap
     * of exactly that size, or src itself when it cannot be scaled.
     */
    static Bitmap blur(Bitmap src, int outW, int outH, int radius, int passes) {
        Bitmap out;
        try {
            out = Bitmap.createScaledBitmap(src, outW, outH, true);
            if (out == src) out = src.copy(Bitmap.Config.ARGB_8888, true);
        } catch (RuntimeException e) {
            return src;
        }
        if (out == null) return src;
        int w = out.getWidth(), h = out.getHeight();
        int[] px = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        for (int p = 0; p < passes && radius > 0; p++) {
            boxPass(px, tmp, w, h, radius, 1, w);
            boxPass(tmp, px, h, w, radius, w, 1);
        }
        if (!out.isMutable()) out = out.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each line of len pixels (step apart) over 2*r+1 neighbours, clamped at the ends. */
    private static void boxPass(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
        int span = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[base + Math.min(len - 1, Math.max(0, i)) * step];
                a += c >>> 24; rr += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / span) << 24) | ((rr / span) << 16) | ((g / span) << 8) | (b / span);
                int c0 = in[base + Math.max(0, i - r) * step];
                int c1 = in[base + Math.min(len - 1, i + r + 1) * step];
                a += (c1 >>> 24) - (c0 >>> 24);
                rr += ((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF);
                g += ((c1 >> 8) & 0xFF) - ((c0 >> 8) & 0xFF);
                b += (c1 & 0xFF) - (c0 & 0xFF);
            }
        }
    }

    /** Focuses the dialog's field and asks for the soft keyboard. */
    static void setupDialogEditText(EditText input, AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        input.requestFocus();
        input.setSelection(input.getText().length());
    }
}
