/*
 * Tests CustomMedia and the scene view on Robolectric with native graphics, so bitmaps carry real
 * pixels. The cases are: picking a wallpaper in the folder-browser dialog, shuffling images from a
 * folder, browsing a folder with no images, and a Reddit listing stub on loopback whose image
 * reaches Scenes.SceneView. Dialogs are driven through ShadowAlertDialog, and list items are found
 * by text suffix.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomMediaTest {
    private Activity activity;
    /**
     * The CustomMedia.PREFS preferences, which tests write to switch scene settings directly.
     */
    private SharedPreferences media;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        media = activity.getSharedPreferences(CustomMedia.PREFS, Context.MODE_PRIVATE);
    }

    private static List<String> items(AlertDialog dialog) {
        // Returns each adapter item as String.valueOf, so items can be matched by their visible
        // text.
        ListAdapter a = dialog.getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    private static int indexOfItemEndingWith(AlertDialog dialog, String end) {
        List<String> items = items(dialog);
        // Matches by suffix, so any text before the name does not matter; the AssertionError lists
        // all items to help when a name is missing.
        for (int i = 0; i < items.size(); i++) if (items.get(i).endsWith(end)) return i;
        throw new AssertionError(end + " not in " + items);
    }

    @Test
    public void slotImagePickedInTheBrowserIsStoredScaledAndBecomesTheOnlyCustomScene() throws Exception {
        File dir = TestFiles.tempDir();
        // A 3840x2160 source, so the stored wallpaper can be checked against the smaller size
        // asked for below.
        TestFiles.image(dir, "big.jpg", 3840, 2160, Color.RED);
        AtomicBoolean rebuilt = new AtomicBoolean();
        AtomicReference<File> picked = new AtomicReference<>();
        // Opens the browser for scene slot 2; the two callbacks record that a rebuild was asked
        // for and which file was picked.
        CustomMedia.showDirectoryBrowserStep(activity, CustomMedia.slotKey(2, false), dir, false, 0, 0, null,
                () -> rebuilt.set(true), (file, bmp) -> picked.set(file));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the item picks the image; the assertions below expect the pick to be stored at
        // once.
        shadowOf(dialog).clickOnItem(indexOfItemEndingWith(dialog, "big.jpg"));

        assertTrue(rebuilt.get());
        assertEquals("big.jpg", picked.get().getName());
        assertTrue(CustomMedia.hasCustomSceneWallpaper(activity, 2));
        assertEquals(2, CustomMedia.getActiveCustomSlot(activity, "scene"));
        assertEquals(2, CustomMedia.getCustomSlotCount(activity, "scene"));
        // Asking for 1920x1080 must give exactly that size from the 3840x2160 source.
        Bitmap bg = CustomMedia.getCustomSceneWallpaper(activity, 2, 1920, 1080);
        assertEquals(1920, bg.getWidth());
        assertEquals(1080, bg.getHeight());
        // A second call with the same arguments returns the same instance.
        assertSame(bg, CustomMedia.getCustomSceneWallpaper(activity, 2, 1920, 1080));

        media.edit().putBoolean("scene_custom_enabled", true).commit();
        // Once custom scenes are on, the slot appears as the only enabled scene id, "custom_2".
        assertEquals(Collections.singletonList("custom_2"), Scenes.getEnabledSceneIds(activity));
    }

    @Test
    public void shuffleFolderHandsOutAFreshBitmapOfAnotherImageOnEachCall() throws Exception {
        File dir = TestFiles.tempDir();
        TestFiles.image(dir, "a.jpg", 64, 36, Color.RED);
        TestFiles.image(dir, "b.jpg", 64, 36, Color.BLUE);
        assertFalse(CustomMedia.hasWallpaperShuffleFolder(activity, "scene"));
        CustomMedia.store(activity, CustomMedia.shuffleFolderKey("scene"), dir.getAbsolutePath());
        assertTrue(CustomMedia.hasWallpaperShuffleFolder(activity, "scene"));

        // With a red and a blue image, the first and second calls show different colours at the
        // centre pixel, and the third call matches the first.
        Bitmap first = CustomMedia.getNextShuffledFolderBitmap(activity, "scene", 64, 36, true);
        Bitmap second = CustomMedia.getNextShuffledFolderBitmap(activity, "scene", 64, 36, true);
        Bitmap third = CustomMedia.getNextShuffledFolderBitmap(activity, "scene", 64, 36, true);
        // The third bitmap has the same colour as the first but is a different object.
        assertNotSame(first, third);
        assertNotEquals(first.getPixel(32, 18), second.getPixel(32, 18));
        assertEquals(first.getPixel(32, 18), third.getPixel(32, 18));
    }

    @Test
    public void browsingAFolderWithoutImagesListsItsSubfoldersAndSaysThereAreNoImages() throws Exception {
        File dir = TestFiles.tempDir();
        assertTrue(new File(dir, "Holidays").mkdir());
        // The folder holds only the "Holidays" subfolder; the first dialog must list it first, in
        // a list of two items.
        CustomMedia.showDirectoryBrowserStep(activity, CustomMedia.LOCK_IMAGE_KEY, dir, false, 0, 0, null, null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String notice = activity.getString(R.string.text_no_images_in_this_folder_open_a_subfolde);
        assertEquals(2, items(dialog).size());
        assertTrue(items(dialog).get(0).endsWith("Holidays"));
        shadowOf(dialog).clickOnItem(indexOfItemEndingWith(dialog, "Holidays"));
        // After opening the subfolder, item 0 leads back to the parent and item 1 says there are
        // no images.
        assertTrue(items(ShadowAlertDialog.getLatestAlertDialog()).get(0).endsWith(
                activity.getString(R.string.text_back_to_parent_folder)));
        assertTrue(items(ShadowAlertDialog.getLatestAlertDialog()).get(1).endsWith(notice));
        // Browsing without picking must not store a lock wallpaper.
        assertFalse(CustomMedia.hasCustomLockWallpaper(activity));
    }

    @Test
    public void redditPostFetchedFromTheListingServerIsShownByTheSceneView() throws Exception {
        File dir = TestFiles.tempDir();
        TestFiles.image(dir, "post1.jpg", 320, 180, Color.GREEN);
        Process stub = TestFiles.startStub("reddit_listing.py", dir.getAbsolutePath(), "0");
        try {
            // Points the Reddit base URL at the stub's loopback port and turns on custom scenes
            // with the stored sub-mode.
            media.edit().putString(CustomMedia.KEY_REDDIT_BASE_URL, "http://127.0.0.1:" + TestFiles.port(stub))
                    .putBoolean("scene_custom_enabled", true).putInt("scene_custom_sub_mode", 2).commit();
            Scenes.SceneView view = new Scenes.SceneView(activity);
            AtomicReference<Bitmap> shown = new AtomicReference<>();
            // The listener records each bitmap the view reports, so the test can compare it with
            // the fetched one.
            view.setOnSceneChangedListener(shown::set);
            activity.setContentView(view);
            view.syncSettings();
            long at = CustomMedia.getRedditWallpaperTimestamp(activity, "scene");
            // Polls up to 200 times, every 50 ms (about 10 s). It stops once a fetch timestamp
            // exists and the fetched Reddit bitmap is the same object the listener got. Each round
            // idles the main looper so posted work runs.
            for (int i = 0; i < 200 && (at == 0 || CustomMedia.getRedditWallpaperBitmap(activity, "scene", 1920, 1080) != shown.get()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                at = CustomMedia.getRedditWallpaperTimestamp(activity, "scene");
            }
            assertNotNull(shown.get());
            int px = shown.get().getPixel(shown.get().getWidth() / 2, shown.get().getHeight() / 2);
            // Checks the centre pixel of the shown bitmap: green above 200 and red below 60 means
            // the green post image is what is shown.
            assertTrue(Integer.toHexString(px), Color.green(px) > 200 && Color.red(px) < 60);
            // The view's current background must be that same bitmap instance.
            assertSame(shown.get(), view.getCurrentBgBitmap());
        } finally {
            stub.destroy();
        }
    }
}
