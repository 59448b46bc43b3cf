/*
 * Turns a viewing-history CSV export into rows, each holding a title and a timestamp in epoch
 * milliseconds. parse strips a byte-order mark and splits the text with the csv tokenizer. It then
 * finds the Title, Date (or Start Time) and Supplemental Video Type columns by case-insensitive
 * header name. It keeps each data row that has a non-empty title and an empty supplemental type.
 * parseDate tries a full date-time as UTC, then several date-only patterns at 20:00 London time,
 * and gives 0 when nothing matches.
 */
package com.kj.seenit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class NetflixCsv {

    /**
     * Zone for date-only values, so 2024-07-01 becomes 20:00 British Summer Time, which is 19:00
     * UTC.
     */
    private static final ZoneId UK = ZoneId.of("Europe/London");

    private NetflixCsv() {}

    /**
     * One kept history row; when is 0 if the date was missing or could not be parsed.
     */
    public static final class Row {
        public final String title;
        public final long when;
        Row(String t, long w) { title = t; when = w; }
    }

    public static List<Row> parse(String csv) {
        List<Row> out = new ArrayList<>();
        if (csv == null) return out;
        // Strip a UTF-8 byte-order mark if present.
        if (csv.startsWith("\uFEFF")) csv = csv.substring(1);

        List<List<String>> rows = csv(csv);
        if (rows.isEmpty()) return out;
        List<String> head = rows.get(0);
        // Missing columns give -1. The title column is required, while the date and supplemental
        // columns are optional.
        int title = indexOf(head, "Title");
        int date = indexOf(head, "Date");
        if (date < 0) date = indexOf(head, "Start Time");
        int supp = indexOf(head, "Supplemental Video Type");
        if (title < 0) return out;

        for (int i = 1; i < rows.size(); i++) {
            List<String> cols = rows.get(i);
            // Rows too short to reach the title column are skipped.
            if (cols.size() <= title) continue;
            if (supp >= 0 && cols.size() > supp) {
                String s = cols.get(supp).trim();
                if (!s.isEmpty()) continue; // rows with a supplemental video type are skipped
            }
            String t = cols.get(title).trim();
            if (t.isEmpty()) continue;
            // A row with no date column, or too short to reach it, still counts and gets timestamp
            // 0.
            long when = (date >= 0 && cols.size() > date)
                    ? parseDate(cols.get(date).trim()) : 0L;
            out.add(new Row(t, when));
        }
        return out;
    }

    private static int indexOf(List<String> head, String name) {
        for (int i = 0; i < head.size(); i++) {
            // Header names are trimmed and compared ignoring case, so " title " matches Title.
            if (head.get(i).trim().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    static long parseDate(String s) {
        if (s.isEmpty()) return 0L;
        // Date and time as yyyy-MM-dd HH:mm:ss, taken as UTC.
        try {
            LocalDateTime dt = LocalDateTime.parse(
                    s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return dt.atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }

        // Date-only formats, taken as 8pm UK time.
        String[] dateOnly = {"d/M/yyyy", "M/d/yy", "d/M/yy", "yyyy-MM-dd",
                "d.M.yyyy", "d-M-yyyy"};
        for (String f : dateOnly) {
            try {
                LocalDate d = LocalDate.parse(s, DateTimeFormatter.ofPattern(f));
                return d.atTime(20, 0).atZone(UK).toInstant().toEpochMilli();
            } catch (Exception ignored) {}
        }
        return 0L;
    }

    // Minimal RFC-4180-ish CSV parser (handles quoted fields with commas/newlines).
    static List<List<String>> csv(String s) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // True while inside a quoted field, where commas and line breaks are kept as text.
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // A doubled quote inside a quoted field stands for one literal quote, so i
                    // skips the second quote.
                    if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                // A quote outside quoted mode opens quoting even in the middle of a field; the
                // quote itself is not kept.
                quoted = true;
            } else if (c == ',') {
                row.add(cur.toString());
                cur.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // CRLF counts as one line break, so Windows line endings do not make an extra
                // empty row.
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                row.add(cur.toString());
                cur.setLength(0);
                // A line that produced only one empty field, such as a blank line, is dropped.
                if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
                row = new ArrayList<>();
            } else {
                cur.append(c);
            }
        }
        // A last line without a trailing newline is still added as a row.
        if (cur.length() > 0 || !row.isEmpty()) {
            row.add(cur.toString());
            rows.add(row);
        }
        return rows;
    }
}
