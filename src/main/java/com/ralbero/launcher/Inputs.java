/*
 * Builds the list of TV inputs shown as launcher tiles and opens the one the user picks.
 * listAllRaw reads TvInputManager and keeps top-level, non-hidden passthrough inputs plus system
 * tuners. It derives each label, flags disconnected inputs, sorts by type rank and then label, and
 * appends mounted removable volumes as USB entries. list and listAllForSettings then apply
 * per-input settings from the "inputs" SharedPreferences file: list drops user-hidden entries,
 * while the settings list keeps them and adds fixed placeholder entries when nothing was found.
 * Both look up custom labels by getInputKey, so writes must use that same key.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * TV Inputs data source.
 *
 * Reads the full TvInputManager list and only drops entries that are
 * (a) system-hidden by Android (info.isHidden), (b) child inputs
 * (parentId != null), (c) non-passthrough inputs that are not system tuners,
 * or (d) duplicate IDs. Disconnected inputs are kept and flagged.
 */
final class Inputs {
    /**
     * Private constructor: the class is only used through its static members.
     */
    private Inputs() {}

    /** One tile / row. */
    static final class Input {
        String id;          // TvInputInfo id (or "usb:<UUID>")
        String label;       // effective label (custom or device)
        String origLabel;   // device label (for the Manage editor)
        int type;           // TvInputInfo type
        /**
         * Set only for the removable volumes appended in listAllRaw; their type stays 0, so open
         * and glyph test this flag before looking at type.
         */
        boolean usb;        // removable storage pseudo-input
        boolean passthrough;// true when isPassthroughInput
        /**
         * Set only from getInputState in listAllRaw; fallback and USB entries leave it false.
         */
        boolean disconnected; // device reports DISCONNECTED but we still show it (manage hook)
    }

    /** Preference keys for showing the inputs card / button. */
    static final String K_CARD = "inputs_card";
    static final String K_BUTTON = "inputs_button";

    /** Preferences holding input visibility and rename settings. */
    static SharedPreferences prefs(Context ctx) {
        // The preference file holds inputs_card, inputs_button, and per-input hide_<key> and
        // label_<key> entries.
        return ctx.getSharedPreferences("inputs", Context.MODE_PRIVATE);
    }

    /**
     * Both flags default to true until a value is written.
     */
    static boolean showCard(Context ctx) { return prefs(ctx).getBoolean(K_CARD, true); }
    static boolean showButton(Context ctx) { return prefs(ctx).getBoolean(K_BUTTON, true); }

    // ------------------------------------------------------------------
    // Per-input visibility / rename  (keyed by the input's stable id)
    // ------------------------------------------------------------------

    /** Stable per-input key for hide/rename/visibility. Falls back to label when id missing. */
    static String getInputKey(Input in) {
        // Precedence is id, then origLabel, then label. For example, a fallback entry keys as
        // "fallback:hdmi1" and a USB entry as "usb:" plus its volume UUID.
        if (in == null) return "";
        if (in.id != null && !in.id.isEmpty()) return in.id;
        if (in.origLabel != null && !in.origLabel.isEmpty()) return in.origLabel;
        // An empty result makes the hide and rename helpers ignore the entry, so it always shows
        // with its device label.
        return in.label != null ? in.label : "";
    }

    /** True when the user hid this specific input (default visible). */
    static boolean isInputHidden(Context ctx, String key) {
        if (key == null || key.isEmpty()) return false;
        // The key is stored as "hide_" plus the input key, e.g. "hide_fallback:hdmi2", and
        // defaults to visible.
        return prefs(ctx).getBoolean("hide_" + key, false);
    }

    static void setInputHidden(Context ctx, String key, boolean hidden) {
        if (key == null || key.isEmpty()) return;
        // apply() commits to disk in the background, but later reads in this process already see
        // the new value.
        prefs(ctx).edit().putBoolean("hide_" + key, hidden).apply();
    }

    /** Custom label for a specific input, or "" when the user did not rename it. */
    static String getCustomInputLabel(Context ctx, String key) {
        if (key == null || key.isEmpty()) return "";
        // Trimmed on read as well, so a whitespace-only stored value counts as no rename.
        return prefs(ctx).getString("label_" + key, "").trim();
    }

    static void setCustomInputLabel(Context ctx, String key, String label) {
        if (key == null || key.isEmpty()) return;
        String v = label == null ? "" : label.trim();
        // A blank or null label removes the key rather than storing "", which reverts the entry to
        // its device label.
        if (v.isEmpty()) prefs(ctx).edit().remove("label_" + key).apply();
        else prefs(ctx).edit().putString("label_" + key, v).apply();
    }

    /**
     * Enumerate inputs for display: drops inputs the user hid and applies
     * custom labels.
     */
    static List<Input> list(Context ctx) {
        // Every call re-queries the system and builds fresh Input objects, so overwriting label
        // below never affects another caller's list.
        List<Input> all = listAllRaw(ctx);
        List<Input> out = new ArrayList<Input>();
        for (Input in : all) {
            String key = getInputKey(in);
            // Uses the same key as the rename lookup, so hide and rename stay tied to one stable
            // identity.
            if (isInputHidden(ctx, key)) continue;
            String custom = getCustomInputLabel(ctx, key);
            // Only label is replaced; origLabel keeps the device name for the editor.
            if (!custom.isEmpty()) in.label = custom;
            out.add(in);
        }
        return out;
    }

    /**
     * Manage-tab list: every input including user-hidden ones, with custom labels
     * applied. Falls back to common HDMI/TV entries so Manage is never blank.
     */
    static List<Input> listAllForSettings(Context ctx) {
        List<Input> all = listAllRaw(ctx);
        // Placeholders are used only when the system reported no usable input at all, in which
        // case listAllRaw also added no USB entries.
        if (all.isEmpty()) {
            // Each row is {id, label, type}, with the type stored as text and parsed back below.
            String[][] fb = new String[][] {
                    {"fallback:hdmi1", "HDMI 1", String.valueOf(TvInputInfo.TYPE_HDMI)},
                    {"fallback:hdmi2", "HDMI 2", String.valueOf(TvInputInfo.TYPE_HDMI)},
                    {"fallback:hdmi3", "HDMI 3", String.valueOf(TvInputInfo.TYPE_HDMI)},
                    {"fallback:hdmi4", "HDMI 4", String.valueOf(TvInputInfo.TYPE_HDMI)},
                    {"fallback:scart", "SCART", String.valueOf(TvInputInfo.TYPE_SCART)},
                    {"fallback:av", "AV", String.valueOf(TvInputInfo.TYPE_COMPOSITE)},
                    {"fallback:tv", "TV", String.valueOf(TvInputInfo.TYPE_TUNER)},
            };
            for (String[] f : fb) {
                Input in = new Input();
                in.id = f[0];
                in.origLabel = f[1];
                in.label = f[1];
                in.type = Integer.parseInt(f[2]);
                // Only the "TV" placeholder is non-passthrough, so open routes it through the
                // channel-list path.
                in.passthrough = in.type != TvInputInfo.TYPE_TUNER;
                all.add(in);
            }
        }
        for (Input in : all) {
            // Guarantees the editor has a device name to show even if an entry arrived without
            // origLabel.
            if (in.origLabel == null || in.origLabel.isEmpty()) in.origLabel = in.label;
            String custom = getCustomInputLabel(ctx, getInputKey(in));
            // Unlike list, user-hidden entries are kept here so they can be unhidden.
            if (!custom.isEmpty()) in.label = custom;
        }
        return all;
    }

    /**
     * Virtual TV channel hosts (not physical tuners), excluded from the system
     * tuner check.
     */
    private static boolean isVirtualChannelApp(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        // Locale.ROOT keeps lowercasing stable in every locale; the checks below are substring
        // matches, so a fragment anywhere in the package name counts.
        String p = pkg.toLowerCase(Locale.ROOT);
        return p.contains("google.android.videos")
                || p.contains("google.android.youtube")
                || p.contains("pluto")
                || p.contains("plex")
                || p.contains("haystack")
                || p.contains("xumo")
                || p.contains("mitv")
                || p.contains("patchwall")
                || p.contains("videolan")
                || p.contains("vlc")
                || p.contains("kodi")
                || p.contains("tivimate")
                || p.contains("iptv")
                || p.contains("netflix")
                || p.contains("amazon")
                || p.contains("disney")
                || p.contains("spotify")
                || p.contains("twitch")
                || p.contains("hulu")
                || p.contains("tubi")
                || p.contains("rakuten")
                || p.contains("stremio")
                || p.contains("jellyfin")
                || p.contains("emby")
                || p.contains("smarttube");
    }

    /** True when this is a hardware tuner or a tuner service from a system app. */
    private static boolean isSystemTunerInput(Context ctx, TvInputInfo info) {
        if (info == null) return false;
        String id = info.getId();
        // An id containing "/HW" is accepted at once, without any package check.
        if (id != null && id.contains("/HW")) return true;
        try {
            ServiceInfo si = info.getServiceInfo();
            if (si == null || si.packageName == null) return false;
            // Checked before the system flags, so a matching package is rejected even when it is a
            // system app.
            if (isVirtualChannelApp(si.packageName)) return false;
            // An unknown package throws here; the catch below turns that into false.
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(si.packageName, 0);
            // A preinstalled app keeps FLAG_UPDATED_SYSTEM_APP after updates, so both flags are
            // accepted.
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                return true;
        } catch (Exception ignored) {}
        return false;
    }

    private static List<Input> listAllRaw(Context ctx) {
        // Every failure path returns this list, possibly empty but never null.
        List<Input> out = new ArrayList<Input>();
        TvInputManager tim;
        List<TvInputInfo> raw;
        try {
            tim = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
            if (tim == null) return out;
            raw = tim.getTvInputList();
            if (raw == null) return out;
        } catch (Exception e) {
            return out;
        }

        // Tracks ids so the first occurrence of each one wins.
        Set<String> seen = new HashSet<String>();
        for (TvInputInfo info : raw) {
            if (info == null) continue;
            try {
                // Only respect OS hidden + child flags.
                if (info.isHidden(ctx)) continue;
                if (info.getParentId() != null) continue;

                boolean passthrough = info.isPassthroughInput();
                int type = info.getType();

                // Expose passthrough inputs, plus system TUNER back-ends.
                if (!passthrough && type != TvInputInfo.TYPE_TUNER) continue;
                if (!passthrough && !isSystemTunerInput(ctx, info)) continue;

                String id = info.getId();
                // Without an id there is no preference key and no channel URI, so the entry is
                // skipped.
                if (id == null || id.isEmpty()) continue;
                // Set.add returns false for an id already seen, which skips duplicates.
                if (!seen.add(id)) continue;

                Input in = new Input();
                in.id = id;
                in.type = type;
                in.passthrough = passthrough;

                CharSequence custom = info.loadCustomLabel(ctx);
                CharSequence base = info.loadLabel(ctx);
                String label;
                // Label precedence: the system custom label as-is, then the device label passed
                // through tidy, then a default for the type.
                if (custom != null && custom.length() > 0) label = custom.toString();
                else if (base != null && base.length() > 0) label = tidy(base.toString(), in.type);
                else label = defaultLabelForType(ctx, in.type);
                // origLabel holds this derived label, and a user rename is applied on top of it
                // later.
                in.origLabel = label;
                in.label = label;

                try {
                    // Report but do NOT filter out disconnected inputs.
                    in.disconnected = tim.getInputState(in.id) == TvInputManager.INPUT_STATE_DISCONNECTED;
                } catch (Exception ignored) {
                    in.disconnected = false;
                }
                out.add(in);
            } catch (Exception ignored) {
                // A malformed entry must never drop the whole list.
            }
        }

        // Sort by input-type rank, then by label.
        Collections.sort(out, (a, b) -> {
            // Example: "HDMI 2" (rank 0) sorts before "Component" (rank 2), and tuners (rank 9)
            // sort last. Within a rank, labels compare case-insensitively.
            int ra = rank(a), rb = rank(b);
            if (ra != rb) return Integer.compare(ra, rb);
            return a.label.compareToIgnoreCase(b.label);
        });

        // Removable storage as USB pseudo-inputs (API 24+, only when TV inputs exist).
        if (!out.isEmpty() && Build.VERSION.SDK_INT >= 24) {
            try {
                StorageManager sm = ctx.getSystemService(StorageManager.class);
                List<StorageVolume> vols = sm.getStorageVolumes();
                for (StorageVolume vol : vols) {
                    // Only removable volumes in the mounted state become entries.
                    if (!vol.isRemovable()) continue;
                    if (!Environment.MEDIA_MOUNTED.equals(vol.getState())) continue;
                    Input usb = new Input();
                    usb.id = "usb:" + vol.getUuid();
                    usb.usb = true;
                    String desc = vol.getDescription(ctx);
                    // "USB · " is followed by the volume description, or the label is just "USB"
                    // when there is none.
                    usb.origLabel = (desc != null && !desc.isEmpty()) ? ("USB · " + desc) : "USB";
                    usb.label = usb.origLabel;
                    out.add(usb);
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * DVI and VGA share rank 6 and unknown types get 7, so unknown inputs sort just before tuners.
     */
    private static int rank(Input in) {
        switch (in.type) {
            case TvInputInfo.TYPE_HDMI: return 0;
            case TvInputInfo.TYPE_DISPLAY_PORT: return 1;
            case TvInputInfo.TYPE_COMPONENT: return 2;
            case TvInputInfo.TYPE_COMPOSITE: return 3;
            case TvInputInfo.TYPE_SCART: return 4;
            case TvInputInfo.TYPE_SVIDEO: return 5;
            case TvInputInfo.TYPE_DVI:
            case TvInputInfo.TYPE_VGA: return 6;
            case TvInputInfo.TYPE_TUNER: return 9;   // tuner sorts last
            default: return 7;
        }
    }

    /**
     * Used only when the device supplies no label; unknown types fall back to the string resource
     * R.string.text_input via I18n.
     */
    private static String defaultLabelForType(Context ctx, int type) {
        switch (type) {
            case TvInputInfo.TYPE_HDMI: return "HDMI";
            case TvInputInfo.TYPE_TUNER: return "TV";
            case TvInputInfo.TYPE_SCART: return "SCART";
            case TvInputInfo.TYPE_COMPOSITE: return "AV";
            case TvInputInfo.TYPE_COMPONENT: return "Component";
            case TvInputInfo.TYPE_SVIDEO: return "S-Video";
            case TvInputInfo.TYPE_VGA: return "VGA";
            case TvInputInfo.TYPE_DVI: return "DVI";
            case TvInputInfo.TYPE_DISPLAY_PORT: return "DisplayPort";
            default: return I18n.resourceString(ctx, R.string.text_input);
        }
    }

    private static String tidy(String s, int type) {
        String t = s == null ? "" : s.trim();
        // Built-in tuner: generic tuner names collapse to "TV".
        if (type == TvInputInfo.TYPE_TUNER) {
            if (t.isEmpty()) return "TV";
            String u = t.toUpperCase(Locale.ROOT);
            if (u.equals("TV") || u.contains("LIVE TV") || u.contains("BUILT-IN") || u.contains("TUNER")) {
                return "TV";
            }
            return t;
        }
        // Reached when a whitespace-only label trims to empty; HDMI has no case here and falls to
        // "Input".
        if (t.isEmpty()) {
            switch (type) {
                case TvInputInfo.TYPE_SCART: return "SCART";
                case TvInputInfo.TYPE_COMPOSITE: return "AV";
                case TvInputInfo.TYPE_COMPONENT: return "Component";
                case TvInputInfo.TYPE_SVIDEO: return "S-Video";
                case TvInputInfo.TYPE_VGA: return "VGA";
                default: return "Input";
            }
        }
        // "HDMI1" -> "HDMI 1", "USB2" -> "USB 2"
        return t.replaceAll("^([A-Za-z]+)(\\d+)$", "$1 $2");
    }

    /** Semantic glyph key for this input (NOT the system input icon). */
    static String glyph(Input in) {
        // Checked first because USB entries carry type 0.
        if (in.usb) return "usb";
        switch (in.type) {
            case TvInputInfo.TYPE_HDMI: return "hdmi";
            case TvInputInfo.TYPE_TUNER: return "antenna";
            case TvInputInfo.TYPE_SCART: return "scart";
            case TvInputInfo.TYPE_COMPONENT: return "component";
            case TvInputInfo.TYPE_COMPOSITE: return "av";
            case TvInputInfo.TYPE_SVIDEO: return "svideo";
            case TvInputInfo.TYPE_VGA:
            case TvInputInfo.TYPE_DVI: return "vga";
            case TvInputInfo.TYPE_DISPLAY_PORT: return "displayport";
            default:
                // The default branch guesses from the label, which may be a user rename, and the
                // tests run in order. For example, "HDMI TV" yields "hdmi" before the antenna
                // test, "Media" yields "usb", and "AV" matches only as a prefix.
                String l = in.label.toUpperCase(Locale.ROOT);
                if (l.contains("USB") || l.contains("MEDIA")) return "usb";
                if (l.contains("HDMI")) return "hdmi";
                if (l.startsWith("AV") || l.contains("COMPOSITE")) return "av";
                if (l.contains("YPBPR") || l.contains("COMPONENT")) return "component";
                if (l.contains("VGA") || l.contains("PC")) return "vga";
                if (l.contains("SCART")) return "scart";
                if (l.contains("TV") || l.contains("DTV") || l.contains("ATV")) return "antenna";
                return "input";
        }
    }

    /** Known USB file-manager packages, tried in order. */
    static final String[] USB_APPS = {
            "com.droidlogic.mediacenter",
            "com.droidlogic.FileBrower",
            "com.yunfang.files",
            "nextapp.fx",
            "com.android.documentsui",
    };

    /** Open this input (input channel view preferred; a known file manager for USB storage). */
    static boolean open(Context ctx, Input in) {
        if (in.usb) {
            // Packages are tried in array order, and the first one with a launch intent wins.
            for (String pkg : USB_APPS) {
                // Prefers the leanback launcher intent and falls back to the regular one.
                Intent launch = ctx.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    try {
                        ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    } catch (Exception ignored) {
                    }
                }
            }
            // Returns false when none of the listed packages is installed.
            return false;
        }
        // Navigate by the input id: passthrough channel URI or the input's channel list.
        Uri uri = in.passthrough
                ? TvContract.buildChannelUriForPassthroughInput(in.id)
                : TvContract.buildChannelsUriForInput(in.id);
        // Passthrough inputs open their single channel URI with the item MIME type; other inputs
        // open their channel list with the directory type.
        Intent open = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri,
                        in.passthrough
                                ? TvContract.Channels.CONTENT_ITEM_TYPE
                                : TvContract.Channels.CONTENT_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity accepts the typed intent, the same URI is retried without an explicit
        // type.
        try {
            ctx.startActivity(open);
            return true;
        } catch (Exception ignored) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored2) {
            }
        }
        // For non-passthrough inputs only, the next attempt opens the generic channels URI with
        // the input id passed as an extra.
        if (!in.passthrough) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI)
                        .putExtra(TvInputInfo.EXTRA_INPUT_ID, in.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored) {
            }
        }
        // Last resort: launch the owning TV app with the input-id extra.
        try {
            // Last resort: start the package that owns the input service and hand it the input id.
            TvInputManager tim = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
            TvInputInfo info = tim != null ? tim.getTvInputInfo(in.id) : null;
            if (info != null && info.getServiceInfo() != null
                    && info.getServiceInfo().packageName != null) {
                String pkg = info.getServiceInfo().packageName;
                Intent launch = ctx.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.putExtra(TvInputInfo.EXTRA_INPUT_ID, in.id);
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(launch);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Every attempt has failed; failures are reported through the return value, never as an
        // exception.
        return false;
    }
}
