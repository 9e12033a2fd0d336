/*
 * Robolectric tests that start MainActivity through HomeStart on a landscape 1280x720 display and
 * check the panels over its scene. They cover the lock screen (triggered directly or by the idle
 * timer), the ambient showcase opened by an intent extra, the profile picker with its rename and
 * delete dialogs, the classic look's wallpaper, and a language change made while the home is
 * paused. Each test writes its preferences or installs its apps on the shared application before
 * the home starts. Keys go through HomeStart.press so focus moves as it would on a device, and the
 * main looper is idled or advanced so posted work and timers run.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** Lock screen, ambient showcase, profile picker and the classic look on the home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomePanelsTest {
    /**
     * In the profile test, index 1 is first a card whose click adds a profile (the picker grows
     * from two children to three), and after that it is the new profile's card.
     */
    private static View card(MainActivity home, int index) {
        return home.profilePicker.getChildAt(index);
    }

    @Test
    public void aKeyOnTheLockScreenUnlocksIntoTheProfilePickerWhenAskOnWakeIsOn() {
        Context c = RuntimeEnvironment.getApplication();
        // Set before the home starts and before the lock is triggered. The test expects an unlock
        // with this setting on to leave a profile picker in place.
        Profiles.setAskOnWake(c, true);
        MainActivity home = HomeStart.startHome();
        // Called statically with the application context rather than the activity. The assertions
        // below check that it reached the running home and hid the dock.
        MainActivity.triggerLockScreen(c);
        assertTrue(home.scene.isLockScreenMode());
        assertEquals(View.GONE, home.dock.getVisibility());
        // DPAD_DOWN rather than centre is used, so this shows that a non-select key also unlocks.
        HomeStart.press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(home.scene.isLockScreenMode());
        assertEquals(View.VISIBLE, home.dock.getVisibility());
        assertNotNull(home.profilePicker);
    }

    @Test
    public void theHomeLocksItselfAfterTheIdleMinutesAgainAfterUnlockingWithFocusOnTheDock() {
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.example.calculator", "Calculator");
        // Five idle minutes: nothing locks after 4 minutes, but 2 more (6 in all) do lock, so the
        // timer fires between the two checks.
        Scenes.setLockIdleMinutes(RuntimeEnvironment.getApplication(), 5);
        MainActivity home = HomeStart.startHome();
        // idleFor moves the looper's clock forward, so delayed messages such as the idle timer
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(home.locked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(home.locked);
        // Unlocking must leave focus inside the dock, which findFocus checks by returning a
        // non-null view.
        HomeStart.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(home.locked);
        // Another 6 minutes after the unlock lock the home again, so unlocking restarts the idle
        // countdown instead of stopping it.
        assertNotNull(home.dock.findFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(home.locked);
    }

    @Test
    public void ambientShowcaseShowsTheSceneAloneUntilAKeyThatLeavesFocusOnTheDock() {
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.example.calculator", "Calculator");
        MainActivity home = HomeStart.startHome();
        // onNewIntent is called directly with the "ambient" extra, as a repeat start of the
        // running home would deliver it.
        home.onNewIntent(new Intent(home, MainActivity.class).putExtra("ambient", true));
        assertTrue(home.ambientShowcase);
        // ambientEnterTime is compared with SystemClock.uptimeMillis, so it is on the uptime
        // clock. Less than 1000 ms means this intent set it.
        assertTrue(SystemClock.uptimeMillis() - home.ambientEnterTime < 1000);
        assertEquals(View.GONE, home.dock.getVisibility());
        HomeStart.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(home.ambientShowcase);
        assertEquals(View.VISIBLE, home.dock.getVisibility());
        assertNotNull(home.dock.findFocus());
    }

    @Test
    public void centreInAPanelThatTheIntentOpenedStaysInThePanel() {
        Context c = RuntimeEnvironment.getApplication();
        // commit writes the setup-done flag synchronously into the "settings" preferences, so it
        // is stored before the home starts reading them.
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(SetupActivity.KEY_DONE, true).commit();
        TestFiles.installApp(c, "com.example.calculator", "Calculator");
        // The "panel" extra travels in the launching HOME intent itself, so the profiles panel is
        // open from the first frame.
        ActivityController<MainActivity> started = HomeStart.start(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME).putExtra("panel", "profiles"));
        MainActivity home = started.get();
        // Centre in the panel the intent opened must close the picker (the field becomes null),
        // not pass the key through to a tile.
        HomeStart.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(home.profilePicker);
        // newIntent on the controller delivers a second intent through the activity lifecycle,
        // this time opening the weather panel.
        started.newIntent(new Intent(home, MainActivity.class).putExtra("panel", "weather"));
        HomeStart.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(home.weatherPanel.hasFocus());
        // No activity may have been started, so centre stayed inside the weather panel and
        // launched no tile.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void eachProfileHasItsOwnHomeOrderAndDeletingOneReturnsToTheFirst() {
        Context c = RuntimeEnvironment.getApplication();
        TestFiles.installApp(c, "com.example.calculator", "Calculator");
        TestFiles.installApp(c, "com.example.calendar", "Calendar");
        MainActivity home = HomeStart.startHome();
        // The launch is noted while the first profile is current. At the end, after the delete
        // returns to that profile, its order has Calendar first.
        home.noteLaunched("com.example.calendar");
        home.onNewIntent(new Intent(home, MainActivity.class).putExtra("panel", "profiles"));
        // The picker starts with two children; clicking the second one adds a profile, which makes
        // three.
        assertEquals(2, home.profilePicker.getChildCount());
        card(home, 1).performClick();
        assertEquals(3, home.profilePicker.getChildCount());
        card(home, 1).performClick();
        // The second click selects the new profile, whose id is "p2", and closes the picker.
        assertEquals("p2", Profiles.current(c).id);
        assertNull(home.profilePicker);
        // The new profile's tiles ignore the Calendar launch noted for the first profile, so each
        // profile keeps its own order.
        assertEquals(Arrays.asList("Calculator", "Calendar"), HomeStart.tiles(home));

        home.onNewIntent(new Intent(home, MainActivity.class).putExtra("panel", "profiles"));
        // A long-click on p2's card opens a menu; item 0 leads to a rename dialog with an
        // EditText.
        card(home, 1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("  ");
        // The new name is whitespace only. After confirming, the profile is still named "Person
        // 2", so a blank name does not replace the stored one.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above lets work posted by the dialog's button run before the name is read.
        assertEquals("Person 2", Profiles.current(c).name);

        card(home, 1).performLongClick();
        // Menu item 1 followed by the confirm button deletes the current profile p2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete the first profile is current again and is the only one left. Its tiles
        // show the order with Calendar first, noted at the start.
        assertEquals("p1", Profiles.current(c).id);
        assertEquals(1, Profiles.list(c).size());
        assertEquals(Arrays.asList("Calendar", "Calculator"), HomeStart.tiles(home));
    }

    @Test
    public void theClassicLookShowsTheChosenClassicWallpaperBehindAClockOnlyScene() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The look and the wallpaper file name under "classic_wallpaper" are both stored before
        // the home starts.
        Scenes.setLook(c, Scenes.LOOK_CLASSIC);
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("classic_wallpaper", "albury-storm.jpg").commit();
        MainActivity home = HomeStart.startHome();
        assertTrue(home.scene.isClassicClockOnlyMode());
        int px = home.scene.getCurrentBgBitmap().getPixel(10, 10);
        // Masking with 0xF0F0F0 drops alpha and the low four bits of each channel, to allow small
        // rendering differences. For example, 0xFF3A4B5C & 0xF0F0F0 = 0x304050.
        assertEquals(0x304050, px & 0xF0F0F0);
        // The same pixel in a drawing of the whole window shows the wallpaper colour, so nothing
        // drawn over the clock-only scene covers that corner.
        assertEquals(0x304050, HomeStart.screenshot(home, "classic.png").getPixel(10, 10) & 0xF0F0F0);
    }

    @Test
    public void aRightToLeftLanguageChosenInSettingsTurnsTheRunningHome() {
        Context c = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> started = HomeStart.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertEquals(View.LAYOUT_DIRECTION_LTR, started.get().dock.getLayoutDirection());
        // The language is changed between pause and resume, as happens when the user leaves for
        // settings and comes back.
        started.pause();
        I18n.setLang(c, I18n.LANG_AR);
        try {
            // The idle after resume lets any posted rebuild of the home finish before the dock is
            // checked.
            started.resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The check reads MainActivity.activeInstance instead of the controller's activity, so
            // it holds whether the resume kept that instance or replaced it.
            assertEquals(View.LAYOUT_DIRECTION_RTL, MainActivity.activeInstance.dock.getLayoutDirection());
        } finally {
            // English is restored even if the assertion fails, so the Arabic setting does not
            // carry into later tests.
            I18n.setLang(c, I18n.LANG_EN);
        }
    }
}
