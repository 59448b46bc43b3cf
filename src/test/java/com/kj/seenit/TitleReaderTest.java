/*
 * Checks that titles reaching Detector from three routes produce the right "already watched"
 * toasts: accessibility events handled by ScreenReaderService, direct Detector.offer calls, and
 * text given to VoiceCatcherService for speech. setUp seeds two Dark season 1 episodes from
 * Netflix, Secrets at 2000 ms and Lies at 1000 ms, so Secrets is the newer one. Each test idles
 * the main looper before reading toasts or Diag values, because the alerts are posted rather than
 * shown at once.
 */
package com.kj.seenit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What is read off the screen, by the title reader or the voice catcher, goes through Detector. */
@RunWith(RobolectricTestRunner.class)
public class TitleReaderTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        app = RuntimeEnvironment.getApplication();
        // Both seeded times fall on 1 Jan 1970, and Secrets is later, which makes it the "Latest"
        // episode in the show-only toast.
        HistoryStore store = HistoryStore.get(app);
        store.add(TitleMatcher.parseNetflixTitle("Dark: Season 1: Secrets"), "Netflix", 2000);
        store.add(TitleMatcher.parseNetflixTitle("Dark: Season 1: Lies"), "Netflix", 1000);
    }

    @Test
    public void titleReaderAlertsOnAWatchedEpisode() {
        ScreenReaderService reader = Robolectric.setupService(ScreenReaderService.class);
        // The event carries the episode as text and the show as its content description, and both
        // are logged to screen_text as " Lies | Dark".
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName("com.netflix.ninja");
        e.getText().add("Lies");   // an episode's tile, that names its show
        e.setContentDescription("Dark");
        reader.onAccessibilityEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("✓ You've already watched this\nDark (season 1), Lies\nOn Netflix, 1 Jan 1970",
                ShadowToast.getTextOfLatestToast());
        assertTrue(Diag.get(app, "screen_text", "").endsWith(" Lies | Dark"));
        assertTrue(Diag.get(app, "screen_last_alert", "").startsWith("Dark via com.netflix.ninja at "));

        // Sending the identical event again shows no new toast, so the toast count stays at 1.
        reader.onAccessibilityEvent(e);   // the same episode again alerts no more
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void showAloneCountsItsEpisodes() {
        // A show name with no episode gives a count of the two seeded episodes and names Secrets
        // as the latest, since 2000 is greater than 1000.
        Detector.offer(app, "voice", "Dark");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("✓ You've watched 2 episodes of this\nDark\nLatest: Secrets, 1 Jan 1970",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reimportWithNewerDatesAlertsTheRightEpisode() {
        Detector.offer(app, "voice", "Lies");   // no show yet; the matcher now holds Secrets, Lies
        // Re-adding Lies at 3000 ms changes which episode is newest before "Dark" arrives, and the
        // expected toast must still name Lies, the episode offered first.
        HistoryStore.get(app).add(TitleMatcher.parseNetflixTitle("Dark: Season 1: Lies"), "Netflix", 3000);
        Detector.offer(app, "voice", "Dark");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("✓ You've already watched this\nDark (season 1), Lies\nOn Netflix, 1 Jan 1970",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceCatcherHearsTheTitles() {
        VoiceCatcherService voice = Robolectric.setupService(VoiceCatcherService.class);
        // A one-element array lets the anonymous callback record the sample rate passed to
        // start(), and hasStarted() reads that same slot.
        int[] started = new int[1];
        SynthesisCallback silent = new SynthesisCallback() {
            public int getMaxBufferSize() { return 4096; }
            public int start(int rate, int format, int channels) { started[0] = rate; return 0; }
            public int audioAvailable(byte[] b, int o, int n) { return 0; }
            public int done() { return 0; }
            public void error() {}
            public void error(int code) {}
            public boolean hasStarted() { return started[0] > 0; }
            public boolean hasFinished() { return false; }
        };
        // The request text follows Netflix's spoken "show, season, episode" form, with commas
        // where the titles have colons.
        voice.onSynthesizeText(new SynthesisRequest("Dark, Season 1, Secrets", new Bundle()), silent);
        shadowOf(Looper.getMainLooper()).idle();
        // The service starts audio output at 16000 Hz, shown by the rate captured in start().
        assertEquals(16000, started[0]);
        assertTrue(Diag.get(app, "voice_log", "").endsWith(" Dark, Season 1, Secrets"));
        // The alert is credited to the "voice" source, and the toast names the exact episode.
        assertTrue(Diag.get(app, "detector_last_alert", "").startsWith("Dark via voice at "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✓ You've already watched this\n"
                + "Dark (season 1), Secrets"));
    }
}
