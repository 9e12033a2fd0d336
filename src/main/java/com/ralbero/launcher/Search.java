/*
 * The apps that take a search query (the search panel's "search in <app>" sources), each on or
 * off; the ones turned off are kept in the "search" preferences.
 */
package com.ralbero.launcher;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Search {
    private Search() {
    }

    /** One app that accepts a search intent. */
    static final class AppSearchEntry {
        String pkg;
        String label;
        boolean enabled;

        /** The app's search screen for the query. */
        Intent intent(String query) {
            return new Intent(Intent.ACTION_SEARCH).setPackage(pkg)
                    .putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("search", Context.MODE_PRIVATE);
    }

    /** Every app with an activity for ACTION_SEARCH but this one, on unless turned off. */
    static List<AppSearchEntry> sources(Context c) {
        PackageManager pm = c.getPackageManager();
        Set<String> off = prefs(c).getStringSet("disabled", new HashSet<>());
        Map<String, AppSearchEntry> out = new LinkedHashMap<>();
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH), 0)) {
            String pkg = r.activityInfo.packageName;
            if (pkg.equals(c.getPackageName()) || out.containsKey(pkg)) continue;
            AppSearchEntry e = new AppSearchEntry();
            e.pkg = pkg;
            e.label = String.valueOf(r.activityInfo.applicationInfo.loadLabel(pm));
            e.enabled = !off.contains(pkg);
            out.put(pkg, e);
        }
        return new ArrayList<>(out.values());
    }

    static void setEnabled(Context c, String pkg, boolean enabled) {
        Set<String> off = new HashSet<>(prefs(c).getStringSet("disabled", new HashSet<>()));
        if (enabled) off.remove(pkg);
        else off.add(pkg);
        prefs(c).edit().putStringSet("disabled", off).apply();
    }

    /** Every source on again. */
    static void resetDefaults(Context c) {
        prefs(c).edit().remove("disabled").apply();
    }
}
