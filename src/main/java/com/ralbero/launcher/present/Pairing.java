/*
 * Pairs browsers by a six-digit PIN drawn once per Pairing instance. Each correct PIN issues a
 * token, and at most MAX_BROWSERS tokens are kept in a comma-joined preference. A single token
 * stored under "admin_token" is merged in at the front when tokens are read, and pair removes that
 * key. pair and valid share state only through that preference.
 */
package com.ralbero.launcher.present;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** PIN-based pairing that issues and checks admin tokens. */
final class Pairing {
    static final int MAX_BROWSERS = 20;
    final String pin;
    private final SharedPreferences prefs;

    Pairing(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences("present_pairing", Context.MODE_PRIVATE);
        // The PIN is drawn from SecureRandom in 0..999999 and zero-padded, for example 42 becomes
        // "000042". It is held only in this object, so a new Pairing has a new PIN.
        pin = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1_000_000));
    }

    String pair(String submitted) {
        if (submitted == null || !submitted.trim().equals(pin)) return null;
        // Two UUID strings joined make 72 characters with no commas, so the comma join and split
        // round-trips.
        String token = UUID.randomUUID().toString() + UUID.randomUUID();
        List<String> approved = tokens();
        approved.add(token);
        while (approved.size() > MAX_BROWSERS) approved.remove(0);
        prefs.edit().putString("admin_tokens", TextUtils.join(",", approved)).remove("admin_token").apply();
        return token;
    }

    private List<String> tokens() {
        List<String> out = new ArrayList<>();
        for (String t : prefs.getString("admin_tokens", "").split(","))
            if (!t.isEmpty()) out.add(t);
        String legacy = prefs.getString("admin_token", null);
        if (legacy != null && !out.contains(legacy)) out.add(0, legacy);
        return out;
    }

    boolean valid(String supplied) {
        boolean valid = false;
        if (supplied != null && !supplied.isEmpty())
            for (String token : tokens())
                valid |= MessageDigest.isEqual(supplied.getBytes(), token.getBytes());
        return valid;
    }
}
