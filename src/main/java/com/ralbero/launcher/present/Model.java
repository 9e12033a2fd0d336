/*
 * Defines the presentation data: uploaded media, slides of image, video or webpage type, playlists
 * and a playback status, each with its JSON form. Slides parsed from stored JSON or from a request
 * are filled in as they are read: unknown fit modes become contain, a blank id keeps a random
 * UUID, and missing numbers take per-type defaults. validate then checks a parsed list and returns
 * localized messages instead of throwing. sortedByOrder and normalized return new lists ordered by
 * each slide's order field, which is the order every serializer writes. Status is a mutable
 * snapshot that copy duplicates field by field.
 */
package com.ralbero.launcher.present;

import android.content.Context;
import android.content.res.Configuration;

import com.ralbero.launcher.I18n;
import com.ralbero.launcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {
    static final String IMAGE = "image";
    static final String VIDEO = "video";
    static final String WEBPAGE = "webpage";
    static final String CONTAIN = "contain";
    static final String COVER = "cover";
    static final String FILL = "fill";
    static final int DEFAULT_IMAGE_DURATION_SEC = 10;
    /**
     * A video duration of 0 passes validate because video slides are exempt from the duration
     * range check.
     */
    static final int DEFAULT_VIDEO_DURATION_SEC = 0;
    static final int DEFAULT_WEBPAGE_DURATION_SEC = 20;
    /**
     * These scroll defaults also serve as fromJson fallbacks. validate accepts 5 to 1000 px/s for
     * speed and 0 to 300 s for the pause.
     */
    static final int DEFAULT_WEBPAGE_SCROLL_SPEED_PX_PER_SEC = 40;
    static final int DEFAULT_WEBPAGE_SCROLL_PAUSE_SEC = 5;

    private Model() {}

    public static final class Media {
        String id, fileName, displayName, mimeType;
        long sizeBytes;
        long createdAt;

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("fileName", fileName)
                    .put("displayName", displayName)
                    .put("mimeType", mimeType)
                    .put("sizeBytes", sizeBytes)
                    .put("createdAt", createdAt);
        }

        /**
         * The MIME prefix is checked first, then the extension of displayName, or of fileName when
         * displayName is null. An unknown kind returns an empty string. Example: mimeType
         * "application/octet-stream" with displayName "clip.MOV" gives extension "mov", so the
         * result is VIDEO.
         */
        String kind() {
            if (mimeType != null && mimeType.startsWith("image/")) return IMAGE;
            if (mimeType != null && mimeType.startsWith("video/")) return VIDEO;
            String ext = extension(displayName == null ? fileName : displayName);
            switch (ext) {
                case "png": case "jpg": case "jpeg": case "gif": case "webp": return IMAGE;
                case "mp4": case "3gp": case "3gpp": case "webm": case "mkv": case "mov": case "avi":
                case "m4v": return VIDEO;
                default: return "";
            }
        }
    }

    public static final class Slide {
        /**
         * Every new Slide gets a random id. fromJson keeps it when the incoming id is blank.
         */
        String id = UUID.randomUUID().toString();
        String type, mediaId, url;
        int durationSec;
        String fitMode = CONTAIN;
        boolean muted = true, loop = false, webpageAutoScroll = true, enabled = true;
        int webpageScrollSpeedPxPerSec = DEFAULT_WEBPAGE_SCROLL_SPEED_PX_PER_SEC;
        int webpageScrollPauseSec = DEFAULT_WEBPAGE_SCROLL_PAUSE_SEC;
        int order = 0;

        /**
         * A null mediaId or url is written as JSON null so the key is always present. fromJson
         * reads both null and blank values back as null.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("type", type)
                    .put("durationSec", durationSec)
                    .put("mediaId", mediaId == null ? JSONObject.NULL : mediaId)
                    .put("url", url == null ? JSONObject.NULL : url)
                    .put("fitMode", fitMode)
                    .put("muted", muted)
                    .put("loop", loop)
                    .put("webpageAutoScroll", webpageAutoScroll)
                    .put("webpageScrollSpeedPxPerSec", webpageScrollSpeedPxPerSec)
                    .put("webpageScrollPauseSec", webpageScrollPauseSec)
                    .put("enabled", enabled)
                    .put("order", order);
        }

        /**
         * Throws IllegalArgumentException when the type is missing or unknown. The default
         * duration depends on the type: image 10, video 0, webpage 20. Example: {"type":" Video "}
         * becomes "video" with durationSec 0. fallbackOrder applies only when "order" is absent.
         */
        static Slide fromJson(JSONObject o, int fallbackOrder) {
            String type = typeFromWire(o.optString("type"));
            if (type == null) throw new IllegalArgumentException("Slide type is required");
            int defaultDuration = IMAGE.equals(type) ? DEFAULT_IMAGE_DURATION_SEC
                    : VIDEO.equals(type) ? DEFAULT_VIDEO_DURATION_SEC : DEFAULT_WEBPAGE_DURATION_SEC;
            Slide s = new Slide();
            String id = o.optString("id");
            // optString returns "" for a missing key, so an absent id also keeps the generated
            // UUID.
            if (!id.trim().isEmpty()) s.id = id;
            s.type = type;
            s.durationSec = o.optInt("durationSec", defaultDuration);
            s.mediaId = optNullableString(o, "mediaId");
            s.url = optNullableString(o, "url");
            s.fitMode = fitFromWire(o.optString("fitMode"));
            s.muted = o.optBoolean("muted", true);
            s.loop = o.optBoolean("loop", false);
            s.webpageAutoScroll = o.optBoolean("webpageAutoScroll", true);
            s.webpageScrollSpeedPxPerSec = o.optInt("webpageScrollSpeedPxPerSec", DEFAULT_WEBPAGE_SCROLL_SPEED_PX_PER_SEC);
            s.webpageScrollPauseSec = o.optInt("webpageScrollPauseSec", DEFAULT_WEBPAGE_SCROLL_PAUSE_SEC);
            s.enabled = o.optBoolean("enabled", true);
            s.order = o.optInt("order", fallbackOrder);
            return s;
        }
    }

    public static final class Playlist {
        String id, name;
        List<Slide> slides = new ArrayList<>();
        long createdAt, updatedAt;
        boolean active;
        JSONObject toJson() throws JSONException {
            JSONArray array = new JSONArray();
            // Slides are written sorted by order, not in list order.
            for (Slide s : sortedByOrder(slides)) array.put(s.toJson());
            return new JSONObject().put("id", id).put("name", name).put("slides", array)
                    .put("createdAt", createdAt).put("updatedAt", updatedAt).put("active", active);
        }
    }

    /**
     * A JSONException is rethrown unchecked, so callers see IllegalStateException.
     */
    static String slidesToJson(List<Slide> slides) {
        JSONArray array = new JSONArray();
        try {
            for (Slide s : sortedByOrder(slides)) array.put(s.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * Null or blank input gives an empty list. Malformed JSON, a non-object element or an unknown
     * slide type throws IllegalArgumentException. The result is sorted by each slide's order, or
     * by array index where order is absent.
     */
    static List<Slide> slidesFromJson(String json) {
        List<Slide> slides = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return slides;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) slides.add(Slide.fromJson(array.getJSONObject(i), i));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return sortedByOrder(slides);
    }

    /**
     * The array index always overwrites any "order" sent by the client. A non-object entry becomes
     * an empty object, which fromJson rejects as missing a type. A missing "slides" key gives an
     * empty list.
     */
    static List<Slide> slidesFromRequest(JSONObject o) {
        JSONArray array = o.optJSONArray("slides");
        List<Slide> slides = new ArrayList<>();
        if (array == null) return slides;
        for (int i = 0; i < array.length(); i++) {
            Slide s = Slide.fromJson(array.optJSONObject(i) == null ? new JSONObject() : array.optJSONObject(i), i);
            s.order = i;
            slides.add(s);
        }
        return slides;
    }

    /**
     * When russian is false, messages are read through a copy of the context set to Locale.US so
     * that getString resolves the US-locale resources. Slide numbers in messages are 1-based. An
     * empty slide list passes as long as the name is valid.
     */
    static List<String> validate(Context context, boolean russian, String name, List<Slide> slides) {
        if (!russian) {
            Configuration configuration =
                    new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(Locale.US);
            context = context.createConfigurationContext(configuration);
        }
        List<String> errors = new ArrayList<>();
        String cleanName = name == null ? "" : name.trim();
        if (cleanName.isEmpty()) errors.add(message(context, russian, R.string.presentation_name_required));
        // The 80-character limit is checked on the trimmed name.
        if (cleanName.length() > 80) errors.add(message(context, russian, R.string.presentation_name_too_long));
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < slides.size(); i++) {
            Slide s = slides.get(i);
            int n = i + 1;
            // A repeated id is reported at its second and any later occurrence, using that slide's
            // number.
            if (!seen.add(s.id)) errors.add(fmt(context, russian, R.string.presentation_duplicate_id, n));
            // Non-video slides must last from 1 to 86 400 seconds, which is one day.
            if (!VIDEO.equals(s.type) && (s.durationSec < 1 || s.durationSec > 86_400))
                errors.add(fmt(context, russian, R.string.presentation_invalid_duration, n));
            if (s.order < 0) errors.add(fmt(context, russian, R.string.presentation_negative_order, n));
            if (IMAGE.equals(s.type) || VIDEO.equals(s.type)) {
                if (s.mediaId == null || s.mediaId.trim().isEmpty())
                    errors.add(fmt(context, russian, R.string.presentation_media_required, n));
            } else {
                String url = s.url == null ? "" : s.url;
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    errors.add(fmt(context, russian, R.string.presentation_invalid_url, n));
                if (s.webpageScrollSpeedPxPerSec < 5 || s.webpageScrollSpeedPxPerSec > 1000)
                    errors.add(fmt(context, russian, R.string.presentation_invalid_scroll_speed, n));
                if (s.webpageScrollPauseSec < 0 || s.webpageScrollPauseSec > 300)
                    errors.add(fmt(context, russian, R.string.presentation_invalid_wait, n));
            }
        }
        return errors;
    }

    private static String message(Context context, boolean russian, int resId) {
        return russian ? I18n.resourceString(context, resId) : context.getString(resId);
    }

    private static String fmt(Context context, boolean russian, int resId, int number) {
        // Formatting with Locale.US keeps the slide number in ASCII digits whatever the device
        // locale.
        return String.format(Locale.US, message(context, russian, resId), number);
    }

    /**
     * Sorts into a new list, then rewrites order on the original Slide objects to 0..n-1. Example:
     * orders 5, 2, 9 sort to 2, 5, 9 and become 0, 1, 2.
     */
    static List<Slide> normalized(List<Slide> slides) {
        List<Slide> sorted = sortedByOrder(slides);
        for (int i = 0; i < sorted.size(); i++) sorted.get(i).order = i;
        return sorted;
    }

    static List<Slide> sortedByOrder(List<Slide> slides) {
        ArrayList<Slide> s = new ArrayList<>(slides);
        // Collections.sort is stable, so slides with equal order keep their input order.
        // Integer.compare avoids the overflow that subtraction could cause.
        Collections.sort(s, (a, b) -> Integer.compare(a.order, b.order));
        return s;
    }

    /**
     * Trims and lowercases before matching. Any value outside the three types returns null.
     */
    static String typeFromWire(String value) {
        if (value == null) return null;
        value = value.trim().toLowerCase(Locale.US);
        if (IMAGE.equals(value) || VIDEO.equals(value) || WEBPAGE.equals(value)) return value;
        return null;
    }

    static String fitFromWire(String value) {
        if (value == null) value = "";
        value = value.trim().toLowerCase(Locale.US);
        if (COVER.equals(value) || FILL.equals(value)) return value;
        return CONTAIN;
    }

    /**
     * Returns null when the key is missing, JSON null or blank. Otherwise it returns the untrimmed
     * value, with non-string values converted by optString.
     */
    static String optNullableString(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        String value = o.optString(key);
        return value.trim().isEmpty() ? null : value;
    }

    static String extension(String name) {
        if (name == null) return "";
        // Uses the last dot, so "a.tar.gz" gives "gz", while "file." and a name with no dot give
        // "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Turns null into JSONObject.NULL so that put keeps the key with a null value instead of
     * dropping it.
     */
    static Object nul(Object value) { return value == null ? JSONObject.NULL : value; }

    public static final class Status {
        boolean available = true;
        String state = "idle", playlistId, playlistName, slideId, slideType, mediaName, url, error;
        /**
         * slideIndex -1 means no slide is current.
         */
        int slideIndex = -1, slideCount = 0;

        Status copy() {
            Status out = new Status();
            out.available = available;
            out.state = state;
            out.playlistId = playlistId;
            out.playlistName = playlistName;
            out.slideId = slideId;
            out.slideType = slideType;
            out.mediaName = mediaName;
            out.url = url;
            out.error = error;
            out.slideIndex = slideIndex;
            out.slideCount = slideCount;
            return out;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("available", available).put("state", state)
                    .put("playlistId", nul(playlistId)).put("playlistName", nul(playlistName))
                    .put("slideId", nul(slideId)).put("slideIndex", slideIndex)
                    .put("slideCount", slideCount).put("slideType", nul(slideType))
                    .put("mediaName", nul(mediaName))
                    .put("url", nul(url)).put("error", nul(error));
        }
    }
}
