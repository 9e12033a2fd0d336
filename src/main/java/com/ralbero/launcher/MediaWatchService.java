/*
 * The notification listener whose access lets the launcher read the active media sessions. It
 * keeps the session that plays (package, title from its metadata, state), which the control
 * panel's audio tile shows and plays or pauses.
 */
package com.ralbero.launcher;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaWatchService extends NotificationListenerService {

    private static final ExecutorService POLL = Ui.newIdlePool(1, 15L, "media-poll");
    private static final AtomicBoolean pollQueued = new AtomicBoolean();
    private static volatile MediaController current;
    private static MediaSessionManager.OnActiveSessionsChangedListener tracker;

    @Override
    public void onListenerConnected() {
        ensureSessionTracking(this);
    }

    private static ComponentName component(Context c) {
        return new ComponentName(c, MediaWatchService.class);
    }

    /** Whether this component is an enabled notification listener. */
    static boolean granted(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm != null && nm.isNotificationListenerAccessGranted(component(c));
    }

    /** Registers, once and only with access, for changes of the active sessions. */
    static synchronized void ensureSessionTracking(Context c) {
        if (tracker != null || !granted(c)) return;
        MediaSessionManager msm = c.getSystemService(MediaSessionManager.class);
        if (msm == null) return;
        Context app = c.getApplicationContext();
        tracker = controllers -> keep(controllers);
        msm.addOnActiveSessionsChangedListener(tracker, component(app), new Handler(Looper.getMainLooper()));
        pollActiveSessionsImmediate(app);
    }

    /** Reads the active sessions now and keeps the one that plays (else the first). */
    static void pollActiveSessionsImmediate(Context c) {
        if (!granted(c)) {
            current = null;
            return;
        }
        MediaSessionManager msm = c.getSystemService(MediaSessionManager.class);
        if (msm == null) return;
        try {
            keep(msm.getActiveSessions(component(c)));
        } catch (SecurityException ignored) {
            // Access was taken away meanwhile.
            current = null;
        }
    }

    /** The same poll off the caller's thread; calls while one is queued add nothing. */
    static void pollActiveSessionsAsync(Context c) {
        if (!pollQueued.compareAndSet(false, true)) return;
        Context app = c.getApplicationContext();
        POLL.execute(() -> {
            pollQueued.set(false);
            pollActiveSessionsImmediate(app);
        });
    }

    private static void keep(List<MediaController> controllers) {
        MediaController pick = null;
        if (controllers != null) for (MediaController mc : controllers) {
            PlaybackState s = mc.getPlaybackState();
            if (s != null && s.getState() == PlaybackState.STATE_PLAYING) {
                pick = mc;
                break;
            }
            if (pick == null) pick = mc;
        }
        current = pick;
    }

    /** The kept session's title, or null. */
    static String playingTitle() {
        MediaController mc = current;
        MediaMetadata md = mc != null ? mc.getMetadata() : null;
        return md != null ? md.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
    }

    static String playingPackage() {
        MediaController mc = current;
        return mc != null ? mc.getPackageName() : null;
    }

    static boolean isPlaying() {
        MediaController mc = current;
        PlaybackState s = mc != null ? mc.getPlaybackState() : null;
        return s != null && s.getState() == PlaybackState.STATE_PLAYING;
    }

    /** Pauses the kept session when it plays, else plays it. */
    static void playPause(Context c) {
        pollActiveSessionsImmediate(c);
        MediaController mc = current;
        if (mc == null) return;
        if (isPlaying()) mc.getTransportControls().pause();
        else mc.getTransportControls().play();
    }
}
