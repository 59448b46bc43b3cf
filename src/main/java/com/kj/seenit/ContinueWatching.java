/*
 * Reads two TV provider lists and turns each into a one-line text summary for debugging: total
 * rows, a row count per app, and up to three sample titles from apps whose package starts with
 * com.netflix. check runs query once per list, and failures become part of the text instead of
 * being thrown.
 */
package com.kj.seenit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Debug view of the two Android TV lists, so we can see which one each app writes to.
 *
 * watch_next_program  = "Continue watching" row on the home screen.
 * preview_program     = programmes placed on the home rows by the apps themselves.
 */
final class ContinueWatching {

    static final String PERMISSION = "android.permission.READ_TV_LISTINGS";

    private static final Uri WATCH_NEXT =
            Uri.parse("content://android.media.tv/watch_next_program");
    private static final Uri PREVIEW =
            Uri.parse("content://android.media.tv/preview_program");

    private ContinueWatching() {}

    /**
     * The two summaries are joined with a newline, and one failing list still lets the other
     * report.
     */
    static String check(Context context) {
        return query(context, WATCH_NEXT, "Continue watching") + "\n"
                + query(context, PREVIEW, "Home screen rows");
    }

    private static String query(Context context, Uri uri, String section) {
        try (Cursor cur = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cur == null) return section + ": the TV gave no answer";
            int rows = cur.getCount();

            StringBuilder sample = new StringBuilder();
            // TreeMap keeps app names sorted, so every run prints them in the same order, e.g.
            // {A=3, B=1}.
            Map<String, Integer> byApp = new TreeMap<>();
            int showed = 0;
            while (cur.moveToNext()) {
                String pkg = col(cur, "package_name");
                String name = TitleMatcher.friendlyApp(pkg);
                // Falls back to the raw package name when no friendly name is known; merge adds 1
                // per row.
                byApp.merge(name != null ? name : pkg, 1, Integer::sum);
                if (pkg.startsWith("com.netflix") && showed < 3) {
                    showed++;
                    sample.append("\n   ").append(col(cur, "title"));
                    String ep = col(cur, "episode_title");
                    if (!ep.isEmpty()) sample.append(", ").append(ep);
                }
            }
            String tail = showed > 0 ? ". Netflix examples:" + sample : "";
            return section + ": " + rows + " rows " + byApp + tail;
        } catch (SecurityException e) {
            return section + ": blocked (" + e.getMessage() + ")";
        } catch (Exception e) {
            return section + ": error " + e.getClass().getSimpleName() + " " + e.getMessage();
        }
    }

    /**
     * Returns an empty string for a missing column or a NULL value, so startsWith and isEmpty
     * above never see null.
     */
    private static String col(Cursor cur, String name) {
        int i = cur.getColumnIndex(name);
        if (i < 0) return "";
        String v = cur.getString(i);
        return v != null ? v : "";
    }
}
