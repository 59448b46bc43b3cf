package com.kj.seenit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/** What the tests and the start share: fresh static state, the screen's text, and a loopback client. */
final class Fresh {

    private Fresh() {}

    /** Robolectric keeps static fields between tests: the history's open database and Detector's memory. */
    static void app() throws Exception {
        field(HistoryStore.class, "instance").set(null, null);
        field(Detector.class, "matcher").set(null, null);
        field(Detector.class, "lastAnyAlert").set(null, 0L);
        ((Map<?, ?>) field(Detector.class, "lastAlertFor").get(null)).clear();
        ((Collection<?>) field(Detector.class, "recent").get(null)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Every TextView and Button on screen, top to bottom. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText())
                    .append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static void press(Activity a, String label) {
        find(a.getWindow().getDecorView(), Button.class, label).performClick();
    }

    /** The first view of that type on screen, with that text where one is given. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One HTTP request to the import server on loopback; the whole answer. Waits for it to listen. */
    static byte[] http(String method, String path, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("127.0.0.1", ImportServer.PORT)) {
                s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: tv\r\n"
                        + "Content-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().write(b);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            } catch (java.net.ConnectException e) {
                if (tries > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String text(byte[] answer) {
        return new String(answer, StandardCharsets.UTF_8);
    }
}
