/*
 * Tests overlay windows added through the WindowManager over any app: the control panel with its
 * power, memory and audio tiles, the inputs list, the screen-off cover and recent apps. Each test
 * starts with the overlays closed and works on the newest window from the shadow window manager.
 * It collects that window's focusable TextViews as tiles and clicks them by text, idling the main
 * looper after each click. Keys go to that window after it is laid out at 1280x720. The audio
 * tests set up shadow media sessions and notification-listener access, then poll
 * MediaWatchService.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.media.tv.TvInputInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The control panel, inputs, screen-off cover, recents and the audio tile, over any app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class OverlaysTest {
    /**
     * The one application instance that every overlay call and shadow lookup in a test uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void closeAll() {
        // The overlays are reached through static methods, so whatever is still shown is closed
        // before each test, in case it remains from earlier.
        ControlPanelOverlay.dismiss();
        RecentAppsOverlay.dismiss();
        ControlPanelOverlay.liftScreenOff();
    }

    /**
     * Views added to the window manager in the order they were added; the last one is the newest
     * overlay.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    /** The tile texts of the newest overlay window. */
    private List<TextView> tiles() {
        List<TextView> out = new ArrayList<>();
        // Throws IndexOutOfBoundsException when no window is open.
        collect(windows().get(windows().size() - 1), out);
        return out;
    }

    /**
     * Walks the tree depth first, keeping only focusable TextView leaves, so plain labels are
     * skipped. A ViewGroup is never collected itself, even a focusable one.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        } else if (v instanceof TextView && v.isFocusable()) {
            out.add((TextView) v);
        }
    }

    /**
     * Clicks the first tile whose text contains the given string, so a shorter string can match a
     * longer label. The failure message lists the tiles that were present.
     */
    private void click(String text) {
        for (TextView t : tiles()) {
            if (t.getText().toString().contains(text)) {
                t.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + tiles());
    }

    @Test
    public void thePowerTileSetsASleepTimerThatTheAlarmHolds() {
        ControlPanelOverlay.toggle(app);
        assertTrue(ControlPanelOverlay.isShowing());
        click(app.getString(R.string.control_item_power));
        // The tile text is "30 " followed by the minutes string, so this picks the 30-minute
        // timer.
        click("30 " + app.getString(R.string.text_min_938b57));
        assertEquals(30, SleepReceiver.timerLeft(app));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        long at = shadowOf(am).getNextScheduledAlarm().getTriggerAtMs();
        // The alarm must be set within 5 s of now plus 30 x 60,000 = 1,800,000 ms.
        assertTrue(Math.abs(at - System.currentTimeMillis() - 30 * 60_000L) < 5_000L);
        // A second toggle closes the panel that the first one opened.
        ControlPanelOverlay.toggle(app);
        assertFalse(ControlPanelOverlay.isShowing());
    }

    @Test
    public void theInputsListSwitchesToTheChosenInput() {
        Inputs.Input hdmi1 = new Inputs.Input();
        // Both inputs are HDMI passthrough inputs whose ids differ only in the final part, HW1 or
        // HW2.
        hdmi1.id = "com.example.tuner/.Hdmi/HW1";
        hdmi1.label = "HDMI 1";
        hdmi1.type = TvInputInfo.TYPE_HDMI;
        hdmi1.passthrough = true;
        Inputs.Input hdmi2 = new Inputs.Input();
        hdmi2.id = "com.example.tuner/.Hdmi/HW2";
        hdmi2.label = "HDMI 2";
        hdmi2.type = TvInputInfo.TYPE_HDMI;
        hdmi2.passthrough = true;
        // Two inputs give exactly two tiles, so the list adds no other focusable text.
        ControlPanelOverlay.openInputs(app, Arrays.asList(hdmi1, hdmi2));
        assertEquals(2, tiles().size());
        click("HDMI 2");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The chosen input's id shows up in the VIEW intent's data; the full data string is the
        // failure message.
        assertTrue(started.getData().toString(), started.getData().toString().contains("HW2"));
        // Choosing an input also closes the list.
        assertFalse(ControlPanelOverlay.isInputsShowing());
    }

    @Test
    public void theScreenOffCoverIsLiftedByAnyKey() {
        assertTrue(ControlPanelOverlay.showScreenOff(app));
        assertTrue(ControlPanelOverlay.isScreenOffShowing());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(ControlPanelOverlay.isScreenOffShowing());
    }

    /** A key as the laid-out window hands it to its root view, down then up. */
    private void press(int keyCode) {
        // The newest window is measured and laid out at exactly 1280x720 before the keys, since it
        // has not been laid out in this test.
        View window = windows().get(windows().size() - 1);
        window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1280, 720);
        // Keys go straight to the root view's dispatchKeyEvent, down then up, and the looper is
        // not idled afterwards.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void backClosesTheControlPanelTheInputsAndTheRecents() {
        TestFiles.installApp(app, "com.example.a", "Alpha");
        // One recent app is recorded so the recents overlay has a tile to show.
        RecentAppsOverlay.recordAppUsed(app, "com.example.a");
        ControlPanelOverlay.show(app);
        // Back closes each of the three windows in turn, and the state queries confirm it.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(ControlPanelOverlay.isShowing());
        ControlPanelOverlay.openInputs(app, new ArrayList<>());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(ControlPanelOverlay.isInputsShowing());
        RecentAppsOverlay.toggle(app);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(RecentAppsOverlay.isShowing());
    }

    @Test
    public void recentAppsListLaunchableAppsNewestFirstAndOpenTheChosenOne() {
        TestFiles.installApp(app, "com.example.a", "Alpha");
        TestFiles.installApp(app, "com.example.b", "Beta");
        TestFiles.installApp(app, "com.example.c", "Gamma");
        RecentAppsOverlay.recordAppUsed(app, "com.example.a");
        RecentAppsOverlay.recordAppUsed(app, "com.example.b");
        // The launcher's own package and an uninstalled package are recorded too, but recents
        // leaves them out. That leaves c, b, a, newest first.
        RecentAppsOverlay.recordAppUsed(app, app.getPackageName());
        RecentAppsOverlay.recordAppUsed(app, "com.example.notinstalled");
        RecentAppsOverlay.recordAppUsed(app, "com.example.c");
        assertEquals(Arrays.asList("com.example.c", "com.example.b", "com.example.a"), RecentAppsOverlay.recents(app));
        RecentAppsOverlay.toggle(app);
        // The first tile is the newest app, Gamma.
        assertEquals("Gamma", tiles().get(0).getText().toString());
        click("Alpha");
        assertEquals("com.example.a", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Opening Alpha from recents moves it to the front of the list.
        assertEquals("com.example.a", RecentAppsOverlay.recents(app).get(0));
        assertFalse(RecentAppsOverlay.isShowing());
    }

    @Test
    public void closingBackgroundAppsSaysHowManyWereClosed() {
        TestFiles.installApp(app, "com.example.a", "Alpha");
        TestFiles.installApp(app, "com.example.b", "Beta");
        RecentAppsOverlay.recordAppUsed(app, "com.example.a");
        RecentAppsOverlay.recordAppUsed(app, "com.example.b");
        ControlPanelOverlay.show(app);
        click(app.getString(R.string.control_item_memory));
        // The toast uses the plural string for 2, one for each recorded app.
        assertEquals(app.getResources().getQuantityString(R.plurals.message_closed_apps, 2, 2), ShadowToast.getTextOfLatestToast());
        ShadowActivityManager am = Shadow.extract(app.getSystemService(ActivityManager.class));
        // ShadowActivityManager keeps the last package passed to killBackgroundProcesses, which is
        // Alpha here.
        assertEquals("com.example.a", am.getBackgroundPackage());
    }

    @Test
    public void theAudioTileAsksForAccessThenShowsWhatPlays() {
        ComponentName listener = new ComponentName(app, MediaWatchService.class);
        ControlPanelOverlay.show(app);
        click(app.getString(R.string.control_item_audio));
        // Without listener access, the audio tile opens a screen whose "menu" extra is "listener".
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals("listener", ask.getStringExtra("menu"));

        // Once access is granted, a shadow session reports the package, the title "Blue Planet"
        // and the playing state.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(listener, true);
        MediaSession session = new MediaSession(app, "player");
        MediaController controller = session.getController();
        ShadowMediaController shadow = Shadow.extract(controller);
        shadow.setPackageName("com.example.music");
        shadow.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Planet").build());
        shadow.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        ShadowMediaSessionManager msm = Shadow.extract(app.getSystemService(MediaSessionManager.class));
        msm.addController(controller);
        // The immediate poll reads the active session at once, so the getters below reflect it.
        MediaWatchService.pollActiveSessionsImmediate(app);
        assertEquals("Blue Planet", MediaWatchService.playingTitle());
        assertTrue(MediaWatchService.isPlaying());
        assertEquals("com.example.music", MediaWatchService.playingPackage());
        ControlPanelOverlay.show(app);
        // The panel now has a tile with the pause symbol followed by the title; click throws if it
        // is missing.
        click("\u23F8  Blue Planet");
    }

    @Test
    public void theAudioTileForgetsTheTitleWhenNotificationAccessIsTakenAway() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ComponentName listener = new ComponentName(app, MediaWatchService.class);
        // This time access is granted first, so the first poll can read the title.
        shadowOf(nm).setNotificationListenerAccessGranted(listener, true);
        MediaSession session = new MediaSession(app, "player");
        ShadowMediaController shadow = Shadow.extract(session.getController());
        shadow.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Morning Show").build());
        ShadowMediaSessionManager msm = Shadow.extract(app.getSystemService(MediaSessionManager.class));
        msm.addController(session.getController());
        MediaWatchService.pollActiveSessionsImmediate(app);
        assertEquals("Morning Show", MediaWatchService.playingTitle());
        // When access is taken away, the next poll must drop the title.
        shadowOf(nm).setNotificationListenerAccessGranted(listener, false);
        MediaWatchService.pollActiveSessionsImmediate(app);
        ControlPanelOverlay.show(app);
        click(app.getString(R.string.control_item_audio));
        // After that the audio tile goes back to asking for access.
        assertEquals("listener", shadowOf(app).getNextStartedActivity().getStringExtra("menu"));
    }

    @Test
    public void withoutNotificationAccessPollsFindNothing() {
        ShadowMediaSessionManager msm = Shadow.extract(app.getSystemService(MediaSessionManager.class));
        MediaSession session = new MediaSession(app, "player");
        msm.addController(session.getController());
        // With no access granted, polling and starting session tracking must not fail, and granted
        // reports false.
        MediaWatchService.pollActiveSessionsImmediate(app);
        MediaWatchService.ensureSessionTracking(app);
        assertFalse(MediaWatchService.granted(app));
    }
}
