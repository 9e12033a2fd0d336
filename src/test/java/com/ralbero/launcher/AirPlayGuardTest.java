/*
 * Tests AirPlayGuard.check on Robolectric against a Python mDNS stub started by
 * TestFiles.startStub on loopback, with a fake receiver app registered for the guard's broadcast
 * actions. Each test stores the stub's port in the "airplay" preferences, runs check, then pumps
 * the main looper with real sleeps between rounds so the stub can answer. The assertions cover the
 * broadcasts the receiver got and what ended up in the "airplay" preferences. The three cases are:
 * a stub that announces the receiver's own name, a stub that announces another name, and no
 * receiver app at all.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AirPlayGuard against the stubs/ mDNS responder on loopback and a registered receiver app. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayGuardTest {
    private Context app;
    /**
     * Every intent the fake receiver gets, in arrival order; actions() and the SET_SETTING extras
     * are read from here.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The receiver app: answers LIST_SETTINGS with its name and records what it is sent. */
    private void installReceiverApp() {
        // Installs a package under AirPlayGuard.PKG so the guard sees the receiver app as present.
        TestFiles.installApp(app, AirPlayGuard.PKG, "AirPlay");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
                // Only LIST_SETTINGS gets result data; it names the server "Living Room", which
                // the first test later expects stored as "name".
                if (i.getAction().endsWith("LIST_SETTINGS")) {
                    setResultData("{\"server_name\":{\"value\":\"Living Room\"}}");
                }
            }
        };
        IntentFilter f = new IntentFilter("io.github.jqssun.airplay.LIST_SETTINGS");
        f.addAction("io.github.jqssun.airplay.SET_SETTING");
        f.addAction("android.intent.action.QUICKBOOT_POWERON");
        app.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
    }

    private void pointAt(Process responder) throws Exception {
        // Writes loopback and the stub's port as mdns_host and mdns_port, committed before check
        // reads them.
        app.getSharedPreferences("airplay", 0).edit().putString("mdns_host", "127.0.0.1")
                .putInt("mdns_port", TestFiles.port(responder)).commit();
    }

    /** Runs the main looper (and real time for the probes) until done, at most seconds. */
    private void runFor(int seconds, java.util.function.BooleanSupplier done) throws Exception {
        // Five rounds per second, each moving the looper 200 ms and sleeping 50 ms of real time.
        // For example, 12 gives at most 60 rounds: 12 s of looper time and about 3 s of real time.
        // done is checked before each round.
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    private List<String> actions() {
        List<String> out = new ArrayList<>();
        // Keeps only the text after the last dot, so io.github.jqssun.airplay.LIST_SETTINGS
        // becomes LIST_SETTINGS.
        for (Intent i : received) out.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return out;
    }

    @Test
    public void aReceiverThatAnswersKeepsItsNameAndIsSentNothingElse() throws Exception {
        installReceiverApp();
        Process responder = TestFiles.startStub("mdns_responder.py", "Living Room", "0");
        try {
            pointAt(responder);
            AirPlayGuard.check(app, true);
            // done is always false, so all 12 seconds run and any later broadcast would show up in
            // actions().
            runFor(12, () -> false);
            assertEquals("Living Room", app.getSharedPreferences("airplay", 0).getString("name", null));
            assertEquals(List.of("LIST_SETTINGS"), actions());
        } finally {
            responder.destroy();
        }
    }

    @Test
    public void aSilentReceiverIsToldItsNameAgainThenStartedAsAtBoot() throws Exception {
        installReceiverApp();
        Process responder = TestFiles.startStub("mdns_responder.py", "Someone Else", "0");
        try {
            pointAt(responder);
            AirPlayGuard.check(app, true);
            // Runs until QUICKBOOT_POWERON arrives, for at most 60 seconds.
            runFor(60, () -> actions().contains("QUICKBOOT_POWERON"));
            assertTrue(actions().toString(), actions().contains("SET_SETTING"));
            // actions() keeps the order of received, so this index picks the first SET_SETTING
            // intent.
            Intent set = received.get(actions().indexOf("SET_SETTING"));
            assertEquals("server_name", set.getStringExtra("key"));
            assertEquals("Living Room", set.getStringExtra("value"));
            assertTrue(actions().toString(), actions().contains("QUICKBOOT_POWERON"));
        } finally {
            responder.destroy();
        }
    }

    @Test
    public void nothingHappensWithoutTheReceiverApp() throws Exception {
        // No receiver is installed here; after two seconds the "airplay" preferences must still
        // hold nothing.
        received.clear();
        AirPlayGuard.check(app, true);
        runFor(2, () -> false);
        assertTrue(app.getSharedPreferences("airplay", 0).getAll().isEmpty());
    }
}
