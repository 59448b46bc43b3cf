package com.kj.seenit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mainScreenShowsStatusCountAndVersion() {
        HistoryStore.get(app).add(TitleMatcher.parseNetflixTitle("Dark: Season 1: Secrets"), "Netflix", 1);
        String off = Fresh.screen(start());
        assertTrue(off, off.contains("✗ Watching what plays: OFF (press 1)\n"
                + "• Corner pop-ups: off, using small messages instead (press 2)\n"
                + "✗ Title reader for Netflix: OFF (press 4)\n1 titles in your history"));
        assertTrue(off, off.contains("Version " + BuildInfo.VERSION + "\nListener running: not yet"));

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, NowPlayingService.class), true);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.kj.seenit/com.kj.seenit.ScreenReaderService");
        String on = Fresh.screen(start());
        assertTrue(on, on.contains("✓ Watching what plays: ON\n✓ Corner pop-ups: ON\n"
                + "✓ Title reader for Netflix: ON\n"));
    }

    /** Presses the button; the settings screen it opens, then the adb line where the TV has none. */
    private void opensSettingsOrAdbLine(String button, String action, String adb) {
        MainActivity a = start();
        Fresh.press(a, button);
        assertEquals(action, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true);
        Fresh.press(a, button);
        assertTrue(Fresh.screen(a), Fresh.screen(a).contains(adb));
    }

    @Test
    public void turnOnAccess() {
        opensSettingsOrAdbLine("1. Turn on access", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                "adb shell cmd notification allow_listener com.kj.seenit/com.kj.seenit.NowPlayingService");
    }

    @Test
    public void allowPopUps() {
        opensSettingsOrAdbLine("2. Allow pop-ups", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                "adb shell appops set com.kj.seenit SYSTEM_ALERT_WINDOW allow");
    }

    @Test
    public void turnOnTitleReader() {
        opensSettingsOrAdbLine("4. Turn on title reader (for Netflix)", Settings.ACTION_ACCESSIBILITY_SETTINGS,
                "enabled_accessibility_services com.kj.seenit/com.kj.seenit.ScreenReaderService");
    }

    @Test
    public void voiceCatcherButton() {
        opensSettingsOrAdbLine("Test A: voice catcher", "com.android.settings.TTS_SETTINGS",
                "adb shell settings put secure tts_default_synth com.kj.seenit");
    }

    @Test
    public void testAlertIsAToastThenTheOverlay() {
        MainActivity a = start();
        Fresh.press(a, "3. Test alert");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("✓ You've already watched this\nExample Show (season 1), Pilot\nOn Netflix, 12 Oct 2025",
                ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        Fresh.press(a, "3. Test alert");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        View overlay = wm.getViews().get(wm.getViews().size() - 1);   // above the activity's window
        assertNotNull(Fresh.find(overlay, TextView.class, "✓ You've already watched this"));
    }

    @Test
    public void searchBox() {
        HistoryStore store = HistoryStore.get(app);
        store.add(TitleMatcher.parseNetflixTitle("Dark: Season 1: Secrets"), "Netflix",
                NetflixCsv.parseDate("2025-10-12 12:00:00"));
        store.add(TitleMatcher.parseNetflixTitle("80057281"), "Netflix", 1);
        MainActivity a = start();
        EditText box = Fresh.find(a.getWindow().getDecorView(), EditText.class, null);
        box.setText("dark secrets");
        assertTrue(Fresh.screen(a), Fresh.screen(a).contains(
                "\n✓ Dark (season 1), Secrets  ·  Netflix, 12 Oct 2025\n"));
        box.setText("8005");   // an app's content id is left out
        assertTrue(Fresh.screen(a), Fresh.screen(a).contains("\nNot in your history.\n"));
        box.setText(" ");
        assertTrue(Fresh.screen(a), !Fresh.screen(a).contains("✓ Dark")
                && !Fresh.screen(a).contains("Not in your history."));
    }
}
