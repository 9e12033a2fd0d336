/*
 * Robolectric tests of two Ui helpers: the size of one layout unit on a full-HD mdpi screen, and a
 * scaled blur that must keep solid areas solid and soften a hard black-to-white edge.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void oneUnitIsOneAndAHalfPixelsOnAFullHdScreen() {
        assertEquals(1.5f, Ui.unit(RuntimeEnvironment.getApplication()), 0.001f);
    }

    @Test
    public void blurGivesTheAskedSizeAndSoftensAHardEdge() {
        // The left half of the source is black and the right half is white, so the edge at x = 20
        // maps to x = 10 in the 20 × 10 output.
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++) for (int x = 20; x < 40; x++) src.setPixel(x, y, Color.WHITE);
        Bitmap out = Ui.blur(src, 20, 10, 2, 2);
        assertEquals(20, out.getWidth());
        assertEquals(10, out.getHeight());
        // A red value strictly between 30 and 225 at the edge means black and white were mixed.
        // The pixel at (19, 5), far inside the white half, must stay exactly white.
        int edge = Color.red(out.getPixel(10, 5));
        assertTrue("edge " + edge, edge > 30 && edge < 225);
        assertEquals(Color.WHITE, out.getPixel(19, 5));
    }
}
