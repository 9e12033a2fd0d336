/*
 * Checks IconPack.artFor: two Netflix package names give back the same Bitmap instance, so the
 * decoded art is shared, and an unlisted package gets null.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
    @Test
    public void packagesSharingAFileShareOneDecodedBitmapAndUnknownOnesGetNone() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The Netflix art must exist for the assertSame below to mean anything; a null here fails
        // first.
        Bitmap netflix = IconPack.artFor(ctx, "com.netflix.ninja");
        assertNotNull(netflix);
        assertSame(netflix, IconPack.artFor(ctx, "com.netflix.mediaclient"));
        assertNull(IconPack.artFor(ctx, "org.example.unknown"));
    }
}
