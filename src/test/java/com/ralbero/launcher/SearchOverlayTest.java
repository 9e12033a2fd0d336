/*
 * Robolectric tests of SearchOverlayActivity on a landscape mdpi screen. open() builds the
 * activity from an intent, then drains the main looper so that posted work has run. results() and
 * row() find result rows in the view tree under search.layer, and each test clicks a row and reads
 * the started intent from the application's shadow. The tests cover matching installed apps,
 * opening the overlay from the home's search key, the weather command, suggestions on an empty
 * query with Back handling, voice input through a permission request, and turning off a search
 * source.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search overlay over the home, as SearchOverlayActivity builds and hosts the panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SearchOverlayTest {
    /**
     * Installed packages and started activities are read back through this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume. The idle call then runs any
     * work those steps posted to the main looper, so rows are already built when the activity is
     * returned.
     */
    private static SearchOverlayActivity open(Intent extras) {
        ActivityController<SearchOverlayActivity> c = Robolectric.buildActivity(SearchOverlayActivity.class, extras);
        SearchOverlayActivity a = c.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The texts of the result rows. */
    private static List<TextView> results(SearchOverlayActivity a) {
        List<TextView> out = new ArrayList<>();
        collect(a.search.layer, out);
        return out;
    }

    /**
     * Depth-first walk. A leaf counts as a row when it is a TextView, it or its parent is
     * focusable, and its text has more than two characters. Short labels are therefore never
     * collected.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        } else if (v instanceof TextView && (v.isFocusable() || ((View) v.getParent()).isFocusable())
                && ((TextView) v).getText().length() > 2) {
            out.add((TextView) v);
        }
    }

    /**
     * Matches by substring and returns the first match in tree order. A missing text fails the
     * test with that text in the message.
     */
    private static TextView row(SearchOverlayActivity a, String text) {
        for (TextView t : results(a)) if (t.getText().toString().contains(text)) return t;
        throw new AssertionError(text + " not in results");
    }

    /**
     * Three apps are installed and the query "cal" is given through the "q" extra. Calculator and
     * Calendar must appear. Clicking Calendar must start that package, finish the overlay, and put
     * Calendar first among the home's tiles.
     */
    @Test
    public void typedLettersShowMatchingAppsAndCentreLaunchesOneAndCloses() {
        TestFiles.installApp(app, "com.example.calculator", "Calculator");
        TestFiles.installApp(app, "com.example.calendar", "Calendar");
        TestFiles.installApp(app, "com.example.notes", "Notes");
        // The home is started first so that MainActivity.activeInstance exists when its tiles are
        // read at the end.
        HomeStart.startHome();
        SearchOverlayActivity a = open(new Intent(app, SearchOverlayActivity.class).putExtra("q", "cal"));
        row(a, "Calculator");
        row(a, "Calendar");
        assertFalse(results(a).toString().contains("Notes"));
        row(a, "Calendar").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.calendar", started.getComponent().getPackageName());
        assertTrue(a.isFinishing());
        assertEquals("Calendar", HomeStart.tiles(MainActivity.activeInstance).get(0));
    }

    /**
     * Marking setup as done first lets the home start normally. The search key must then start the
     * overlay, and that started intent is opened after the home has been paused.
     */
    @Test
    public void searchOnTheHomeOpensTheOverlayOverTheHomesGlass() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(SetupActivity.KEY_DONE, true).commit();
        ActivityController<MainActivity> home = HomeStart.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        HomeStart.press(home.get(), KeyEvent.KEYCODE_SEARCH);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchOverlayActivity.class.getName(), started.getComponent().getClassName());
        home.pause();
        assertTrue(open(started).backdropBlur != null);
    }

    /**
     * The query "weather" gives a row labelled with the first comma-separated entry of
     * search_keywords_weather. Clicking it must start MainActivity with panel=weather, and passing
     * that intent to the home's onNewIntent must open its weather panel.
     */
    @Test
    public void theWeatherCommandOpensTheHomesWeatherPanel() {
        MainActivity home = HomeStart.startHome();
        SearchOverlayActivity a = open(new Intent(app, SearchOverlayActivity.class).putExtra("q", "weather"));
        row(a, app.getString(R.string.search_keywords_weather).split(",")[0]).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("weather", started.getStringExtra("panel"));
        home.onNewIntent(started);
        assertTrue(home.weatherPanel != null);
    }

    /**
     * With no query, the overlay shows the home's heroItems, so setting heroItems before open()
     * makes "Episode 4" a row. The first Back is consumed on key down and clears the query without
     * finishing. A second Back finishes the overlay, but only once 500 ms of main-looper time has
     * run.
     */
    @Test
    public void anEmptyQueryShowsTheSuggestionsAndBackClosesTheOverlay() {
        MainActivity home = HomeStart.startHome();
        Suggestions.Item next = new Suggestions.Item();
        next.title = "Episode 4";
        next.intent = new Intent(Intent.ACTION_VIEW).setClassName("com.example.tv", "com.example.tv.Play");
        home.heroItems = Arrays.asList(next);
        SearchOverlayActivity a = open(new Intent(app, SearchOverlayActivity.class));
        row(a, "Episode 4");
        a.search.setQuery("x");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", a.search.query());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    /**
     * listen() must request the microphone permission under code 7302. A granted result (0) must
     * start a speech recognition request. The recognition result, delivered under 7301 with two
     * candidates, must put only the first candidate, "cartoons", into the query.
     */
    @Test
    public void voiceAsksForTheMicrophoneThenPutsWhatWasSaidInTheQuery() {
        SearchOverlayActivity a = open(new Intent(app, SearchOverlayActivity.class));
        a.search.listen();
        assertEquals(7302, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(7302, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cartoons", "car tunes")));
        a.onActivityResult(7301, Activity.RESULT_OK, said);
        assertEquals("cartoons", a.search.query());
    }

    /**
     * An app with an ACTION_SEARCH filter becomes a search source, and its row is labelled by
     * search_open_in. Clicking that row must send the query as SearchManager.QUERY. In a second
     * overlay, clicking the parent of the "✓  Tube" entry in the sources sheet must change its
     * mark to an em dash. After the sheet closes, the first stored source must read as disabled.
     */
    @Test
    public void aSearchSourceTurnedOffInTheSheetLeavesTheResults() {
        ComponentName tube = TestFiles.installApp(app, "com.example.tube", "Tube");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tube, new IntentFilter(Intent.ACTION_SEARCH));
        SearchOverlayActivity a = open(new Intent(app, SearchOverlayActivity.class).putExtra("q", "cats"));
        String searchIn = app.getString(R.string.search_open_in, "Tube");
        row(a, searchIn).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        assertEquals("cats", started.getStringExtra(android.app.SearchManager.QUERY));

        SearchOverlayActivity b = open(new Intent(app, SearchOverlayActivity.class).putExtra("q", "cats"));
        b.search.showSourcesSheet();
        TextView source = row(b, "\u2713  Tube");
        ((View) source.getParent()).performClick();
        assertTrue(source.getText().toString().startsWith("\u2014"));
        b.search.closeSourcesSheet();
        assertFalse(results(b).toString().contains(searchIn));
        Context c = app;
        assertFalse(Search.sources(c).get(0).enabled);
    }
}
