package com.peldalia.photomash.library;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

/**
 * Platform calls that only exist on newer SDK levels, chosen once by level like CameraFinder.
 */
public abstract class Versioned {

  public abstract void enableStrictMode();

  protected static Versioned INSTANCE = null;

  public static Versioned getInstance() {
    if (INSTANCE == null) {
      // StrictMode needs API 9. Older devices get BaseVersioned, which does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        INSTANCE = new GingerbreadVersioned();
      }
      else {
        INSTANCE = new BaseVersioned();
      }
    }
    return INSTANCE;
  }

  private static class BaseVersioned extends Versioned {

    @Override
    public void enableStrictMode() {
    }
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private static class GingerbreadVersioned extends Versioned {

    /**
     * Logs disk, network and leak violations; nothing is stopped.
     */
    @Override
    public void enableStrictMode() {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
  }
}
