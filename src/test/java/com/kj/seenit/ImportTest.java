package com.kj.seenit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    static final String CSV = "\uFEFFTitle,Date\r\n"
            + "\"Dark: Season 1: Secrets\",12/10/2025\r\n"
            + "\"Dark: Season 1: Lies\",11/10/2025\r\n"
            + "The Irishman,01/09/2025\r\n";

    @Before
    public void setUp() throws Exception {
        Fresh.app();
    }

    @Test
    public void csvFromThePhoneReachesTheTv() throws Exception {
        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        Fresh.press(tv.get(), "Import Netflix history");
        try {
            assertTrue(Fresh.text(Fresh.http("GET", "/", "")).contains("<h1>Seen It: import your Netflix history"));
            assertTrue(Fresh.text(Fresh.http("POST", "/upload", CSV))
                    .endsWith("\r\n\r\nDone. Read 3 rows, 3 were new. Your TV now has 3 titles saved."));
            shadowOf(Looper.getMainLooper()).idle();
            String screen = Fresh.screen(tv.get());
            assertTrue(screen, screen.contains("\n3 titles in your history\n"));
            assertTrue(screen, screen.contains("Imported. Read 3 rows, 3 were new. You now have 3 titles saved."));
            List<String> saved = new ArrayList<>();
            for (HistoryStore.Entry e : HistoryStore.get(tv.get()).all()) saved.add(e.title.display());
            assertEquals(List.of("Dark (season 1), Secrets", "Dark (season 1), Lies", "The Irishman"), saved);

            assertTrue(Fresh.text(Fresh.http("POST", "/upload", CSV)).contains("Read 3 rows, 0 were new."));
            assertTrue(Fresh.text(Fresh.http("POST", "/upload", "")).startsWith("HTTP/1.1 400 Bad Request"));
            assertTrue(Fresh.text(Fresh.http("POST", "/upload", "Name,When\nx,y\n"))
                    .endsWith("No titles found. Make sure it's the CSV file from Netflix viewing activity."));

            try (Socket s = new Socket("127.0.0.1", ImportServer.PORT)) {   // the phone drops out mid-upload
                s.getOutputStream().write(("POST /upload HTTP/1.1\r\nContent-Length: 500\r\n\r\n"
                        + "Title,Date\r\nOzark: Season 1: Sugarwood,01/01/2025\r\n").getBytes(StandardCharsets.UTF_8));
                s.shutdownOutput();
                assertEquals(-1, s.getInputStream().read());
            }
            assertEquals(3, HistoryStore.get(tv.get()).count());
        } finally {
            tv.destroy();
        }
    }

    @Test
    public void stopBeforeTheServerListensFreesThePort() throws Exception {
        ImportServer server = new ImportServer(HistoryStore.get(RuntimeEnvironment.getApplication()), null);
        server.shutdown();   // "Stop import" pressed before the server's thread ran
        server.start();
        server.join();
        new ServerSocket(ImportServer.PORT).close();
    }

    @Test
    public void reimportKeepsTheNewerDate() {
        HistoryStore store = HistoryStore.get(RuntimeEnvironment.getApplication());
        TitleMatcher.Parsed p = TitleMatcher.parseNetflixTitle("Dark: Season 1: Secrets");
        store.add(p, "Netflix", 2000);
        store.add(p, "Netflix", 1000);
        assertEquals(2000, store.all().get(0).when);
        store.add(p, "Netflix", 3000);
        assertEquals(3000, store.all().get(0).when);
        assertEquals(1, store.count());
    }
}
