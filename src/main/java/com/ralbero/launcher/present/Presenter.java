/*
 * Presentation mode: a small HTTP admin server (plain sockets) where a browser pairs with the PIN
 * shown on the TV and then edits the playlist, uploads media and reads the status, and a
 * full-screen player of the enabled slides. Settings, the playlist and the media list live in the
 * "presentation" preferences, the media files under files/presentation.
 */
package com.ralbero.launcher.present;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralbero.launcher.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Everything here is static, so one admin server, one pairing and one link to the running player
 * exist per process; the private constructor keeps the class from being instantiated.
 */
public final class Presenter {
    private Presenter() {
    }

    /**
     * Used by port(c) when no "port" preference is stored.
     */
    static final int DEFAULT_PORT = 8090;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; handle answers 413 to a larger declared Content-Length
     * before reading any body byte, because the whole body is buffered in one array.
     */
    private static final int MAX_BODY = 64 * 1024 * 1024;

    /**
     * Non-null only while the admin socket is bound; ensureRunning sets and clears it under the
     * class lock, together with pairing.
     */
    private static ServerSocket server;
    /**
     * Created when the server starts and cleared when it stops; route copies it under the class
     * lock, so one request works with a single value even if the server stops meanwhile.
     */
    private static Pairing pairing;
    /** What the player shows now; the player writes it, the server reads it. */
    static final Model.Status STATUS = new Model.Status();
    /** Set by the running player: steps it by the given number of slides. */
    static volatile java.util.function.IntConsumer stepper;
    /** Set by the running player: reloads the playlist and starts it from the first slide. */
    static volatile Runnable reloader;

    /**
     * The same file holds enabled, start_on_boot, home_card, port, playlist_name, slides and
     * media.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("presentation", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    public static void setEnabled(Context c, boolean on) {
        // commit writes the flag before returning; ensureRunning then reads it back and starts or
        // stops the server to match.
        prefs(c).edit().putBoolean("enabled", on).commit();
        ensureRunning(c);
    }

    public static boolean startOnBoot(Context c) {
        return prefs(c).getBoolean("start_on_boot", false);
    }

    public static void setStartOnBoot(Context c, boolean on) {
        prefs(c).edit().putBoolean("start_on_boot", on).apply();
    }

    /** Whether the home's dock shows the presentation card. */
    public static boolean homeCard(Context c) {
        return prefs(c).getBoolean("home_card", false);
    }

    public static void setHomeCard(Context c, boolean on) {
        prefs(c).edit().putBoolean("home_card", on).apply();
    }

    /** Whether the playlist holds a slide that the player shows. */
    public static boolean hasSlides(Context c) {
        // Parses the whole stored playlist on every call; there is no cache.
        return !enabledSlides(c).isEmpty();
    }

    public static int port(Context c) {
        return prefs(c).getInt("port", DEFAULT_PORT);
    }

    /** This device's first site-local IPv4 address, for the pairing note; loopback when none. */
    public static String address() {
        // Walks interfaces and addresses in enumeration order and returns the first IPv4 address
        // in a private range such as 192.168.x.x; IPv6 and public addresses are skipped.
        try {
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
            // No interfaces to read.
        }
        // Also reached when enumeration throws.
        return "127.0.0.1";
    }

    /** The admin server runs exactly while presentation mode is on; safe to call again. */
    public static synchronized void ensureRunning(Context c) {
        // The application context is what the accept thread keeps, so no Activity is held by it.
        Context app = c.getApplicationContext();
        // Only two cases act: on and not running starts the server, off and running stops it; on
        // and running or off and stopped leave everything as is.
        if (enabled(app) && server == null) {
            try {
                // Binds every IPv4 interface so other devices on the network can reach it, with up
                // to 16 pending connections queued.
                server = new ServerSocket(port(app), 16, InetAddress.getByName("0.0.0.0"));
            } catch (IOException e) {
                // When binding fails, for example because the port is taken, server stays null and
                // no pairing is made, so a later call tries again.
                return;
            }
            pairing = new Pairing(app);
            // The thread gets this socket, not the field, so it keeps serving it even after the
            // field is cleared.
            ServerSocket s = server;
            Thread t = new Thread(() -> accept(app, s), "presentation-admin");
            // A daemon thread does not keep the process alive.
            t.setDaemon(true);
            t.start();
        } else if (!enabled(app) && server != null) {
            try {
                // Closing makes the blocked accept() throw; the loop then sees isClosed and the
                // thread ends.
                server.close();
            } catch (IOException ignored) {
                // Closing anyway.
            }
            server = null;
            pairing = null;
        }
    }

    /** The PIN a browser pairs with while the server runs, else null. */
    public static synchronized String pin() {
        // Synchronized so it sees pairing as ensureRunning last left it.
        return pairing != null ? pairing.pin : null;
    }

    /** Whether some browser holds a token. */
    public static boolean paired(Context c) {
        // Reads the separate "present_pairing" file; any non-empty "admin_tokens" string counts as
        // paired, whether or not the server runs.
        return !c.getSharedPreferences("present_pairing", Context.MODE_PRIVATE).getString("admin_tokens", "").isEmpty();
    }

    /** Starts the player. */
    public static void open(Context c) {
        // NEW_TASK because c may be a service or application context rather than an Activity.
        c.startActivity(new Intent(c, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // --- Stored playlist and media ---------------------------------------------------------------

    static String playlistName(Context c) {
        return prefs(c).getString("playlist_name", "Playlist");
    }

    static List<Model.Slide> slides(Context c) {
        // Read from preferences on each call, so it reflects the last successful PUT
        // /api/playlist.
        return Model.slidesFromJson(prefs(c).getString("slides", ""));
    }

    /** The slides the player shows, in order. */
    static List<Model.Slide> enabledSlides(Context c) {
        List<Model.Slide> out = new ArrayList<>();
        // Keeps the stored order; disabled slides are skipped.
        for (Model.Slide s : slides(c)) if (s.enabled) out.add(s);
        return out;
    }

    static File mediaDir(Context c) {
        File d = new File(c.getFilesDir(), "presentation");
        // Creates the folder on first use so uploads can write into it.
        d.mkdirs();
        return d;
    }

    static List<Model.Media> media(Context c) {
        List<Model.Media> out = new ArrayList<>();
        try {
            // An entry without id or fileName throws; the catch then returns the entries parsed
            // before it, and a missing list parses as "[]", giving an empty list.
            JSONArray a = new JSONArray(prefs(c).getString("media", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Model.Media m = new Model.Media();
                m.id = o.getString("id");
                m.fileName = o.getString("fileName");
                // displayName falls back to fileName, mimeType to empty, sizeBytes and createdAt
                // to 0.
                m.displayName = o.optString("displayName", m.fileName);
                m.mimeType = o.optString("mimeType", "");
                m.sizeBytes = o.optLong("sizeBytes");
                m.createdAt = o.optLong("createdAt");
                out.add(m);
            }
        } catch (Exception ignored) {
            // A broken list reads as empty.
        }
        return out;
    }

    static Model.Media mediaById(Context c, String id) {
        // Linear scan over a freshly parsed list; null when no id matches.
        for (Model.Media m : media(c)) if (m.id.equals(id)) return m;
        return null;
    }

    private static void saveMedia(Context c, List<Model.Media> list) throws Exception {
        JSONArray a = new JSONArray();
        for (Model.Media m : list) a.put(m.toJson());
        // commit so the list is written before the reply is sent.
        prefs(c).edit().putString("media", a.toString()).commit();
    }

    // --- The admin server ------------------------------------------------------------------------

    private static void accept(Context c, ServerSocket s) {
        // Requests are served one at a time on this thread, so a slow client delays the next one,
        // up to the read timeout.
        while (!s.isClosed()) {
            // The socket is closed after each request, which is why every reply says Connection:
            // close.
            try (Socket socket = s.accept()) {
                // A read stalled for 15,000 ms throws SocketTimeoutException, which the catch
                // below swallows.
                socket.setSoTimeout(15_000);
                handle(c, socket.getInputStream(), socket.getOutputStream());
            } catch (Exception ignored) {
                // One broken request does not stop the server.
            }
        }
    }

    /** One request: the line, headers and body, answered on out. */
    private static void handle(Context c, InputStream in, OutputStream out) throws Exception {
        String requestLine = readLine(in);
        if (requestLine == null) return;
        // "GET /api/status HTTP/1.1" gives method GET and path /api/status; a query string stays
        // in the path, so "/api/status?x=1" matches no route and gets 404.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return;
        String method = parts[0];
        String path = parts[1];
        Map<String, String> headers = new HashMap<>();
        // Headers end at the first empty line; names are lowercased so lookups match any case, a
        // line with no colon or a leading colon is dropped, and a repeated name keeps its last
        // value.
        for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        // No Content-Length means no body; a non-numeric value throws, and the connection closes
        // with no reply.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (length > MAX_BODY) {
            send(out, 413, "text/plain", "too large".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = new byte[length];
        // read may return fewer bytes than asked, hence the loop; at end of stream it stops and
        // the rest of body stays zero.
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }
        Reply r = route(c, method, path, headers, body);
        send(out, r.code, r.type, r.body);
    }

    /**
     * One response as status, content type and bytes, written out by send.
     */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        /**
         * Uses toString, so a JSONObject or JSONArray both serialize.
         */
        static Reply json(int code, Object o) {
            return new Reply(code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Reply error(int code, String message) throws Exception {
        return Reply.json(code, new JSONObject().put("error", message));
    }

    static Reply route(Context c, String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        // The page and stylesheet are answered before the token check so an unpaired browser can
        // load the pairing form.
        if (method.equals("GET") && (path.equals("/") || path.equals("/index.html"))) {
            return new Reply(200, "text/html; charset=utf-8", page(c).getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("GET") && path.equals("/style.css")) {
            return new Reply(200, "text/css; charset=utf-8",
                    LegacyCss.unwrapCascadeLayers(asset(c, "present/style.css")).getBytes(StandardCharsets.UTF_8));
        }
        Pairing p;
        // Copied under the class lock that ensureRunning also holds when it replaces the field.
        synchronized (Presenter.class) {
            p = pairing;
        }
        if (method.equals("POST") && path.equals("/api/pair")) {
            // With no pairing, or when pair returns null, the answer is 403; a body that is not
            // JSON throws and the client gets no reply.
            String token = p == null ? null : p.pair(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("pin"));
            return token == null ? error(403, "wrong PIN") : Reply.json(200, new JSONObject().put("token", token));
        }
        String auth = headers.getOrDefault("authorization", "");
        // The token is what follows "Bearer " (7 characters); any other Authorization value passes
        // null to valid, and every route below needs valid to accept it.
        if (p == null || !p.valid(auth.startsWith("Bearer ") ? auth.substring(7).trim() : null)) {
            return error(401, "pair first");
        }
        if (path.equals("/api/playlist") && method.equals("GET")) {
            return Reply.json(200, new JSONObject().put("name", playlistName(c))
                    .put("slides", new JSONArray(Model.slidesToJson(slides(c)))));
        }
        if (path.equals("/api/playlist") && method.equals("PUT")) {
            JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
            List<Model.Slide> slides;
            try {
                // Any IllegalArgumentException from Model.slidesFromRequest is reported as the
                // single "type required" message.
                slides = Model.slidesFromRequest(o);
            } catch (IllegalArgumentException e) {
                return Reply.json(400, new JSONObject().put("errors",
                        new JSONArray().put(c.getString(R.string.presentation_type_required))));
            }
            String name = o.optString("name", "");
            // Model.validate's messages are extended by one per slide whose media id is not in the
            // stored list, worded for video or image by the slide type.
            List<String> errors = Model.validate(c, false, name, slides);
            for (Model.Slide s : slides) {
                if (s.mediaId != null && mediaById(c, s.mediaId) == null) {
                    errors.add(c.getString(Model.VIDEO.equals(s.type) ? R.string.presentation_video_missing_media
                            : R.string.presentation_image_missing_media));
                }
            }
            if (!errors.isEmpty()) return Reply.json(400, new JSONObject().put("errors", new JSONArray(errors)));
            // The name is stored trimmed and the slides normalized, and commit finishes before the
            // reloader runs so the player reads the new list.
            prefs(c).edit().putString("playlist_name", name.trim())
                    .putString("slides", Model.slidesToJson(Model.normalized(slides))).commit();
            // Read once from the volatile field so the null check and the call use the same
            // player.
            Runnable reload = reloader;
            if (reload != null) reload.run();
            return Reply.json(200, new JSONObject().put("ok", true));
        }
        if (path.equals("/api/media") && method.equals("GET")) {
            JSONArray a = new JSONArray();
            // Each stored entry plus a "kind" field from m.kind().
            for (Model.Media m : media(c)) a.put(m.toJson().put("kind", m.kind()));
            return Reply.json(200, new JSONObject().put("media", a));
        }
        if (path.equals("/api/media") && method.equals("POST")) {
            return upload(c, headers.getOrDefault("content-type", ""), body);
        }
        if (path.startsWith("/api/media/") && method.equals("DELETE")) {
            // "/api/media/abc" gives the id "abc".
            String id = path.substring("/api/media/".length());
            List<Model.Media> list = media(c);
            // Looked up first so its fileName is known; the list is saved before the file is
            // deleted.
            Model.Media gone = mediaById(c, id);
            if (gone == null) return error(404, "no such media");
            list.removeIf(m -> m.id.equals(id));
            saveMedia(c, list);
            new File(mediaDir(c), gone.fileName).delete();
            return Reply.json(200, new JSONObject().put("ok", true));
        }
        if (path.equals("/api/status") && method.equals("GET")) {
            Model.Status s;
            // Copied under STATUS's own lock, which the player also writes under; the copy is
            // serialized outside it.
            synchronized (STATUS) {
                s = STATUS.copy();
            }
            return Reply.json(200, s.toJson());
        }
        if ((path.equals("/api/next") || path.equals("/api/previous")) && method.equals("POST")) {
            java.util.function.IntConsumer step = stepper;
            // 409 when no player has set stepper.
            if (step == null) return error(409, c.getString(R.string.text_presentation_isn_t_on_screen_start_it_fr));
            // A path ending in "next" steps +1, "/api/previous" steps -1.
            step.accept(path.endsWith("next") ? 1 : -1);
            return Reply.json(200, new JSONObject().put("ok", true));
        }
        return error(404, "not found");
    }

    /** Stores the multipart field "file" when it is an image or a video. */
    private static Reply upload(Context c, String contentType, byte[] body) throws Exception {
        // "multipart/form-data; boundary=XyZ" gives the boundary bytes "--XyZ"; quotes around the
        // value are removed.
        int b = contentType.indexOf("boundary=");
        if (b < 0) return error(400, c.getString(R.string.text_upload_form_field_named_file_is_required));
        // ISO-8859-1 turns each character into one byte, so the boundary matches the raw body
        // bytes.
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        // Each part lies between one boundary and the next; the scan moves part by part and stops
        // at the first part that is stored.
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A header end that is missing or past the next boundary ends the scan, which then
            // answers "field named file is required".
            if (headerEnd < 0 || headerEnd > next) break;
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String fileName = between(head, "filename=\"", "\"");
            // Only a part whose header contains name="file" and a non-empty filename is stored.
            if (head.contains("name=\"file\"") && fileName != null && !fileName.isEmpty()) {
                Model.Media m = new Model.Media();
                m.id = UUID.randomUUID().toString();
                m.displayName = fileName;
                String type = between(head, "Content-Type:", "\r\n");
                m.mimeType = type == null ? "" : type.trim();
                // The stored name is the new random id plus Model.extension of the uploaded name;
                // the uploaded name itself is kept only as displayName.
                m.fileName = m.id + "." + Model.extension(fileName);
                // An empty kind rejects the part before anything is written.
                if (m.kind().isEmpty()) {
                    return error(400, c.getString(R.string.presentation_web_only_images_and_videos_can_be_uploaded_7cf8003d));
                }
                int dataStart = headerEnd + 4;
                // The two bytes before the next boundary are the CRLF that ends the data: for
                // "AB\r\n--XyZ" dataEnd stops before "\r", so "AB" is written.
                int dataEnd = next - 2;
                try (FileOutputStream f = new FileOutputStream(new File(mediaDir(c), m.fileName))) {
                    f.write(body, dataStart, dataEnd - dataStart);
                }
                m.sizeBytes = dataEnd - dataStart;
                m.createdAt = System.currentTimeMillis();
                List<Model.Media> list = media(c);
                list.add(m);
                saveMedia(c, list);
                return Reply.json(200, m.toJson().put("kind", m.kind()));
            }
            start = next;
        }
        return error(400, c.getString(R.string.text_upload_form_field_named_file_is_required));
    }

    /**
     * Text after from up to to, the rest of s when to is absent, or null when from is absent:
     * between("filename=\"a.png\"", "filename=\"", "\"") is "a.png".
     */
    private static String between(String s, String from, String to) {
        int a = s.indexOf(from);
        if (a < 0) return null;
        int z = s.indexOf(to, a + from.length());
        return z < 0 ? s.substring(a + from.length()) : s.substring(a + from.length(), z);
    }

    /**
     * Plain search for the first occurrence at or after from; -1 when none.
     */
    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The admin page with its texts (presentation_web_keys / _values) put in as JSON. */
    private static String page(Context c) throws Exception {
        String[] keys = c.getResources().getStringArray(R.array.presentation_web_keys);
        String[] values = c.getResources().getStringArray(R.array.presentation_web_values);
        JSONObject texts = new JSONObject();
        // Keys and values are paired by index; extra entries in the longer array are dropped.
        for (int i = 0; i < Math.min(keys.length, values.length); i++) texts.put(keys[i], values[i]);
        return asset(c, "present/index.html").replace("/*TEXTS*/{}", texts.toString());
    }

    private static String asset(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            // Decoding after all bytes are read keeps a multibyte character split across chunks
            // intact.
            return buf.toString("UTF-8");
        }
    }

    /**
     * Reads one byte at a time so the body bytes after the headers stay in the stream for handle;
     * each byte becomes one char, and CR is dropped wherever it appears.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int ch; (ch = in.read()) >= 0; ) {
            if (ch == '\n') return sb.toString();
            if (ch != '\r') sb.append((char) ch);
        }
        // null only when the stream ended before any byte was read.
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        // The reason phrase is "OK" for 200 and "Error" for every other code; Content-Length is
        // the body array's length.
        String head = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        // Flushed before accept's try block closes the socket.
        out.flush();
    }
}
