package com.kj.seenit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * What you have already watched, saved on the TV so it survives reboots and works offline.
 * This only ever grows. Nothing is deleted automatically.
 */
public final class HistoryStore extends SQLiteOpenHelper {

    private static HistoryStore instance;

    public static synchronized HistoryStore get(Context c) {
        if (instance == null) instance = new HistoryStore(c.getApplicationContext());
        return instance;
    }

    private HistoryStore(Context c) {
        super(c, "seenit.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE seen ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "show TEXT, episode TEXT, season INTEGER, "
                + "source TEXT, watched_at INTEGER, "
                + "ukey TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only one schema version so far; nothing to migrate.
    }

    /** Add one title. Exact re-imports are skipped, but a newer viewing date still wins. */
    public synchronized void add(TitleMatcher.Parsed p, String source, long when) {
        if (p.episode.isEmpty()) return;   // a series with no episode is useless
        String key = TitleMatcher.key(p) + "|" + source;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("show", p.show);
        v.put("episode", p.episode);
        v.put("season", p.season);
        v.put("source", source);
        v.put("watched_at", when);
        v.put("ukey", key);
        long inserted = db.insertWithOnConflict("seen", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        if (inserted == -1) {
            ContentValues u = new ContentValues();
            u.put("watched_at", when);
            db.update("seen", u, "ukey = ? AND watched_at < ?",
                    new String[]{key, String.valueOf(when)});
        }
        cache = null;
    }

    /** Add many. Returns how many were new. */
    public synchronized int addAll(List<NetflixCsv.Row> rows, String source) {
        SQLiteDatabase db = getWritableDatabase();
        int before = count();
        db.beginTransaction();
        try {
            for (NetflixCsv.Row r : rows) {
                TitleMatcher.Parsed p = TitleMatcher.parseNetflixTitle(r.title);
                add(p, source, r.when);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cache = null;
        return count() - before;
    }

    /** One saved title, with where and when it was watched. */
    public static final class Entry {
        public final TitleMatcher.Parsed title;
        public final String source;
        public final long when;
        Entry(TitleMatcher.Parsed t, String s, long w) { title = t; source = s; when = w; }
    }

    private List<Entry> cache;

    /** Everything we know, newest first. Cached until the next change. */
    public synchronized List<Entry> all() {
        if (cache != null) return cache;
        List<Entry> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT show, episode, season, source, watched_at FROM seen "
                        + "ORDER BY watched_at DESC", null)) {
            while (c.moveToNext()) {
                out.add(new Entry(
                        new TitleMatcher.Parsed(c.getString(0), c.getString(1), c.getInt(2)),
                        c.getString(3), c.getLong(4)));
            }
        }
        cache = out;
        return out;
    }

    public synchronized int count() {
        int n = 0;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM seen", null)) {
            if (c.moveToFirst()) n = c.getInt(0);
        }
        return n;
    }

    /** Does this title match anything already watched? */
    public Entry findMatch(TitleMatcher.Parsed parsed) {
        for (Entry e : all()) {
            if (TitleMatcher.matches(e.title, parsed)) return e;
        }
        return null;
    }

    /** Search by words, shown back to you so you can tell that it is working. Id-only titles excluded. */
    public List<Entry> search(String query, int limit) {
        List<Entry> out = new ArrayList<>();
        String q = TitleMatcher.norm(query);
        if (q.isEmpty()) return out;
        for (Entry e : all()) {
            if (e.title.isIdOnly()) continue;
            String hay = TitleMatcher.norm(e.title.show + " " + e.title.episode);
            if (hay.contains(q)) {
                out.add(e);
                if (out.size() >= limit) break;
            }
        }
        return out;
    }
}
