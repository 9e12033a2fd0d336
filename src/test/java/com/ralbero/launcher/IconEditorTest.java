/*
 * Tests the icon editor opened from a tile's long-click menu. Arrow keys in the editor dialog
 * change the preview and a counter, and the positive button saves. A newly started home then shows
 * the saved 320x180 bitmap instead of the icon pack's art. The menu's second item brings back the
 * pack bitmap itself and removes the custom icon file. tileArt reads the first tile's image, and
 * key sends a key-down to the dialog.
 */
package com.ralbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app icon editor opened from a home tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class IconEditorTest {
    private static Bitmap tileArt(MainActivity home) {
        // Takes the first row's first tile; its child 0 must be an ImageView holding a
        // BitmapDrawable, or the casts throw.
        ViewGroup tile = (ViewGroup) ((ViewGroup) home.dock.getChildAt(0)).getChildAt(0);
        return ((BitmapDrawable) ((ImageView) tile.getChildAt(0)).getDrawable()).getBitmap();
    }

    private static void key(AlertDialog d, int code) {
        // Only key-down goes to the dialog, followed by an idle so its handler's posted updates
        // appear.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEditedIconIsTheTileAfterARestartUntilItIsReset() {
        TestFiles.installApp(RuntimeEnvironment.getApplication(), "com.netflix.ninja", "Netflix");
        MainActivity home = HomeStart.startHome();
        Bitmap pack = IconPack.artFor(home, "com.netflix.ninja");
        // assertSame requires the tile to show the very bitmap the pack returns, not an equal
        // copy.
        assertSame(pack, tileArt(home));

        ((ViewGroup) home.dock.getChildAt(0)).getChildAt(0).performLongClick();
        // Menu item 0 opens the editor; its view has the preview image at child 0 and a text at
        // child 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup box = (ViewGroup) shadowOf(editor).getView();
        Bitmap before = ((BitmapDrawable) ((ImageView) box.getChildAt(0)).getDrawable()).getBitmap();
        // Two RIGHT presses must change the preview and leave the text at child 2 ending in "6".
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        Bitmap after = ((BitmapDrawable) ((ImageView) box.getChildAt(0)).getDrawable()).getBitmap();
        assertFalse(before.sameAs(after));
        assertTrue(((android.widget.TextView) box.getChildAt(2)).getText().toString().endsWith("6"));
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.text_app_icon_updated), ShadowToast.getTextOfLatestToast());

        // A second start reads the saved icon back, so the edit survives beyond the first
        // activity.
        MainActivity again = HomeStart.startHome();
        Bitmap edited = tileArt(again);
        assertNotSame(pack, edited);
        // The edited art is stored at 320 by 180 pixels.
        assertEquals(320, edited.getWidth());
        assertEquals(180, edited.getHeight());

        ((ViewGroup) again.dock.getChildAt(0)).getChildAt(0).performLongClick();
        // Menu item 1 resets: the tile is the pack's shared bitmap again and the custom file is
        // gone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertSame(pack, tileArt(again));
        assertFalse(again.customIconFile("com.netflix.ninja").exists());
    }
}
