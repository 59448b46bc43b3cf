package com.kj.seenit;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks at what is on screen and decides whether it matches something you have watched.
 *
 * Everything read off the screen arrives here as small text snippets. We do NOT match one
 * snippet at a time: the show name and the episode name are usually on different lines, so
 * we join the last few seconds into one bag of words first.
 *
 * Two different alerts, because the two situations feel different:
 *   - "You've watched 3 episodes of this" : you have NOT watched this particular one.
 *   - "You've already watched this"        : the very episode is in front of you. Stop it.
 */
public final class Detector {

    private static final long KEEP_MS = 20_000;
    // The same show or episode alerts at most once in this window.
    private static final long SAME_ALERT_GAP_MS = 30L * 60_000;
    // At most one alert of any kind in this window.
    private static final long ANY_ALERT_GAP_MS = 15_000;

    private static final ArrayDeque<Object[]> recent = new ArrayDeque<>();   // [time, text]
    // Per show (or show and episode), not global.
    private static final Map<String, Long> lastAlertFor = new HashMap<>();
    private static long lastAnyAlert;

    private static ScreenMatcher matcher;
    private static List<HistoryStore.Entry> matcherFor;   // the history list it was built from

    private Detector() {}

    /** Feed one snippet of text. Ignore noise. */
    public static synchronized void offer(Context context, String app, String text) {
        if (text == null) return;
        String t = text.trim();
        if (t.length() < 2) return;         // punctuation, lone digits, single letters

        long now = System.currentTimeMillis();
        recent.add(new Object[]{now, t});
        while (!recent.isEmpty() && now - (long) recent.peekFirst()[0] > KEEP_MS) recent.pollFirst();

        HistoryStore store = HistoryStore.get(context);
        List<HistoryStore.Entry> all = store.all();
        // Rebuild the matching index only when the history changes (all() gives a new list then).
        if (matcher == null || matcherFor != all) {
            List<TitleMatcher.Parsed> titles = new ArrayList<>(all.size());
            for (HistoryStore.Entry e : all) titles.add(e.title);
            matcher = new ScreenMatcher(titles);
            matcherFor = all;
        }
        List<String> texts = new ArrayList<>();
        for (Object[] entry : recent) texts.add((String) entry[1]);
        ScreenMatcher.Result hit = matcher.find(texts);
        if (hit == null) return;

        HistoryStore.Entry h = all.get(hit.index);

        String alertKey = TitleMatcher.norm(hit.show)
                + (hit.exactEpisode ? "|" + TitleMatcher.norm(h.title.episode) : "");
        Long last = lastAlertFor.get(alertKey);
        if (last != null && now - last < SAME_ALERT_GAP_MS) return;
        if (now - lastAnyAlert < ANY_ALERT_GAP_MS) return;
        lastAlertFor.put(alertKey, now);
        lastAnyAlert = now;

        if (hit.exactEpisode) {
            Alerts.seen(context, h);
        } else {
            Alerts.show(context,
                    "\u2713 You've watched "
                            + (hit.episodesWatched == 1 ? "1 episode" : hit.episodesWatched + " episodes")
                            + " of this",
                    hit.show + "\nLatest: " + h.title.episode + ", " + Alerts.when(h.when));
        }
        context.getSharedPreferences("seenit", Context.MODE_PRIVATE)
                .edit().putString("detector_last_alert", hit.show + " via " + app + " at " + Diag.now()).apply();
    }

}
