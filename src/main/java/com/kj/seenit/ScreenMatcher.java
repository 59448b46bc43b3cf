package com.kj.seenit;

import java.util.List;

/** Finds which show in the history stands in a bag of words read off the screen. */
public final class ScreenMatcher {

    private final List<TitleMatcher.Parsed> titles;
    private final String[] shows;
    private final String[] episodes;

    /** One hit: the entry at index, and whether the very episode is on screen too. */
    public static final class Result {
        public final int index;
        public final String show;
        public final boolean exactEpisode;
        public final int episodesWatched;

        Result(int index, String show, boolean exactEpisode, int episodesWatched) {
            this.index = index;
            this.show = show;
            this.exactEpisode = exactEpisode;
            this.episodesWatched = episodesWatched;
        }
    }

    /** titles newest first, as HistoryStore.all() gives them. */
    public ScreenMatcher(List<TitleMatcher.Parsed> titles) {
        this.titles = titles;
        shows = new String[titles.size()];
        episodes = new String[titles.size()];
        for (int i = 0; i < shows.length; i++) {
            TitleMatcher.Parsed p = titles.get(i);
            shows[i] = p.isIdOnly() ? "" : TitleMatcher.norm(p.show);
            episodes[i] = TitleMatcher.norm(p.episode);
        }
    }

    /** The longest show name that stands on screen as whole words, or null. */
    public Result find(List<String> texts) {
        String bag = " " + TitleMatcher.norm(String.join(" ", texts)) + " ";
        String best = "";
        for (String s : shows) {
            if (s.length() > best.length() && bag.contains(" " + s + " ")) best = s;
        }
        if (best.isEmpty()) return null;
        int newest = -1, exact = -1, count = 0;
        for (int i = 0; i < shows.length; i++) {
            if (!shows[i].equals(best)) continue;
            count++;
            if (newest < 0) newest = i;
            if (exact < 0 && !episodes[i].isEmpty() && bag.contains(" " + episodes[i] + " ")) exact = i;
        }
        int index = exact >= 0 ? exact : newest;
        return new Result(index, titles.get(index).show, exact >= 0, count);
    }
}
