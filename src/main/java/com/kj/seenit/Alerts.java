/*
 * Shows a short message on the TV as a floating overlay window, or as a long toast when that
 * fails. show posts its work to the main thread, so overlay and its timed removal both run there
 * and are the only code that touches current. overlay removes any alert still on screen, adds the
 * new one and schedules its removal ten seconds later.
 */
package com.kj.seenit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The big on-screen warnings. Lean-back: they must be unmissable from the sofa. */
public final class Alerts {

    /**
     * Handler on the main looper; every window add and remove goes through it, which keeps the
     * static current field on one thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The overlay view now on screen, or null; it lets a new alert replace the old one and lets
     * the timed removal tell whether its view is still the latest.
     */
    private static View current;

    private Alerts() {}

    /**
     * Zero or negative timestamps mean no date was recorded; others become day, short month name
     * and four-digit year in UK form.
     */
    public static String when(long ms) {
        if (ms <= 0) return "date unknown";
        return new SimpleDateFormat("d MMM yyyy", Locale.UK).format(new Date(ms));
    }

    /** "You've already watched this", on the big overlay if we can show one. */
    public static void seen(Context context, HistoryStore.Entry e) {
        show(context,
                "\u2713 You've already watched this",
                e.title.display() + "\nOn " + e.source + ", " + when(e.when));
    }

    /** Show an overlay now. From anywhere. Falls back to a toast if the overlay cannot be shown. */
    public static void show(Context context, String title, String body) {
        MAIN.post(() -> {
            if (Settings.canDrawOverlays(context)) {
                try {
                    overlay(context.getApplicationContext(), title, body);
                    return;
                } catch (Exception ignored) {
                }
            }
            Toast.makeText(context.getApplicationContext(),
                    title + "\n" + body, Toast.LENGTH_LONG).show();
        });
    }

    private static void overlay(Context context, String title, String body) {
        WindowManager wm = context.getSystemService(WindowManager.class);

        if (current != null) {
            try { wm.removeView(current); } catch (Exception ignored) {}
            current = null;
        }

        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // Sizes are in dp scaled by density: at a density of 2, the 20 dp padding is 40 px and the
        // 420 dp width below is 840 px.
        int pad = (int) (20 * d);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#EE1C1F26"));
        bg.setCornerRadius(16 * d);
        bg.setStroke((int) (3 * d), Color.parseColor("#F5B400"));
        box.setBackground(bg);

        TextView head = new TextView(context);
        head.setText(title);
        head.setTextColor(Color.parseColor("#F5B400"));
        head.setTextSize(20);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(head);

        TextView msg = new TextView(context);
        msg.setText(body);
        msg.setTextColor(Color.WHITE);
        msg.setTextSize(17);
        msg.setPadding(0, (int) (6 * d), 0, 0);
        box.addView(msg);

        // Not focusable and not touchable, so remote key presses and touches go to the app
        // underneath instead of the alert.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                (int) (420 * d),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.x = lp.y = (int) (40 * d);

        wm.addView(box, lp);
        current = box;

        // Take it down after ten seconds, unless a newer alert has already replaced it.
        MAIN.postDelayed(() -> {
            // Compared by identity: if a newer alert has set current to another view, this timer
            // leaves it alone and the newer alert's own timer removes it.
            if (current == box) {
                try {
                    wm.removeView(box);
                } catch (Exception ignored) {
                }
                current = null;
            }
        }, 10_000);
    }
}
