/*
 * Plain unit tests, with no Android runtime, for the rules the services rely on: TitleMatcher
 * splitting Netflix titles into show, season and episode and comparing them, NetflixCsv reading
 * export rows and dates, and ScreenMatcher picking a watched title out of lines of screen text.
 */
package com.kj.seenit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

/** The rules under the jobs: reading Netflix titles and CSV files, and finding a show on screen. */
public class RulesTest {

    private static TitleMatcher.Parsed t(String title) {
        return TitleMatcher.parseNetflixTitle(title);
    }

    @Test
    public void netflixTitles() {
        // Surrounding spaces are trimmed, and any colons after the season part stay inside the
        // episode name.
        TitleMatcher.Parsed ep = t(" Dark: Season 2: Lies: Part 1 ");
        assertEquals("Dark", ep.show);
        assertEquals(2, ep.season);
        assertEquals("Lies: Part 1", ep.episode);
        assertEquals("Dark (season 2), Lies: Part 1", ep.display());
        // "Series N" is read the same way as "Season N".
        assertEquals(3, t("Sherlock: Series 3: His Last Vow").season);
        // "Limited Series" gives no season number, so the display matches a title that has no
        // season part at all.
        assertEquals("Chernobyl, Episode 1", t("Chernobyl: Limited Series: Episode 1").display());
        assertEquals("Chernobyl, Episode 1", t("Chernobyl: Episode 1").display());
        assertEquals("The Irishman", t("The Irishman").display());

        // Matching ignores case and the "!", and still succeeds when one side has no season, but
        // two different seasons never match.
        assertTrue(TitleMatcher.matches(t("Dark: Season 2: Lies"), t("DARK: lies!")));
        assertFalse(TitleMatcher.matches(t("Dark: Season 2: Lies"), t("Dark: Season 1: Lies")));
    }

    @Test
    public void csvFields() {
        // The input opens with a byte-order mark and a header line, has a quoted title containing
        // a comma, and uses doubled quotes as an escape.
        List<NetflixCsv.Row> rows = NetflixCsv.parse("\uFEFFTitle,Date,Supplemental Video Type\n"
                + "\"Dark: Season 1: Secrets, Lies\",2025-10-12 19:30:00,\n"
                + "\"A \"\"quoted\"\" film\",12/10/2025,\n"
                + "Dark: Season 1: Trailer,12/10/2025,TRAILER\n"
                + "Sherlock: Series 1: A Study in Pink,10/12/25,\n"
                + "Undated,someday,\n");
        // Five data lines give four rows because the line marked TRAILER is dropped, which makes
        // Sherlock index 2 and Undated index 3.
        assertEquals(4, rows.size());
        assertEquals("Dark: Season 1: Secrets, Lies", rows.get(0).title);
        // A full date and time is read as UTC.
        assertEquals(ZonedDateTime.of(2025, 10, 12, 19, 30, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli(),
                rows.get(0).when);
        assertEquals("A \"quoted\" film", rows.get(1).title);
        // A date on its own becomes 20:00 London time; "12/10/2025" is read day first and
        // "10/12/25" month first, and both land on 12 October 2025.
        long evening = ZonedDateTime.of(2025, 10, 12, 20, 0, 0, 0, ZoneId.of("Europe/London"))
                .toInstant().toEpochMilli();
        assertEquals(evening, rows.get(1).when);
        assertEquals(evening, rows.get(2).when);   // a US date
        // An unreadable date keeps the row and gives it a time of 0.
        assertEquals(0, rows.get(3).when);
    }

    @Test
    public void showsOnScreen() {
        // Indexes are 0 Dark Matter, 1 Lies, 2 Secrets, and 3 a title made only of digits.
        ScreenMatcher m = new ScreenMatcher(List.of(t("Dark Matter: Season 1: Pilot"),
                t("Dark: Season 1: Lies"), t("Dark: Season 1: Secrets"), t("80057281")));
        // The show, season and episode are spread over separate lines, and the trailing full stop
        // on "Secrets." does not stop the exact match at index 2.
        ScreenMatcher.Result hit = m.find(List.of("Dark", "Season 1", "Secrets."));
        assertTrue(hit.exactEpisode);
        assertEquals(2, hit.index);
        // With no episode on screen the show is found regardless of case, and its one watched
        // episode is counted.
        hit = m.find(List.of("DARK MATTER", "Play"));
        assertEquals("Dark Matter", hit.show);
        assertFalse(hit.exactEpisode);
        assertEquals(1, hit.episodesWatched);
        hit = m.find(List.of("Dark", "Resume"));
        assertEquals(1, hit.index);   // the newest of the show
        assertEquals(2, hit.episodesWatched);
        // The numeric title's digits inside other words find nothing, so the result is null.
        assertNull(m.find(List.of("Darkness 80057281")));
    }
}
