/*
 * Builds the setup screen in code and connects its buttons to system settings pages, three
 * experiments (A to C) and a local import server. onCreate builds the view tree once. onResume
 * calls refresh, which re-reads the granted permissions, the history count and the diagnostic
 * strings stored in the "seenit" preferences, so values written elsewhere appear when the user
 * returns to this screen. The activity owns the import server: toggleImport creates it or shuts it
 * down, onDestroy shuts it down, and the snapshot path starts it if needed. Every edit in the
 * search box queries the history store again.
 */
package com.kj.seenit;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.Inet4Address;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * History store used for the title count in refresh, for the search box, and handed to the
     * import server so imported rows land in the same store.
     */
    private HistoryStore store;
    /**
     * importInfo is one message line shared by every button, for instructions or a fallback adb
     * command; debug shows the diagnostic values read in refresh.
     */
    private TextView status, results, importInfo, debug;
    private Button importBtn;
    /**
     * Null means no import server is running; toggleImport uses this null check to decide whether
     * to start or stop one.
     */
    private ImportServer server;
    /**
     * Display density used to turn dp sizes into pixels; for example, at density 2.0, 48 * dp
     * gives 96 pixels.
     */
    private float dp;
    /**
     * Request code that onActivityResult checks, so it reacts only to the screen-capture prompt.
     */
    private static final int REQ_SNAP = 42;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = HistoryStore.get(this);
        dp = getResources().getDisplayMetrics().density;

        // A ScrollView holds one child, so all content goes into a single vertical LinearLayout.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#14161C"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (48 * dp), (int) (32 * dp), (int) (48 * dp), (int) (48 * dp));
        sv.addView(root);

        TextView title = text("Seen It", 34, "#F5B400");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        root.addView(text("Tells you when you've already watched something, whichever app it's on.",
                16, "#BBBBBB"));

        status = text("", 18, "#FFFFFF");
        status.setPadding(0, (int) (20 * dp), 0, (int) (12 * dp));
        root.addView(status);

        LinearLayout first = new LinearLayout(this);
        first.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(first);
        first.addView(button("1. Turn on access",
                v -> openAccess()));
        first.addView(button("2. Allow pop-ups", v -> openOverlay()));
        // Sends a fixed example through Alerts.show, so pop-ups can be checked without anything
        // playing.
        first.addView(button("3. Test alert", v ->
                Alerts.show(this, "✓ You've already watched this",
                        "Example Show (season 1), Pilot\nOn Netflix, 12 Oct 2025")));
        // The button is kept in a field so toggleImport can switch its label between start and
        // stop.
        first.addView(importBtn = button("Import Netflix history",
                v -> toggleImport()));

        LinearLayout readerRow = new LinearLayout(this);
        readerRow.setOrientation(LinearLayout.HORIZONTAL);
        readerRow.setPadding(0, (int) (10 * dp), 0, 0);
        root.addView(readerRow);
        readerRow.addView(button("4. Turn on title reader (for Netflix)",
                v -> openReader()));

        LinearLayout tests = new LinearLayout(this);
        tests.setOrientation(LinearLayout.HORIZONTAL);
        tests.setPadding(0, (int) (10 * dp), 0, 0);
        root.addView(tests);
        tests.addView(button("Test A: voice catcher", v -> openVoice()));
        tests.addView(button("Test B: Continue watching", v -> checkContinue()));
        tests.addView(button("Test C: screen snapshot", v -> startSnapshot()));

        importInfo = text("", 18, "#F5B400");
        importInfo.setPadding(0, (int) (12 * dp), 0, 0);
        root.addView(importInfo);

        root.addView(spacer());
        root.addView(text("Have I seen it?", 22, "#F5B400"));
        EditText search = new EditText(this);
        search.setHint("Type a show or film name");
        search.setHintTextColor(0xFF888888);
        search.setTextColor(Color.WHITE);
        search.setSingleLine(true);
        // Only afterTextChanged acts, so the search runs once per edit, including when the text is
        // cleared.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            public void onTextChanged(CharSequence a, int b, int c, int d) {}
            public void afterTextChanged(Editable e) { runSearch(e.toString()); }
        });
        root.addView(search);

        results = text("", 17, "#FFFFFF");
        root.addView(results);

        root.addView(spacer());
        root.addView(debug = text("", 14, "#9AA0AE"));

        setContentView(sv);
    }

    @Override
    protected void onResume() {
        // Settings screens opened by the buttons return here, so the status is rebuilt each time
        // the activity comes back to the front.
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Stops the import server, if one is running, before the activity goes away.
        if (server != null) server.shutdown();
        super.onDestroy();
    }

    private void refresh() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Access is checked for the NowPlayingService component in this package, which is the same
        // component that requestRebind targets below.
        boolean listenerOn = nm.isNotificationListenerAccessGranted(
                new ComponentName(this, NowPlayingService.class));
        boolean overlayOn = Settings.canDrawOverlays(this);
        boolean readerOn = readerOn();
        status.setText((listenerOn ? "✓ Watching what plays: ON"
                    : "✗ Watching what plays: OFF (press 1)")
                + "\n" + (overlayOn ? "✓ Corner pop-ups: ON"
                    : "• Corner pop-ups: off, using small messages instead (press 2)")
                + "\n" + (readerOn ? "✓ Title reader for Netflix: ON"
                    : "✗ Title reader for Netflix: OFF (press 4)")
                + "\n" + store.count() + " titles in your history");
        // Each key falls back to a readable default, such as "not yet", until something has
        // written it to the "seenit" preferences file.
        SharedPreferences p = getSharedPreferences("seenit", MODE_PRIVATE);
        debug.setText("Version " + BuildInfo.VERSION + "\nListener running: "
                + p.getString("diag_connected", "not yet")
                + "\nApps playing media: " + p.getString("diag_sessions", "not checked yet")
                + "\nLast thing seen playing: " + p.getString("last_raw", "nothing yet")
                + "\nTitle reader: " + p.getString("screen_status", "not started")
                + "\nTitles read on screen: " + p.getString("screen_text", "nothing yet")
                + "\nLast reader alert: " + p.getString("screen_last_alert", "none yet")
                + "\n\nPRIME: now playing: " + p.getString("pending", "none")
                + "\nRecently saved:\n" + p.getString("saved_log", "nothing yet")
                + "\n\nTEST A voice catcher: " + voiceState()
                + "\nWords heard:\n" + p.getString("voice_log", "nothing yet")
                + "\nLast gold card from text: " + p.getString("detector_last_alert", "none yet")
                + "\n\nTEST B Continue watching:\n" + p.getString("continue_result", "not run yet")
                + "\n\nTEST C snapshot: " + p.getString("snap_result", "not run yet"));
        // Asks the system to reconnect the listener whenever access is granted; any exception is
        // ignored so the status display still completes.
        if (listenerOn) {
            try {
                NotificationListenerService.requestRebind(
                        new ComponentName(this, NowPlayingService.class));
            } catch (Exception ignored) {}
        }
    }

    private void openAccess() {
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // When the TV has no such settings page, the text shows the adb command instead, using
            // the same package/class component name that refresh checks.
            importInfo.setText("This TV hides that setting. It can be "
                    + "switched on from a computer with:\n"
                    + "adb shell cmd notification allow_listener "
                    + getPackageName() + "/"
                    + NowPlayingService.class.getName());
        }
    }

    // ---- test A: voice catcher ------------------------------------------------

    private String voiceState() {
        // The secure setting holds the package name of the default speech engine; the voice is
        // "ON" only when that name equals this app's package.
        String tts = Settings.Secure.getString(getContentResolver(), "tts_default_synth");
        boolean us = getPackageName().equals(tts);
        return (us ? "ON (Seen It is the TV's voice)" : "OFF, current voice is " + tts)
                + ", " + Diag.get(this, "voice_status", "not started");
    }

    private void openVoice() {
        // Tries a speech settings page first and then the accessibility settings; the first page
        // that opens returns early, and the adb hint appears only when both are missing.
        String[] targets = {"com.android.settings.TTS_SETTINGS",
                Settings.ACTION_ACCESSIBILITY_SETTINGS};
        for (String action : targets) {
            try {
                startActivity(new Intent(action));
                importInfo.setText("Find \"Text-to-speech output\" (or \"Preferred "
                        + "engine\") and choose \"Seen It voice\". Then turn TalkBack "
                        + "on, browse Netflix, and come back here.");
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        importInfo.setText("This TV hides the voice setting. It can be set from a "
                + "computer with:\nadb shell settings put secure tts_default_synth "
                + getPackageName());
    }

    // ---- test B: Continue watching -------------------------------------------

    private void checkContinue() {
        // Without the permission, it asks for it with request code 41 and stops;
        // onRequestPermissionsResult picks the flow up again.
        if (checkSelfPermission(ContinueWatching.PERMISSION)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ContinueWatching.PERMISSION}, 41);
            return;
        }
        String result = ContinueWatching.check(this);
        Diag.put(this, "continue_result", Diag.now() + "\n" + result);
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // A grant calls checkContinue again, which now passes the permission check. A refusal
        // still runs the check and records the result with a note.
        if (code != 41) return;
        if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            checkContinue();
        } else {
            Diag.put(this, "continue_result", Diag.now() + " permission refused, trying anyway:\n"
                    + ContinueWatching.check(this));
            refresh();
        }
    }

    // ---- test C: screen snapshot ---------------------------------------------

    private void startSnapshot() {
        // Any exception while getting or starting the capture prompt is recorded as the TV not
        // allowing capture, and the status is refreshed.
        try {
            MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SNAP);
        } catch (Exception e) {
            Diag.put(this, "snap_result", "this TV doesn't allow screen capture: " + e.getMessage());
            refresh();
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != REQ_SNAP) return;
        if (result == RESULT_OK && data != null) {
            // The snapshot is fetched through the import server, so a server is started first if
            // none is running. The server is then told which file to serve.
            if (server == null) toggleImport();
            server.shot = new File(getFilesDir(), "shot.png");
            // The result code and the grant Intent go to the foreground service, which needs both
            // to use the user's capture consent.
            Intent svc = new Intent(this, SnapshotService.class)
                    .putExtra("code", result).putExtra("data", data);
            startForegroundService(svc);
            // The instruction is put in front of the existing text, which toggleImport has just
            // set to the server address the user needs.
            importInfo.setText("Now open Netflix and go to a show's page. The snapshot is taken in "
                    + "12 seconds. Then come back here. To see the picture, open the address "
                    + "below on your phone and add /shot.png\n" + importInfo.getText());
        } else {
            Diag.put(this, "snap_result", "you (or the TV) said no to the capture prompt");
            refresh();
        }
    }

    // ---- title reader (accessibility) ----------------------------------------

    private boolean readerOn() {
        // The setting is a list of package/class entries. Matching on "package/" counts any
        // accessibility service from this package as the reader being on.
        String enabled = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabled != null && enabled.contains(getPackageName() + "/");
    }

    private void openReader() {
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            importInfo.setText("Find \"Seen It title reader\" in the list, select it "
                    + "and switch it on.");
        } catch (ActivityNotFoundException e) {
            importInfo.setText("This TV hides that setting. It can be switched on from a "
                    + "computer with:\nadb shell settings put secure "
                    + "enabled_accessibility_services "
                    + getPackageName() + "/" + ScreenReaderService.class.getName());
        }
    }

    // ---- overlay ---------------------------------------------------------------

    private void openOverlay() {
        try {
            // The package URI opens the overlay permission page for this app rather than the
            // general list.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            importInfo.setText("This TV hides that setting. It can be switched on from a "
                    + "computer with:\nadb shell appops set "
                    + getPackageName() + " SYSTEM_ALERT_WINDOW allow");
        }
    }

    // ---- netflix import -------------------------------------------------------

    private void toggleImport() {
        // A second press stops the running server and resets the button and message.
        if (server != null) {
            server.shutdown();
            server = null;
            importBtn.setText("Import Netflix history");
            importInfo.setText("");
            return;
        }
        // The completion callback posts to the UI thread before it touches any views; it reports
        // the rows read, the new entries and the new store total.
        server = new ImportServer(store, (added, total) ->
                runOnUiThread(() -> {
                    importInfo.setText("Imported. Read " + total + " rows, "
                            + added + " were new. You now have "
                            + store.count() + " titles saved.");
                    refresh();
                }));
        server.start();
        importBtn.setText("Stop import");
        // The address shown on screen must be reachable from a phone on the same network, which is
        // why only an IPv4 address of the active network is used.
        String ip = ipAddress();
        importInfo.setText(ip == null
                ? "Couldn't find the TV's network address. Is it connected to "
                    + "Wi-Fi or a cable?"
                : "On your phone (same Wi-Fi), open:  http://" + ip + ":" + ImportServer.PORT);
    }

    /**
     * Returns the first IPv4 address on the active network. It returns null when there is no
     * active network, no link properties or only IPv6 addresses.
     */
    private String ipAddress() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        if (net == null) return null;
        LinkProperties lp = cm.getLinkProperties(net);
        if (lp == null) return null;
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address) {
                return la.getAddress().getHostAddress();
            }
        }
        return null;
    }

    // ---- search ----------------------------------------------------------------

    private void runSearch(String q) {
        List<HistoryStore.Entry> found = store.search(q, 40);
        // A blank query clears the results instead of listing matches; at most 40 matches are
        // fetched.
        if (q.trim().isEmpty()) {
            results.setText("");
            return;
        }
        if (found.isEmpty()) {
            results.setText("Not in your history.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Each match becomes one line: a tick, the display title, the source and the formatted
        // watch date.
        for (HistoryStore.Entry e : found) {
            sb.append("✓ ").append(e.title.display()).append("  ·  ")
                    .append(e.source).append(", ").append(Alerts.when(e.when))
                    .append('\n');
        }
        results.setText(sb.toString());
    }

    // ---- small builders ---------------------------------------------------------

    private TextView text(String s, int sp, String colour) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.parseColor(colour));
        return t;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        // Buttons wrap their text and get a 12dp end margin, which spaces them apart in the
        // horizontal rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd((int) (12 * dp));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * An empty view 28dp tall, used as vertical space between sections.
     */
    private View spacer() {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, (int) (28 * dp)));
        return v;
    }
}
