package com.kj.seenit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Test B and Test C on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ContinueWatchingAndSnapshotTest {

    /** The TV's own listings provider, as the TV would hold it. */
    public static final class TvListings extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"package_name", "title", "episode_title"});
            c.addRow(new Object[]{"com.netflix.ninja", "Dark", "Lies"});
            c.addRow(new Object[]{"com.google.android.youtube.tv", "Cats", null});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void continueWatchingShowsTheTvLists() {
        Robolectric.setupContentProvider(TvListings.class, "android.media.tv");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fresh.press(a, "Test B: Continue watching");
        assertArrayEquals(new String[]{ContinueWatching.PERMISSION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(ContinueWatching.PERMISSION);
        Fresh.press(a, "Test B: Continue watching");
        String screen = Fresh.screen(a);
        assertTrue(screen, screen.contains(
                "Continue watching: 2 rows {Netflix=1, YouTube=1}. Netflix examples:\n   Dark, Lies\n"));
    }

    @Test
    public void snapshotIsServedOnceSaved() throws Exception {
        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        Fresh.press(tv.get(), "Test C: screen snapshot");
        Intent prompt = shadowOf(tv.get()).getNextStartedActivityForResult().intent;
        shadowOf(tv.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent("granted"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SnapshotService.class.getName(), started.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, started.getIntExtra("code", 0));
        assertEquals("granted", ((Intent) started.getParcelableExtra("data")).getAction());
        try {
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
            Files.write(new File(app.getFilesDir(), "shot.png").toPath(), png);
            byte[] answer = Fresh.http("GET", "/shot.png", "");
            assertTrue(Fresh.text(answer).startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n"));
            assertArrayEquals(png, Arrays.copyOfRange(answer, answer.length - png.length, answer.length));
        } finally {
            tv.destroy();
        }
    }

    @Test
    public void snapshotWithoutProjectionSaysSoAndStops() {
        SnapshotService s = Robolectric.buildService(SnapshotService.class, new Intent()
                .putExtra("code", Activity.RESULT_OK).putExtra("data", new Intent())).create().startCommand(0, 1).get();
        assertTrue(Diag.get(app, "snap_result", "").startsWith("the TV gave no screen capture at "));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
