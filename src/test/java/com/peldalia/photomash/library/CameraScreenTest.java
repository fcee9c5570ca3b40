/*
 * Robolectric tests of MainActivity as launched, covering the layout choice, taking and
 * compositing photos, erasing and panning by touch, the brush popup, undo, flash, switching
 * cameras, the folder popup and quitting. Screens.start alone leaves the screen without a preview,
 * so most tests go through cameraScreen and takePhoto instead. DeviceCamera's static fields set
 * the photo bytes, flash support and failures. Results are read from the lens view's mash count
 * and bitmap, the preferences, toasts and the last camera parameters.
 */
package com.peldalia.photomash.library;

import static com.peldalia.photomash.library.Screens.cameraScreen;
import static com.peldalia.photomash.library.Screens.drawing;
import static com.peldalia.photomash.library.Screens.idle;
import static com.peldalia.photomash.library.Screens.lens;
import static com.peldalia.photomash.library.Screens.near;
import static com.peldalia.photomash.library.Screens.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldalia.photomash.library.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 9: the camera screen, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Screens.runTasksInline();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Launches a new screen on each call and reports true for the short layout, where the lens
     * view sits in a LinearLayout; any parent other than the two layouts fails the test.
     */
    private boolean shortLayout() {
        MainActivity activity = Screens.start(Screens.launchIntent()).get();
        View parent = (View) activity.findViewById(R.id.lensview).getParent();
        assertTrue(parent instanceof RelativeLayout || parent instanceof LinearLayout);
        return parent instanceof LinearLayout;
    }

    @Test
    public void launchPicksTheLayout() {
        // Without a stored choice the standard layout is used; storing "alt-layout" as true
        // switches to the short one.
        assertFalse(shortLayout());
        prefs.edit().putBoolean("alt-layout", true).commit();
        assertTrue(shortLayout());
    }

    @Test
    public void knownCameraIssuesSwitchToTheShortLayoutOnce() {
        // The first listed model triggers the switch, and the launch stores both the layout and
        // the user flag. The flag keeps a later false from being overwritten on the next launch.
        ShadowBuild.setModel(Utils.MODELS_WITH_CAMERA_ISSUES[0]);
        assertTrue(shortLayout());
        assertTrue(prefs.getBoolean("alt-layout", false));
        assertTrue(prefs.getBoolean("user-modified-alt-layout", false));
        // the user's later choice stands
        prefs.edit().putBoolean("alt-layout", false).commit();
        assertFalse(shortLayout());
    }

    @Test
    public void cameraButtonMashesThePhotoIn() {
        MainActivity activity = cameraScreen();
        // The photo bytes must be set before the click, since the shutter uses whatever
        // DeviceCamera holds.
        DeviceCamera.jpeg = Screens.photo(Color.RED, 640, 480);
        activity.findViewById(R.id.cameraButton).performClick();

        // The count and its label change at once, before the mash animation ends.
        assertEquals(1, lens(activity).getMashCount());
        assertEquals("1", ((TextView) lens(activity).findViewById(R.id.textView2)).getText().toString());
        activity.findViewById(R.id.cameraButton).performClick();
        // A second click during the animation is ignored; idle ends the animation, removes its
        // layout and leaves the red photo in the centre.
        assertEquals("ignored until the mash ends", 1, lens(activity).getMashCount());
        idle();
        assertNull(lens(activity).findViewById(R.id.animation_layout));
        Bitmap mash = lens(activity).getCurrentBitmap();
        assertTrue(near(Color.RED, mash.getPixel(mash.getWidth() / 2, mash.getHeight() / 2)));

        // The hardware camera key takes a photo just like the button.
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        idle();
        assertEquals(2, lens(activity).getMashCount());
    }

    @Test
    public void noPreviewNoPicture() {
        MainActivity activity = Screens.start(Screens.launchIntent()).get();
        // Without a started preview the click shows a toast and adds no mash.
        activity.findViewById(R.id.cameraButton).performClick();
        assertEquals("Unable to take picture", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lens(activity).getMashCount());
    }

    private static MotionEvent event(int action, float... xy) {
        // Each pointer takes an x and a y, and pointer ids run 0 to n - 1; (x, y, x2, y2) gives
        // two pointers. An odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void stroke(MainActivity activity) {
        stroke(activity, lens(activity).getCurrentBitmap().getHeight() / 2);
    }

    /** A one-finger stroke along a row of the drawing, from a quarter to three quarters. */
    private static void stroke(MainActivity activity, float y) {
        Bitmap mash = lens(activity).getCurrentBitmap();
        // The width is divided as an int before becoming a float; for a 400-wide drawing the
        // finger moves in 10-pixel steps from 100 to 300.
        float from = mash.getWidth() / 4;
        float to = mash.getWidth() * 3 / 4;
        View view = drawing(activity);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, y));
        for (float x = from; x <= to; x += 10) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, y));
    }

    private static int middle(MainActivity activity) {
        Bitmap mash = lens(activity).getCurrentBitmap();
        return mash.getPixel(mash.getWidth() / 2, mash.getHeight() / 2);
    }

    @Test
    public void fingerErasesTwoFingersPan() {
        MainActivity activity = cameraScreen();
        takePhoto(activity, Color.RED);
        stroke(activity);
        // One finger erases, leaving the centre fully transparent.
        assertEquals(0, Color.alpha(middle(activity)));

        Bitmap mash = lens(activity).getCurrentBitmap();
        int w = mash.getWidth();
        int y = mash.getHeight() / 4;
        View view = drawing(activity);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, y));
        // The pointer index is shifted into the action, so this is the second finger landing 50
        // pixels below the first; both then move together.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, y, 10, y + 50));
        for (int x = 10; x < w - 10; x += 10) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y, x, y + 50));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, w - 10, y));
        // The panned row stays red, so two fingers draw nothing.
        assertTrue("a pan draws nothing", near(Color.RED, mash.getPixel(w / 2, y)));
    }

    @Test
    public void brushPopupSetsWidthOverlayAndFillBrush() {
        MainActivity activity = cameraScreen();
        takePhoto(activity, Color.RED);
        activity.findViewById(R.id.brushButton).performClick();
        View brushes = Screens.popupContent();

        SeekBar width = (SeekBar) brushes.findViewById(R.id.seekBar1);
        width.setProgress(40);
        // The width is applied and stored when tracking stops, so the listener is called directly
        // after setProgress.
        shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
        idle();
        assertEquals(40, drawing(activity).getStrokeWidth());
        assertEquals(40, prefs.getInt("brushsize", 0));
        // A newly launched screen reads the stored "brushsize" back as 40.
        assertEquals(40, drawing(Screens.start(Screens.launchIntent()).get()).getStrokeWidth());

        ((CheckBox) brushes.findViewById(R.id.checkBox1)).performClick();
        assertTrue(drawing(activity).isOverlayEnabled());

        // With the overlay on, a normal stroke still erases; after the fill brush is checked, a
        // stroke paints the photo back.
        stroke(activity);
        assertEquals(0, Color.alpha(middle(activity)));
        ((CheckBox) brushes.findViewById(R.id.checkBox_fill_brush)).performClick();
        stroke(activity);
        assertTrue("the fill brush paints the photo back", near(Color.RED, middle(activity)));

        // A smaller blue photo is taken, and row 40 is erased and then stroked with the fill
        // brush. The test expects that row to stay transparent, since the fill draws from the last
        // photo only.
        DeviceCamera.jpeg = Screens.photo(Color.BLUE, 100, 200);
        activity.findViewById(R.id.cameraButton).performClick();
        idle();
        stroke(activity, 40);
        activity.findViewById(R.id.brushButton).performClick();
        ((CheckBox) Screens.popupContent().findViewById(R.id.checkBox_fill_brush)).performClick();
        stroke(activity, 40);
        Bitmap mash = lens(activity).getCurrentBitmap();
        assertEquals("a smaller last photo brings back none of the first", 0, Color.alpha(mash.getPixel(mash.getWidth() / 2, 40)));
    }

    @Test
    public void undoStepsBackAtMostThreeTimes() {
        MainActivity activity = cameraScreen();
        View undo = activity.findViewById(R.id.undoButton);
        // Undo is disabled while there is nothing to step back to.
        assertFalse(undo.isEnabled());

        takePhoto(activity, Color.RED);
        assertTrue(undo.isEnabled());
        stroke(activity);
        // Undoing a stroke restores the red pixels and leaves the mash count at 1.
        undo.performClick();
        assertTrue(near(Color.RED, middle(activity)));
        assertEquals("a stroke is no mash", 1, lens(activity).getMashCount());
        // The back key also undoes, here removing the photo itself: the count drops to 0, the
        // centre is transparent and undo is disabled again.
        activity.onBackPressed();
        assertEquals(0, lens(activity).getMashCount());
        assertEquals(0, Color.alpha(middle(activity)));
        assertFalse(undo.isEnabled());

        // The photo and three strokes make four steps, but only three undos are allowed, matching
        // the stack's capacity of 3. The photo's step was evicted, so the count stays 1.
        takePhoto(activity, Color.RED);
        stroke(activity);
        stroke(activity);
        stroke(activity);
        for (int i = 0; i < 3; i++) {
            assertTrue(undo.isEnabled());
            activity.onBackPressed();
        }
        assertFalse(undo.isEnabled());
        assertEquals("the photo's step was overwritten", 1, lens(activity).getMashCount());
    }

    @Test
    public void flashIsOfferedRememberedAndUsed() {
        MainActivity activity = cameraScreen();
        CheckBox flash = (CheckBox) activity.findViewById(R.id.flashToggleCheckBox);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // The click stores "flash" as true, and the next photo is taken with flash on; a second
        // click turns it off.
        flash.performClick();
        idle();
        assertTrue(prefs.getBoolean("flash", false));
        takePhoto(activity, Color.RED);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, DeviceCamera.lastParameters.getFlashMode());
        flash.performClick();
        takePhoto(activity, Color.RED);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, DeviceCamera.lastParameters.getFlashMode());

        // A camera without flash hides the toggle entirely.
        DeviceCamera.noFlash = true;
        assertEquals(View.GONE, cameraScreen().findViewById(R.id.flashToggleCheckBox).getVisibility());
    }

    @Test
    public void toggleSwitchesCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Back is id 0 and front is id 1, so each toggle is checked by the last opened id.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        MainActivity activity = cameraScreen();
        View toggle = activity.findViewById(R.id.cameraToggleButton);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.onClick(toggle);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.onClick(toggle);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // When the camera fails to open, the toggle shows a toast instead.
        DeviceCamera.broken = true;
        activity.onClick(toggle);
        assertEquals("Failed to open camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderPopupOffersFiveEntriesAndClears() {
        MainActivity activity = cameraScreen();
        activity.findViewById(R.id.trashButton).performClick();
        LinearLayout entries = (LinearLayout) Screens.popupContent();
        String[] titles = { "Browse Templates", "Save Template", "Open From Gallery", "Save to Gallery", "Clear Screen" };
        assertEquals(titles.length, entries.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) entries.getChildAt(i)).getText().toString());
            // On an empty screen "Save Template" and "Save to Gallery" are the only disabled
            // entries.
            assertEquals(i != 1 && i != 3, entries.getChildAt(i).isEnabled());
        }

        takePhoto(activity, Color.RED);
        stroke(activity);
        activity.findViewById(R.id.trashButton).performClick();
        entries = (LinearLayout) Screens.popupContent();
        // After a photo and a stroke, saving to the gallery is enabled.
        assertTrue(entries.getChildAt(3).isEnabled());
        // "Clear Screen" resets the count, makes the drawing transparent and disables undo.
        entries.getChildAt(4).performClick();
        assertEquals(0, lens(activity).getMashCount());
        assertEquals(0, Color.alpha(lens(activity).getCurrentBitmap().getPixel(5, 5)));
        assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
    }

    @Test
    public void quitClosesTheScreen() {
        MainActivity activity = cameraScreen();
        // The quit menu item must be handled and must finish the screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.main_menu_quit));
        assertTrue(activity.isFinishing());
    }
}
