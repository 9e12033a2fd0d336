/*
 * Robolectric tests of the home's weather against a local Python stub service. Before each test
 * the stub is started and the port it prints is read, and the forecast and geocoding URLs are
 * pointed at it. After each test the stub is destroyed. awaitWeather() polls by sleeping the test
 * thread and idling the main looper until the home's compact weather holds data. The tests cover a
 * typed place, US units, a place changed before resume, an unknown place, a stopped service,
 * device location, and condition names.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The weather on the home, read from the stubs/ forecast service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rGB-w1280dp-h720dp-land-mdpi")
public class WeatherTest {
    private Process stub;
    private Context c;

    @Before
    public void startService() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // The stub reads its places from stubs/weather_places.json and writes its listening port
        // as its first output line, which port() parses.
        stub = TestFiles.startStub("weather_forecast.py", new java.io.File("stubs/weather_places.json").getAbsolutePath(), "0");
        String url = "http://127.0.0.1:" + TestFiles.port(stub);
        // Both URLs point at the same stub, so place lookup and forecast share one server.
        Weather.prefs(c).edit().putString(Weather.KEY_FORECAST_URL, url).putString(Weather.KEY_GEOCODING_URL, url).commit();
    }

    @After
    public void stopService() {
        stub.destroy();
    }

    private static Weather.Data awaitWeather(MainActivity home) throws Exception {
        return awaitWeather(home, null);
    }

    /** The shown data once it is there (and of place, when given). */
    private static Weather.Data awaitWeather(MainActivity home, String place) throws Exception {
        // Waits at most 100 × 50 ms, about 5 s. The fetch finishes off the main thread, so the
        // test thread sleeps and then idles the looper to deliver the result. It returns whatever
        // is shown at that point, which may be null or another place's data.
        for (int i = 0; i < 100 && (home.weatherCompact.data == null
                || (place != null && !place.equals(home.weatherCompact.data.place))); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return home.weatherCompact.data;
    }

    @Test
    public void theHomeShowsTheWeatherOfTheTypedPlaceAndThePanelItsHoursAndDays() throws Exception {
        // "lond" must resolve through the stub to London. The expected figures (7, code 63, km/h,
        // 5 days, at least 6 hours) are what the stub serves for London under the class's en-GB
        // locale. Code 63 during the day must read as rain.
        assertTrue(Weather.setPlace(c, "lond"));
        MainActivity home = HomeStart.startHome();
        Weather.Data d = awaitWeather(home);
        assertNotNull(d);
        assertEquals("London", d.place);
        assertEquals(7, d.temp);
        assertEquals(63, d.code);
        assertEquals("km/h", d.windUnit);
        assertEquals(5, d.days.size());
        assertTrue(d.hours.size() >= 6);
        assertEquals(Weather.describe(c, 63, true), c.getString(R.string.weather_condition_rain));

        // A panel=weather intent must open the weather panel, and Back must close it again.
        home.onNewIntent(new Intent(home, MainActivity.class).putExtra("panel", "weather"));
        assertNotNull(home.weatherPanel);
        HomeStart.screenshot(home, "weather.png");
        HomeStart.press(home, android.view.KeyEvent.KEYCODE_BACK);
        assertNull(home.weatherPanel);
    }

    @Test
    @Config(qualifiers = "en-rUS-w1280dp-h720dp-land-mdpi")
    public void aUsDeviceGetsFahrenheitAndMph() throws Exception {
        // Only the locale differs from the class's en-GB qualifiers. Istanbul reads 14 under en-GB
        // but 58 here, and the wind unit contains "mp".
        assertTrue(Weather.setPlace(c, "Istanbul"));
        Weather.Data d = awaitWeather(HomeStart.startHome());
        assertEquals(58, d.temp);
        assertTrue(d.windUnit.contains("mp"));
    }

    @Test
    public void anotherPlaceTypedInSettingsReachesTheResumedHome() throws Exception {
        assertTrue(Weather.setPlace(c, "London"));
        MainActivity home = HomeStart.startHome();
        assertEquals("London", awaitWeather(home).place);
        assertTrue(Weather.setPlace(c, "Istanbul"));
        home.onPause();
        home.onResume();
        // Waits for Istanbul by name because London's earlier data is already non-null. The new
        // place must be picked up on resume.
        assertEquals(14, awaitWeather(home, "Istanbul").temp);
    }

    @Test
    public void anUnknownPlaceIsNotStoredAndAStoppedServiceLeavesThePlaceholder() throws Exception {
        // A place the stub does not know is refused and nothing is stored. Istanbul is stored
        // before the stub is killed and waited for, so the home's fetch has no server. After 500
        // ms and an idle, the compact weather must still have no data.
        assertFalse(Weather.setPlace(c, "Atlantis"));
        assertNull(Weather.storedPlace(c));
        assertTrue(Weather.setPlace(c, "Istanbul"));
        stub.destroy();
        stub.waitFor();
        MainActivity home = HomeStart.startHome();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.weatherCompact.data);
    }

    /**
     * Turning on use_location must make the home ask for location under Perms.REQ_LOCATION. After
     * the permission is granted (0) and a last-known network location is set, the data must come
     * with an empty place name and a temperature of 14.
     */
    @Test
    public void theDeviceLocationIsAskedForOnceAndThenUsed() throws Exception {
        Weather.prefs(c).edit().putBoolean("use_location", true).commit();
        MainActivity home = HomeStart.startHome();
        assertEquals(Perms.REQ_LOCATION, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf((android.app.Application) c).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.02);
        here.setLongitude(28.97);
        shadowOf(home.getSystemService(android.location.LocationManager.class))
                .setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        home.onRequestPermissionsResult(Perms.REQ_LOCATION, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        Weather.Data d = awaitWeather(home);
        assertNotNull(d);
        assertEquals("", d.place);
        assertEquals(14, d.temp);
    }

    /**
     * Code 0 must read as sunny by day and clear by night. Code 99 must read as thunderstorms at
     * night.
     */
    @Test
    public void clearSkiesReadSunnyByDayAndClearByNight() {
        assertEquals(c.getString(R.string.weather_condition_sunny), Weather.describe(c, 0, true));
        assertEquals(c.getString(R.string.weather_condition_clear), Weather.describe(c, 0, false));
        assertEquals(c.getString(R.string.weather_condition_thunderstorms), Weather.describe(c, 99, false));
    }
}
