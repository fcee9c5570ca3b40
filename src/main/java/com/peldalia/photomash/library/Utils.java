package com.peldalia.photomash.library;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.util.Arrays;

/**
 * Small helpers shared by the camera screen and its views.
 */
public class Utils {

    /**
     * Device models whose camera preview misbehaves under the buttons; MainActivity switches them
     * to the alternative layout once.
     */
    static final String[] MODELS_WITH_CAMERA_ISSUES = {
        "SGH-T959", "SCH-I500", "GT-I9000", "DROIDX", "HTC Glacier"
    };

    public static boolean hasKnownCameraIssues() {
        return Arrays.asList(MODELS_WITH_CAMERA_ISSUES).contains(Build.MODEL);
    }

    /**
     * Commits the edits off the calling thread, so the caller never waits on the disk.
     */
    public static void commitPrefsAsync(final SharedPreferences.Editor editor) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                editor.commit();
                return null;
            }
        }.execute();
    }

    /**
     * Decodes the file subsampled by the largest power of two that keeps its width at least
     * width, reading only the bounds first. Returns null for a file that can't be decoded.
     */
    public static Bitmap effecientDecodeImage(File file, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
