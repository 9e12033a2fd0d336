/*
 * Checks the click-sound pack cycle: a stored pack 6 is named "Pop", and nextPack after it gives
 * "Soft Tick", so the cycle wraps. A stored 0 reads back from packIndex as 1.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClicksTest {
    @Test
    public void packCycleWrapsPastTheLastPackAndSkipsTheAbsentAppleClassicPack() {
        Context ctx = RuntimeEnvironment.getApplication();
        Clicks.setEnabled(ctx, true);
        ctx.getSharedPreferences("sounds", 0).edit().putInt("pack", 6).commit();
        assertEquals("Pop", Clicks.packName(ctx));
        Clicks.nextPack(ctx);
        assertEquals("Soft Tick", Clicks.packName(ctx));
        ctx.getSharedPreferences("sounds", 0).edit().putInt("pack", 0).commit();
        assertEquals(1, Clicks.packIndex(ctx));
    }
}
