/*
 * Opens a device camera through the old android.hardware.Camera API, so callers need not know
 * whether the platform can tell cameras apart by facing. getInstance picks one of two nested
 * implementations by SDK level the first time it is called and keeps it in a shared static field,
 * so later calls reuse it. On Gingerbread or newer, the finder scans camera info to find a back or
 * front lens. On older devices both open methods open the default camera. Every open path turns a
 * RuntimeException from the camera service into the checked CameraUnavailableException.
 */
package com.peldalia.photomash.library.cameras;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

public abstract class CameraFinder {

  public abstract Camera openBackCamera() throws CameraUnavailableException;
  public abstract Camera openFrontCamera() throws CameraUnavailableException;

  public abstract boolean hasFrontCamera();

  /**
   * Filled lazily by getInstance and never replaced afterwards, so the SDK check runs only while
   * this is still null.
   */
  protected static CameraFinder INSTANCE = null;

  public static CameraFinder getInstance() {
    int sdkVersion = Build.VERSION.SDK_INT;

    if (INSTANCE == null) {
      if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
        INSTANCE = new GingerbreadCamera();
      }
      else {
        INSTANCE = new BaseCamera();
      }
    }

    return INSTANCE;
  }

  private static class BaseCamera extends CameraFinder {

    @Override
    public Camera openBackCamera() throws CameraUnavailableException {
      try {
        return Camera.open();
      }
      catch (RuntimeException re) {
        throw new CameraUnavailableException(re);
      }
    }

    @Override
    public Camera openFrontCamera() throws CameraUnavailableException {
      try {
        // Without per-camera info, a front request opens the same default camera that
        // openBackCamera opens.
        return Camera.open();
      }
      catch (RuntimeException re) {
        throw new CameraUnavailableException(re);
      }
    }

    @Override
    public boolean hasFrontCamera() {
      // Reports false on these devices, which matches openFrontCamera here opening the default
      // camera.
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private static class GingerbreadCamera extends CameraFinder {

    @Override
    public Camera openBackCamera() throws CameraUnavailableException {
      try {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera backCamera;

        // One CameraInfo object is reused: each getCameraInfo call overwrites its fields, so
        // facing always describes the current index.
        for (int idx = 0; idx < Camera.getNumberOfCameras(); idx++) {
          Camera.getCameraInfo(idx, cameraInfo);
          if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            backCamera = Camera.open(idx);
            return backCamera;
          }
        }

        // No back-facing camera found, fall back to the first one, as open() only opens a back one
        backCamera = Camera.open(0);

        return backCamera;
      }
      catch (RuntimeException re) {
        throw new CameraUnavailableException(re);
      }
    }

    @Override
    public Camera openFrontCamera() throws CameraUnavailableException {
      try {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera frontCamera;

        for (int idx = 0; idx < Camera.getNumberOfCameras(); idx++) {
          Camera.getCameraInfo(idx, cameraInfo);
          // For example, with camera 0 facing back and camera 1 facing front, index 0 is skipped
          // and Camera.open(1) is returned.
          if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            frontCamera = Camera.open(idx);
            return frontCamera;
          }
        }

        // No front-facing camera found, fall back to the default one
        frontCamera = Camera.open();

        return frontCamera;
      }
      catch (RuntimeException re) {
        throw new CameraUnavailableException(re);
      }
    }

    @Override
    public boolean hasFrontCamera() {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

      for (int cameraIdx = 0; cameraIdx < Camera.getNumberOfCameras(); cameraIdx++) {
        Camera.getCameraInfo(cameraIdx, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          return true;
        }
      }

      return false;
    }
  }
}
