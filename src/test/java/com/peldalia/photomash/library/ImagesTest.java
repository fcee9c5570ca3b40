/*
 * Checks how images get into and out of the camera screen. It covers sharing the mash as a PNG,
 * saving it to the gallery, saving and browsing templates, and laying a picked or received image
 * over the camera view; it also covers the upsell and buy flow. DeviceCamera supplies the photos
 * and DeviceMedia decodes the real image behind a Uri. The folder popup, opened from the trash
 * button, is driven by child index: 0 browses templates, 1 saves a template, 2 picks from the
 * gallery, 3 saves to the gallery and 4 clears the screen. Results of started activities are
 * handed back by hand with receiveResult.
 */
package com.peldalia.photomash.library;

import static com.peldalia.photomash.library.Screens.cameraScreen;
import static com.peldalia.photomash.library.Screens.idle;
import static com.peldalia.photomash.library.Screens.lens;
import static com.peldalia.photomash.library.Screens.near;
import static com.peldalia.photomash.library.Screens.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldalia.photomash.library.activities.MainActivity;
import com.peldalia.photomash.library.activities.TemplateGridActivity;
import com.peldalia.photomash.library.activities.UpsellActivity;
import com.peldalia.photomash.library.database.ShareProvider;
import com.peldalia.photomash.library.templates.ApplicationDirectory;
import com.peldalia.photomash.library.templates.TemplateThumb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 17 and 24: images in and out of the camera screen, and the upsell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceCamera.class, ImagesTest.DeviceMedia.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /** Reads the image behind a Uri as a device does; the host's own hands back a blank one. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMedia {
        /**
         * Opening through the resolver lets both content and file Uris work.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            InputStream in = resolver.openInputStream(uri);
            // decodeStream returns null for data it cannot decode, such as the text file in
            // galleryImageBecomesTheOverlay.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
    }

    /** The media store of a device at the app's SDK level, which takes the file's path. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Static, so tests can read every insert, in order, without a reference to the provider
         * instance Robolectric made.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids start at 1: the first insert returns the given Uri with /1 appended.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Authority of ShareProvider; share Uris and direct provider calls are built from it.
    private static final String AUTHORITY = "com.peldalia.photomash.library.provider.shareprovider";

    /** A copy that names the signature lookups, so the real check runs (and fails here). */
    public static class LookupMainActivity extends MainActivity {
        /**
         * Both overrides return the method names that MainActivity uses for its lookups.
         */
        @Override
        protected String getPM() {
            return "getPackageManager";
        }

        @Override
        protected String getPI() {
            return "getPackageInfo";
        }
    }

    @Before
    public void setUp() {
        // Set before any activity is built; editingDeletesSavedTemplatesOnly swaps the executor
        // later on.
        Screens.runTasksInline();
    }

    private static Intent sent(Activity activity) {
        // getNextStartedActivity consumes the intent, so each share must be read exactly once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static int middle(InputStream in) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        // Samples the centre pixel; a 300 by 400 image is sampled at (150, 200).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void folder(Activity activity, int entry) {
        // Opens the folder popup, then clicks the entry at the given child index. The idle call
        // lets any save or load it starts finish.
        activity.findViewById(R.id.trashButton).performClick();
        ((ViewGroup) Screens.popupContent()).getChildAt(entry).performClick();
        idle();
    }

    @Test
    public void shareHandsOutThePngOfTheMash() throws Exception {
        MainActivity activity = cameraScreen();
        activity.findViewById(R.id.shareButton).performClick();
        // With no photo yet, sharing only shows a toast.
        assertEquals(activity.getString(R.string.take_a_picture_first_), ShadowToast.getTextOfLatestToast());

        takePhoto(activity, Color.RED);
        activity.findViewById(R.id.shareButton).performClick();
        idle();
        Intent send = sent(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out my #photomash via @photomashapp", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without mounted external storage, the mash is served through ShareProvider under a fixed
        // name.
        assertEquals("content://" + AUTHORITY + "/PhotomashShare.png", image.toString());
        // Reading back through the provider must give the red photo.
        assertTrue(near(Color.RED, middle(activity.getContentResolver().openInputStream(image))));

        // Once storage is mounted, the Uri points to a real file in the app's external pictures
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.shareButton).performClick();
        idle();
        image = (Uri) sent(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PhotomashShare.png"),
                new File(image.getPath()));
        assertTrue(new File(image.getPath()).exists());
    }

    @Test
    public void saveToGalleryByStorageState() {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        MainActivity activity = cameraScreen();
        takePhoto(activity, Color.RED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder(activity, 3);
        assertEquals("Save Successful.", ShadowToast.getTextOfLatestToast());
        // Exactly one .jpg must be written into the bucket directory, and its path must be what
        // the DATA column received.
        File[] saved = new File(ApplicationDirectory.CAMERA_IMAGE_BUCKET_NAME).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(saved[0].getPath(), DeviceMediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));

        // Read-only storage and removed storage each get their own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        folder(activity, 3);
        assertEquals("Unable to save image to SD card.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        folder(activity, 3);
        assertEquals("Please insert an SD card to save image to gallery.", ShadowToast.getTextOfLatestToast());
    }

    /** A red mash of the given count, saved as a template from the folder popup. */
    private static MainActivity saveTemplate(int mashes) {
        MainActivity activity = cameraScreen();
        // Each photo adds one mash to the lens before the save.
        for (int i = 0; i < mashes; i++) {
            takePhoto(activity, Color.RED);
        }
        folder(activity, 1);
        assertEquals("Save Successful!", ShadowToast.getTextOfLatestToast());
        return activity;
    }

    private static TemplateGridActivity browse(MainActivity activity) {
        // Clears first, so the lens is empty when a template is picked.
        clearScreen(activity);
        folder(activity, 0);
        // Peek leaves the request queued for pick to answer.
        Intent open = shadowOf(activity).peekNextStartedActivityForResult().intent;
        TemplateGridActivity grid = Robolectric.buildActivity(TemplateGridActivity.class, open).setup().get();
        idle();
        return grid;
    }

    private static void clearScreen(MainActivity activity) {
        folder(activity, 4);
    }

    // Returns the first template the user saved, or null when there is none.
    private static TemplateThumb saved(TemplateGridActivity grid) {
        for (TemplateThumb thumb : Screens.thumbs(grid)) {
            if (!thumb.getPair().isAppTemplate()) {
                return thumb;
            }
        }
        return null;
    }

    private static void pick(MainActivity activity, TemplateGridActivity grid, TemplateThumb thumb) {
        // Outside edit mode, clicking a thumb finishes the grid with its choice, which is handed
        // back to the camera screen.
        thumb.findViewById(R.id.template_thumb_button).performClick();
        assertTrue(grid.isFinishing());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        idle();
    }

    private static int mashMiddle(MainActivity activity) {
        Bitmap mash = lens(activity).getCurrentBitmap();
        return mash.getPixel(mash.getWidth() / 2, mash.getHeight() / 2);
    }

    @Test
    public void savedAndBuiltInTemplatesAreBrowsedAndLaidOver() {
        MainActivity activity = saveTemplate(3);
        String[] files = activity.getFilesDir().list();
        assertEquals(2, files.length);
        // With a mash count of 3, both written file names end in __3.png.
        assertTrue(files[0].endsWith("__3.png") && files[1].endsWith("__3.png"));

        TemplateGridActivity grid = browse(activity);
        // The four thumbnails sit in two list rows.
        assertEquals(4, Screens.thumbs(grid).size());
        assertEquals(2, grid.getListView().getAdapter().getCount());
        TemplateThumb saved = saved(grid);
        // The saved thumb's badge shows its mash count of 3 and the pink bar.
        assertEquals("3", ((TextView) saved.findViewById(R.id.template_badge_mash_number)).getText().toString());
        assertEquals(R.drawable.templatebarpink,
                shadowOf(((android.widget.ImageView) saved.findViewById(R.id.template_badge_color_bar)).getDrawable()).getCreatedFromResId());
        pick(activity, grid, saved);
        assertTrue(near(Color.RED, mashMiddle(activity)));

        // Browsing clears the screen, so the middle is fully transparent before the built-in thumb
        // at index 1 lays its colour over.
        grid = browse(activity);
        assertEquals(0, Color.alpha(mashMiddle(activity)));
        pick(activity, grid, Screens.thumbs(grid).get(1));
        assertTrue(near(0xFF8D6E63, mashMiddle(activity)));
    }

    @Test
    public void editingDeletesSavedTemplatesOnly() {
        MainActivity activity = saveTemplate(1);
        List<Runnable> loads = new ArrayList<Runnable>();
        // Queues the grid's loads so edit mode can be switched on before any row exists.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        TemplateGridActivity grid = browse(activity);
        Menu menu = new RoboMenu(grid);
        grid.onCreateOptionsMenu(menu);
        MenuItem edit = menu.findItem(R.id.template_browser_menu_edit);
        assertEquals(grid.getString(R.string.edit_templates), edit.getTitle().toString());
        grid.onOptionsItemSelected(edit);
        assertEquals(grid.getString(R.string.stop_editing_templates), edit.getTitle().toString());
        // Restores inline running, then runs the held loads. Rows built late must still show
        // delete icons for the mode chosen earlier.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable load : loads) {
            load.run();
        }
        idle();
        assertEquals("chosen while the list loaded", View.VISIBLE, saved(grid).findViewById(R.id.template_delete_icon).getVisibility());
        // Each selection flips edit mode and the icons with it.
        grid.onOptionsItemSelected(edit);
        assertEquals(View.INVISIBLE, saved(grid).findViewById(R.id.template_delete_icon).getVisibility());
        grid.onOptionsItemSelected(edit);
        assertEquals(View.VISIBLE, saved(grid).findViewById(R.id.template_delete_icon).getVisibility());

        // In edit mode, a saved thumb is deleted: the grid stays open, both files go, and the
        // thumbs drop from four to three.
        saved(grid).findViewById(R.id.template_thumb_button).performClick();
        assertFalse(grid.isFinishing());
        assertEquals(0, activity.getFilesDir().list().length);
        assertEquals(3, Screens.thumbs(grid).size());

        Screens.thumbs(grid).get(0).findViewById(R.id.template_thumb_button).performClick();
        assertTrue("a built-in one is picked, not deleted", grid.isFinishing());
    }

    private static Uri picture(int color) throws Exception {
        // Writes a 300 by 400 JPEG into the cache and returns its file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(Screens.photo(color, 300, 400));
        out.close();
        return Uri.fromFile(file);
    }

    @Test
    public void galleryImageBecomesTheOverlay() throws Exception {
        MainActivity activity = cameraScreen();
        activity.findViewById(R.id.brushButton).performClick();
        ((CheckBox) Screens.popupContent().findViewById(R.id.checkBox1)).performClick();
        folder(activity, 2);
        // Entry 2 starts a chooser for a result, wrapping a GET_CONTENT request for any image
        // type.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent get = (Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(Color.BLUE)));
        assertTrue("whole, though the drawing shows see-through", near(Color.BLUE, mashMiddle(activity)));

        // A text file passes as a picked item but fails to decode, which brings the error toast.
        File text = new File(activity.getCacheDir(), "notes.txt");
        FileOutputStream notes = new FileOutputStream(text);
        notes.write("not an image".getBytes());
        notes.close();
        folder(activity, 2);
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("Unable to open image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedImageFromAnotherAppBecomesTheOverlay() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, picture(Color.GREEN));
        // A SEND intent carrying an image stream starts the camera screen with that image as the
        // overlay.
        MainActivity activity = Screens.start(send).get();
        assertTrue(near(Color.GREEN, mashMiddle(activity)));
    }

    @Test
    public void shareProviderServesPlainFileNamesOnly() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Any path gets one row whose second column is the default share name.
        Cursor row = resolver.query(Uri.parse("content://" + AUTHORITY + "/anything"), null, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(ShareProvider.defaultShareImageName, row.getString(1));

        // Calls the provider directly, so openFile sees the Uri as given.
        ShareProvider provider = (ShareProvider) resolver.acquireContentProviderClient(AUTHORITY).getLocalContentProvider();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mash.png");
        new FileOutputStream(file).close();
        ParcelFileDescriptor fd = provider.openFile(Uri.parse("content://" + AUTHORITY + "/mash.png"), "r");
        assertNotNull(fd);
        fd.close();
        // %2F decodes to a slash, so this name leads out of the files directory; openFile returns
        // null for it.
        assertNull(provider.openFile(Uri.parse("content://" + AUTHORITY + "/..%2Fshared_prefs%2Fx.xml"), "r"));
    }

    @Test
    public void failedSignatureCheckLeadsToTheUpsell() {
        Activity activity = Robolectric.buildActivity(LookupMainActivity.class, Screens.launchIntent()).setup().get();
        // Camera preview size for this screen.
        Screens.startPreview(activity, 480, 800);
        takePhoto(activity, Color.RED);
        // Sharing, saving a template, saving to the gallery and the camera button each start the
        // upsell.
        activity.findViewById(R.id.shareButton).performClick();
        idle();
        String upsell = UpsellActivity.class.getName();
        assertEquals(upsell, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        folder(activity, 1);
        assertEquals(upsell, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        folder(activity, 3);
        assertEquals(upsell, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.cameraButton).performClick();
        assertEquals(upsell, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The blocked camera button adds no mash, so the count stays at 1.
        assertEquals(1, lens(activity).getMashCount());
    }

    private static Intent buy() {
        UpsellActivity upsell = Robolectric.buildActivity(UpsellActivity.class).setup().get();
        upsell.findViewById(R.id.buy_button).performClick();
        // Returns what the buy button started, or null when nothing started.
        return shadowOf(upsell).getNextStartedActivity();
    }

    @Test
    public void buyOpensTheMarketOrTheWebMarket() {
        // With checks on, starting an unresolved intent fails, so with nothing registered buy
        // starts nothing and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(buy());
        assertEquals("Unable to open Android market", ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.peldalia.photomash"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With only the web address resolvable, buy falls back to it.
        assertEquals(web.getData(), buy().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peldalia.photomash"));
        // Once the market Uri resolves as well, it is the one buy starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        assertEquals(market.getData(), buy().getData());
    }
}
