/*
 * Picks the app's display language, stores it in the "settings" preferences and caches it in a
 * static field. It then serves everything that depends on that language: locales, localized
 * strings, date text, layout direction and translated profile names. getLang is the single entry
 * point. The first call reads the stored code, falls back to detectSystemLang when the code is
 * missing or unsupported, and may seed the clock preference. Later calls return the cached value
 * until resetCache or setLang. String lookups go through localizedResources, which builds one
 * Resources object per Context and rebuilds it when the language or that Context's configuration
 * changes.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class I18n {

    public static final String LANG_EN = "en";
    public static final String LANG_TR = "tr";
    public static final String LANG_AZ = "az";
    public static final String LANG_DE = "de";
    public static final String LANG_ES = "es";
    public static final String LANG_FR = "fr";
    public static final String LANG_IT = "it";
    public static final String LANG_PL = "pl";
    /**
     * The only code with a region part. detectSystemLang produces it only from a pt language whose
     * country is BR, and localeForLanguage handles it as its own case, separate from plain pt.
     */
    public static final String LANG_PT_BR = "pt-BR";
    public static final String LANG_PT = "pt";
    public static final String LANG_SV = "sv";
    public static final String LANG_VI = "vi";
    public static final String LANG_RU = "ru";
    public static final String LANG_UK = "uk";
    public static final String LANG_HE = "he";
    public static final String LANG_AR = "ar";
    public static final String LANG_HI = "hi";
    public static final String LANG_ZH = "zh";
    public static final String LANG_JA = "ja";
    public static final String LANG_KO = "ko";
    /**
     * The order here is the order of the languageOptions and languageResources results, so index i
     * in either array always refers to LANGUAGE_CODES[i].
     */
    private static final String[] LANGUAGE_CODES = {
            LANG_EN, LANG_TR, LANG_AZ, LANG_DE, LANG_ES, LANG_FR, LANG_IT,
            LANG_PL, LANG_PT_BR, LANG_PT, LANG_SV, LANG_VI, LANG_RU, LANG_UK,
            LANG_HE, LANG_AR, LANG_HI, LANG_ZH, LANG_JA, LANG_KO
    };
    /**
     * Used to reject unknown stored or requested codes. The check is case-sensitive, so only the
     * exact strings above are accepted, e.g. "pt-BR" but not "PT-BR".
     */
    private static final Set<String> SUPPORTED =
            new HashSet<>(Arrays.asList(LANGUAGE_CODES));

    /**
     * Resolved language shared by the whole process; null means the next getLang must resolve it
     * again from preferences or the system.
     */
    private static String cachedLang;

    /**
     * Weak keys let an entry go away once its Context is otherwise unreachable. Every access
     * synchronizes on the map itself, since WeakHashMap is not thread-safe.
     */
    private static final Map<Context, LocalizedResources> RESOURCE_CACHE =
            new WeakHashMap<>();
    /**
     * Pairs a configuration snapshot and a language with the Resources built from them, so
     * localizedResources can tell when those Resources are stale.
     */
    private static final class LocalizedResources {
        final Configuration baseConfiguration;
        final String language;
        final Resources resources;

        LocalizedResources(Configuration baseConfiguration, String language,
                           Resources resources) {
            this.baseConfiguration = baseConfiguration;
            this.language = language;
            this.resources = resources;
        }
    }

    private I18n() {
    }

    /**
     * On API levels below N it reads the single legacy locale field; otherwise it reads the first
     * entry of the LocaleList. Any exception while reading is swallowed. Example: pt with country
     * BR returns pt-BR, de with country AT returns de, and an unsupported language such as nl
     * returns en.
     */
    public static String detectSystemLang(Context context) {
        Locale loc = null;
        try {
            if (context != null && context.getResources() != null
                    && context.getResources().getConfiguration() != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    loc = context.getResources().getConfiguration().locale;
                } else {
                    LocaleList l = context.getResources()
                            .getConfiguration().getLocales();
                    if (l != null && !l.isEmpty()) loc = l.get(0);
                }
            }
        } catch (Throwable ignored) {}
        // Covers a null context, an empty LocaleList or a swallowed exception.
        if (loc == null) loc = Locale.getDefault();
        String code = loc != null ? loc.getLanguage() : LANG_EN;
        if (code == null || code.isEmpty()) return LANG_EN;
        code = code.trim().toLowerCase(Locale.US);
        // Keeps everything before the later of a dash or underscore, so "zh_hans" becomes "zh". A
        // separator at index 0 leaves the code unchanged because cut must be positive.
        int cut = Math.max(code.indexOf('-'), code.indexOf('_'));
        if (cut > 0) code = code.substring(0, cut);
        // Java can report Hebrew under the legacy code iw, so it is normalized to match LANG_HE.
        if ("iw".equals(code)) code = LANG_HE;
        if (LANG_PT.equals(code) && loc != null
                && "BR".equalsIgnoreCase(loc.getCountry())) {
            return LANG_PT_BR;
        }
        return SUPPORTED.contains(code) ? code : LANG_EN;
    }

    /**
     * Only the language cache is cleared. RESOURCE_CACHE needs no reset because localizedResources
     * compares the language on every lookup.
     */
    public static void resetCache() {
        cachedLang = null;
    }

    /**
     * On a cache miss the context must be non-null, because preferences are read from it. A
     * missing or unsupported stored value is replaced by the detected system language and written
     * back, so detection only reruns if the stored value becomes invalid again.
     */
    public static String getLang(Context context) {
        String lang = cachedLang;
        if (lang != null) return lang;
        SharedPreferences p =
                context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        lang = p.getString("lang", null);
        if (lang == null || !SUPPORTED.contains(lang)) {
            lang = detectSystemLang(context);
            p.edit().putString("lang", lang).apply();
            // The clock preference is seeded only when no clock_24h key exists yet, so an existing
            // choice is not overwritten here.
            if (!p.contains("clock_24h")) {
                Scenes.setClock24h(context, isDefault24hForLang(lang));
            }
        }
        cachedLang = lang;
        return lang;
    }

    /**
     * Only en, ar and hi give false. Every other string, including unknown codes, gives true,
     * while null gives false.
     */
    public static boolean isDefault24hForLang(String lang) {
        if (lang == null) return false;
        switch (lang) {
            case LANG_EN:
            case LANG_AR:
            case LANG_HI:
                return false;
            default:
                return true;
        }
    }

    /**
     * Unlike getLang, an invalid code falls back to en rather than to the system language. The
     * clock preference is always overwritten with the language default. The cache is set before
     * the asynchronous apply, so getLang sees the new value at once.
     */
    public static void setLang(Context context, String lang) {
        if (lang == null || !SUPPORTED.contains(lang)) lang = LANG_EN;
        cachedLang = lang;
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("lang", lang).apply();
        Scenes.setClock24h(context, isDefault24hForLang(lang));
    }

    public static boolean isTr(Context context) {
        return LANG_TR.equals(getLang(context));
    }

    public static Locale locale(Context context) {
        return localeForLanguage(getLang(context));
    }

    /**
     * Gives each supported code a full language-region locale. en and any unknown code fall to
     * Locale.US. lang must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    private static Locale localeForLanguage(String lang) {
        switch (lang) {
            case LANG_TR:
                return Locale.forLanguageTag("tr-TR");
            case LANG_AZ:
                return Locale.forLanguageTag("az-AZ");
            case LANG_DE:
                return Locale.forLanguageTag("de-DE");
            case LANG_ES:
                return Locale.forLanguageTag("es-ES");
            case LANG_FR:
                return Locale.forLanguageTag("fr-FR");
            case LANG_IT:
                return Locale.forLanguageTag("it-IT");
            case LANG_PL:
                return Locale.forLanguageTag("pl-PL");
            case LANG_PT_BR:
                return Locale.forLanguageTag("pt-BR");
            case LANG_PT:
                return Locale.forLanguageTag("pt-PT");
            case LANG_SV:
                return Locale.forLanguageTag("sv-SE");
            case LANG_RU:
                return Locale.forLanguageTag("ru-RU");
            case LANG_UK:
                return Locale.forLanguageTag("uk-UA");
            case LANG_HE:
                return Locale.forLanguageTag("he-IL");
            case LANG_AR:
                return Locale.forLanguageTag("ar-SA");
            case LANG_VI:
                return Locale.forLanguageTag("vi-VN");
            case LANG_HI:
                return Locale.forLanguageTag("hi-IN");
            case LANG_ZH:
                return Locale.forLanguageTag("zh-CN");
            case LANG_JA:
                return Locale.forLanguageTag("ja-JP");
            case LANG_KO:
                return Locale.forLanguageTag("ko-KR");
            default:
                return Locale.US;
        }
    }

    /**
     * One language choice: code is the value that setLang accepts, and title and description are
     * read from that language's own resources.
     */
    static final class LanguageOption {
        final String code;
        final String title;
        final String description;

        LanguageOption(String code, String title, String description) {
            this.code = code;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Each entry's text is taken from resources[i], which belongs to LANGUAGE_CODES[i]. So every
     * option is shown in its own language, whatever the current setting is.
     */
    static LanguageOption[] languageOptions(Context context) {
        LanguageOption[] options = new LanguageOption[LANGUAGE_CODES.length];
        Resources[] resources = languageResources(context);
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            options[i] = new LanguageOption(
                    LANGUAGE_CODES[i],
                    resources[i].getString(R.string.language_option_title),
                    resources[i]
                            .getString(R.string.language_option_description));
        }
        return options;
    }

    /**
     * One copy of the Context's configuration is reused, with only its locale changed on each
     * pass, so the Context's own configuration is never modified.
     */
    static Resources[] languageResources(Context context) {
        Resources[] resources = new Resources[LANGUAGE_CODES.length];
        Configuration configuration =
                new Configuration(context.getResources().getConfiguration());
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            configuration.setLocale(localeForLanguage(LANGUAGE_CODES[i]));
            resources[i] = context.createConfigurationContext(configuration)
                    .getResources();
        }
        return resources;
    }

    /**
     * Rebuilds when this Context has no entry, when the language has changed, or when the
     * Context's configuration no longer equals the saved copy. The whole check-and-build runs
     * under the map's lock.
     */
    private static Resources localizedResources(Context context) {
        String lang = getLang(context);
        Configuration baseConfiguration = context.getResources().getConfiguration();
        synchronized (RESOURCE_CACHE) {
            LocalizedResources cached = RESOURCE_CACHE.get(context);
            if (cached == null || !cached.language.equals(lang)
                    || !cached.baseConfiguration.equals(baseConfiguration)) {
                // A copy is stored rather than the live object, so that a later in-place change to
                // the Context's configuration still compares as different.
                Configuration saved =
                        new Configuration(baseConfiguration);
                Configuration configuration = new Configuration(saved);
                // locale(context) resolves the same cached language that was read above.
                configuration.setLocale(locale(context));
                Context localized = context.createConfigurationContext(configuration);
                cached = new LocalizedResources(saved, lang,
                        localized.getResources());
                RESOURCE_CACHE.put(context, cached);
            }
            return cached.resources;
        }
    }

    /**
     * The string comes from the app's chosen language, not from the system locale.
     */
    public static String resourceString(Context context, int resId) {
        return localizedResources(context).getString(resId);
    }

    /**
     * With no arguments the raw string is returned unformatted, so a literal % is never parsed as
     * a format specifier. With arguments, formatting uses the chosen locale, so digits and
     * separators follow the app language.
     */
    public static String resourceString(Context context, int resId,
                                        Object... args) {
        String value = resourceString(context, resId);
        return args == null || args.length == 0 ? value
                : String.format(locale(context), value, args);
    }

    /**
     * The plural form is chosen by the localized Resources from quantity, e.g. quantity 1 in
     * English selects the one form. args are always applied, so the count must be passed again in
     * args if the text shows it.
     */
    public static String resourceQuantityString(Context context, int resId,
                                                int quantity,
                                                Object... args) {
        String value = localizedResources(context)
                .getQuantityString(resId, quantity);
        return String.format(locale(context), value, args);
    }

    /**
     * Picks a per-language pattern for weekday, day and month, with names taken from the chosen
     * locale. Only the vi pattern adds a year and uses a numeric month. A new SimpleDateFormat is
     * created on each call, so no formatter state is shared between calls.
     */
    public static String formatSceneDate(Context context, Date d) {
        String lang = getLang(context);
        Locale loc = locale(context);
        switch (lang) {
            case LANG_TR:
            case LANG_AZ:
                return new SimpleDateFormat("d MMMM EEEE", loc).format(d);
            case LANG_DE:
                return new SimpleDateFormat("EEEE, d. MMMM", loc).format(d);
            case LANG_PT_BR:
                return new SimpleDateFormat("EEEE, d 'de' MMMM", loc).format(d);
            case LANG_FR:
            case LANG_ES:
            case LANG_PT:
            case LANG_IT:
            case LANG_PL:
            case LANG_SV:
            case LANG_UK:
            case LANG_RU:
                return new SimpleDateFormat("EEEE d MMMM", loc).format(d);
            case LANG_VI:
                return new SimpleDateFormat(
                        "EEEE, 'ng\u00e0y' d 'th\u00e1ng' M 'n\u0103m' yyyy",
                        loc).format(d);
            case LANG_ZH:
            case LANG_JA:
                // The non-ASCII characters in these patterns are not pattern letters, so
                // SimpleDateFormat copies them into the output as they are.
                return new SimpleDateFormat("M\u6708d\u65e5 EEEE", loc).format(d);
            case LANG_KO:
                return new SimpleDateFormat("M\uc6d4 d\uc77c EEEE", loc).format(d);
            case LANG_HE:
                return new SimpleDateFormat("EEEE, d \u05d1MMMM", loc).format(d);
            case LANG_HI:
            case LANG_AR:
                return new SimpleDateFormat("EEEE d MMMM", loc).format(d);
            default:
                // en and any unrecognized code use Locale.UK names with the day before the month.
                return new SimpleDateFormat("EEEE d MMMM", Locale.UK).format(d);
        }
    }

    /**
     * Only he and ar count as right-to-left.
     */
    public static boolean isRtl(Context context) {
        String lang = getLang(context);
        return LANG_HE.equals(lang) || LANG_AR.equals(lang);
    }

    /**
     * The layout direction comes from the chosen locale for RTL languages, and from Locale.US
     * otherwise, which forces LTR even when the system locale is RTL. Only the layout direction
     * changes, not the locale of the returned Context's resources. Any failure returns base
     * unchanged.
     */
    public static Context wrap(Context base) {
        if (base == null) return null;
        try {
            Configuration cfg = new Configuration(base.getResources().getConfiguration());
            cfg.setLayoutDirection(isRtl(base) ? locale(base) : Locale.US);
            return base.createConfigurationContext(cfg);
        } catch (Throwable t) {
            return base;
        }
    }

    /**
     * Direction is set on the root only; children that inherit direction follow it. For RTL, the
     * global layout listener is never removed, so alignToStart runs after every layout pass and
     * also reaches views added later.
     */
    public static void applyDirection(Context context, View root) {
        if (root == null) return;
        final boolean rtl = isRtl(context);
        root.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        root.setTextDirection(rtl ? View.TEXT_DIRECTION_ANY_RTL
                : View.TEXT_DIRECTION_FIRST_STRONG);
        if (rtl) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> alignToStart(root));
        }
    }

    // Moves left/start-gravity text to the right side for RTL layouts.
    private static void alignToStart(View v) {
        // Only text views whose alignment follows gravity are changed. The relative mask isolates
        // the horizontal bits so that both START and LEFT match, and these are replaced with
        // absolute RIGHT while the vertical bits are kept. Example: START|CENTER_VERTICAL becomes
        // RIGHT|CENTER_VERTICAL, and a later pass then leaves it alone.
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            int grav = tv.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            if (tv.getTextAlignment() == View.TEXT_ALIGNMENT_GRAVITY
                    && (grav == Gravity.START || grav == Gravity.LEFT)) {
                tv.setGravity((tv.getGravity()
                        & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT);
            }
        } else if (v instanceof ViewGroup) {
            // Groups are only walked; their own gravity is never changed.
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                alignToStart(group.getChildAt(i));
            }
        }
    }

    /**
     * Layout stays left-to-right in every language, while text direction still switches to ANY_RTL
     * when the app language is RTL.
     */
    public static void keepLtr(Context context, View v) {
        if (v == null) return;
        v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        v.setTextDirection(isRtl(context) ? View.TEXT_DIRECTION_ANY_RTL
                : View.TEXT_DIRECTION_FIRST_STRONG);
    }

    /**
     * Maps a fixed set of stored profile names and their alternative spellings to localized
     * strings. For numbered names, the text after the prefix becomes the format argument, e.g.
     * "Person 2" gives profile_name_person formatted with "2". Which spellings are recognized
     * depends on the language branch. Unmatched names come back unchanged, and null becomes "".
     */
    public static String profileName(Context context, String name) {
        if (name == null) return "";
        String lang = getLang(context);
        if (LANG_VI.equals(lang)) {
            if (name.equals("Default")
                    || name.equals("Varsay\u0131lan")) {
                return resourceString(context,
                        R.string.profile_name_default);
            }
            if (name.equals("Kids")
                    || name.equals("\u00c7ocuklar")) {
                return resourceString(context, R.string.profile_name_kids);
            }
            // The number must be exactly one digit from 1 to 3, so "Person 4" stays as stored in
            // this branch, unlike the open prefix checks in the other branches.
            if (name.matches("(?:Person|Ki\u015fi) [1-3]")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring(name.lastIndexOf(' ') + 1));
            }
            if (name.matches("(?:Profile|Profil) [1-3]")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring(name.lastIndexOf(' ') + 1));
            }
            return name;
        }
        if (LANG_HE.equals(lang)) {
            if (name.equals("Default")
                    || name.equals("Varsay\u0131lan")) {
                return resourceString(context,
                        R.string.profile_name_default);
            } else if (name.startsWith("Person ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Person ".length()));
            } else if (name.startsWith("Ki\u015fi ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Ki\u015fi ".length()));
            } else if (name.startsWith("Profile ")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring("Profile ".length()));
            } else if (name.startsWith("Profil ")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring("Profil ".length()));
            } else if (name.equals("Kids")
                    || name.equals("\u00c7ocuklar")) {
                return resourceString(context, R.string.profile_name_kids);
            }
        } else if (LANG_TR.equals(lang)) {
            // Only the English names are mapped here; the alternative spellings fall through and
            // are returned as stored.
            if (name.equals("Default")) {
                return resourceString(context,
                        R.string.profile_name_default);
            } else if (name.startsWith("Person ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Person ".length()));
            } else if (name.startsWith("Profile ")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring("Profile ".length()));
            } else if (name.equals("Kids")) {
                return resourceString(context, R.string.profile_name_kids);
            }
        } else if (LANG_AZ.equals(lang)) {
            if (name.equals("Default")
                    || name.equals("Varsay\u0131lan")) {
                return resourceString(context,
                        R.string.profile_name_default);
            }
            if (name.startsWith("Person ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Person ".length()));
            }
            if (name.equals("Kids")) {
                return resourceString(context, R.string.profile_name_kids);
            }
        } else if (LANG_RU.equals(lang) || LANG_UK.equals(lang)) {
            if (name.equals("Default")
                    || name.equals("Varsay\u0131lan")) {
                return resourceString(context,
                        R.string.profile_name_default);
            } else if (name.equals("Kids")
                    || name.equals("\u00c7ocuklar")) {
                return resourceString(context, R.string.profile_name_kids);
            } else if (name.startsWith("Person ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Person ".length()));
            } else if (name.startsWith("Ki\u015fi ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Ki\u015fi ".length()));
            } else if (name.startsWith("Profile ")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring("Profile ".length()));
            } else if (name.startsWith("Profil ")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring("Profil ".length()));
            }
        } else {
            // For en and the remaining languages, only the alternative spellings are mapped, and
            // English names are returned as stored.
            if (name.equals("Varsay\u0131lan")) {
                return resourceString(context,
                        R.string.profile_name_default);
            } else if (name.startsWith("Ki\u015fi ")) {
                return resourceString(context, R.string.profile_name_person,
                        name.substring("Ki\u015fi ".length()));
            } else if (name.startsWith("Profil ")) {
                return resourceString(context, R.string.profile_name_profile,
                        name.substring("Profil ".length()));
            }
        }
        return name;
    }
}
