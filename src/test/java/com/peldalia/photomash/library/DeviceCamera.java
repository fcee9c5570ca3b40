package com.peldalia.photomash.library;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the device's part where Robolectric's camera can't: it has one back camera unless a test
 * says otherwise, opens by default only a back one, focuses at once, hands over a real JPEG, drops
 * its flash or offers other picture sizes when a test asks, and fails to open when broken.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    public static byte[] jpeg = new byte[0];
    public static boolean noFlash = false;
    public static String pictureSizes = null;
    public static boolean broken = false;
    public static Camera.Parameters lastParameters = null;

    @RealObject
    private Camera self;

    public static void reset() {
        jpeg = new byte[0];
        noFlash = false;
        pictureSizes = null;
        broken = false;
        lastParameters = null;
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** As on a device: the first back-facing camera, or none. */
    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(id);
            }
        }
        return null;
    }

    @Implementation
    protected static Camera open(int id) {
        if (broken) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(id);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (noFlash) {
            params.remove("flash-mode-values");
        }
        if (pictureSizes != null) {
            params.set("picture-size-values", pictureSizes);
        }
        return params;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        lastParameters = params;
        super.setParameters(params);
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, self);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpegCallback) {
        jpegCallback.onPictureTaken(jpeg, self);
    }
}
