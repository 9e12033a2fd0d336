/*
 * Robolectric tests that drive SettingsActivity by clicking rows found by label, then check the
 * effects elsewhere: the home's clock drawing, ButtonMapper targets and tap handling, PowerService
 * key handling, the keep-screen-on window flag, the lock-screen image, first-start setup and the
 * language. settings(), row(), click() and rowText() are shared by every test, and click() idles
 * the main looper so that dialogs and redraws caused by a click are finished before the next step.
 * forgetLanguage() runs after each test.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and the rules of ButtonMapper and PowerService that its rows set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsTest {
    /**
     * Preferences, strings and the package manager used by every test come from this application.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The chosen language is cached for the process; the next test starts from the system's. */
    @After
    public void forgetLanguage() {
        I18n.resetCache();
    }

    /**
     * setup() brings the activity to resumed. Callers choose the menu to show through intent
     * extras, such as "menu" = "buttons".
     */
    static SettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The row of the menu on screen whose text starts with the label. */
    static TextView row(SettingsActivity s, String label) {
        // Relies on a fixed layout: the first child of the content view is the screen, and child 0
        // of its child 1 holds the rows. Every row is cast to TextView, so a row of any other type
        // throws ClassCastException. SetupActivity is passed in as well, so it must share this
        // layout.
        ViewGroup list = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            // Matching by prefix lets a row that appends its current value after the label still
            // be found. The first matching row wins.
            if (row.getText().toString().startsWith(label)) return row;
        }
        throw new AssertionError(label + " not shown");
    }

    static void click(SettingsActivity s, String label) {
        row(s, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rowText(SettingsActivity s, String label) {
        return row(s, label).getText().toString();
    }

    /**
     * The home's scene is drawn once before and once after the change. A single click on the
     * clock-font row must set the rounded style, and the row must end with that style's name.
     * After a pause and a resume, the home must draw a different frame, which shows the home
     * rereads the style on resume.
     */
    @Test
    public void aClockStyleChangedInSettingsShowsOnTheHomeWhenItResumes() {
        MainActivity home = HomeStart.startHome();
        android.graphics.Bitmap before = android.graphics.Bitmap.createBitmap(home.scene.getWidth(), home.scene.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        home.scene.draw(new android.graphics.Canvas(before));
        SettingsActivity s = settings(new Intent(app, SettingsActivity.class));
        click(s, app.getString(R.string.text_clock_font));
        assertEquals(Scenes.CLOCK_STYLE_ROUNDED, Scenes.getClockStyle(app));
        assertTrue(rowText(s, app.getString(R.string.text_clock_font)).endsWith(app.getString(R.string.text_iphone_rounded)));
        home.onPause();
        home.onResume();
        android.graphics.Bitmap after = android.graphics.Bitmap.createBitmap(home.scene.getWidth(), home.scene.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        home.scene.draw(new android.graphics.Canvas(after));
        assertFalse(before.sameAs(after));
    }

    /**
     * In the buttons menu, the capture dialog records PROG_RED from its key-down event. Choosing
     * the fourth item for a double tap must map PROG_RED to the search overlay. Two down/up pairs
     * sent to PowerService must each have their down event consumed and must start the overlay.
     * After the mappings are cleared, the same key must no longer be consumed.
     */
    @Test
    public void aButtonMappedThroughTheCaptureDialogOpensSearchOnADoubleTapUntilCleared() throws Exception {
        SettingsActivity s = settings(new Intent(app, SettingsActivity.class).putExtra("menu", "buttons"));
        click(s, app.getString(R.string.text_add_new_button_to_remap_7d8e68));
        AlertDialog capture = ShadowAlertDialog.getLatestAlertDialog();
        capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        shadowOf(Looper.getMainLooper()).idle();
        click(s, ButtonMapper.tapTypeLabel(app, ButtonMapper.TAP_DOUBLE));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ButtonMapper.TARGET_SEARCH_OVERLAY,
                ButtonMapper.getTarget(app, KeyEvent.KEYCODE_PROG_RED, ButtonMapper.TAP_DOUBLE));

        PowerService service = Robolectric.setupService(PowerService.class);
        for (int i = 0; i < 2; i++) {
            assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
            service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchOverlayActivity.class.getName(), opened.getComponent().getClassName());

        s.onBackPressed();
        click(s, app.getString(R.string.text_clear_all_remapped_buttons));
        assertTrue(ButtonMapper.getMappings(app).isEmpty());
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
    }

    /**
     * Blue is mapped for a single tap and a triple tap, but not a double tap. One key-down is
     * consumed but starts nothing until the 2 s of looper time passes, so the single-tap action
     * waits for the tap window. Two key-downs then fall back to the single-tap target, because no
     * double-tap target exists.
     */
    @Test
    public void oneTapRunsTheSingleTargetAfterTheTapWindowAndTwoTapsFallBackToIt() {
        ButtonMapper.setTarget(app, KeyEvent.KEYCODE_PROG_BLUE, ButtonMapper.TAP_SINGLE, ButtonMapper.TARGET_SEARCH_OVERLAY);
        ButtonMapper.setTarget(app, KeyEvent.KEYCODE_PROG_BLUE, ButtonMapper.TAP_TRIPLE, ButtonMapper.TARGET_RECENT_APPS);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE);
        assertTrue(ButtonMapper.handleKeyEvent(app, down));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(SearchOverlayActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        ButtonMapper.handleKeyEvent(app, down);
        ButtonMapper.handleKeyEvent(app, down);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(SearchOverlayActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A key id packs a key code and a scan code (398 here), and both must come back out unchanged.
     * For DPAD_UP (key code 19), the send name must equal keyLabel and end with "(#19)". For MENU
     * (82), it must be the menu label followed by " (82)", so the number appears once in either
     * form.
     */
    @Test
    public void keyIdsCarryKeyAndScanCodeAndNamesShowTheNumberOnce() {
        int id = ButtonMapper.makeKeyId(KeyEvent.KEYCODE_PROG_RED, 398);
        assertEquals(KeyEvent.KEYCODE_PROG_RED, ButtonMapper.extractKeyCode(id));
        assertEquals(398, ButtonMapper.extractScanCode(id));
        String up = ButtonMapper.sendKeyCodeName(app, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(ButtonMapper.keyLabel(app, KeyEvent.KEYCODE_DPAD_UP), up);
        assertTrue(up, up.endsWith("(#19)"));
        assertEquals(app.getString(R.string.text_menu_button) + " (82)", ButtonMapper.sendKeyCodeName(app, KeyEvent.KEYCODE_MENU));
    }

    /**
     * Turning the fix off must hold even on a fresh install. A mode of 7 reads back as 1, while 3
     * is kept as 3.
     */
    @Test
    public void turningTheVolumeHoldFixOffOnAFreshInstallSticksAndModesStayInRange() {
        ButtonMapper.setVolumeHoldFixEnabled(app, false);
        assertFalse(ButtonMapper.isVolumeHoldFixEnabled(app));
        ButtonMapper.setVolumeHoldFixMode(app, 7);
        assertEquals(1, ButtonMapper.getVolumeHoldFixMode(app));
        ButtonMapper.setVolumeHoldFixMode(app, 3);
        assertEquals(3, ButtonMapper.getVolumeHoldFixMode(app));
    }

    /**
     * With the home fix off, HOME is not handled and handleKeyEvent returns false. With it on, the
     * key is consumed and MainActivity is started once the looper idles.
     */
    @Test
    public void theHomeKeyOpensThisHomeOnlyWithTheHomeFixOn() {
        KeyEvent home = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
        ButtonMapper.setHomeFixEnabled(app, false);
        assertFalse(ButtonMapper.handleKeyEvent(app, home));
        ButtonMapper.setHomeFixEnabled(app, true);
        assertTrue(ButtonMapper.handleKeyEvent(app, home));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each click on the caffeine row toggles FLAG_KEEP_SCREEN_ON on the home's window, which is a
     * separate activity. The extra idle lets that change reach the home's window before it is
     * read.
     */
    @Test
    public void caffeineKeepsTheHomeScreenOnUntilItIsTurnedOff() {
        MainActivity home = HomeStart.startHome();
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        SettingsActivity s = settings(new Intent(app, SettingsActivity.class));
        click(s, app.getString(R.string.text_caffeine_title));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, home.getWindow().getAttributes().flags & keepOn);
        click(s, app.getString(R.string.text_caffeine_title));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, home.getWindow().getAttributes().flags & keepOn);
    }

    /**
     * A solid red JPEG is written to external storage and picked by name from the file browser
     * dialog. After the lock screen is triggered, the home's current background must be red at
     * (10, 10). The loose bounds (red above 200, blue below 60) allow for JPEG compression.
     */
    @Test
    public void aLockImagePickedInSettingsIsWhatTheLockScreenShows() throws Exception {
        TestFiles.image(android.os.Environment.getExternalStorageDirectory(), "sea.jpg", 320, 180, android.graphics.Color.RED);
        SettingsActivity s = settings(new Intent(app, SettingsActivity.class));
        click(s, app.getString(R.string.text_custom_wallpaper_settings));
        click(s, app.getString(R.string.text_choose_lock_screen_image));
        AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = browser.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).endsWith("sea.jpg")) shadowOf(browser).clickOnItem(i);
        }
        MainActivity home = HomeStart.startHome();
        MainActivity.triggerLockScreen(app);
        shadowOf(Looper.getMainLooper()).idle();
        int px = home.scene.getCurrentBgBitmap().getPixel(10, 10);
        assertTrue(Integer.toHexString(px), android.graphics.Color.red(px) > 200 && android.graphics.Color.blue(px) < 60);
    }

    /**
     * The first home start must launch SetupActivity. Choosing Deutsch sets the language to "de".
     * rowText() fails the test if the default-home row is missing. Done must finish setup and mark
     * it done, so a second home start launches no setup, or launches something else.
     */
    @Test
    public void theFirstStartShowsSetupOnceLanguageThenDefaultHome() {
        HomeStart.startHome();
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        click(s, "Deutsch");
        assertEquals("de", I18n.getLang(app));
        // Only checks that the row exists; row() throws when it does not.
        rowText(s, app.getString(R.string.text_open_android_default_home_settings));
        click(s, app.getString(R.string.text_done));
        assertTrue(s.isFinishing());
        assertTrue(SetupActivity.done(app));
        HomeStart.startHome();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next == null || !SetupActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /**
     * The language change is checked in a new SettingsActivity. Its title, child 0 of the screen,
     * must read "Einstellungen", and the "Sprache" row must end with "Deutsch".
     */
    @Test
    public void switchingTheLanguageToDeutschRereadsTheRowsInGerman() {
        SettingsActivity s = settings(new Intent(app, SettingsActivity.class));
        click(s, app.getString(R.string.text_language));
        click(s, "Deutsch");
        SettingsActivity again = settings(new Intent(app, SettingsActivity.class));
        assertEquals("Einstellungen", ((TextView) ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getText().toString());
        assertTrue(rowText(again, "Sprache").endsWith("Deutsch"));
    }
}
