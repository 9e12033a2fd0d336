/*
 * A single Robolectric test of VideoWallpaperLayer. A MediaPlayer create listener captures the
 * shadow of each player the layer makes, and the test checks that a player given a missing file
 * ends in the END state once the surface becomes available.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperLayerTest {
    @Test
    public void aPlayerThatCannotOpenItsFileIsReleased() {
        AtomicReference<ShadowMediaPlayer> created = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.set(shadow));
        // The path does not exist, so the player cannot open the file. The player is only created
        // when the surface texture becomes available.
        VideoWallpaperLayer layer = new VideoWallpaperLayer(RuntimeEnvironment.getApplication(), "/missing/clip.mp4");
        layer.onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        assertNotNull(created.get());
        assertEquals(ShadowMediaPlayer.State.END, created.get().getState());
    }
}
