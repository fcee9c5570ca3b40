/*
 * Robolectric tests with native graphics for the parts the camera screen is built on: the undo
 * stack, the choice of preview and picture sizes, DrawView compositing, subsampled photo decoding
 * and picking cameras by facing. DeviceCamera, the camera shadow, supplies size lists and records
 * the last parameters the screen set. ShadowCamera's camera info decides which ids CameraFinder
 * opens.
 */
package com.peldalia.photomash.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import com.peldalia.photomash.library.activities.MainActivity;
import com.peldalia.photomash.library.cameras.CameraFinder;
import com.peldalia.photomash.library.datastructures.CircularStack;
import com.peldalia.photomash.library.views.DrawView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** The rules the camera screen rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRulesTest {

    @Before
    public void setUp() {
        Screens.runTasksInline();
    }

    @Test
    public void circularStackOverwritesItsOldest() {
        // With capacity 3, the fourth push returns the evicted oldest entry "a"; the size stays 3
        // and pops come newest first.
        CircularStack<String> stack = new CircularStack<String>(3);
        assertNull(stack.push("a"));
        stack.push("b");
        stack.push("c");
        assertEquals("a", stack.push("d"));
        assertEquals(3, stack.size());
        assertEquals("d", stack.pop());
        assertEquals("c", stack.pop());
        assertEquals("b", stack.pop());
        assertTrue(stack.empty());
    }

    private static Camera.Parameters previewFor(int width, int height) {
        // Reset first, so null means the screen set no parameters for this preview.
        DeviceCamera.lastParameters = null;
        MainActivity activity = Screens.start(Screens.launchIntent()).get();
        Screens.startPreview(activity, width, height);
        return DeviceCamera.lastParameters;
    }

    @Test
    public void previewAndPictureSizesFitTheSurface() {
        // For a 480x800 surface, DeviceCamera's default sizes give a 640-wide preview and an
        // 800-wide picture.
        Camera.Parameters params = previewFor(480, 800);
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(800, params.getPictureSize().width);

        // At 300x400 only the 320-wide preview fits, and at 200x200 none fits, so no parameters
        // are set at all.
        assertEquals("only the smaller size fits", 320, previewFor(300, 400).getPreviewSize().width);
        assertNull("nothing fits, no preview", previewFor(200, 200));

        // Sizes are listed as "WxH" separated by commas; 1600x1200 shares the preview's ratio and
        // wins over the larger 1920x1080.
        DeviceCamera.pictureSizes = "640x480,1920x1080,1600x1200";
        params = previewFor(480, 800);
        assertEquals("the preview's ratio wins over a larger area", 1600, params.getPictureSize().width);
        DeviceCamera.pictureSizes = "1920x1080,1600x1200";
        assertEquals("listed after a larger size of another ratio", 1600, previewFor(480, 800).getPictureSize().width);
    }

    private static Bitmap halves(int width, int height, int left, int right) {
        // The left half takes the left colour and drawRect paints the right half from width / 2
        // on; for example a 40x20 bitmap is split at x 20.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        new Canvas(bitmap).drawRect(width / 2, 0, width, height, paint);
        return bitmap;
    }

    @Test
    public void compositeScalesAndCentresAndWaitsForLayout() {
        DrawView view = new DrawView(RuntimeEnvironment.getApplication(), null);
        // Before layout nothing is drawn. At 100x200 the 50x50 square scales to 100x100 and is
        // centred vertically over rows 50 to 150, so rows 20 and 180 stay transparent and row 100
        // is red.
        view.composite(halves(50, 50, Color.RED, Color.RED), false);
        assertNull(view.getBackingBitmap());
        view.layout(0, 0, 100, 200);
        Bitmap mash = view.getBackingBitmap();
        assertEquals(0, Color.alpha(mash.getPixel(50, 20)));
        assertTrue(Screens.near(Color.RED, mash.getPixel(50, 100)));
        assertEquals(0, Color.alpha(mash.getPixel(50, 180)));

        view = new DrawView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 200);
        // A 40x20 red-over-blue split, turned a quarter clockwise, puts the left half on top and
        // the right half at the bottom of the 100x200 view.
        view.composite(halves(40, 20, Color.RED, Color.BLUE), true);
        mash = view.getBackingBitmap();
        assertTrue("turned a quarter clockwise", Screens.near(Color.RED, mash.getPixel(50, 20)));
        assertTrue(Screens.near(Color.BLUE, mash.getPixel(50, 180)));

        view = new DrawView(RuntimeEnvironment.getApplication(), null);
        // The third argument mirrors as well, swapping the halves; a composite made before layout
        // is applied once the view is laid out.
        view.composite(halves(40, 20, Color.RED, Color.BLUE), true, true);
        view.layout(0, 0, 100, 200);
        mash = view.getBackingBitmap();
        assertTrue("mirrored and turned after layout too", Screens.near(Color.BLUE, mash.getPixel(50, 20)));
        assertTrue(Screens.near(Color.RED, mash.getPixel(50, 180)));
    }

    @Test
    public void photosDecodeSubsampledByPowersOfTwo() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(Screens.photo(Color.RED, 800, 600));
        out.close();
        // For an 800-wide photo: width 800 keeps sample size 1, since 400 is less than 800. Width
        // 300 stops at 2, because 400 ≥ 300 but 200 < 300, giving 400 pixels. Width 100 doubles to
        // 8, giving 100.
        assertEquals(800, Utils.effecientDecodeImage(photo, 800).getWidth());
        assertEquals(400, Utils.effecientDecodeImage(photo, 300).getWidth());
        assertEquals(100, Utils.effecientDecodeImage(photo, 100).getWidth());

        out = new FileOutputStream(photo);
        out.write("not a photo".getBytes());
        out.close();
        // Text bytes leave outWidth at zero or below, so decoding returns null.
        assertNull(Utils.effecientDecodeImage(photo, 100));
    }

    private static Camera.CameraInfo facing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    @Test
    public void cameraFinderPicksByFacingOrFallsBack() throws Exception {
        // Front is id 0 and back is id 1, so each open is checked by the id it reaches.
        ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
        CameraFinder finder = CameraFinder.getInstance();
        finder.openBackCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        finder.openFrontCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(finder.hasFrontCamera());

        ShadowCamera.clearCameraInfo();
        // With only a back camera, hasFrontCamera is false and openFrontCamera falls back to id 0.
        ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
        assertFalse(finder.hasFrontCamera());
        finder.openFrontCamera();
        assertEquals("the default camera stands in", 0, ShadowCamera.getLastOpenedCameraId());

        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // With only a front camera, openBackCamera still returns a camera.
        assertNotNull("a front camera alone stands in for the back one", finder.openBackCamera());
    }
}
