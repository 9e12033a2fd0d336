/*
 * The presentation player: full screen, no sleep while presenting, it shows the enabled slides of
 * the playlist in order (images with their fit mode, videos muted or looping as set, webpages that
 * scroll at the slide's speed with its pause) and keeps Presenter.STATUS in step with the screen.
 * A slide whose media file or URL is missing is skipped with the matching message.
 */
package com.ralbero.launcher.present;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ralbero.launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with Presenter while resumed so outside callers can step or reload the show;
 * all slide and index changes then run on the main thread, through runOnUiThread or the
 * main-looper handler.
 */
public class PlayerActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so the removeCallbacks calls in step and onPause cancel exactly the
     * pending timed advance.
     */
    private final Runnable advance = () -> step(1);
    private FrameLayout stage;
    private List<Model.Slide> slides = new ArrayList<>();
    /**
     * Starts before the first slide so the first step(1) lands on slide 0 (floorMod(-1 + 1, n) =
     * 0).
     */
    private int index = -1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(0xFF000000);
        setContentView(stage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callbacks are wrapped in runOnUiThread so that step and restart, which touch views,
        // always run on the UI thread.
        Presenter.stepper = by -> runOnUiThread(() -> step(by));
        Presenter.reloader = () -> runOnUiThread(this::restart);
        // The playlist is read again on each resume, so edits made while paused show up.
        restart();
    }

    /** Reads the enabled slides of the playlist and shows the first. */
    void restart() {
        slides = Presenter.enabledSlides(this);
        index = -1;
        step(1);
    }

    @Override
    protected void onPause() {
        // Clearing the views also ends a web page's scroll loop, whose tick returns once the view
        // has no parent.
        handler.removeCallbacks(advance);
        Presenter.stepper = null;
        Presenter.reloader = null;
        stage.removeAllViews();
        // Same lock as setStatus, so readers of STATUS never see a half-written update.
        synchronized (Presenter.STATUS) {
            Presenter.STATUS.state = "idle";
            Presenter.STATUS.slideIndex = -1;
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) step(1);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) step(-1);
        else return super.onKeyDown(keyCode, event);
        return true;
    }

    /** Moves by slides (wrapping), skipping those that cannot be shown; at most one round. */
    void step(int by) {
        handler.removeCallbacks(advance);
        // The old slide's view goes first; a VideoView or WebView left attached would keep playing
        // or scrolling behind the new one.
        stage.removeAllViews();
        // An empty playlist shows the pairing code instead of a slide.
        if (slides.isEmpty()) {
            TextView idle = new TextView(this);
            idle.setText(getString(R.string.text_pairing_code_146fc7, Presenter.pin()));
            idle.setTextColor(0xFFFFFFFF);
            stage.addView(idle);
            setStatus("idle", null, null);
            return;
        }
        // At most slides.size() attempts; if every slide fails, the loop ends with the status of
        // the last failed slide, e.g. with 3 slides at index 0 moving forward it tries 1, 2, 0 and
        // stops.
        for (int tries = 0; tries < slides.size(); tries++) {
            // floorMod wraps both ways: index 0, by -1, 3 slides gives 2.
            index = Math.floorMod(index + by, slides.size());
            Model.Slide s = slides.get(index);
            String error = show(s);
            if (error == null) {
                setStatus("playing", s, null);
                // A duration of 0 or less sets no timer; the slide stays until a key, a stepper
                // call or, for a non-looping video, its end.
                if (s.durationSec > 0) handler.postDelayed(advance, s.durationSec * 1000L);
                return;
            }
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            setStatus("error", s, error);
            by = by < 0 ? -1 : 1;
        }
    }

    /** Puts the slide on screen; the reason when it cannot be shown. */
    private String show(Model.Slide s) {
        if (Model.WEBPAGE.equals(s.type)) {
            // Only http and https pages are shown; the message numbers the slide from 1.
            if (s.url == null || !(s.url.startsWith("http://") || s.url.startsWith("https://"))) {
                return getString(R.string.presentation_invalid_url, index + 1);
            }
            WebView web = new WebView(this);
            web.setWebViewClient(new WebViewClient());
            web.loadUrl(s.url);
            stage.addView(web);
            if (s.webpageAutoScroll) scroll(web, s);
            return null;
        }
        // A missing media id, an unknown media entry or a path that is not a regular file all give
        // the missing-media message.
        Model.Media m = s.mediaId == null ? null : Presenter.mediaById(this, s.mediaId);
        File f = m == null ? null : new File(Presenter.mediaDir(this), m.fileName);
        boolean video = Model.VIDEO.equals(s.type);
        if (f == null || !f.isFile()) {
            return getString(video ? R.string.presentation_video_missing_media : R.string.presentation_image_missing_media);
        }
        if (video) {
            VideoView v = new VideoView(this);
            v.setVideoPath(f.getAbsolutePath());
            v.setOnPreparedListener(mp -> {
                if (s.muted) mp.setVolume(0f, 0f);
                mp.setLooping(s.loop);
            });
            // Only without a duration and without looping does the video's end advance the show;
            // otherwise the timer, or nothing, moves on.
            if (s.durationSec <= 0 && !s.loop) v.setOnCompletionListener(mp -> step(1));
            stage.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
            v.start();
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
        // A file that does not decode as an image is reported like missing media.
        if (bmp == null) return getString(R.string.presentation_image_missing_media);
        ImageView image = new ImageView(this);
        image.setScaleType(Model.COVER.equals(s.fitMode) ? ImageView.ScaleType.CENTER_CROP
                : Model.FILL.equals(s.fitMode) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bmp);
        stage.addView(image);
        return null;
    }

    /** Scrolls the page at the slide's speed, waiting its pause at the top and the bottom. */
    private void scroll(WebView web, Model.Slide s) {
        long frame = 50;
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (web.getParent() == null) return;
                int before = web.getScrollY();
                // Pixels per 50 ms frame: 40 px/s gives 40 * 50 / 1000 = 2 px; anything that
                // rounds to 0, such as 5 px/s, still moves 1 px so the page never stalls.
                web.scrollBy(0, Math.max(1, Math.round(s.webpageScrollSpeedPxPerSec * frame / 1000f)));
                // An unchanged scroll position means the bottom is reached: wait the pause, jump
                // to the top, wait the pause again, then scroll on.
                if (web.getScrollY() == before) {
                    handler.postDelayed(() -> {
                        web.scrollTo(0, 0);
                        handler.postDelayed(this, s.webpageScrollPauseSec * 1000L);
                    }, s.webpageScrollPauseSec * 1000L);
                } else {
                    handler.postDelayed(this, frame);
                }
            }
        };
        // The first scroll waits one pause at the top of the page.
        handler.postDelayed(tick, s.webpageScrollPauseSec * 1000L);
    }

    private void setStatus(String state, Model.Slide s, String error) {
        synchronized (Presenter.STATUS) {
            Model.Status st = Presenter.STATUS;
            st.state = state;
            st.playlistName = Presenter.playlistName(this);
            st.slideCount = slides.size();
            // -1 marks no slide, as in onPause.
            st.slideIndex = s == null ? -1 : index;
            st.slideId = s == null ? null : s.id;
            st.slideType = s == null ? null : s.type;
            st.url = s == null ? null : s.url;
            Model.Media m = s == null || s.mediaId == null ? null : Presenter.mediaById(this, s.mediaId);
            st.mediaName = m == null ? null : m.displayName;
            st.error = error;
        }
    }
}
