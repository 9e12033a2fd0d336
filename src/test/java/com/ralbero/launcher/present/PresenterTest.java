/*
 * Tests the presentation server end to end under Robolectric, over real HTTP with
 * HttpURLConnection. Before each test a free local port is stored in Presenter's prefs and the
 * server is enabled; after each test it is disabled. Helpers build JSON and multipart requests and
 * add a bearer token once pairing has set one. One test pairs, uploads media, saves playlists and
 * steps PlayerActivity while reading /api/status. Another clicks the home card, and the last
 * checks the served page, the CSS and the cascade-layer unwrapping.
 */
package com.ralbero.launcher.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbero.launcher.MainActivity;
import com.ralbero.launcher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Presentation mode as a browser and the TV use it: pairing, media, playlist, player, status. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenterTest {
    /**
     * Application context shared by the prefs, string resources and Presenter calls.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    private String base;
    /**
     * Starts null in each test, so requests go without an Authorization header until the pairing
     * response sets it.
     */
    private String token;

    @Before
    public void turnOn() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port, and closing the probe releases it for the
        // server to bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // commit writes synchronously, so the port is stored before setEnabled runs.
        Presenter.prefs(c).edit().putInt("port", port).commit();
        base = "http://127.0.0.1:" + port;
        Presenter.setEnabled(c, true);
    }

    @After
    public void turnOff() {
        Presenter.setEnabled(c, false);
    }

    /** Status code and body of one request. */
    private Object[] call(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        int code = con.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead;
        // it may be null, which the loop's null check allows for.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new Object[]{code, buf.toString("UTF-8")};
    }

    private Object[] json(String method, String path, Object body) throws Exception {
        // A null body sends no output and no Content-Type.
        return call(method, path, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns "<code> <body>", so callers drop the first four characters (a three-digit code and a
     * space) to reach the JSON.
     */
    private String upload(String name, String type, byte[] data) throws Exception {
        String boundary = "----b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single part named "file": the delimiter is "--" plus the boundary, and the closing one
        // below also ends with "--".
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Object[] r = call("POST", "/api/media", "multipart/form-data; boundary=" + boundary, body.toByteArray());
        return r[0] + " " + r[1];
    }

    /**
     * A 32x18 solid-colour JPEG at quality 90; with the class's native graphics mode, compress
     * writes real image bytes, and the two colours used give two distinct files.
     */
    private static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aPairedBrowserUploadsMediaSavesAPlaylistStepsThePlayerAndRestartsItWithANewPlaylist() throws Exception {
        // A wrong PIN is refused with 403, and a protected call without a token gets 401.
        assertEquals(403, json("POST", "/api/pair", new JSONObject().put("pin", "x"))[0]);
        assertEquals(401, json("GET", "/api/playlist", null)[0]);
        Object[] paired = json("POST", "/api/pair", new JSONObject().put("pin", Presenter.pin()));
        token = new JSONObject((String) paired[1]).getString("token");

        String first = new JSONObject(upload("beach.jpg", "image/jpeg", jpeg(0xFF2060C0)).substring(4)).getString("id");
        String second = new JSONObject(upload("forest.jpg", "image/jpeg", jpeg(0xFF20A040)).substring(4)).getString("id");
        // A text/plain upload is refused with 400, so only the two images are listed.
        assertTrue(upload("notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8)).startsWith("400"));
        assertEquals(2, new JSONObject((String) json("GET", "/api/media", null)[1]).getJSONArray("media").length());

        JSONArray slides = new JSONArray()
                .put(new JSONObject().put("type", "image").put("mediaId", first).put("durationSec", 10))
                .put(new JSONObject().put("type", "image").put("mediaId", second).put("durationSec", 10))
                .put(new JSONObject().put("type", "webpage").put("url", "news.example").put("durationSec", 20));
        // The third slide's URL has no scheme; the error names it by its 1-based position, 3.
        Object[] bad = json("PUT", "/api/playlist", new JSONObject().put("name", "Lobby").put("slides", slides));
        assertEquals(400, bad[0]);
        assertEquals(String.format(c.getString(R.string.presentation_invalid_url), 3),
                new JSONObject((String) bad[1]).getJSONArray("errors").getString(0));
        // Port 1 gives a well-formed http URL; the test never loads it.
        slides.getJSONObject(2).put("url", "http://127.0.0.1:1/news");
        assertEquals(200, json("PUT", "/api/playlist", new JSONObject().put("name", "Lobby").put("slides", slides))[0]);

        // Starting the player is what moves the status to playing at slide 0.
        Robolectric.buildActivity(PlayerActivity.class).setup();
        JSONObject status = new JSONObject((String) json("GET", "/api/status", null)[1]);
        assertEquals("playing", status.getString("state"));
        assertEquals(0, status.getInt("slideIndex"));
        assertEquals("beach.jpg", status.getString("mediaName"));
        // The request runs on its own thread and is joined; idling the main looper afterwards runs
        // whatever the server posted to it, so the status then shows slide 1 of 3.
        Thread next = new Thread(() -> {
            try {
                json("POST", "/api/next", null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        next.start();
        next.join();
        shadowOf(Looper.getMainLooper()).idle();
        status = new JSONObject((String) json("GET", "/api/status", null)[1]);
        assertEquals(1, status.getInt("slideIndex"));
        assertEquals("forest.jpg", status.getString("mediaName"));
        assertEquals(3, status.getInt("slideCount"));

        // Reversed order with forest first, so a restart at index 0 is told apart from simply
        // continuing.
        JSONArray evening = new JSONArray().put(slides.get(1)).put(slides.get(0));
        assertEquals(200, json("PUT", "/api/playlist", new JSONObject().put("name", "Evening").put("slides", evening))[0]);
        shadowOf(Looper.getMainLooper()).idle();
        status = new JSONObject((String) json("GET", "/api/status", null)[1]);
        assertEquals("Evening", status.getString("playlistName"));
        assertEquals(2, status.getInt("slideCount"));
        assertEquals(0, status.getInt("slideIndex"));
        assertEquals("forest.jpg", status.getString("mediaName"));
    }

    /** The first view under v whose text is text. */
    private static View find(View v, String text) {
        // Depth-first, in child order; a TextView matches when its text contains the given string.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void thePresentationCardOnTheHomeOpensThePlayerOrSaysWhyItCannot() {
        // Turns the card on so MainActivity shows it.
        Presenter.setHomeCard(c, true);
        Activity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Drains any activity started during setup, so the later check sees only the card's
        // launch.
        shadowOf(home).getNextStartedActivity();
        View card = find(home.getWindow().getDecorView(), c.getString(R.string.text_presentation_mode));
        card.performClick();
        // With no slides saved, the click shows a toast instead of starting the player.
        assertEquals(c.getString(R.string.text_nothing_to_present_yet), ShadowToast.getTextOfLatestToast());
        // Writes one webpage slide straight into prefs, bypassing HTTP.
        Presenter.prefs(c).edit().putString("slides", "[{\"type\":\"webpage\",\"url\":\"http://127.0.0.1:1/\"}]").commit();
        card.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Presenter.setEnabled(c, false);
        card.performClick();
        // With the server disabled, the click shows a different toast.
        assertEquals(c.getString(R.string.text_turn_on_presentation_mode_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageCarriesItsTextsAndItsCssHasNoCascadeLayers() throws Exception {
        String page = (String) json("GET", "/", null)[1];
        // The page embeds its texts as JSON; the pinPrompt value is expected to be item 1 of
        // presentation_web_values.
        assertTrue(page.contains("\"pinPrompt\":\"" + c.getResources().getStringArray(R.array.presentation_web_values)[1]));
        String css = (String) json("GET", "/style.css", null)[1];
        assertFalse(css.contains("@layer"));
        assertTrue(css.contains("body {"));
        // The "@layer base { ... }" wrapper is removed and its body " p{} " kept, while "@layer"
        // inside the leading comment is left alone.
        assertEquals("/* the @layer below */  p{}  a{}",
                LegacyCss.unwrapCascadeLayers("/* the @layer below */ @layer base { p{} } a{}"));
        Presenter.setEnabled(c, false);
        // Disabling clears the PIN, so pin() returns null.
        assertEquals(null, Presenter.pin());
    }
}
