/*
 * What the home suggests besides the apps: Android TV's "watch next" programs, read from
 * TvContract, as items that the search panel shows and starts. Also the one place that starts
 * other apps' activities and tells whether a package is installed.
 */
package com.ralbero.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;

import java.util.ArrayList;
import java.util.List;

final class Suggestions {
    private Suggestions() {
    }

    /** One suggestion: its title, the app it comes from, its poster and what starting it opens. */
    static final class Item {
        String title;
        String description;
        String pkg;
        String posterUri;
        Intent intent;
    }

    /** Starts the intent; false when no activity takes it or the start fails. */
    static boolean start(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return false;
        try {
            if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean installed(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** The watch-next programs of installed apps, newest first; empty when none can be read. */
    static List<Item> load(Context ctx) {
        List<Item> out = new ArrayList<>();
        String[] columns = {TvContract.WatchNextPrograms.COLUMN_TITLE,
                TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION,
                TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME,
                TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI,
                TvContract.WatchNextPrograms.COLUMN_INTENT_URI};
        try (Cursor c = ctx.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, columns,
                null, null, TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS + " DESC")) {
            while (c != null && c.moveToNext()) {
                Item it = new Item();
                it.title = c.getString(0);
                it.description = c.getString(1);
                it.pkg = c.getString(2);
                it.posterUri = c.getString(3);
                String uri = c.getString(4);
                if (it.title == null || uri == null || (it.pkg != null && !installed(ctx, it.pkg))) continue;
                it.intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                out.add(it);
            }
        } catch (Exception ignored) {
            // No TV provider, no permission or a bad row: what was read so far stands.
        }
        return out;
    }
}
