package com.peldalia.photomash.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.peldalia.photomash.library.activities.MainActivity;
import com.peldalia.photomash.library.activities.TemplateGridActivity;
import com.peldalia.photomash.library.templates.TemplateThumb;
import com.peldalia.photomash.library.views.DrawView;
import com.peldalia.photomash.library.views.LensView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the tests share: the camera screen started as the launcher starts it, the system's part
 * of the preview surface, a photo made by the test, and the popup last shown.
 */
public class Screens {

    /** Background work runs at once; its results arrive when the main looper is idled. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DeviceCamera.reset();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The camera screen, started from the launcher, with its preview running. */
    public static MainActivity cameraScreen() {
        MainActivity activity = start(launchIntent()).get();
        startPreview(activity, 480, 800);
        return activity;
    }

    /** Plays the system's part: the preview surface is created and sized. */
    public static void startPreview(Activity activity, int width, int height) {
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
        idle();
    }

    public static LensView lens(Activity activity) {
        return (LensView) activity.findViewById(R.id.lensview);
    }

    public static DrawView drawing(Activity activity) {
        return (DrawView) activity.findViewById(R.id.drawview);
    }

    /** A JPEG of one colour, as the camera would hand it over. */
    public static byte[] photo(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Takes a picture of one colour with the camera button and lets the mash finish. */
    public static void takePhoto(Activity activity, int color) {
        DeviceCamera.jpeg = photo(color, 640, 480);
        activity.findViewById(R.id.cameraButton).performClick();
        idle();
    }

    public static boolean near(int expected, int actual) {
        return Color.alpha(actual) > 200
                && Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    public static View popupContent() {
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** The thumbnails the template browser shows, row by row. */
    public static List<TemplateThumb> thumbs(TemplateGridActivity grid) {
        ListView list = grid.getListView();
        List<TemplateThumb> thumbs = new ArrayList<TemplateThumb>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
            for (int j = 0; j < row.getChildCount(); j++) {
                TemplateThumb thumb = (TemplateThumb) row.getChildAt(j);
                if (thumb.getVisibility() == View.VISIBLE) {
                    thumbs.add(thumb);
                }
            }
        }
        return thumbs;
    }
}
