/*
 * Keeps up to three user profiles as a JSON array in the "profiles" preferences, together with the
 * current profile ID and the ask-on-wake flag. Each profile also maps to its own home preferences
 * file and continue file. list is the single read path: it parses the array, supplies a default
 * first profile, repairs missing or duplicate emojis, and writes back when it changed anything, so
 * every caller of list may persist data as a side effect. Mutators read through list, change the
 * returned objects, then save the whole array. avatar draws a profile from its color pair and its
 * emoji or initials.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the user profiles, the current profile and per-profile data, and draws profile avatars.
 */
final class Profiles {
    /**
     * Limit enforced by canAdd and add; list itself does not trim a stored array that holds more.
     */
    static final int MAX = 3;

    // Emojis available as profile pictures; each profile gets a distinct one.
    static final String[] EMOJIS = {
            "\uD83D\uDE00", "\uD83D\uDE0E", "\uD83E\uDD20", "\uD83E\uDD73", "\uD83E\uDD8A",
            "\uD83D\uDC3C", "\uD83D\uDC2F", "\uD83E\uDD81", "\uD83D\uDC38", "\uD83D\uDC35",
            "\uD83D\uDC28", "\uD83E\uDD84", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC3B",
            "\uD83D\uDC30", "\uD83D\uDC7B", "\uD83E\uDD16", "\uD83D\uDC7D", "\uD83C\uDF83"};
    /**
     * Parallel to EMOJIS: the name at index i labels the emoji at index i, so both arrays must
     * keep the same order and length.
     */
    static final int[] EMOJI_NAME_RESOURCES = {
            R.string.profile_emoji_grin, R.string.profile_emoji_cool, R.string.profile_emoji_cowboy,
            R.string.profile_emoji_party, R.string.profile_emoji_fox, R.string.profile_emoji_panda,
            R.string.profile_emoji_tiger, R.string.profile_emoji_lion, R.string.profile_emoji_frog,
            R.string.profile_emoji_monkey, R.string.profile_emoji_koala, R.string.profile_emoji_unicorn,
            R.string.profile_emoji_dog, R.string.profile_emoji_cat, R.string.profile_emoji_bear,
            R.string.profile_emoji_bunny, R.string.profile_emoji_ghost, R.string.profile_emoji_robot,
            R.string.profile_emoji_alien, R.string.profile_emoji_pumpkin};

    /**
     * Each color ID holds a {background, foreground} pair; a profile stores the index into this array.
     */
    static final int[][] COLORS = {
            {-5646091, -14722430},  // sky
            {-476721, -7722415},    // pink
            {-4921150, -14783686},  // mint
            {-596582, -8758777},    // lemon
            {-2898697, -11850087},  // lavender
            {-12376, -7715566},     // peach
            {-2499357, -12960443},  // silver
    };

    /**
     * Parallel to COLORS in the same order, so a profile's color index also selects its name.
     */
    static final int[] COLOR_NAME_RESOURCES = {
            R.string.profile_color_sky, R.string.profile_color_pink, R.string.profile_color_mint,
            R.string.profile_color_lemon, R.string.profile_color_lavender, R.string.profile_color_peach,
            R.string.profile_color_silver};

    private Profiles() {}

    /**
     * String.valueOf turns null into the text "null", so only an empty name takes the empty label.
     * The literal "Manual Setup" gets its own label, and every other name goes through
     * I18n.profileName.
     */
    static String switchLabel(Context c, String profileName) {
        String v = String.valueOf(profileName);
        if (v.isEmpty()) return I18n.resourceString(c, R.string.profile_switch_to_empty);
        if (v.equals("Manual Setup")) return I18n.resourceString(c, R.string.profile_switch_to_manual_setup);
        return I18n.resourceString(c, R.string.profile_switch_to, I18n.profileName(c, v));
    }

    /**
     * Each call re-reads and parses the stored list, which always holds at least one entry.
     */
    static boolean canAdd(Context c) { return list(c).size() < MAX; }

    /** Emojis not taken by any other profile than the given one. */
    static List<String> freeEmojis(Context c, String forId) {
        // The emoji of the profile being edited stays available so it can keep its own; a forId
        // that matches no profile excludes every used emoji.
        Set<String> used = new HashSet<>();
        for (Profile p : list(c))
            if (!p.id.equals(forId)) used.add(p.emoji);
        List<String> out = new ArrayList<>();
        for (String e : EMOJIS) if (!used.contains(e)) out.add(e);
        return out;
    }

    /** The display name of the emoji (translated screen-reader label). */
    static String emojiName(Context c, String emoji) {
        // Unknown emojis, including the empty string, yield an empty name.
        for (int i = 0; i < EMOJIS.length; i++) if (EMOJIS[i].equals(emoji)) return I18n.resourceString(c, EMOJI_NAME_RESOURCES[i]);
        return "";
    }

    /** Color names suitable for the screen-reader label (for the color picker). */
    static String[] colorNames(Context c) {
        String[] all = new String[COLOR_NAME_RESOURCES.length];
        for (int i = 0; i < all.length; i++) all[i] = I18n.resourceString(c, COLOR_NAME_RESOURCES[i]);
        return all;
    }

    static final class Profile {
        String id;      // stable key: p1, p2, p3…
        String name;    // display name
        int color;      // index to COLORS
        String emoji = ""; // the emoji shown as the profile picture ("" = show an initial on a colored background instead)
    }

    /**
     * Shared by all profiles; per-profile data lives in the files named by prefsName and
     * continueFile.
     */
    static SharedPreferences store(Context c) {
        return c.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    static List<Profile> list(Context c) {
        List<Profile> out = new ArrayList<>();
        try {
            // Unparsable data, or an entry missing id or name, stops parsing while keeping the
            // entries read so far; color and emoji default to 0 and empty.
            JSONArray a = new JSONArray(store(c).getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Profile p = new Profile();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.color = o.optInt("color", 0);
                p.emoji = o.optString("emoji", "");
                out.add(p);
            }
        } catch (Exception ignored) { }
        // Guarantees at least one profile; this default has no emoji yet, so the repair below
        // gives it the first one and the list is saved.
        if (out.isEmpty()) {
            Profile p = new Profile();
            p.id = "p1";
            p.name = "Person 1";
            p.color = 0;
            out.add(p);
        }
        // Fix for picture uniqueness: if two profiles ended up with the same emoji,
        // or a profile has none set, a different emoji is assigned to them transparently.
        Set<String> used = new HashSet<>();
        boolean fixed = false;
        for (Profile p : out) {
            if (p.emoji.isEmpty() || used.contains(p.emoji)) {
                // Picks the first emoji that is neither used by an earlier profile nor held by a
                // later one, so later profiles keep their own picture; e.g. if two profiles both
                // hold EMOJIS[0], the first keeps it and the second gets EMOJIS[1] unless a later
                // profile holds that. If every emoji is excluded, the old value stays.
                for (String e : EMOJIS) if (!used.contains(e) && !emojiTakenLater(out, p, e)) {
                    p.emoji = e;
                    fixed = true;
                    break;
                }
            }
            used.add(p.emoji);
        }
        // Writes back after a repair, and also when nothing was stored yet, so the default profile
        // is persisted on first read.
        if (fixed || store(c).getString("list", "").isEmpty()) save(c, out);
        return out;
    }

    /**
     * True when a profile after self in list order already holds e.
     */
    private static boolean emojiTakenLater(List<Profile> all, Profile self, String e) {
        boolean past = false;
        for (Profile p : all) {
            if (p == self) {
                past = true;
                continue;
            }
            if (past && e.equals(p.emoji)) return true;
        }
        return false;
    }

    static void save(Context c, List<Profile> profiles) {
        JSONArray a = new JSONArray();
        try {
            // A JSON error stops adding entries, but whatever was added before it is still saved.
            for (Profile p : profiles) a.put(new JSONObject().put("id", p.id)
                    .put("name", p.name).put("color", p.color).put("emoji", p.emoji));
        } catch (Exception ignored) { }
        // apply writes to disk asynchronously, while later reads in this process see the new value
        // at once.
        store(c).edit().putString("list", a.toString()).apply();
    }

    static Profile current(Context c) {
        // Falls back to the first profile when the stored ID no longer exists, without rewriting
        // "current".
        String id = store(c).getString("current", "p1");
        List<Profile> all = list(c);
        for (Profile p : all) if (p.id.equals(id)) return p;
        return all.get(0);
    }

    static void setCurrent(Context c, String id) {
        store(c).edit().putString("current", id).apply();
    }

    /** Returns the new profile, or null if MAX has been reached. */
    static Profile add(Context c, String name) {
        List<Profile> all = list(c);
        if (all.size() >= MAX) return null;
        // The new ID is one above the highest numeric ID in use.
        int next = 1;
        // IDs are "p" plus a number, and non-numeric suffixes are skipped; e.g. with p1 and p3 the
        // new ID is p4, so an ID below the highest is not reused.
        for (Profile p : all) try {
            next = Math.max(next, Integer.parseInt(p.id.substring(1)) + 1);
        } catch (NumberFormatException ignored) { }
        Profile p = new Profile();
        p.id = "p" + next;
        p.name = name;
        // Color cycles with the profile count: the third profile gets index 2.
        p.color = all.size() % COLORS.length;
        Set<String> used = new HashSet<>();
        for (Profile x : all) used.add(x.emoji);
        // Takes the first unused emoji; since at most two profiles exist at this point and there
        // are twenty emojis, one is always free.
        for (String e : EMOJIS) if (!used.contains(e)) {
            p.emoji = e;
            break;
        }
        all.add(p);
        save(c, all);
        return p;
    }

    static void update(Context c, Profile edited) {
        List<Profile> all = list(c);
        // Copies only name, color and emoji; an ID that matches no profile changes nothing, yet
        // the list is still saved.
        for (Profile p : all) if (p.id.equals(edited.id)) {
            p.name = edited.name;
            p.color = edited.color;
            p.emoji = edited.emoji;
        }
        save(c, all);
    }

    /** Deleting a profile also erases their private data; the last profile cannot be deleted. */
    static void delete(Context c, String id) {
        List<Profile> all = list(c);
        if (all.size() <= 1) return;
        List<Profile> kept = new ArrayList<>();
        for (Profile p : all) if (!p.id.equals(id)) kept.add(p);
        save(c, kept);
        // Clears that profile's preferences file and removes its continue file; for p1 these are
        // the unsuffixed names.
        SharedPreferences.Editor ed = c.getSharedPreferences(prefsName(id), Context.MODE_PRIVATE).edit();
        ed.clear().apply();
        new File(c.getFilesDir(), continueFile(id)).delete();
        // If the deleted profile was the active one, switch to the first remaining profile.
        if (current(c).id.equals(id) || store(c).getString("current", "p1").equals(id)) {
            setCurrent(c, kept.get(0).id);
        }
    }

    /** Whether to ask for the profile when the device wakes. */
    static boolean askOnWake(Context c) {
        return store(c).getBoolean("ask_on_wake", false);
    }

    static void setAskOnWake(Context c, boolean on) {
        store(c).edit().putBoolean("ask_on_wake", on).apply();
    }

    /**
     * p1 uses the plain names and other IDs append their ID, e.g. p2 maps to "home_p2" here and
     * "continue_p2.json" below.
     */
    static String prefsName(String id) {
        return id.equals("p1") ? "home" : "home_" + id;
    }

    static String continueFile(String id) {
        return id.equals("p1") ? "continue.json" : "continue_" + id + ".json";
    }

    /** Home-screen preferences of the current profile. */
    static SharedPreferences homePrefs(Context c) {
        return c.getSharedPreferences(prefsName(current(c).id), Context.MODE_PRIVATE);
    }

    /** Up to two upper-cased initials of the name, or "?" if there are none. */
    static String initials(String name) {
        // Splits on runs of whitespace and takes the first code point of the first two non-empty
        // words, so surrogate-pair characters stay whole; e.g. "ann  lee smith" gives "AL", and an
        // all-space name gives "?".
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (!p.isEmpty()
                && sb.codePointCount(0, sb.length()) < 2) sb.appendCodePoint(p.codePointAt(0));
        return sb.length() == 0 ? "?" : sb.toString().toUpperCase();
    }

    /**
     * Draws the profile picture: a colored circle with the emoji, or with the initials
     * if no emoji is set.
     */
    static Bitmap avatar(Context c, Profile p, int px) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Out-of-range color indexes are clamped to the first or last pair, so a stored value
        // never indexes outside COLORS.
        int[] col = COLORS[Math.max(0, Math.min(COLORS.length - 1, p.color))];
        paint.setColor(col[0]);
        cv.drawCircle(px / 2f, px / 2f, px / 2f, paint);
        paint.setColor(col[1]);
        paint.setTextAlign(Paint.Align.CENTER);
        String text;
        if (!p.emoji.isEmpty()) {
            text = p.emoji;
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(px * 0.56f);
        } else {
            text = initials(p.name);
            paint.setTypeface(Ui.font(c, "semibold"));
            // Two initials get a smaller size than one so they fit inside the circle: 0.38 of px
            // versus 0.46.
            paint.setTextSize(px * (text.codePointCount(0, text.length()) > 1 ? 0.38f : 0.46f));
        }
        // vertical centering
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean centers the glyph
        // box; e.g. with px 100, ascent -40 and descent 10, y = 50 + 15 = 65.
        float y = px / 2f - (fm.ascent + fm.descent) / 2f;
        cv.drawText(text, px / 2f, y, paint);
        return bmp;
    }
}
