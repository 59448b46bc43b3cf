package com.kj.seenit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns titles into a comparable form, and tells which ones are the same. */
public final class TitleMatcher {

    // "Season 2" or "Series 2", the middle part of a Netflix title.
    private static final Pattern SEASON = Pattern.compile("(?i)(?:season|series)\\s+(\\d+)");
    // One word holding a digit: an app's content id, not a name.
    private static final Pattern ID = Pattern.compile("\\S*\\d\\S*");

    private TitleMatcher() {}

    /** A title split into show, season (0 when unknown) and episode. A film's episode is its name. */
    public static final class Parsed {
        public final String show;
        public final String episode;
        public final int season;

        public Parsed(String show, String episode, int season) {
            this.show = show;
            this.episode = episode;
            this.season = season;
        }

        public String display() {
            String s = season > 0 ? show + " (season " + season + ")" : show;
            return episode.equals(show) ? s : s + ", " + episode;
        }

        public boolean isIdOnly() {
            return episode.equals(show) && ID.matcher(show).matches();
        }
    }

    /** "Show: Season 2: Episode", "Show: Episode" or a film's name. */
    public static Parsed parseNetflixTitle(String title) {
        String t = title == null ? "" : title.trim();
        String[] parts = t.split(": ", 3);
        if (parts.length == 1) return new Parsed(t, t, 0);
        if (parts.length == 2) return new Parsed(parts[0].trim(), parts[1].trim(), 0);
        Matcher m = SEASON.matcher(parts[1].trim());
        int season = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        return new Parsed(parts[0].trim(), parts[2].trim(), season);
    }

    /** Lower case, letters and digits only, single spaces. */
    public static String norm(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    public static String key(Parsed p) {
        return norm(p.show) + "|" + p.season + "|" + norm(p.episode);
    }

    /** Same show and episode; seasons count only where both are known. */
    public static boolean matches(Parsed a, Parsed b) {
        return norm(a.show).equals(norm(b.show))
                && norm(a.episode).equals(norm(b.episode))
                && (a.season <= 0 || b.season <= 0 || a.season == b.season);
    }

    /** The name of a known TV app, or null. */
    public static String friendlyApp(String pkg) {
        if (pkg == null) return null;
        if (pkg.startsWith("com.netflix")) return "Netflix";
        switch (pkg) {
            case "com.amazon.amazonvideo.livingroom": return "Prime Video";
            case "com.google.android.youtube.tv": return "YouTube";
            case "com.disney.disneyplus": return "Disney+";
            case "uk.co.bbc.iplayer": return "BBC iPlayer";
            case "com.apple.atve.androidtv.appletv": return "Apple TV";
            default: return null;
        }
    }
}
