/*
 * Checks rules the template code rests on: how the mash count is read from a file name, which
 * saved files the template browser pairs by their numeric time prefix, and where template files
 * are looked up for each external storage state. Before each test, Screens.runTasksInline makes
 * background tasks run at once and resets the camera, so the browser's loading has finished once
 * Screens.idle runs the main looper.
 */
package com.peldalia.photomash.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.peldalia.photomash.library.activities.TemplateGridActivity;
import com.peldalia.photomash.library.templates.ApplicationDirectory;
import com.peldalia.photomash.library.templates.TemplatePair;
import com.peldalia.photomash.library.templates.TemplateThumb;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the template jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {

    private Context context;

    @Before
    public void setUp() {
        Screens.runTasksInline();
        context = RuntimeEnvironment.getApplication();
    }

    private static void touch(File dir, String name) throws Exception {
        // Creates an empty file; only its name matters to the code under test.
        new FileOutputStream(new File(dir, name)).close();
    }

    @Test
    public void mashCountComesFromTheThumbnailName() {
        // "__12" in the name yields 12, and a name with no "__" part yields 0.
        assertEquals(12, new TemplatePair("/x/9temp__12.png", "/x/9thumb__12.png").getMashCount());
        assertEquals(0, new TemplatePair("/x/9temp.png", "/x/9thumb.png").getMashCount());
    }

    @Test
    public void savedFilesPairByTheirTimePrefix() throws Exception {
        File dir = context.getFilesDir();
        touch(dir, "111temp__2.png");
        touch(dir, "111thumb__2.png");
        // Prefix 222 has a template but no thumbnail, and 333 (next line) a thumbnail but no
        // template, so neither may form a pair.
        touch(dir, "222temp__1.png");
        touch(dir, "333thumb__4.png");
        // Prefixes 1 and 11 differ, so these two must not pair even though "11thumb" begins with
        // "1".
        touch(dir, "1temp__5.png");
        touch(dir, "11thumb__5.png");
        TemplateGridActivity grid = Robolectric.buildActivity(TemplateGridActivity.class).setup().get();
        Screens.idle();
        int saved = 0;
        for (TemplateThumb thumb : Screens.thumbs(grid)) {
            // Only saved pairs are counted; the single one must be the 111 pair.
            if (!thumb.getPair().isAppTemplate()) {
                saved++;
                assertTrue(thumb.getTemplateImage().endsWith("111temp__2.png"));
            }
        }
        assertEquals(1, saved);
        // Four visible thumbnails with one saved pair means the other three are app templates.
        assertEquals(4, Screens.thumbs(grid).size());
    }

    @Test
    public void storageStateDecidesWhereTemplatesAreFound() throws Exception {
        // With the storage state untouched, external storage is not writable and the lookup
        // returns null, not an empty list.
        assertFalse(ApplicationDirectory.isExternalWritable());
        assertNull(ApplicationDirectory.getTemplateFiles(context));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(ApplicationDirectory.isExternalWritable());
        // The file is written while the card is writable, into the pictures folder of the app's
        // external files.
        touch(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "5temp__1.png");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(ApplicationDirectory.isExternalWritable());
        // A read-only card is still listed, so reading and writing are judged separately.
        assertEquals("a read-only card is still read", 1, ApplicationDirectory.getTemplateFiles(context).size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // A removed card gives null again, as in the untouched state.
        assertNull(ApplicationDirectory.getTemplateFiles(context));
    }
}
