/*
 * Lets the user pick a video wallpaper through a chain of list dialogs over storage folders,
 * stores the chosen absolute path in the home profile's prefs, and extracts a still frame from a
 * video. pick checks the activity, then calls browse with a null folder, which shows the storage
 * roots. Each dialog entry has a matching Runnable that either opens another browse dialog or
 * writes the path with setPath and then calls onChanged. getPath turns an empty stored string into
 * null, so summary and browse treat it as "no wallpaper". posterFrame does not depend on the
 * dialogs.
 */
package com.ralbero.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.File;

/**
 * Video wallpaper: pick a video file from storage, store its path, and read a
 * poster frame from it. Playback is done by {@link VideoWallpaperLayer}.
 */
public final class VideoWallpaper {

    private VideoWallpaper() {}

    /**
     * isVideoName matches these as lowercase suffixes, so "CLIP.MP4" counts as a video; files with
     * any other ending never appear in the browser.
     */
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m4v", ".webm", ".3gp", ".mov"};

    static final String PREF_PATH = "video_wallpaper_path";

    /**
     * Both a missing key and an empty string come back as null, so callers need only one null
     * check.
     */
    static String getPath(Context context) {
        String path = Profiles.homePrefs(context).getString(PREF_PATH, null);
        return path == null || path.isEmpty() ? null : path;
    }

    /**
     * A null path removes the key instead of storing a value. apply updates the in-memory prefs at
     * once and writes them to disk in the background.
     */
    static void setPath(Context context, String path) {
        SharedPreferences prefs = Profiles.homePrefs(context);
        if (path == null) prefs.edit().remove(PREF_PATH).apply();
        else prefs.edit().putString(PREF_PATH, path).apply();
    }

    /**
     * Shows only the file name, so a stored "/storage/emulated/0/Movies/sea.mp4" is shown as
     * "sea.mp4".
     */
    static String summary(Context context) {
        String path = getPath(context);
        return path == null ? I18n.resourceString(context, R.string.text_video_wallpaper_off)
                : new File(path).getName();
    }

    /** Folder browser for picking a video; runs onChanged after the wallpaper
     *  is set or removed so the caller can refresh its "current value" label. */
    public static void pick(final android.app.Activity activity, final Runnable onChanged) {
        // No dialog is built for a missing or finishing activity, because showing one there would
        // fail.
        if (activity == null || activity.isFinishing()) return;
        CustomMedia.ensureStoragePermissions(activity);
        browse(activity, null, onChanged);
    }

    /**
     * entries and actions are parallel lists: the click handler runs actions.get(which), so every
     * label added must be followed by exactly one Runnable, in the same order.
     */
    private static void browse(final android.app.Activity activity, final File dir, final Runnable onChanged) {
        java.util.List<String> entries = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        String title;
        if (dir == null) {
            title = I18n.resourceString(activity, R.string.text_video_pick_title);
            // The remove entry appears only when a path is stored. It clears the path and calls
            // onChanged without reopening a dialog.
            if (getPath(activity) != null) {
                entries.add("\u21ba  " + I18n.resourceString(activity, R.string.text_video_wallpaper_remove));
                actions.add(() -> { setPath(activity, null); onChanged.run(); });
            }
            // One entry per storage root, labelled with the map key and opening that root's
            // folder.
            for (java.util.Map.Entry<String, File> root : CustomMedia.getStorageRoots(activity).entrySet()) {
                File rootDir = root.getValue();
                entries.add(root.getKey());
                actions.add(() -> browse(activity, rootDir, onChanged));
            }
        } else {
            title = dir.getAbsolutePath();
            // The up entry returns to the root list instead of an unreadable folder when the
            // parent is null or cannot be read.
            entries.add("\u2b06\ufe0f  ..");
            actions.add(() -> {
                File parent = dir.getParentFile();
                browse(activity, parent == null || !parent.canRead() ? null : parent, onChanged);
            });
            // listFiles returns null for an unreadable folder or an I/O error; that case is
            // treated like an empty folder and leads to the notice entry below.
            File[] files = dir.listFiles();
            java.util.List<File> subdirs = new java.util.ArrayList<>();
            java.util.List<File> videos = new java.util.ArrayList<>();
            if (files != null) for (File file : files) {
                // Dot-prefixed hidden files and folders are skipped.
                if (file.getName().startsWith(".")) continue;
                if (file.isDirectory()) subdirs.add(file);
                else if (file.isFile() && isVideoName(file.getName())) videos.add(file);
            }
            // Both lists are sorted case-insensitively, and all folders are listed before any
            // video.
            java.util.Collections.sort(subdirs, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
            java.util.Collections.sort(videos, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
            for (File subdir : subdirs) {
                entries.add("\uD83D\uDCC1  " + subdir.getName());
                actions.add(() -> browse(activity, subdir, onChanged));
            }
            for (File video : videos) {
                // Integer division rounds down and max keeps the value at least 1, so a 500 KB
                // file shows "1 MB" and a 3,040,870-byte file shows "2 MB".
                long sizeMb = Math.max(1, video.length() / (1024 * 1024));
                entries.add("\uD83C\uDF9E\uFE0F  " + video.getName() + "  (" + sizeMb + " MB)");
                actions.add(() -> {
                    setPath(activity, video.getAbsolutePath());
                    Toast.makeText(activity, I18n.resourceString(activity, R.string.text_video_wallpaper_set), Toast.LENGTH_SHORT).show();
                    onChanged.run();
                });
            }
            // setItems closes the dialog on any click, so the notice entry reopens the same folder
            // to keep the browser open.
            if (subdirs.isEmpty() && videos.isEmpty()) {
                entries.add("\u2139\uFE0F  " + I18n.resourceString(activity, R.string.text_no_videos_in_folder));
                actions.add(() -> browse(activity, dir, onChanged));
            }
        }
        // Cancel just closes the dialog; onChanged is not called.
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(entries.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Locale.US keeps lowercasing independent of the device's locale rules, so extensions still
     * match under locales with special casing.
     */
    private static boolean isVideoName(String name) {
        String lower = name.toLowerCase(java.util.Locale.US);
        for (String ext : VIDEO_EXTENSIONS) if (lower.endsWith(ext)) return true;
        return false;
    }

    /** Poster frame of the video as a bitmap; null if it can't be read. */
    static Bitmap posterFrame(String path) {
        // The retriever is released in the finally block on both the success and failure paths.
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            // An unreadable path or undecodable file throws here, and the catch below turns that
            // into null.
            retriever.setDataSource(path);
            // Prefer the frame one second in; fall back to the default frame.
            Bitmap frame = retriever.getFrameAtTime(1_000_000,
                    android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // A video shorter than one second, or one with no sync frame found near that time,
            // gets null from the first call; the no-argument overload then picks a frame of its
            // own choosing.
            if (frame == null) frame = retriever.getFrameAtTime();
            return frame;
        } catch (Throwable t) {
            return null;
        } finally {
            // A failure in release is swallowed so it cannot replace the value being returned.
            try { retriever.release(); } catch (Throwable ignored) {}
        }
    }
}
