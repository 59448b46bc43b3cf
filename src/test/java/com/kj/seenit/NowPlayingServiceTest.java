/*
 * Checks that NowPlayingService, watching a Prime Video media session through Robolectric shadows,
 * shows a toast when a title already in the history starts playing and saves what is played. The
 * history is seeded with one Netflix entry, and the session is registered with the
 * MediaSessionManager before the service is set up and connected. Each step goes through play(),
 * which drives the session and then runs the main looper so the service's posted work is done
 * before anything is asserted.
 */
package com.kj.seenit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Metadata and playback state are set on the controller before the metadata-changed callback
     * fires, so the service reads the new state when it reacts; idling the main looper then runs
     * the work it posted.
     */
    private static void play(MediaController c, String title, int state) {
        MediaMetadata m = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build();
        shadowOf(c).setMetadata(m);
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
        shadowOf(c).executeOnMetadataChanged(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whatPlaysAlertsThenIsSaved() {
        HistoryStore store = HistoryStore.get(app);
        store.add(TitleMatcher.parseNetflixTitle("Dark: Season 1: Secrets"), "Netflix", 1000);
        MediaController prime = new MediaSession(app, "prime").getController();
        // This package is what the service reports as "Prime Video", the source asserted below.
        shadowOf(prime).setPackageName("com.amazon.amazonvideo.livingroom");
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(prime);

        NowPlayingService listener = Robolectric.setupService(NowPlayingService.class);
        listener.onListenerConnected();
        play(prime, "Dark: Season 1: Secrets", PlaybackState.STATE_PLAYING);
        // The seeded time of 1000 ms after the epoch is shown as "1 Jan 1970".
        assertEquals("✓ You've already watched this\nDark (season 1), Secrets\nOn Netflix, 1 Jan 1970",
                ShadowToast.getTextOfLatestToast());
        assertTrue(Diag.get(app, "diag_sessions", "").startsWith("Prime Video at "));

        // Lies is not in the history, so no second toast appears and the count stays at 1.
        play(prime, "Dark: Season 1: Lies", PlaybackState.STATE_PLAYING);
        assertEquals(1, ShadowToast.shownToastCount());
        // Moving from Secrets to Lies has saved Secrets with the session's source, not the seeded
        // Netflix one.
        assertEquals("Prime Video", store.all().get(0).source);
        assertEquals("Dark (season 1), Secrets", store.all().get(0).title.display());
        String debug = Fresh.screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(debug, debug.contains("PRIME: now playing: Dark (season 1), Lies on Prime Video since "));
        assertTrue(debug, debug.contains(" Dark (season 1), Secrets (Prime Video)\n"));

        // Stopping playback leaves nothing pending, and the count of three covers the seeded entry
        // plus one for each title played on Prime Video.
        play(prime, "Dark: Season 1: Lies", PlaybackState.STATE_STOPPED);
        assertEquals("none", Diag.get(app, "pending", ""));
        assertEquals(3, store.count());
    }
}
