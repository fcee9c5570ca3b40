/*
 * Checks that the app has exactly one LAUNCHER activity of its own and that starting it brings up
 * the camera screen. The activity class is found by resolving the launch intent rather than by
 * naming it, then loaded by name and run through create, start and resume. The test then checks
 * that the lens view has its type, that each listed control exists, and that the camera button is
 * visible.
 */
package com.peldalia.photomash.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.peldalia.photomash.library.views.LensView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does: the LAUNCHER activity is found through the package
 * manager, then driven through create, start and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensTheCameraScreen() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so launcher activities of other installed
        // packages cannot change the count below.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        // Zero or several launcher entries fail here, before get(0) can pick one at random or
        // throw.
        assertEquals(1, found.size());
        // asSubclass throws ClassCastException if the class named in the manifest is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).create().start().resume().get();

        assertTrue(activity.findViewById(R.id.lensview) instanceof LensView);
        int[] views = { R.id.drawview, R.id.preview, R.id.flashToggleCheckBox, R.id.cameraButton,
                R.id.shareButton, R.id.trashButton, R.id.brushButton, R.id.undoButton,
                R.id.cameraToggleButton, R.id.challengesButton, R.id.aboutButton };
        for (int id : views) {
            // The resource entry name is the failure message, so a missing view is reported by its
            // id name rather than its number.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertTrue(activity.findViewById(R.id.cameraButton).getVisibility() == View.VISIBLE);
        System.out.println("photomash: " + launcher.getSimpleName() + " is up with its camera screen");
    }
}
