package com.kj.seenit;

import android.content.ComponentName;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the TV apps' media sessions. What plays is held as "pending" and saved to the
 * history when something else starts or it stops; what is already there raises the alert.
 */
public final class NowPlayingService extends NotificationListenerService
        implements MediaSessionManager.OnActiveSessionsChangedListener {

    private MediaSessionManager sessions;
    private final Map<MediaController, MediaController.Callback> followed = new HashMap<>();

    private TitleMatcher.Parsed pending;
    private String pendingApp;
    private long pendingSince;
    private MediaSession.Token pendingSession;

    @Override
    public void onListenerConnected() {
        Diag.put(this, "diag_connected", "yes, since " + Diag.now());
        sessions = getSystemService(MediaSessionManager.class);
        ComponentName me = new ComponentName(this, NowPlayingService.class);
        sessions.addOnActiveSessionsChangedListener(this, me);
        onActiveSessionsChanged(sessions.getActiveSessions(me));
    }

    @Override
    public void onListenerDisconnected() {
        if (sessions != null) sessions.removeOnActiveSessionsChangedListener(this);
        unfollow();
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        unfollow();
        List<String> apps = new ArrayList<>();
        boolean pendingThere = false;
        if (controllers != null) {
            for (MediaController c : controllers) {
                apps.add(app(c));
                pendingThere |= c.getSessionToken().equals(pendingSession);
                MediaController.Callback cb = new MediaController.Callback() {
                    @Override public void onMetadataChanged(MediaMetadata m) { look(c); }
                    @Override public void onPlaybackStateChanged(PlaybackState s) { look(c); }
                };
                c.registerCallback(cb);
                followed.put(c, cb);
            }
        }
        Diag.put(this, "diag_sessions",
                (apps.isEmpty() ? "none" : String.join(", ", apps)) + " at " + Diag.now());
        if (!pendingThere) savePending();
        for (MediaController c : followed.keySet()) look(c);
    }

    private void unfollow() {
        for (Map.Entry<MediaController, MediaController.Callback> e : followed.entrySet()) {
            e.getKey().unregisterCallback(e.getValue());
        }
        followed.clear();
    }

    private void look(MediaController c) {
        PlaybackState ps = c.getPlaybackState();
        int state = ps == null ? PlaybackState.STATE_NONE : ps.getState();
        if (state == PlaybackState.STATE_STOPPED || state == PlaybackState.STATE_NONE) {
            if (c.getSessionToken().equals(pendingSession)) savePending();
            return;
        }
        MediaMetadata m = c.getMetadata();
        if (state != PlaybackState.STATE_PLAYING || m == null) return;
        String raw = m.getString(MediaMetadata.METADATA_KEY_TITLE);
        if (raw == null || raw.trim().isEmpty()) raw = m.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
        if (raw == null || raw.trim().isEmpty()) return;

        String app = app(c);
        Diag.put(this, "last_raw", app + ": " + raw + " at " + Diag.now());
        TitleMatcher.Parsed p = TitleMatcher.parseNetflixTitle(raw);
        if (pending != null && app.equals(pendingApp)
                && TitleMatcher.key(p).equals(TitleMatcher.key(pending))) return;

        savePending();
        HistoryStore.Entry seen = HistoryStore.get(this).findMatch(p);
        if (seen != null) Alerts.seen(this, seen);
        pending = p;
        pendingApp = app;
        pendingSince = System.currentTimeMillis();
        pendingSession = c.getSessionToken();
        Diag.put(this, "pending", p.display() + " on " + app + " since " + Diag.now());
    }

    private void savePending() {
        if (pending == null) return;
        HistoryStore.get(this).add(pending, pendingApp, pendingSince);
        Diag.log(this, "saved_log", pending.display() + " (" + pendingApp + ")", 5);
        Diag.put(this, "pending", "none");
        pending = null;
        pendingSession = null;
    }

    private static String app(MediaController c) {
        String name = TitleMatcher.friendlyApp(c.getPackageName());
        return name != null ? name : c.getPackageName();
    }
}
