/*
 * Shared base for services that supply a continue-watching list. Subclasses provide the network
 * calls, deep links, sign-in and profile choice. This class keeps the last list for each profile
 * as JSON in the service's own prefs file and offers a plain HTTP GET helper. The popup switch
 * lives in a separate "settings" prefs file under a key that each subclass names. Sign-in is a
 * two-step QR flow: startQrLogin returns a QrLogin, which is then passed repeatedly to
 * pollQrLogin.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Base for watch-history services: an offline continue-watching cache per
 *  profile, HTTP helpers and QR sign-in. */
abstract class WatchCloud {
    /**
     * The application context is kept, so this object does not hold on to an Activity.
     */
    final Context ctx;
    final SharedPreferences prefs;

    WatchCloud(Context context, String prefsName) {
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // -- User-facing switches -----------------------------------------------

    /** Whether this service's popup is enabled (on by default). */
    boolean popupEnabled() {
        // A missing key counts as enabled.
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean(popupPrefKey(), true);
    }

    void setPopupEnabled(boolean enabled) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean(popupPrefKey(), enabled).apply();
    }

    // -- Multiple linked profiles -------------------------------------------

    /** Profiles reachable with the linked account; empty = single-profile source. */
    List<Profile> profiles() throws Exception { return new ArrayList<>(); }

    /** Cached profile list; empty by default. */
    List<Profile> loadProfilesCache() { return new ArrayList<>(); }

    /**
     * In the base class the profile is always 1 and setProfile ignores its argument; profile
     * numbers start at 1, as the cache keys do.
     */
    int profile() { return 1; }

    void setProfile(int index) {}

    /**
     * Profile 2 maps to "cw_cache_2".
     */
    private static String cwKey(int pi) { return "cw_cache_" + pi; }

    /** Drops the cached lists of all profiles. */
    void clearCache(SharedPreferences.Editor edit) {
        // Clears the unsuffixed "cw_cache" key and profiles 1 to MAX_CACHED_PROFILES only; nothing
        // is written until the caller applies or commits the editor.
        edit.remove("cw_cache");
        for (int i = 1; i <= MAX_CACHED_PROFILES; i++) edit.remove(cwKey(i));
    }

    // -- Offline cache ------------------------------------------------------
    //
    // The last continue-watching list is kept in prefs per profile.

    static final int MAX_CACHED_PROFILES = 6;

    /**
     * Each field matches a short JSON key used by saveCache and loadCache, such as position and
     * "pos".
     */
    static final class Item {
        String contentId;      // may carry a "tmdb:" prefix and an episode suffix
        String type;           // movie | series
        String videoId;
        String title;
        String poster;
        /**
         * -1 means no season or episode is set, which is also the default loadCache uses.
         */
        int season = -1;
        int episode = -1;
        long position;         // resume position
        long duration;
        long lastWatched;
        boolean upNext;        // "Up Next" card, not an in-progress item

        /**
         * Returns 0 when the duration is unknown; 1800 of 3600 gives 0.5. The result is not
         * clamped, so a position past the duration gives more than 1.
         */
        double fraction() { return duration > 0 ? (double) position / duration : 0; }

        boolean isSeries() { return "series".equals(type); }

        /** Id of the underlying title, without any ":"-separated suffix. */
        String baseId() {
            // The "tmdb:" prefix is handled first because its own colon would otherwise end the
            // id: "tmdb:603:1:2" gives "tmdb:603", "tt0133093:1:2" gives "tt0133093", and "abc" is
            // returned unchanged. contentId must not be null.
            if (contentId.startsWith("tmdb:")) {
                String rest = contentId.substring(5);
                int colon = rest.indexOf(':');
                return "tmdb:" + (colon >= 0 ? rest.substring(0, colon) : rest);
            }
            int colon = contentId.indexOf(':');
            return colon >= 0 ? contentId.substring(0, colon) : contentId;
        }
    }

    // -- Remote popup: library browsing and deep links ---------------------

    /** Whether the given package belongs to this service. */
    abstract boolean ownsPackage(String packageName);

    /** Deep links that open the item, in the order to try. */
    abstract List<String> deepLinks(Item it);

    /** Package of the service's default app. */
    abstract String defaultPackage();

    /** Continue-watching list for a profile. */
    abstract List<Item> continueWatching(int profile, int limit) throws Exception;

    // -- Shared ------------------------------------------------------------

    static final class HttpException extends Exception { final int code;
        /**
         * The message keeps at most 200 characters of the body, while code holds the status for
         * callers to check.
         */
        HttpException(int code, String body) {
            super("HTTP " + code + ": " + (body.length() > 200 ? body.substring(0, 200) : body));
            this.code = code;
        }
    }

    /**
     * Waits up to 8 s to connect and 10 s to read. Any status other than 200, including other 2xx
     * codes, throws HttpException with an empty body. The connection is disconnected on both the
     * success and failure paths.
     */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != 200) throw new HttpException(code, "");
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String read(InputStream stream) throws Exception {
        // Reads the whole stream as UTF-8 and closes it.
        try (InputStream in = stream) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The whole body is held in memory; the loop stops when read returns -1 at end of
            // stream.
            byte[] tmp = new byte[8192]; int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // -- Sign-in -------------------------------------------------------------
    //
    // QR sign-in: start a login, then poll it until it completes or expires.

    abstract String name();

    /** Whether an account is linked. */
    abstract boolean isSignedIn();

    /** Settings key for this service's popup switch. */
    abstract String popupPrefKey();

    abstract void signOut();

    static final class QrLogin {
        String userCode;
        String verificationUrl;
        String qrUrl;
        String deviceCode;
        String nonce;
        long intervalMs;
        /**
         * expiresAt is compared with System.currentTimeMillis, so it is a wall-clock time in epoch
         * milliseconds.
         */
        long expiresAt;

        /**
         * The login counts as expired from the exact millisecond expiresAt is reached.
         */
        boolean expired() { return System.currentTimeMillis() >= expiresAt; }
    }

    /** Starts a QR sign-in for the given device name. */
    abstract QrLogin startQrLogin(String deviceName) throws Exception;

    /** One polling round: true once the sign-in has completed. */
    abstract boolean pollQrLogin(QrLogin login) throws Exception;

    static final class QrExpiredException extends Exception {
        QrExpiredException(String code) { super("QR login " + code); }
    }

    static final class NotSignedInException extends Exception {
        NotSignedInException(String service) { super("Not signed in to " + service); }
    }

    static final class Profile {
        int index;
        String name;
    }

    /** Cached list of a profile. Empty/corrupt → null. */
    List<Item> loadCache(int pi) {
        // A missing key and a parse failure both give null, while a saved empty list gives an
        // empty list, so null means "no usable cache".
        String json = prefs.getString(cwKey(pi), "");
        if (json.isEmpty()) return null;
        try {
            JSONArray arr = new JSONArray(json);
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                Item it = new Item();
                // getString throws when "id" is missing, so one bad entry makes the whole cache
                // null instead of returning a partial list.
                it.contentId = j.getString("id");
                it.type = j.optString("type", "movie");
                // Missing optional keys fall back to defaults: the video id to the content id,
                // text to "", numbers to 0, season and episode to -1.
                it.videoId = j.optString("video", it.contentId);
                it.title = j.optString("title", "");
                it.poster = j.optString("poster", "");
                it.season = j.optInt("s", -1);
                it.episode = j.optInt("e", -1);
                it.position = j.optLong("pos");
                it.duration = j.optLong("dur");
                it.lastWatched = j.optLong("at");
                it.upNext = j.optBoolean("next", false);
                items.add(it);
            }
            return items;
        } catch (Exception e) { return null; }
    }

    /** Writes a profile's cached list. */
    void saveCache(int pi, List<Item> items) {
        // Any JSON error is swallowed, and the previous cache is then left unchanged. A null field
        // is stored as an absent key, and loadCache later reads it back as its default.
        try {
            JSONArray arr = new JSONArray();
            for (Item it : items) {
                arr.put(new JSONObject()
                        .put("id", it.contentId).put("type", it.type).put("video", it.videoId)
                        .put("title", it.title).put("poster", it.poster)
                        .put("s", it.season).put("e", it.episode)
                        .put("pos", it.position).put("dur", it.duration).put("at", it.lastWatched)
                        .put("next", it.upNext));
            }
            // apply writes in the background; the new list is visible in memory at once.
            prefs.edit().putString(cwKey(pi), arr.toString()).apply();
        } catch (Exception ignored) {}
    }
}
