/*
 * The search panel: a query line over the host's glass backdrop, an on-screen letter keyboard with
 * a mic key, and the results of the query, updated as it changes: apps, inputs, suggestions,
 * commands matched by the search_keywords_* words, and "search in <app>" for the enabled search
 * sources, which a sheet turns on and off. Everything it opens goes through its Host.
 */
package com.ralbero.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a full-screen layer in the constructor: the Host's backdrop, a query line, an on-screen
 * key grid and a scrolling results column. Every query change goes through setQuery, which queues
 * one showResults run on the Host handler, and showResults rebuilds all rows from the trimmed,
 * lowercased query. Each row's action calls back into the Host or starts an intent. onVoice and
 * onMicPermission handle the results of the requests that listen makes with REQ_VOICE and REQ_MIC.
 * A sources sheet placed over the layer switches Search sources on and off. Calling release
 * removes a rebuild that is still queued.
 */
final class SearchPanel {

    /** What the panel needs from the screen that shows it. */
    interface Host {
        Handler handler();
        int screenW();
        int screenH();
        float unit();
        /**
         * Either this or its bitmap may be null; the constructor then gives the query line a plain
         * translucent rounded background.
         */
        MainActivity.LiquidGlass.Backdrop glassSource();
        void addBackdrop(FrameLayout root);
        Map<String, MainActivity.AppEntry> apps();
        List<Inputs.Input> inputs();
        List<Suggestions.Item> heroItems();
        void launchApp(View source, MainActivity.AppEntry e);
        void noteLaunched(String pkg);
        void onExternalLaunched();
        void closeSearch();
        void toast(String m);
        void openControlCenter();
        void openWeather();
        void openProfilePicker();
        void openHomeSettings();
        void refreshHome();
    }

    /**
     * Request codes for the recogniser activity and the microphone permission, which the results
     * handed to onVoice and onMicPermission answer.
     */
    static final int REQ_VOICE = 7301;
    static final int REQ_MIC = 7302;
    /**
     * 36 characters at 12 per row fill three rows, and the space, backspace, mic and sources keys
     * join the third row, which ends up with 16 keys.
     */
    private static final String KEYS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Row colours for a search source that is on (ON) or off (OFF).
     */
    private static final int ON = 0xFF2E7D32;
    private static final int OFF = 0xFF424242;

    final FrameLayout layer;
    final TextView mic;
    private final Activity a;
    private final Host host;
    private final float u;
    private final TextView queryView;
    private final LinearLayout results;
    /**
     * Every key in creation order, so firstKey gives the "a" key.
     */
    private final List<TextView> keys = new ArrayList<>();
    /**
     * Non-null only while the sheet is shown; dispatch checks it to send Back to the sheet and to
     * stop typed letters.
     */
    private LinearLayout sourcesSheet;
    private String query = "";
    /**
     * One fixed Runnable so that removeCallbacks in setQuery and release can find the queued run.
     */
    private final Runnable update = this::showResults;

    SearchPanel(Activity a, Host host) {
        this.a = a;
        this.host = host;
        this.u = host.unit();
        layer = new FrameLayout(a);
        host.addBackdrop(layer);
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = px(48);
        column.setPadding(pad, px(36), pad, px(24));
        layer.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        queryView = text("", 28);
        queryView.setPadding(px(20), px(12), px(20), px(12));
        queryView.setHint(I18n.resourceString(a, R.string.search_hint_click_to_type));
        queryView.setHintTextColor(0x99FFFFFF);
        Bitmap glass = host.glassSource() != null ? host.glassSource().get() : null;
        if (glass != null) {
            BitmapDrawable bar = new BitmapDrawable(a.getResources(), glass);
            // 220 of 255 lets a little of what lies behind show through the glass bar.
            bar.setAlpha(220);
            queryView.setBackground(bar);
        } else {
            queryView.setBackground(round(0x33FFFFFF));
        }
        column.addView(queryView);

        LinearLayout keyboard = new LinearLayout(a);
        keyboard.setOrientation(LinearLayout.VERTICAL);
        keyboard.setPadding(0, px(12), 0, px(12));
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            // A new row starts at 0, 12 and 24, and i = 0 creates one at once, so row is never
            // null when a key is added.
            if (i % 12 == 0) {
                row = new LinearLayout(a);
                keyboard.addView(row);
            }
            String k = String.valueOf(KEYS.charAt(i));
            row.addView(key(k, v -> setQuery(query + k)));
        }
        // After the loop, row is the last letter row, so these four keys follow "9".
        row.addView(key("\u2423", v -> setQuery(query + " ")));
        // Backspace on an empty query leaves it empty rather than calling substring(0, -1).
        row.addView(key("\u232B", v -> setQuery(query.isEmpty() ? "" : query.substring(0, query.length() - 1))));
        mic = key("\uD83C\uDFA4", v -> listen());
        row.addView(mic);
        row.addView(key("\u22EF", v -> showSourcesSheet()));
        column.addView(keyboard);

        results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(results);
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The first run, with an empty query, lists only hero items, or the hint when there are
        // none.
        showResults();
    }

    private int px(float units) {
        // Scales layout units to pixels; with u = 1.5, px(48) is 72.
        return Math.round(units * u);
    }

    private static GradientDrawable round(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The radius is in raw pixels, not scaled by u like the padding and sizes.
        d.setCornerRadius(12);
        return d;
    }

    private TextView text(String s, float size) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        // Sizes go in raw pixels times u, so text scales the same way as px.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * u);
        t.setSingleLine(true);
        return t;
    }

    /** A focusable button: white ring when focused. */
    private TextView button(String s, float size, View.OnClickListener click) {
        TextView t = text(s, size);
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        t.setPadding(px(14), px(8), px(14), px(8));
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = round(0x55FFFFFF);
        focused.setStroke(px(2), 0xFFFFFFFF);
        // The focused state is added before the catch-all empty state, because a StateListDrawable
        // uses the first state that matches; in the other order the ring would never show.
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[]{}, round(0x22FFFFFF));
        t.setBackground(bg);
        t.setOnClickListener(click);
        return t;
    }

    private TextView key(String s, View.OnClickListener click) {
        TextView k = button(s, 22, click);
        k.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(56), px(48));
        lp.setMargins(px(3), px(3), px(3), px(3));
        k.setLayoutParams(lp);
        keys.add(k);
        return k;
    }

    View firstKey() {
        return keys.get(0);
    }

    void setQuery(String q) {
        query = q == null ? "" : q;
        queryView.setText(query);
        // Removing before posting folds quick input into one rebuild: three keys pressed before
        // the handler runs cause a single showResults.
        host.handler().removeCallbacks(update);
        host.handler().post(update);
    }

    String query() {
        return query;
    }

    private void addResult(String label, Runnable action) {
        TextView row = button(label, 20, v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, px(3), 0, px(3));
        results.addView(row, lp);
    }

    private static boolean matches(String label, String q) {
        // Callers pass q already lowercased; Locale.ROOT keeps the case mapping the same in every
        // language.
        return label != null && label.toLowerCase(Locale.ROOT).contains(q);
    }

    /** Apps, inputs, suggestions, commands, then "search in" rows; a hint when there is none. */
    void showResults() {
        results.removeAllViews();
        // "  Net " becomes "net"; a query of only spaces counts as empty, so only hero items can
        // match.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            for (MainActivity.AppEntry e : host.apps().values()) {
                if (matches(e.label, q)) addResult(e.label, () -> host.launchApp(results, e));
            }
            for (Inputs.Input in : host.inputs()) {
                if (matches(in.label, q)) addResult(Inputs.glyph(in) + "  " + in.label, () -> {
                    if (Inputs.open(a, in)) host.onExternalLaunched();
                    else host.toast(I18n.resourceString(a, R.string.message_cannot_switch_input));
                });
            }
        }
        // Hero items appear even with an empty query, and are filtered by title otherwise.
        List<Suggestions.Item> hero = host.heroItems();
        if (hero != null) for (Suggestions.Item it : hero) {
            if (q.isEmpty() || matches(it.title, q)) addResult("\u25B6  " + it.title, () -> {
                if (Suggestions.start(a, it.intent)) host.onExternalLaunched();
            });
        }
        if (!q.isEmpty()) {
            addCommands(q);
            for (Search.AppSearchEntry src : Search.sources(a)) {
                if (src.enabled) addResult("\uD83D\uDD0D  " + I18n.resourceString(a, R.string.search_open_in, src.label), () -> {
                    // The source gets the trimmed query with its own case, not the lowercased q.
                    if (Suggestions.start(a, src.intent(query.trim()))) host.onExternalLaunched();
                });
            }
        }
        // Nothing matched (or nothing could be listed), so the column shows the hint instead of
        // staying blank.
        if (results.getChildCount() == 0) {
            TextView hint = text(I18n.resourceString(a, R.string.search_empty_hint), 18);
            hint.setAlpha(.7f);
            results.addView(hint);
        }
    }

    /** Commands whose keywords (comma-separated in each string) start with the query. */
    private void addCommands(String q) {
        // Each pair is a keyword string resource and a target: a Runnable calling the Host, or a
        // Settings action turned into an intent when the row is picked.
        Object[][] commands = {
                {R.string.search_keywords_control_center, (Runnable) host::openControlCenter},
                {R.string.search_keywords_weather, (Runnable) host::openWeather},
                {R.string.search_keywords_profile, (Runnable) host::openProfilePicker},
                {R.string.search_keywords_home_settings, (Runnable) host::openHomeSettings},
                {R.string.search_keywords_refresh, (Runnable) host::refreshHome},
                {R.string.search_keywords_wifi, Settings.ACTION_WIFI_SETTINGS},
                {R.string.search_keywords_bluetooth, Settings.ACTION_BLUETOOTH_SETTINGS},
                {R.string.search_keywords_display, Settings.ACTION_DISPLAY_SETTINGS},
                {R.string.search_keywords_sound, Settings.ACTION_SOUND_SETTINGS},
                {R.string.search_keywords_storage, Settings.ACTION_INTERNAL_STORAGE_SETTINGS},
                {R.string.search_keywords_date_time, Settings.ACTION_DATE_SETTINGS},
                {R.string.search_keywords_accessibility, Settings.ACTION_ACCESSIBILITY_SETTINGS},
                {R.string.search_keywords_apps, Settings.ACTION_APPLICATION_SETTINGS},
                {R.string.search_keywords_input, Settings.ACTION_INPUT_METHOD_SETTINGS},
                {R.string.search_keywords_screen_saver, Settings.ACTION_DREAM_SETTINGS},
                {R.string.search_keywords_tv_settings, Settings.ACTION_SETTINGS},
        };
        for (Object[] cmd : commands) {
            String[] words = I18n.resourceString(a, (Integer) cmd[0]).split(",");
            boolean hit = false;
            for (String w : words) {
                String word = w.trim().toLowerCase(Locale.ROOT);
                // A match goes either way: a keyword "wifi" matches the query "wi" and the query
                // "wifi settings". Empty pieces, as from ",,", are skipped because any query
                // starts with "".
                hit |= !word.isEmpty() && (word.startsWith(q) || q.startsWith(word));
            }
            if (!hit) continue;
            Object target = cmd[1];
            // The row is labelled with the first keyword of the string, trimmed.
            addResult("\u2699  " + words[0].trim(), () -> {
                if (target instanceof Runnable) {
                    ((Runnable) target).run();
                } else if (Suggestions.start(a, new Intent((String) target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))) {
                    host.onExternalLaunched();
                }
            });
        }
    }

    /** Voice input: asks for the microphone first when it is not granted. */
    void listen() {
        // Without the permission it asks and stops; onMicPermission calls listen again once it is
        // granted.
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        try {
            // With no recogniser installed this throws ActivityNotFoundException, a
            // RuntimeException, and the catch below shows a toast instead.
            a.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, I18n.locale(a).toLanguageTag()), REQ_VOICE);
        } catch (RuntimeException e) {
            host.toast(I18n.resourceString(a, R.string.text_voice_input_isn_t_available_on_this_tv));
        }
    }

    /** The recogniser's first result becomes the query. */
    void onVoice(Intent data) {
        // No data, or an empty result list, as when recognition is cancelled, gives the toast
        // instead of a query.
        ArrayList<String> said = data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (said == null || said.isEmpty()) {
            host.toast(I18n.resourceString(a, R.string.text_didn_t_catch_that_press_the_mic_to_try_a));
        } else {
            setQuery(said.get(0));
        }
    }

    void onMicPermission(boolean granted) {
        if (granted) listen();
        else host.toast(I18n.resourceString(a, R.string.text_voice_input_isn_t_available_on_this_tv));
    }

    /**
     * Back clears one letter, or closes the sheet or the search when there is none; printable keys
     * of a hardware keyboard go to the query.
     */
    boolean dispatch(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up but acts only on up, so one press removes one
            // letter or closes one level.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (sourcesSheet != null) closeSourcesSheet();
                else if (!query.isEmpty()) setQuery(query.substring(0, query.length() - 1));
                else host.closeSearch();
            }
            return true;
        }
        int ch = e.getUnicodeChar();
        // getUnicodeChar is 0 for keys such as the D-pad and negative for dead keys (the
        // combining-accent flag sets the top bit), so both fall through; while the sheet is open,
        // letters are not consumed either.
        if (e.getAction() == KeyEvent.ACTION_DOWN && ch > 0 && !Character.isISOControl(ch)
                && sourcesSheet == null) {
            setQuery(query + (char) ch);
            return true;
        }
        // Keys not handled here return false so that the caller can deal with them.
        return false;
    }

    void hideSoftKeyboard() {
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(layer.getWindowToken(), 0);
    }

    void release() {
        // Drops a queued rebuild so it cannot run on the panel after it is gone.
        host.handler().removeCallbacks(update);
    }

    /** The apps that searches can be sent to, each turned on or off by centre. */
    void showSourcesSheet() {
        // Opening again, as after a reset, first removes the old sheet so only one stays on the
        // layer.
        closeSourcesSheet();
        sourcesSheet = new LinearLayout(a);
        sourcesSheet.setOrientation(LinearLayout.VERTICAL);
        sourcesSheet.setPadding(px(32), px(24), px(32), px(24));
        sourcesSheet.setBackground(round(0xF0202020));
        sourcesSheet.addView(text(I18n.resourceString(a, R.string.search_sources_title), 24));
        TextView sub = text(I18n.resourceString(a, R.string.search_sources_subtitle), 15);
        sub.setAlpha(.7f);
        sourcesSheet.addView(sub);
        for (Search.AppSearchEntry entry : Search.sources(a)) {
            LinearLayout row = new LinearLayout(a);
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setPadding(px(14), px(10), px(14), px(10));
            GradientDrawable bg = round(OFF);
            row.setBackground(bg);
            TextView label = text("", 18);
            row.addView(label);
            styleSource(entry, label, bg);
            Runnable toggle = new SearchSourceToggleRunnable(this, entry, row, label, bg);
            row.setOnClickListener(v -> toggle.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, px(4), 0, px(4));
            sourcesSheet.addView(row, lp);
        }
        sourcesSheet.addView(button(I18n.resourceString(a, R.string.search_reset_defaults), 16, v -> {
            Search.resetDefaults(a);
            // After clearing the stored list, rebuilding the sheet shows every source as on.
            showSourcesSheet();
        }));
        layer.addView(sourcesSheet, new FrameLayout.LayoutParams(px(560), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // Children are title, subtitle, then source rows and the reset button last, so focus goes
        // to the first source row, or to the reset button when there is no source.
        sourcesSheet.getChildAt(Math.min(2, sourcesSheet.getChildCount() - 1)).requestFocus();
    }

    void closeSourcesSheet() {
        if (sourcesSheet != null) layer.removeView(sourcesSheet);
        sourcesSheet = null;
        // The results are rebuilt on close so that sources switched on or off show up, or drop
        // out, as "search in" rows.
        showResults();
    }

    /** Turns one source on or off and restyles its row in the sheet. */
    void toggleSource(Search.AppSearchEntry entry,
            LinearLayout row, TextView label, GradientDrawable bg) {
        // The entry is changed and the choice saved together, so the sheet and later
        // Search.sources calls agree.
        entry.enabled = !entry.enabled;
        Search.setEnabled(a, entry.pkg, entry.enabled);
        // bg is the drawable set on the row, so changing its colour restyles the row; invalidate
        // makes it redraw.
        styleSource(entry, label, bg);
        row.invalidate();
    }

    private static void styleSource(Search.AppSearchEntry entry, TextView label, GradientDrawable bg) {
        // A check mark marks a source that is on and a dash one that is off, next to the colour
        // change.
        label.setText((entry.enabled ? "\u2713  " : "\u2014  ") + entry.label);
        bg.setColor(entry.enabled ? ON : OFF);
    }
}
