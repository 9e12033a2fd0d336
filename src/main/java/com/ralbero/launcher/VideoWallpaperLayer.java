/*
 * Plays a stored video inside a TextureView, and ties the player's lifetime to the view's
 * SurfaceTexture: the player is created when the texture becomes available and torn down when it
 * is destroyed. open prepares the player asynchronously; the prepared and size-change callbacks
 * record the video size and call applyCrop, which sets the view transform. pauseVideo and
 * resumeVideo record the requested state in wantPlaying, so a request made before preparation
 * finishes is honoured by the prepared listener. Any player error ends in release, and playback is
 * not retried.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

/**
 * Video wallpaper surface: a {@link TextureView} that plays the video muted and
 * looping, center-cropped via a transform matrix.
 */
public final class VideoWallpaperLayer extends TextureView implements TextureView.SurfaceTextureListener {

    private final String path;
    private final Matrix matrix = new Matrix();
    private MediaPlayer player;
    private Surface surface;
    /**
     * videoW and videoH stay 0 until the player reports a size; applyCrop does nothing while
     * either is 0.
     */
    private int videoW;
    private int videoH;
    /**
     * Set only by the prepared listener. Calling start or pause before preparation is an invalid
     * MediaPlayer state, so pause and resume check this flag first.
     */
    private boolean prepared;
    /**
     * Defaults to true, so the video starts as soon as it is prepared unless pauseVideo was called
     * earlier.
     */
    private boolean wantPlaying = true;

    public VideoWallpaperLayer(Context context, String videoPath) {
        super(context);
        this.path = videoPath;
        // Declares the content fully opaque, so nothing behind the view has to be blended.
        setOpaque(true);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The Surface wraps the texture for MediaPlayer; release() frees it together with the
        // player.
        surface = new Surface(texture);
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyCrop();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells the framework the SurfaceTexture may be released once this callback
        // returns.
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    private void open() {
        try {
            // player is assigned at once, so that release() in the catch below frees it too.
            MediaPlayer mediaPlayer = player = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            // Both channels are set to 0, so the wallpaper plays silently.
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnVideoSizeChangedListener((mp, w, h) -> {
                videoW = w;
                videoH = h;
                applyCrop();
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                videoW = mp.getVideoWidth();
                videoH = mp.getVideoHeight();
                applyCrop();
                if (wantPlaying) mp.start();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call an
            // OnCompletionListener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                release();
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (Throwable t) {
            // Bad file or codec: give up quietly.
            release();
        }
    }

    /** Scale to fill the view, cropping overflow (center-crop like CSS cover). */
    private void applyCrop() {
        int viewW = getWidth();
        int viewH = getHeight();
        if (videoW <= 0 || videoH <= 0 || viewW <= 0 || viewH <= 0) return;
        // TextureView stretches the video to the view, and the transform undoes that. For a
        // 1080x1920 view and a 1920x1080 video, scale = max(0.5625, 1.778) = 1.778, so scaleX =
        // 3.16 and scaleY = 1.0. The frame overflows sideways and stays centred on the pivot.
        float scale = Math.max(viewW / (float) videoW, viewH / (float) videoH);
        float scaleX = videoW * scale / viewW;
        float scaleY = videoH * scale / viewH;
        matrix.reset();
        matrix.setScale(scaleX, scaleY, viewW / 2f, viewH / 2f);
        setTransform(matrix);
    }

    public void pauseVideo() {
        wantPlaying = false;
        MediaPlayer mediaPlayer = player;
        // Before preparation only the flag changes; an IllegalStateException from a player in a
        // bad state is ignored.
        if (mediaPlayer != null && prepared) {
            try {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            } catch (IllegalStateException ignored) {}
        }
    }

    public void resumeVideo() {
        wantPlaying = true;
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer != null && prepared) {
            try {
                if (!mediaPlayer.isPlaying()) mediaPlayer.start();
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Clearing player and prepared first makes later pause and resume calls do nothing. A second
     * call finds both references null and does nothing more. A new player is created only when a
     * new texture becomes available.
     */
    public void release() {
        MediaPlayer mediaPlayer = player;
        player = null;
        prepared = false;
        if (mediaPlayer != null) {
            try { mediaPlayer.reset(); } catch (Throwable ignored) {}
            try { mediaPlayer.release(); } catch (Throwable ignored) {}
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
