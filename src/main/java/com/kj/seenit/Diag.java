/*
 * Small helpers over the "seenit" SharedPreferences file: put and get store single strings, and
 * log keeps a rolling list per key.
 */
package com.kj.seenit;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Tiny debug log kept in SharedPreferences, newest line first. */
final class Diag {

    private Diag() {}

    static String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.UK).format(new Date());
    }

    static void put(Context c, String key, String value) {
        c.getSharedPreferences("seenit", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static String get(Context c, String key, String fallback) {
        return c.getSharedPreferences("seenit", Context.MODE_PRIVATE).getString(key, fallback);
    }

    static synchronized void log(Context c, String key, String line, int keep) {
        String prev = get(c, key, "");
        StringBuilder sb = new StringBuilder(now()).append(" ").append(line);
        if (!prev.isEmpty()) {
            String[] lines = prev.split("\n");
            // Keeps keep minus one old lines under the new one: with keep 3 and stored "b\na\nz",
            // the result is the new line, then b, then a.
            for (int i = 0; i < Math.min(lines.length, keep - 1); i++) sb.append("\n").append(lines[i]);
        }
        put(c, key, sb.toString());
    }
}
