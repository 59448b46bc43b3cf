package com.kj.seenit;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

/** The title reader: what Netflix puts on screen goes to Detector. */
public final class ScreenReaderService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        Diag.put(this, "screen_status", "running since " + Diag.now());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        List<String> texts = new ArrayList<>();
        for (CharSequence t : event.getText()) add(texts, t);
        add(texts, event.getContentDescription());
        if (texts.isEmpty()) return;

        String app = String.valueOf(event.getPackageName());
        String before = Diag.get(this, "detector_last_alert", "");
        for (String t : texts) Detector.offer(this, app, t);
        Diag.log(this, "screen_text", String.join(" | ", texts), 5);
        String after = Diag.get(this, "detector_last_alert", "");
        if (!after.equals(before)) Diag.put(this, "screen_last_alert", after);
    }

    private static void add(List<String> texts, CharSequence t) {
        if (t != null && t.toString().trim().length() > 0) texts.add(t.toString());
    }

    @Override
    public void onInterrupt() {
        // Nothing to stop.
    }
}
