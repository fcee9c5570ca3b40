/*
 * Runs the main camera screen. It sets up the layout and controls, opens the LensView camera on
 * resume and closes it on pause, and turns button clicks, the camera key, Back and returned
 * activity results into LensView actions: taking a picture, undo, loading an overlay and clearing.
 * Sharing and saving run on AsyncTasks that write the current bitmap to a PNG or hand it to
 * ApplicationDirectory; the main-thread callback then shows a toast, opens a chooser or starts
 * UpsellActivity. Click handling, the share task and the LensView mash callback share the
 * ignoreExtraInputs flag, which drops taps while an action is still running. An active
 * ChallengeTask changes the share text and the challenge button icon, and is marked complete in
 * PhotomashDB after a share.
 */
package com.peldalia.photomash.library.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import com.peldalia.photomash.library.FlurryUtils;
import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.Utils;
import com.peldalia.photomash.library.Versioned;
import com.peldalia.photomash.library.baseclasses.BaseActivity;
import com.peldalia.photomash.library.c2dm.LWC2dmReceiver;
import com.peldalia.photomash.library.cameras.CameraUnavailableException;
import com.peldalia.photomash.library.database.PhotomashDB;
import com.peldalia.photomash.library.datastructures.Challenge;
import com.peldalia.photomash.library.datastructures.ChallengeTask;
import com.peldalia.photomash.library.datastructures.ErrorWrapper;
import com.peldalia.photomash.library.datastructures.UndoListener;
import com.peldalia.photomash.library.fragments.dailyChallengeFragment;
import com.peldalia.photomash.library.templates.ApplicationDirectory;
import com.peldalia.photomash.library.views.DrawView;
import com.peldalia.photomash.library.views.LensView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.acra.ErrorReporter;

/**
 * Acts as the undo listener, mash listener and draw-view touch listener for its own views.
 * LensView and DrawView call back into it to toggle the undo button, reopen input after a picture
 * and fade the controls while drawing.
 */
public class MainActivity extends BaseActivity implements UndoListener<Activity>,
        LensView.MashListener, DrawView.ITouchStateListener {
    protected static final boolean DEBUG = true;
    /**
     * Labels for the folder QuickAction, filled in onCreate. Each index equals one FOLDER_
     * constant, and items are added in array order, so the click position passed to
     * folderButtonClick maps back to the same constant.
     */
    private static final String[] folderItems = new String[5];
    private static final String PREFS_FLASH = "flash";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     * CANCEL_CHALLENGES_BUTTON is used when a challenge is already active and its detail screen is
     * opened.
     */
    private static final int REQUEST_SELECT_PICTURE = 1;
    private static final int REQUEST_TEMPLATE = 2;
    private static final int REQUEST_CHALLENGES_BUTTON = 3;
    private static final int CANCEL_CHALLENGES_BUTTON = 4;
    /**
     * Positions in folderItems and in the folder menu. For example, a tap on the fourth item gives
     * pos 3, which folderButtonClick handles as FOLDER_SAVE_GALLERY.
     */
    private static final int FOLDER_OPEN_TEMPLATES = 0;
    private static final int FOLDER_SAVE_TEMPLATE = 1;
    private static final int FOLDER_OPEN_GALLERY = 2;
    private static final int FOLDER_SAVE_GALLERY = 3;
    private static final int FOLDER_CLEAR_SCREEN = 4;
    protected static final String TAG = "photomash";
    protected LensView lensview;
    private CheckBox flashCheckBox;
    private ImageButton switchCameraButton;
    private ImageButton challengesButton;
    private ImageButton aboutButton;
    private ImageButton undoButton;
    /**
     * The challenge the user is working on, or null. It is set from the challenge list result and
     * cleared on cancel or after a completed share.
     */
    private ChallengeTask mChallengeTask = null;
    /**
     * Opened on a background task in onCreate, so it can still be null shortly after start;
     * onActivityResult opens it synchronously if a challenge result arrives first.
     */
    private PhotomashDB mDb = null;
    private SharedPreferences mSharedPrefs;
    /**
     * Nothing in the shown code sets this back to false once it is true. After that, shares,
     * template saves and gallery saves, and every picture after the first, go to UpsellActivity
     * instead.
     */
    protected boolean iAmPirated = false;
    protected boolean firstPic = true;
    /**
     * Shared fade animations, set in onCreate to 300 ms with an accelerating curve, used to hide
     * and show controls while the user touches the draw view.
     */
    private AlphaAnimation mAnimIn = new AlphaAnimation(0f, 1f);
    private AlphaAnimation mAnimOut = new AlphaAnimation(1f, 0f);
    /**
     * Thrown only inside the share task, so its catch can tell the signature check apart from
     * ordinary save failures and route to UpsellActivity.
     */
    private class Pirate extends Exception {
        private static final long serialVersionUID = -4834433797232859387L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LWC2dmReceiver.RegisterC2DM(this.getApplicationContext());
        Versioned.getInstance().enableStrictMode();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useAltlayout = mSharedPrefs.getBoolean("alt-layout", false);
        boolean hasBeenSetByUser = mSharedPrefs.getBoolean("user-modified-alt-layout", false);
        // The layout comes from preferences. When the user has made no choice and Utils reports
        // camera issues, the short layout is forced and both keys are stored, so the check is not
        // repeated on later launches. Example: alt-layout false, user-modified-alt-layout false
        // and known issues true give main_short and store both keys as true.
        if (!hasBeenSetByUser && Utils.hasKnownCameraIssues()) {
            useAltlayout = true;
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("user-modified-alt-layout", true);
            editor.putBoolean("alt-layout", true);
            Utils.commitPrefsAsync(editor);
        }
        if (useAltlayout)
        {
            Log.w(MainActivity.TAG, "using alternative layout");
            setContentView(R.layout.main_short);
        } else {
            Log.w(MainActivity.TAG, "using normal layout");
            setContentView(R.layout.main);
        }
        lensview = (LensView) findViewById(R.id.lensview);

        DrawView drawView = (DrawView) findViewById(R.id.drawview);
        drawView.setTouchListener(this);
        //Load Brush size from preferences
        drawView.setStrokeWidth(mSharedPrefs.getInt("brushsize", drawView.getStrokeWidth()));

        flashCheckBox = (CheckBox) findViewById(R.id.flashToggleCheckBox);
        // Each toggle is saved at once so onResume can restore the flash state after the camera is
        // reopened.
        flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.commitPrefsAsync(mSharedPrefs.edit().putBoolean(PREFS_FLASH, isChecked));
            }
        });
        switchCameraButton = (ImageButton) findViewById(R.id.cameraToggleButton);
        challengesButton = (ImageButton) findViewById(R.id.challengesButton);
        aboutButton = (ImageButton) findViewById(R.id.aboutButton);
        undoButton = (ImageButton) findViewById(R.id.undoButton);
        // Nothing can be undone yet; Back only undoes while the button is enabled.
        enableUndoButton(false);

        // Order matters: onClick adds these in array order and reads the menu position back as the
        // FOLDER_ index.
        folderItems[FOLDER_OPEN_TEMPLATES] = "Browse Templates";
        folderItems[FOLDER_SAVE_TEMPLATE] = "Save Template";
        folderItems[FOLDER_OPEN_GALLERY] = "Open From Gallery";
        folderItems[FOLDER_SAVE_GALLERY] = "Save to Gallery";
        folderItems[FOLDER_CLEAR_SCREEN] = "Clear Screen";

        // Opening the database runs off the main thread and only stores the result in the field,
        // so any code using mDb must cope with it still being null.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0)
            {
                mDb = new PhotomashDB(MainActivity.this).open();
                return null;
            }
        };
        task.execute();
        mAnimOut.setDuration(300);
        mAnimOut.setInterpolator(new AccelerateInterpolator());
        mAnimIn.setDuration(300);
        mAnimIn.setInterpolator(new AccelerateInterpolator());
        // The launching intent is handled here as well as in onNewIntent, so a share into the app
        // works both on a cold start and when the activity already exists.
        handleNewIntent(this.getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when the background open has not yet assigned the field.
        if (mDb != null) {
            mDb.close();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the latest delivery.
        this.setIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Acts on two actions only and ignores a null intent or a missing action. ACTION_SEND loads
     * the attached stream as the overlay; an OutOfMemoryError shows a toast and other failures are
     * only logged. The restart action finishes this activity and starts the package's MAIN entry
     * with the default category, so a fresh instance is created.
     */
    protected void handleNewIntent(Intent intent) {
        String action = null;
        if(intent!=null){
            action = intent.getAction();
        }
        if(action!=null)
        {
            if(action.equals(Intent.ACTION_SEND))
            {
                try {
                    Log.d(TAG, "reading image from intent");
                    Uri img = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                    setOverlay(img);
                } catch (OutOfMemoryError e) {
                    Toast.makeText(this, "Image to large to load", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "unable to decode attached image stream. " + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "unable to decode attached image stream. " + e.toString());
                    e.printStackTrace();
                }
            }
            else if(action.equals("com.peldalia.photomash.actions.restart")){
                this.finish();
                Intent i = new Intent();
                i.setPackage(this.getPackageName());
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setAction("android.intent.action.MAIN");
                MainActivity.this.startActivity(i);
                return;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The camera is opened on every resume because onPause closes it. If opening fails, the
        // undo listener and flash setup are skipped.
        try {
            lensview.open();
            lensview.setUndoListener(this);
            // The flash toggle is shown only when the camera supports flash, and its saved state
            // is restored only in that case.
            flashCheckBox.setVisibility(lensview.cameraSupportsFlash() ? View.VISIBLE : View.GONE);
            if (flashCheckBox.getVisibility() == View.VISIBLE) {
                flashCheckBox.setChecked(mSharedPrefs.getBoolean(PREFS_FLASH, false));
            }
        } catch (CameraUnavailableException e) {
            Toast.makeText(this, "Failed to open camera", Toast.LENGTH_SHORT).show();
            logFailedToOpenCamera(e);
        }
        // The camera switch button is hidden on every resume, whatever the camera result.
        switchCameraButton.setVisibility(View.GONE);
    }

    private void logFailedToOpenCamera(Exception e) {
        // Reports the exception through ACRA without crashing the app.
        ErrorReporter.getInstance().handleSilentException(e);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Releases the camera so onResume can reopen it.
        lensview.close();
    }

    /**
     * Main thread Toast message for errors on share button
     */
    private void errorOnShare(ProgressDialog spinner, int errorNum) {
        // Any exception from showing the toast or cancelling the spinner is swallowed.
        try {
            Toast.makeText(this, "Unable to share image, Error " + errorNum, Toast.LENGTH_SHORT)
                    .show();
            spinner.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * These hooks return null or do nothing here; a subclass can override them. getPM names a
     * no-argument method looked up on this class by reflection in saveThenShareImage. With null
     * names the signature check is skipped.
     */
    protected String getPM() {
        return null;
    }

    /**
     * Names a method taking a String and an int, looked up on the object that the getPM method
     * returns.
     */
    protected String getPI() {
        return null;
    }

    protected String getGPM() {
        return null;
    }

    /**
     * Called with a short reason when the signature check fails; it does nothing here.
     */
    protected void pirated(String method) {
        return;
    }

    /**
     * Overridable source of the bitmap that is shared and saved to the gallery; saving a template
     * uses lensview.getCurrentBitmap directly instead.
     */
    protected Bitmap getBitmapForSharing() {
        return lensview.getCurrentBitmap();
    }

    /**
     * With no mash yet, this only shows a toast and reopens input. Otherwise it shows a
     * non-cancelable spinner and resolves the optional reflection method on the main thread. It
     * then writes the bitmap to PhotomashShare.png in the background and passes the outcome to
     * onPostExecute as an ErrorWrapper.
     */
    private void saveThenShareImage() {
        if (lensview.getMashCount() == 0) {
            Toast.makeText(this, R.string.take_a_picture_first_, Toast.LENGTH_SHORT).show();
            ignoreExtraInputs = false;
            return;
        }
        final ProgressDialog spinnerDialog = ProgressDialog.show(this, "",
                "Preparing to Share Photomash", true, false);

        // The method named by getPM is looked up here; a lookup failure shows error 0 and ends the
        // share.
        final Method gpm;
        try {
            String getPM = getPM();
            if (getPM != null)
                gpm = this.getClass().getMethod(getPM);
            else
                gpm = null;
        } catch (Exception e) {
            errorOnShare(spinnerDialog, 0);
            return;
        }
        AsyncTask<Void, Void, ErrorWrapper<Uri>> task = new AsyncTask<Void, Void, ErrorWrapper<Uri>>() {
            @Override
            protected ErrorWrapper<Uri> doInBackground(Void... arg0) {
                ErrorWrapper<Uri> toReturn;
                try {
                    // A previous failed check goes straight to the upsell path.
                    if (iAmPirated)
                        throw new Pirate();
                    File imageFile;
                    Uri imgUri;
                    String getPI;
                    // External storage gives a file URI. Otherwise the file goes to internal
                    // storage and is exposed through the app's share provider URI with the same
                    // file name.
                    if (ApplicationDirectory.isExternalWritable()) {
                        Log.d(TAG, "writing to SDcard");
                        imageFile = new File(
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                "PhotomashShare.png");
                        getPI = getPI();
                        imgUri = Uri.fromFile(imageFile);
                    } else {
                        Log.d(TAG, "writing to Internal Storage");
                        imageFile = new File(MainActivity.this.getFilesDir(),
                                "PhotomashShare.png");
                        getPI = getPI();
                        String sUri = "content://" + MainActivity.this.getPackageName()
                                + ".provider.shareprovider/PhotomashShare.png";
                        imgUri = Uri.parse(sUri);
                    }

                    Object packageManager = null;
                    if (gpm != null) {
                        packageManager = gpm.invoke(MainActivity.this);
                    }

                    // An older share file is removed before writing.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }

                    final Method pi;
                    if (getPI != null)
                        pi = packageManager.getClass().getMethod(getPI, String.class, int.class);
                    else
                        pi = null;

                    OutputStream out = new FileOutputStream(imageFile);
                    Bitmap bit = getBitmapForSharing();

                    /** ANTI-PIRATE, CHECK FOR APK SIGNATURE TAMPER **/
                    if (pi != null) {
                        // Asks the object from the getPM method for package info with signatures
                        // and compares the first signature's hashCode with two fixed values. A
                        // mismatch, or any reflection error, sets iAmPirated, calls pirated and
                        // throws Pirate.
                        try {
                            PackageInfo p = (PackageInfo) pi.invoke(packageManager,
                                    getPackageName(), PackageManager.GET_SIGNATURES);
                            if (p.signatures[0].hashCode() != -20654909
                                    && p.signatures[0].hashCode() != 1141122501) {
                                Log.e(TAG, "signatures don't match");
                                throw new Exception();
                            }
                        } catch (Exception e) {
                            iAmPirated = true;
                            pirated("Signatures Reflection");
                            Log.e(TAG, "Reflected sigs failed, Pirated!: " + e.toString());
                            throw new Pirate();
                        }
                    }
                    // PNG is lossless, so compress ignores the quality value 100.
                    bit.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    Log.d(TAG, "saved image for sharing");
                    toReturn = new ErrorWrapper<Uri>(imgUri);
                } catch (Pirate p) {
                    toReturn = new ErrorWrapper<Uri>(p);
                } catch (Exception e) {
                    Log.e(TAG, "Could not save image! - " + e.toString());
                    e.printStackTrace();
                    toReturn = new ErrorWrapper<Uri>(e);
                }
                return toReturn;
            }

            @Override
            protected void onPostExecute(ErrorWrapper<Uri> result) {
                // The spinner is cancelled first, whatever the outcome; a URI means success, and
                // otherwise the error decides between upsell and a toast.
                Uri imageUri = result.getT();
                Exception e = result.getError();
                try {
                    spinnerDialog.cancel();
                } catch (Exception ex) {
                    /* Do nothing */
                }

                if (imageUri != null) {
                    shareImage(imageUri);
                } else {
                    if (e != null && e instanceof Pirate) {
                        startActivity(new Intent(MainActivity.this, UpsellActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    } else {
                        Toast.makeText(MainActivity.this, "Unable to share image",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Reopens input for the next tap once the share attempt has ended.
                ignoreExtraInputs = false;
            }
        };
        task.execute();
    }

    /**
     * Builds an ACTION_SEND chooser for the image URI, naming the challenge hashtag in the text
     * when a challenge is active, and logs the mash count. With an active challenge it also marks
     * the challenge complete in the database on a background task and completes the daily
     * challenge when needed. It then clears mChallengeTask and refreshes the challenge icon on the
     * main thread.
     */
    private void shareImage(Uri imageUri){

        try {
            Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
            shareImageIntent.setType("image/*");

            shareImageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            if (mChallengeTask == null) {
                shareImageIntent.putExtra(Intent.EXTRA_TEXT, "Check out my #photomash via @photomashapp");
            } else {
                shareImageIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Check out my " + mChallengeTask.getChallenge().hashtag
                        + " via @photomashapp ");
            }
            startActivity(Intent.createChooser(shareImageIntent, "Share image using:"));

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mashcount", "" + lensview.getMashCount());
            FlurryUtils.onEvent("Button - Share", map);
            if (mChallengeTask != null) {
                // the background task clears mChallengeTask, so keep it for the event below
                final ChallengeTask completedTask = mChallengeTask;

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... v) {
                        // The challenge is flagged complete in memory, and its complete column is
                        // written by its ID.
                        Challenge challenge = mChallengeTask.getChallenge();
                        challenge.completed = true;
                        ContentValues cv = new ContentValues();
                        cv.put("complete", true);
                        mDb.modifyChallenge(cv, challenge.ID);
                        if (mChallengeTask.isDailyChallenge()) {
                            dailyChallengeFragment.completeDailyChallenge(MainActivity.this);
                        }
                        mChallengeTask = null;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        // Runs on the main thread after the task has cleared mChallengeTask, so
                        // the icon returns to the default.
                        updateChallengeButton();
                    }
                };
                task.execute();
                HashMap<String, String> map2 = new HashMap<String, String>();
                map2.put("challenge", completedTask.getChallenge().title);
                map2.put("daily", "" + completedTask.isDailyChallenge());
                FlurryUtils.onEvent("Complete Challenge", map2);
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to share: " + e.toString());
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to share", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a folder menu position. Both save cases go to UpsellActivity when iAmPirated is set
     * and show a toast when nothing has been taken yet; otherwise they save on a background task
     * behind a spinner. Browse and gallery start activities for a result, and clear empties the
     * draw view. Any other position does nothing.
     */
    public void folderButtonClick(int pos) {
        switch (pos) {
        case FOLDER_SAVE_TEMPLATE:
            if (iAmPirated) {
                startActivity(new Intent(this, UpsellActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                return;
            }
            if (lensview.getMashCount() == 0) {
                Toast.makeText(this, R.string.take_a_picture_first_,
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            final ProgressDialog spinnerDialog = ProgressDialog.show(this, "", "Saving Template",
                    true, false);
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The Boolean result decides between the success and failure toast in
                    // onPostExecute.
                    return ApplicationDirectory.saveTemplate(MainActivity.this,
                            lensview.getCurrentBitmap(),
                            lensview.getMashCount());
                }

                @Override
                protected void onPostExecute(Boolean b) {
                    try {
                        spinnerDialog.cancel();
                    } catch (Exception e) {
                        /* Do nothing */
                    }
                    String s;
                    if (b) {
                        s = "Save Successful!";
                        // After a successful save, the number of thumbnail files is logged as the
                        // total template count.
                        int count = ApplicationDirectory.getThumbnailFiles(MainActivity.this).size();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Total Templates", count + " Templates");
                        FlurryUtils.onEvent("Saving New Template", map);
                    } else {
                        s = "Save could not be completed...";

                    }
                    Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
                }
            };
            task.execute();
            break;
        case FOLDER_OPEN_TEMPLATES:
            FlurryUtils.onEvent("Button - Browse Templates");
            Intent templateIntent = new Intent(this, TemplateGridActivity.class);
            startActivityForResult(templateIntent, REQUEST_TEMPLATE);
            break;
        case FOLDER_OPEN_GALLERY:
            FlurryUtils.onEvent("Button - Open Gallery");
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                    REQUEST_SELECT_PICTURE);
            break;
        case FOLDER_SAVE_GALLERY:
            if (iAmPirated) {
                startActivity(new Intent(this, UpsellActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                return;
            }
            if (lensview.getMashCount() == 0) {
                Toast.makeText(this, R.string.take_a_picture_first_,
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            final ProgressDialog spinnerDialog2 = ProgressDialog.show(this, "",
                    "Saving to gallery", true, false);
            AsyncTask<Void, Void, Integer> task2 = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // The int result selects one of three messages: OK, FAIL, or any other value,
                    // which is reported as a missing SD card.
                    return ApplicationDirectory.saveImageToGallery(MainActivity.this,
                            getBitmapForSharing());
                }

                @Override
                protected void onPostExecute(Integer result) {
                    try {
                        spinnerDialog2.cancel();
                    } catch (Exception e) { /* Do Nothing */
                    }
                    String s;
                    if (result == ApplicationDirectory.SAVE_TO_GALLERY_OK) {
                        s = "Save Successful.";
                        FlurryUtils.onEvent("Saved To Gallery");
                    } else if (result == ApplicationDirectory.SAVE_TO_GALLERY_FAIL) {
                        s = "Unable to save image to SD card.";
                    } else {
                        s = "Please insert an SD card to save image to gallery.";
                    }
                    Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
                }
            };
            task2.execute();
            break;
        case FOLDER_CLEAR_SCREEN:
            lensview.clearDrawView();
            break;
        }
    }

    /**
     * Set at the start of onClick and reset by each handled branch, by the share task's
     * onPostExecute, by takePicture on upsell or failure, and by onMashFinished after a picture
     * completes.
     */
    boolean ignoreExtraInputs = false; // camera can take a second to take a
    // picture
    // and we don't want a spam of picture taking

    public void onClick(View v) {
        // Any tap while an earlier action is still running is dropped.
        if (ignoreExtraInputs)
            return;
        ignoreExtraInputs = true;
        if (v.getId() == R.id.aboutButton) {
            Intent aboutIntent = new Intent(this, About.class);
            startActivity(aboutIntent);
            ignoreExtraInputs = false;
        } else if (v.getId() == R.id.cameraButton) {
            takePicture();
        } else if (v.getId() == R.id.undoButton) {
            undo();
            ignoreExtraInputs = false;
        } else if (v.getId() == R.id.shareButton) {
            saveThenShareImage();
        } else if (v.getId() == R.id.trashButton) {
            // Items are added in folderItems order; with no mash yet, the two save entries are
            // shown disabled.
            final QuickAction quickAction = new QuickAction(this);
            for (String s : folderItems) {
                ActionItem item = new ActionItem();
                item.setTitle(s);
                View t = quickAction.addActionItem(item);
                if (lensview.getMashCount() == 0) {
                    if (s.equals(folderItems[FOLDER_SAVE_GALLERY])
                            || s.equals(folderItems[FOLDER_SAVE_TEMPLATE])) {
                        t.setEnabled(false);
                    }
                }
            }
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                public void onItemClick(int pos) {
                    folderButtonClick(pos);
                }
            });
            quickAction.show(v);
            ignoreExtraInputs = false;
            return;
        } else if (v.getId() == R.id.brushButton) {
            // A new brush popup is inflated on each tap and wired to LensView before it is shown.
            final View brushes = getLayoutInflater().inflate(R.layout.brush_popup, null);
            lensview.attachBrushesListeners(brushes);
            QuickAction quickAction = new QuickAction(this);
            quickAction.addView(brushes);
            quickAction.show(v);
            ignoreExtraInputs = false;
        } else if (v.getId() == R.id.cameraToggleButton) {
            Log.d(TAG, "swap cameras");
            try {
                lensview.swapCameras();
            } catch (CameraUnavailableException e) {
                Toast.makeText(this, "Failed to open camera", Toast.LENGTH_SHORT).show();
                logFailedToOpenCamera(e);
            }
            ignoreExtraInputs = false;
        } else if (v.getId() == R.id.challengesButton) {
            // With no active challenge the list opens. Otherwise the detail screen opens for the
            // current task, and its OK result cancels the challenge.
            if (mChallengeTask == null) {
                Intent i = new Intent(this, ChallengeListActivity.class);
                startActivityForResult(i, REQUEST_CHALLENGES_BUTTON);
            } else {
                Log.d(TAG, "challenge: " + mChallengeTask.toString());
                Intent i = new Intent(this, ChallengeDetailActivity.class);
                i.putExtra("challenge_task", mChallengeTask);
                startActivityForResult(i, CANCEL_CHALLENGES_BUTTON);
            }
            ignoreExtraInputs = false;
        }
    }

    private void takePicture() {
        // The first picture is always allowed; once a mash exists and iAmPirated is set,
        // UpsellActivity opens instead. On success ignoreExtraInputs stays true until
        // onMashFinished; on failure it becomes false and a toast is shown.
        if (lensview.getMashCount() > 0 && iAmPirated) {
            startActivity(new Intent(this, UpsellActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            ignoreExtraInputs = false;
            return;
        } else {
            // The flash checkbox state is read at capture time, even when the checkbox is hidden.
            lensview.flashEnabled = flashCheckBox.isChecked();
            /* Returns true if takePicture was successful. */
            ignoreExtraInputs = lensview.takePicture(this);
            if (!ignoreExtraInputs) {
                Toast.makeText(this, "Unable to take picture", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void undo() {
        lensview.undo();
    }

    @Override
    public void onBackPressed() {
        // Back never calls the default handler, so it does not leave the activity; it only undoes
        // while the undo button is enabled.
        if (undoButton.isEnabled()) {
            undo();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware camera key calls takePicture directly, without the ignoreExtraInputs check
        // that onClick makes first.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            takePicture();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "RESULT: " + requestCode + " : " + resultCode);
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
                FlurryUtils.onEvent("Opened Photo From Gallery");

                Uri selectedImageUri = data.getData();
                setOverlay(selectedImageUri);
                break;

            case REQUEST_TEMPLATE:
                FlurryUtils.onEvent("Template Opened");
                Bundle extras = data.getExtras();
                // The template screen returns either a file path under template_returned or, for a
                // built-in template, a drawable resource ID under app_template_returned.
                String templatePath = (String) extras.get("template_returned");
                if (templatePath == null) { // This is an app template

                    int templateID = extras.getInt("app_template_returned");
                    try {
                        lensview.setOverlay(
                                BitmapFactory.decodeResource(getResources(), templateID), false);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(this, "Unable to open template.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        lensview.setOverlay(new File(templatePath), false);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(this, "Unable to open template.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case REQUEST_CHALLENGES_BUTTON:
                Log.d(TAG, "Challenge Selected");
                mChallengeTask = data.getExtras().getParcelable("challenge_task");
                // The chosen task is marked active. The database is opened here if the background
                // open from onCreate has not set mDb yet.
                mChallengeTask.setActive(true);
                Log.d(TAG, "mChallengeTask: " + mChallengeTask.toString());
                if (mDb == null) {
                    mDb = new PhotomashDB(this).open();
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", mChallengeTask.getChallenge().title);
                map.put("isDaily", Boolean.toString(mChallengeTask.isDailyChallenge()));
                FlurryUtils.onEvent("Started Challenge", map);
                updateChallengeButton();
                break;

            // Returned from the detail screen, this drops the active challenge and resets the
            // icon.
            case CANCEL_CHALLENGES_BUTTON:
                Log.d(TAG, "Challenge Cancelled");
                mChallengeTask = null;
                updateChallengeButton();
            }
        }
    }

    /**
     * First asks the media provider for the file path in the DATA column and loads that file. A
     * null cursor, a missing column, an empty cursor or a failed file load all fall through to the
     * outer catch, which decodes the bitmap through the content resolver instead. A toast appears
     * only when that fallback also fails.
     */
    private void setOverlay(Uri uri) {
        String[] proj = {
            MediaStore.Images.Media.DATA
        };
        Cursor cursor = managedQuery(uri, proj, null, null, null);
        Bitmap bit;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                String path = cursor.getString(column_index);
                try {
                    lensview.setOverlay(new File(path), false);
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                throw new IllegalArgumentException("No rows in cursor");
            }
        } catch (Exception e) {
            try {
                bit = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                lensview.setOverlay(bit, false);
                bit.recycle();
            } catch (Exception e1) {
                Toast.makeText(this, "Unable to open image.", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Could not create bitmap!" + uri.getPath());
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the active challenge's icon, chosen by its ID, or the default challenges drawable when
     * no challenge is active.
     */
    private void updateChallengeButton() {
        if (mChallengeTask != null) {
            Log.d(TAG, "Challenge Selected! " + mChallengeTask.getChallenge().title);
            challengesButton.setImageResource(Challenge.getChallengeIcon(mChallengeTask
                    .getChallenge().ID));
        } else {
            Log.d(TAG, "Quit Challenge!");
            challengesButton.setImageResource(R.drawable.challenges);
        }
    }

    @Override
    public void enableUndoButton(boolean enable) {
        undoButton.setEnabled(enable);
        if (enable) {
            undoButton.setAlpha(0xFF);
        } else {
            undoButton.setAlpha(0x7F);
        }
    }

    @Override
    public void onMashFinished() {
        ignoreExtraInputs = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Quit finishes the activity, because Back here only undoes.
        if (item.getItemId() == R.id.main_menu_quit) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTouchDown() {
        // While drawing, the challenge, about and flash controls fade out. A flash toggle that is
        // GONE because the camera has no flash stays hidden.
        if (flashCheckBox.getVisibility() != View.GONE) {
            flashCheckBox.setVisibility(View.INVISIBLE);
            flashCheckBox.startAnimation(mAnimOut);
        }
        challengesButton.setVisibility(View.INVISIBLE);
        aboutButton.setVisibility(View.INVISIBLE);
        challengesButton.startAnimation(mAnimOut);
        aboutButton.startAnimation(mAnimOut);

    }

    @Override
    public void onTouchUp() {
        // Mirrors onTouchDown, so a GONE flash toggle is never shown by a touch.
        if (flashCheckBox.getVisibility() != View.GONE) {
            flashCheckBox.setVisibility(View.VISIBLE);
            flashCheckBox.startAnimation(mAnimIn);
        }
        challengesButton.setVisibility(View.VISIBLE);
        aboutButton.setVisibility(View.VISIBLE);
        challengesButton.startAnimation(mAnimIn);
        aboutButton.startAnimation(mAnimIn);
    }

    @Override
    public void onTouchMoved(float x, float y) {
    }
}
