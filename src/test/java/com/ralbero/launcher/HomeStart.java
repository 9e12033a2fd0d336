/*
 * Shared helpers, used by the other test classes here, together with this class's own tests. start
 * builds MainActivity from a given intent, runs setup, reports window focus and advances the main
 * looper three seconds; startHome does this with the HOME intent. press sends keys through the
 * view root, tiles lists labels in the home's order, and screenshot draws the decor view into a
 * PNG under target. The tests check three installed apps, that launching a tile moves it first and
 * keeps that order on a new start, and a home with no apps.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: starts the home as Android does (the HOME intent) on a device with
 * three apps installed, runs it a few seconds, saves target/home.png and prints the tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeStart {
    static MainActivity startHome() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).get();
    }

    static ActivityController<MainActivity> start(Intent home) {
        // After setup, window focus is reported through the shadow of the view root, as the system
        // does when the window is shown. Tests then look up the dock's focused view.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, home).setup();
        ((ShadowViewRootImpl) Shadow.extract(c.get().getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // Three seconds of looper time let delayed startup work run before a test inspects the
        // home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return c;
    }

    /**
     * Labels come from orderedApps, so the list follows the home's own ordering, which tests
     * compare with expected lists.
     */
    static List<String> tiles(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (MainActivity.AppEntry e : a.orderedApps()) out.add(e.label);
        return out;
    }

    static Bitmap screenshot(MainActivity a, String name) throws Exception {
        // 100 ms of looper time first lets pending layout and posted updates reach the views
        // before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        // The path is relative to the working directory, so the target folder must exist there, or
        // FileOutputStream throws.
        File out = new File("target", name);
        try (FileOutputStream f = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("saved " + out.getAbsolutePath());
        return shot;
    }

    @Test
    public void homeShowsTheSceneAndATileForEachInstalledApp() throws Exception {
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.example.calculator", "Calculator");
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.example.calendar", "Calendar");
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.netflix.ninja", "Netflix");
        MainActivity home = startHome();
        screenshot(home, "home.png");
        System.out.println("tiles: " + tiles(home));
        assertEquals(3, tiles(home).size());
        assertTrue(home.scene.getCurrentBgBitmap() != null);
        int shown = 0;
        // Each dock child is a row that holds tiles, so adding up the rows' children gives the
        // number of tiles shown: 3 here.
        for (int r = 0; r < home.dock.getChildCount(); r++) {
            shown += ((android.view.ViewGroup) home.dock.getChildAt(r)).getChildCount();
        }
        assertEquals(3, shown);
        // The focused view in the dock is a tile whose first child is an ImageView that holds a
        // drawable.
        assertTrue(((ImageView) ((android.view.ViewGroup) home.dock.findFocus()).getChildAt(0)).getDrawable() != null);
    }

    static void press(Activity a, int keyCode) {
        // Through the window's input path, as the system delivers keys (focus moves included).
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // The idle after both events runs anything the key handling posted, so callers see its
        // result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void centreOnATileStartsThatAppAndMovesItFirst() {
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.example.calculator", "Calculator");
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.example.calendar", "Calendar");
        MainActivity home = startHome();
        // RIGHT moves focus from the first tile, Calculator, to the second, Calendar, which centre
        // then launches.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.calendar", started.getComponent().getPackageName());
        assertEquals(Arrays.asList("Calendar", "Calculator"), tiles(home));
        // A second start builds a new activity, reached through activeInstance, and it still shows
        // Calendar first, so the order is stored, not kept in memory.
        startHome();
        assertEquals(Arrays.asList("Calendar", "Calculator"), tiles(MainActivity.activeInstance));
    }

    @Test
    public void homeOpensWithNoAppsInstalled() {
        MainActivity home = startHome();
        assertTrue(home.resumed);
        assertSame(home, MainActivity.activeInstance);
        // With no apps the dock has no rows at all, not an empty row.
        assertEquals(0, home.dock.getChildCount());
    }
}
