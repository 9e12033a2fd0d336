/*
 * Tests the started home's scene view. One test enables two scenes with a ten-second stay and
 * waits for the background to change from a bluish colour to a reddish one. The other checks that
 * a new clock style changes the drawn frame after a pause and resume. frame renders the view into
 * a new ARGB bitmap, and countDifferentPixels compares two frames on a sparse grid.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The home's scene: rotation between the enabled scenes and the clock drawn over them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeSceneTest {
    /**
     * Draws the scene at its laid-out size, so it needs a measured view; a zero width or height
     * would make createBitmap throw.
     */
    private static Bitmap frame(MainActivity home) {
        Bitmap b = Bitmap.createBitmap(home.scene.getWidth(), home.scene.getHeight(), Bitmap.Config.ARGB_8888);
        home.scene.draw(new Canvas(b));
        return b;
    }

    @Test
    public void theHomeMovesToTheNextEnabledSceneAfterTheStayTime() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Only the "night" and "golden" scenes are enabled, and each stays 10 seconds, with the
        // "scene_seconds_default_60" flag also set.
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("scene_enabled", "night,golden").putBoolean("scene_seconds_default_60", true)
                .putInt("scene_seconds", 10).commit();
        MainActivity home = HomeStart.startHome();
        int night = home.scene.getCurrentBgBitmap().getPixel(10, 10);
        // Advances the looper up to 40 one-second steps and stops as soon as the corner pixel
        // differs from the first scene. The short real sleep adds wall-clock time between steps.
        for (int i = 0; i < 40 && home.scene.getCurrentBgBitmap().getPixel(10, 10) == night; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        int golden = home.scene.getCurrentBgBitmap().getPixel(10, 10);
        // The golden scene's pixel has more red than blue, and the night pixel the reverse. The
        // hex colour is the failure message.
        assertTrue(Integer.toHexString(golden), Color.red(golden) > Color.blue(golden));
        assertTrue(Integer.toHexString(night), Color.blue(night) > Color.red(night));
    }

    @Test
    public void aClockStyleChosenInSettingsIsDrawnWhenTheHomeResumes() {
        MainActivity home = HomeStart.startHome();
        Bitmap duo = frame(home);
        Scenes.setClockStyle(home, Scenes.CLOCK_STYLE_TALL);
        // Calling onPause and onResume directly makes the home pick up the style stored just
        // before.
        home.onPause();
        home.onResume();
        assertNotEquals(0, countDifferentPixels(duo, frame(home)));
    }

    /**
     * Samples every fourth pixel in both directions, so a 1280x720 frame is checked at 320 x 180 =
     * 57,600 points. It reads b at a's coordinates, so both bitmaps must be at least a's size.
     */
    private static int countDifferentPixels(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y += 4) {
            for (int x = 0; x < a.getWidth(); x += 4) if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        }
        return n;
    }
}
