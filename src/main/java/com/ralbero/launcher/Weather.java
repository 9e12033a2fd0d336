/*
 * The weather on the home: a snapshot of current conditions, the next hours and the next days,
 * read from an open-meteo style forecast service (WMO weather codes) for the device location or a
 * place the user typed. The service's base URLs are settings, so a run can point them at the
 * stubs/ server. The last snapshot is kept in the "weather" preferences.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Weather {
    private Weather() {
    }

    static final String KEY_FORECAST_URL = "forecast_url";
    static final String KEY_GEOCODING_URL = "geocoding_url";
    static final String DEFAULT_FORECAST_URL = "https://api.open-meteo.com";
    static final String DEFAULT_GEOCODING_URL = "https://geocoding-api.open-meteo.com";
    /** Data older than this is fetched again when the home resumes. */
    static final long MAX_AGE_MS = 30 * 60_000L;

    /** One snapshot; place is empty for the device location. */
    static final class Data {
        int code;
        boolean day;
        int temp;
        String place = "";
        int max;
        int min;
        int humidity;
        int wind;
        String windUnit = "km/h";
        List<Hour> hours = new ArrayList<>();
        List<Day> days = new ArrayList<>();
        String source = "open-meteo";
        long fetchedAt;
    }

    static final class Hour {
        String label;
        int code;
        boolean day;
        int temp;
    }

    static final class Day {
        String label;
        int code;
        int min;
        int max;
        int rain;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("weather", Context.MODE_PRIVATE);
    }

    /** The WMO weather code in words; clear and mostly clear have a day and a night form. */
    static String describe(Context c, int code, boolean day) {
        int res;
        switch (code) {
            case 0: res = day ? R.string.weather_condition_sunny : R.string.weather_condition_clear; break;
            case 1: res = day ? R.string.weather_condition_mostly_sunny : R.string.weather_condition_mostly_clear; break;
            case 2: res = R.string.weather_condition_partly_cloudy; break;
            case 3: res = R.string.weather_condition_cloudy; break;
            case 45: case 48: res = R.string.weather_condition_foggy; break;
            case 51: case 53: case 55: case 56: case 57: res = R.string.weather_condition_drizzle; break;
            case 65: case 82: res = R.string.weather_condition_heavy_rain; break;
            case 66: case 67: res = R.string.weather_condition_sleet; break;
            case 71: case 73: case 75: case 77: case 85: case 86: res = R.string.weather_condition_snow; break;
            case 95: case 96: case 99: res = R.string.weather_condition_thunderstorms; break;
            default: res = R.string.weather_condition_rain; break;
        }
        return I18n.resourceString(c, res);
    }

    /** The provider's display name. */
    static String sourceName(String source) {
        return "open-meteo".equals(source) ? "Open-Meteo" : source;
    }

    /** °F and mph where the device's region is the US. */
    static boolean imperial(Context c) {
        return "US".equals(c.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    /** The last snapshot, or null before any. */
    static Data last(Context c) {
        String json = prefs(c).getString("last", null);
        if (json == null) return null;
        try {
            return parse(c, new JSONObject(json), prefs(c).getString("last_place", ""),
                    prefs(c).getLong("last_at", 0L));
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored place (name, latitude, longitude), or null when none was set. */
    static double[] storedPlace(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.contains("lat")) return null;
        return new double[]{Double.longBitsToDouble(p.getLong("lat", 0)), Double.longBitsToDouble(p.getLong("lon", 0))};
    }

    /**
     * Looks the name up with the service's geocoding call and stores the first match as the
     * place; false when nothing matched or the service could not be reached.
     */
    static boolean setPlace(Context c, String name) {
        try {
            String url = prefs(c).getString(KEY_GEOCODING_URL, DEFAULT_GEOCODING_URL) + "/v1/search?count=1&name="
                    + Uri.encode(name.trim());
            JSONArray results = new JSONObject(get(url)).optJSONArray("results");
            if (results == null || results.length() == 0) return false;
            JSONObject r = results.getJSONObject(0);
            prefs(c).edit().putString("place", r.getString("name"))
                    .putLong("lat", Double.doubleToLongBits(r.getDouble("latitude")))
                    .putLong("lon", Double.doubleToLongBits(r.getDouble("longitude")))
                    .remove("last").commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the forecast for the coordinates and stores it as the last snapshot; place is shown
     * as its name (empty for the device location). Blocking: call it off the main thread.
     */
    static Data fetch(Context c, double lat, double lon, String place) throws Exception {
        boolean us = imperial(c);
        String url = prefs(c).getString(KEY_FORECAST_URL, DEFAULT_FORECAST_URL)
                + "/v1/forecast?latitude=" + lat + "&longitude=" + lon
                + "&current=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m,is_day"
                + "&hourly=temperature_2m,weather_code,is_day"
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max"
                + "&timezone=auto&forecast_days=6"
                + (us ? "&temperature_unit=fahrenheit&wind_speed_unit=mph" : "");
        String json = get(url);
        long now = System.currentTimeMillis();
        Data d = parse(c, new JSONObject(json), place, now);
        prefs(c).edit().putString("last", json).putString("last_place", place).putLong("last_at", now).apply();
        return d;
    }

    private static Data parse(Context c, JSONObject o, String place, long fetchedAt) throws Exception {
        Data d = new Data();
        Locale loc = I18n.locale(c);
        JSONObject cur = o.getJSONObject("current");
        d.temp = (int) Math.round(cur.getDouble("temperature_2m"));
        d.code = cur.getInt("weather_code");
        d.day = cur.optInt("is_day", 1) == 1;
        d.humidity = (int) Math.round(cur.optDouble("relative_humidity_2m", 0));
        d.wind = (int) Math.round(cur.optDouble("wind_speed_10m", 0));
        JSONObject units = o.optJSONObject("current_units");
        if (units != null) d.windUnit = units.optString("wind_speed_10m", d.windUnit);
        d.place = place;
        d.fetchedAt = fetchedAt;
        String nowHour = cur.getString("time").substring(0, 13);
        JSONObject h = o.getJSONObject("hourly");
        JSONArray times = h.getJSONArray("time");
        for (int i = 0; i < times.length() && d.hours.size() < 12; i++) {
            String t = times.getString(i);
            if (t.substring(0, 13).compareTo(nowHour) < 0) continue;
            Hour hour = new Hour();
            hour.label = t.substring(11, 13);
            hour.temp = (int) Math.round(h.getJSONArray("temperature_2m").getDouble(i));
            hour.code = h.getJSONArray("weather_code").getInt(i);
            hour.day = h.getJSONArray("is_day").optInt(i, 1) == 1;
            d.hours.add(hour);
        }
        JSONObject daily = o.getJSONObject("daily");
        JSONArray dates = daily.getJSONArray("time");
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE", loc);
        for (int i = 0; i < dates.length() && d.days.size() < 5; i++) {
            Day day = new Day();
            day.label = out.format(in.parse(dates.getString(i)));
            day.code = daily.getJSONArray("weather_code").getInt(i);
            day.max = (int) Math.round(daily.getJSONArray("temperature_2m_max").getDouble(i));
            day.min = (int) Math.round(daily.getJSONArray("temperature_2m_min").getDouble(i));
            day.rain = daily.getJSONArray("precipitation_probability_max").optInt(i, 0);
            d.days.add(day);
        }
        if (!d.days.isEmpty()) {
            d.max = d.days.get(0).max;
            d.min = d.days.get(0).min;
        }
        return d;
    }

    private static String get(String url) throws Exception {
        return new String(CustomMedia.httpGet(url), StandardCharsets.UTF_8);
    }
}
