/*
 * Robolectric tests of Scenes.SceneView with native graphics, so a drawn frame holds real pixels
 * that can be read back. One test points the scene at a folder of two solid-colour photos, syncs
 * settings twice, and samples a frame after each sync. The other test calls the private
 * clock-width measurement by reflection and checks it against TextPaint sums.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScenesTest {
    /**
     * Draws the view into a new ARGB bitmap of the view's own size and samples the horizontal
     * middle, four pixels above the bottom edge. For a 320 × 180 layout that pixel is (160, 176).
     */
    private static int centre(Scenes.SceneView view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame.getPixel(view.getWidth() / 2, view.getHeight() - 4);
    }

    @Test
    public void syncSettingsShowsTheReloadedShufflePhotoAtOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = TestFiles.tempDir();
        TestFiles.image(dir, "a.jpg", 320, 180, Color.RED);
        TestFiles.image(dir, "b.jpg", 320, 180, Color.BLUE);
        CustomMedia.store(activity, CustomMedia.shuffleFolderKey("scene"), dir.getAbsolutePath());
        activity.getSharedPreferences(CustomMedia.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("scene_custom_enabled", true).putInt("scene_custom_sub_mode", 1).commit();
        Scenes.SceneView view = new Scenes.SceneView(activity);
        view.syncSettings();
        // Layout has to come before centre(), because a view with zero size would pass a zero
        // width to Bitmap.createBitmap, which throws.
        view.layout(0, 0, 320, 180);
        int before = centre(view);
        view.syncSettings();
        int after = centre(view);
        // The assertion passes whichever photo comes first. It only needs one sample to be
        // red-dominant and the other blue-dominant, so the second sync must have changed the
        // photo.
        assertTrue(Integer.toHexString(before) + " " + Integer.toHexString(after),
                Color.red(before) > Color.blue(before) != Color.red(after) > Color.blue(after));
    }

    @Test
    public void roundedClockIsMeasuredWithTheGapItIsDrawnWith() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Scenes.SceneView view = new Scenes.SceneView(activity);
        Method measure = Scenes.SceneView.class.getDeclaredMethod("measureClockWidth",
                String.class, TextPaint.class, float.class, boolean.class);
        measure.setAccessible(true);
        TextPaint paint = new TextPaint();
        paint.setTextSize(100f);
        // With a gap of 2f, the expected width is the width of "12" plus the width of "34" plus 2
        // × 24 = 48. The colon's own width is not part of the sum.
        float width = (float) measure.invoke(view, "12:34", paint, 2f, true);
        assertEquals(paint.measureText("12") + paint.measureText("34") + 2f * 24f, width, 0.01f);
    }
}
