package com.ralbero.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Helpers the tests share: image files, and the stubs/ servers started on loopback. */
final class TestFiles {
    private TestFiles() {
    }

    static File tempDir() throws Exception {
        File d = Files.createTempDirectory("launcher-test").toFile();
        d.deleteOnExit();
        return d;
    }

    /** A solid-colour JPEG of w x h. */
    static File image(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /** Installs an app with one launcher activity, the way a device holds one. */
    static ComponentName installApp(Context ctx, String pkg, String label) {
        ShadowPackageManager pm = Shadows.shadowOf(ctx.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return main;
    }

    /** Starts a stubs/ script with args; its first output line is the port it listens on. */
    static Process startStub(String script, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "python3";
        cmd[1] = new File("stubs", script).getAbsolutePath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static int port(Process stub) throws Exception {
        return Integer.parseInt(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().trim());
    }
}
