package com.kj.seenit;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * Starts Seen It the way the TV does, with Robolectric as the TV: prints the main screen,
 * presses "Import Netflix history" and serves http://localhost:8765 for -Dseconds (60).
 * mvn -B -q test -Dtest=Start -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // The TV's network, so that the screen shows an address to open.
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);

        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(Fresh.screen(tv));
        Fresh.press(tv, "Import Netflix history");

        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println(Fresh.screen(tv));
        Fresh.press(tv, "Stop import");
    }
}
