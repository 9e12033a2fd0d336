/*
 * Checks that Inputs.open returns false, and does not throw, when starting the chosen app fails.
 * The package manager gets a documents UI activity with a MAIN/LAUNCHER filter so that a
 * launchable target exists. A ContextWrapper then throws SecurityException from every
 * startActivity call.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputsTest {
    @Test
    public void aUsbEntryWhoseAppCannotStartIsReportedAsNotOpened() {
        Context app = RuntimeEnvironment.getApplication();
        // Registering both the activity and its launcher filter makes the component resolvable, so
        // only the start itself fails.
        ComponentName files = new ComponentName("com.android.documentsui", "com.android.documentsui.Files");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(files, launcher);
        // Only startActivity is overridden; everything else goes to the application context.
        Context refusing = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                throw new SecurityException("not exported");
            }
        };
        // A USB input is given only an id and its usb flag.
        Inputs.Input usb = new Inputs.Input();
        usb.id = "usb:1234";
        usb.usb = true;
        // The SecurityException must not escape; open reports the input as not opened instead.
        assertFalse(Inputs.open(refusing, usb));
    }
}
