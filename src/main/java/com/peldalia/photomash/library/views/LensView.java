package com.peldalia.photomash.library.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.Utils;
import com.peldalia.photomash.library.cameras.CameraFinder;
import com.peldalia.photomash.library.cameras.CameraUnavailableException;
import com.peldalia.photomash.library.datastructures.UndoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LensView extends RelativeLayout {

	public static final String PREFS_BRUSHSIZE = "brushsize";

	
	/**
	 * Called once the photo has been composited, the preview restarted and the loading animation
	 * removed.
	 */
	public interface MashListener {
		public void onMashFinished();
	}
	
	private MashListener mMashListener;
	
	private static final String TAG = "photomash";
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;
	private boolean usingBackCamera = true;
	private int mashCount = 0;
	private boolean surfaceDimensHaveBeenSet = false;
	public boolean flashEnabled = false;
	private ImageView animation = null;
	private View animLayout = null;
	private SharedPreferences mSharedPrefs = null;

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		// Set once and never cleared, so only the first surfaceChanged for the life of this view
		// resizes the preview.
		private boolean mDimensHaveBeenSet = false;

		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "camera preview surface created");
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e("PictureDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);
				Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.w(TAG, "lensview surfaceChanged w: " + width + ", h: " + height);
			if (!mDimensHaveBeenSet) {
				setCameraPreviewAndPictureDimensions(width, height);
				mDimensHaveBeenSet = true;
			}
			
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "camera preview surface destroyed");
		}
	};

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			new TakePhotoTask().execute(data);
		}
	};

	private DrawView drawview;

	public LensView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.lens_view, this);

		preview = (SurfaceView) view.findViewById(R.id.preview);
		drawview = (DrawView) view.findViewById(R.id.drawview);
		previewHolder = preview.getHolder();
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	

	/**
	 * Sets the listener to be invoked when the drawview is undone
	 * @param listener
	 */
	public void setUndoListener(UndoListener<Activity> listener) {
		drawview.setUndoListener(listener);
	}
	
	public int getMashCount() {
		return mashCount;
	}

	public void swapCameras() throws CameraUnavailableException {
		// The flag flips before reopening. If open() throws, the old camera is already released
		// and the flag points at the other camera.
		usingBackCamera = !usingBackCamera;
		close();
		open();
	}

	public void open() throws CameraUnavailableException {
		Log.d(TAG, "open camera");
		if (usingBackCamera) {
			camera = CameraFinder.getInstance().openBackCamera();
		} else {
			camera = CameraFinder.getInstance().openFrontCamera();
		}
		if (camera == null) {
			throw new CameraUnavailableException("Camera opened to null");
		}
		// Rotates the preview 90 degrees for portrait display. The size calculations below depend
		// on this.
		camera.setDisplayOrientation(90);
		
		camera.setErrorCallback(new Camera.ErrorCallback() {
			
			@Override
			public void onError(int errorCode, Camera cam) {
				Log.e(TAG, "Camera Error : " + errorCode);
			}
		});
		try {
			// The surface callback is only registered here, after the camera is assigned, and
			// close() removes it. So the callbacks run while a camera is set.
			previewHolder.addCallback(surfaceCallback);
			camera.setPreviewDisplay(previewHolder);
			// close() clears this flag, so each open after a close sizes the preview from this
			// view's current width and height. Otherwise the preview only needs restarting.
			if (!surfaceDimensHaveBeenSet) { 
				setCameraPreviewAndPictureDimensions(getWidth(), getHeight());
				surfaceDimensHaveBeenSet = true;
			} else if (!inPreview) {
				inPreview = true;
				// start to render onto surface view
				camera.startPreview();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new CameraUnavailableException(e);
		}
	}

	public void close() {
		Log.d(TAG, "close camera");
		previewHolder.removeCallback(surfaceCallback);
		if (camera != null) {
			if (inPreview) {
				camera.stopPreview();
			}
			camera.release();
		}
		camera = null;
		inPreview = false;
		surfaceDimensHaveBeenSet = false;
	}

	public boolean hasFrontCamera() {
		return CameraFinder.getInstance().hasFrontCamera();
	}

	public Bitmap getCurrentBitmap() {
		return drawview.getBackingBitmap();
	}
	
	/**
	 * Set the overlay that the camera is drawn into
	 * @param file image file, decoded at the preview width
	 * @param rotateNinety whether to rotate the image by ninety degrees
	 */
	public void setOverlay(File file, boolean rotateNinety) {
		int width = preview.getWidth();
		// Before the first layout the preview width is 0, so the screen width is used for decoding
		// instead.
		if (width < 1) {
			// Width hasn't been drawn yet. Use screen width instead
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			width = display.getWidth();
		}
		Bitmap bit = Utils.effecientDecodeImage(file, width);
		setOverlay(bit, rotateNinety);
		// The decoded bitmap is recycled as soon as it has been composited.
		if (bit != null) {
			bit.recycle();
		}
	}

	/**
	 * Set the overlay that the camera is drawn into
	 * @param bit image to composite; ignored if null
	 * @param rotateNinety whether to rotate the image by ninety degrees
	 */
	public void setOverlay(Bitmap bit, boolean rotateNinety) {
		if (bit != null) {
			// Compositing an overlay clears the drawing and resets mashCount to zero.
			clearDrawView();
			drawview.composite(bit, rotateNinety);
		}
	}
	
	public void clearDrawView() {
		drawview.clearDrawView();
		mashCount = 0;
	}

	/**
	 * Undo back to the last state available in DrawView's cache
	 */
	public void undo() {
		// mashCount only drops when the draw view actually had a state to pop, and it never goes
		// below zero.
		if (drawview.popUndoState()) {
			mashCount--;
			if (mashCount < 0) {
				mashCount=0;
			}
		}
	}

	public boolean cameraSupportsFlash() {
		if (camera != null) {
			List<String> mFlashModes = camera.getParameters().getSupportedFlashModes();
			if (mFlashModes != null) {
				if (mFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Takes a picture if the camera is currently in preview, autofocusing first when the focus mode allows it.
	 * @return whether a picture is being taken
	 */
	public boolean takePicture(MashListener listener) {
		boolean pictureTaken = false;
		mMashListener = listener;
		// The fill brush is turned off on every call, even when no picture is taken.
		drawview.setFillBrushEnabled(false);

		if (inPreview && camera != null) {
			// Cleared before the shot because taking a picture stops the preview; until
			// onPostExecute sets it again, further calls return false, so only one picture is in
			// flight at a time.
			inPreview = false;
			mashCount++;
			drawview.setOverlayEnabled(false);
			Camera.Parameters params = camera.getParameters();
			if (flashEnabled) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);	
			}
			camera.setParameters(params);

			// Parameters are read again after setParameters so the focus mode reflects what the
			// camera accepted.
			Camera.Parameters cameraParams = camera.getParameters();
			String currentFocusMode = null;
			if (cameraParams != null) {
				currentFocusMode = cameraParams.getFocusMode();
			}

			// Autofocus is only requested in auto or macro mode. The picture is taken whether or
			// not focusing succeeded.
			if (currentFocusMode != null && (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera cam) {
						beginAnimation();
						cam.takePicture(null, null, photoCallback);
					}
				});
			} else {
				beginAnimation();
				camera.takePicture(null, null, photoCallback);
			}
			pictureTaken = true;
		}
		return pictureTaken;
	}

	private void beginAnimation() {
		drawview.setDrawingEnabled(false);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view returns this view, so the lookups below search the whole
		// LensView. stopAnimation removes animLayout again.
		View v = inflater.inflate(R.layout.mashloader_imageview, this);

		animLayout = v.findViewById(R.id.animation_layout);
		animation = (ImageView) animLayout.findViewById(R.id.animation);
		TextView count  = (TextView) v.findViewById(R.id.textView2);
		count.setText("" + mashCount);

		// mashCount is already incremented by takePicture, so the first mash shows the blue block,
		// then pink, then green.
		switch (mashCount % 3) {
		case 0:
			animation.setBackgroundResource(R.drawable.greenblock);
			break;
		case 1:
			animation.setBackgroundResource(R.drawable.blueblock);
			break;
		case 2:
			animation.setBackgroundResource(R.drawable.pinkblock);
			break;
		}

		AnimationDrawable frameAnimation = (AnimationDrawable) animation.getDrawable();
		frameAnimation.start();
	}

	private void stopAnimation() {
		AnimationDrawable frameAnimation = (AnimationDrawable) animation.getDrawable();
		frameAnimation.stop();
		removeView(animLayout);
		animation = null;
		drawview.setDrawingEnabled(true);
		if (mMashListener != null) {
			mMashListener.onMashFinished();
		}
	}

	public void attachBrushesListeners(View brushes) {

		if (mSharedPrefs == null) {
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		}

		final SeekBar pensize = (SeekBar) brushes.findViewById(R.id.seekBar1);
		// Progress is the stroke width itself. The draw view and the saved preference are only
		// updated when the drag ends.
		pensize.setProgress(drawview.getStrokeWidth());
		pensize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				drawview.setStrokeWidth(seekBar.getProgress());
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putInt(PREFS_BRUSHSIZE, seekBar.getProgress());
				Utils.commitPrefsAsync(editor);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		CheckBox overLayEnabled = (CheckBox) brushes.findViewById(R.id.checkBox1);
		overLayEnabled.setChecked(drawview.isOverlayEnabled());
		overLayEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean isOn) {
				drawview.setOverlayEnabled(isOn);
			}
		});

		CheckBox drawStrokeEnabled = (CheckBox) brushes.findViewById(R.id.checkBox_fill_brush);
		drawStrokeEnabled.setChecked(drawview.isFillBrushEnabled());
		drawStrokeEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean isOn) {
				drawview.setFillBrushEnabled(isOn);
			}
		});
	}


	/**
	 * Find the largest supported preview size that fits within the given width and height
	 * 
	 * @param width maximum preview width
	 * @param height maximum preview height
	 * @param parameters Camera params
	 * @return the best fitting size, or null if none fits
	 */
	private Camera.Size getBestPreviewSize(int width,int height,Camera.Parameters parameters) {
		Camera.Size result = null;
		for (Camera.Size size:parameters.getSupportedPreviewSizes()) {
			// Callers pass the view's height as width because of the rotation. A size only
			// qualifies if it fits in both dimensions, and the largest area wins. Null is returned
			// when none fit.
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) {
						result = size;						
					}
				}
			}
		}

		return result;
	}

	/**
	 * Find the supported picture size whose aspect ratio is closest to the preview's,
	 * preferring the larger area among equally close or closer sizes.
	 * 
	 * @param previewWidth
	 * @param previewHeight
	 * @param parameters
	 * @return
	 */
	private Camera.Size getBestPictureSize(int previewWidth, int previewHeight, Camera.Parameters parameters) {
		Camera.Size result = null;
		// Ratio of the chosen preview size, e.g. 800x480 gives 1.667.
		double previewRatio = (previewWidth * 1.0f) / previewHeight;
		for (Camera.Size size:parameters.getSupportedPictureSizes()) {
			if (result == null) {
				result = size;
			} else {
				double oldRatio = (result.width * 1.0f) / result.height;
				double newRatio = (size.width * 1.0f) / size.height;

				double oldRatioDifference = Math.abs(oldRatio - previewRatio);
				double newRatioDifference = Math.abs(newRatio - previewRatio);

				// A candidate replaces the current result when its ratio is closer to the preview's,
				// or as close with a larger area. For a 4:3 preview (1.333), 1600x1200 replaces
				// 640x480 and 1920x1080 (1.778), but 1920x1080 never replaces 1600x1200.
				if (newRatioDifference > oldRatioDifference) {
					continue;
				}

				int resultArea = result.width * result.height;
				int newArea = size.width * size.height;
				if (newRatioDifference < oldRatioDifference || newArea > resultArea) {
					result = size;
				}
			}
		}

		return result;
	}

	/**
	 * Find an optimum size for a camera preview that fits within the given width and height,
	 * size the preview and drawview to it, then set the camera parameters and (re)start the preview.
	 * 
	 * @param width available width
	 * @param height available height
	 */
	private void setCameraPreviewAndPictureDimensions(int width, int height) {
		Log.w(TAG, "lensview setCameraPreviewAndPictureDimensions w: " + width + ", h: " + height);
		Camera.Parameters parameters = camera.getParameters();

		// the preview is rotated 90 degrees, so width and height are swapped
		Camera.Size previewSize = getBestPreviewSize(height, width, parameters);
		if (previewSize != null) {
			Camera.Size pictureSize = getBestPictureSize(previewSize.width, previewSize.height, parameters);
			Log.w(TAG, "old preview size w: " + parameters.getPreviewSize().width + ", h: " + parameters.getPreviewSize().height);
			// The preview is rotated 90 degrees, so the view gets the camera size with width and
			// height swapped, e.g. a 800x480 preview is laid out as 480 wide and 800 tall.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewSize.height, previewSize.width);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			preview.setLayoutParams(params);
			drawview.setLayoutParams(params);
			Log.w(TAG, "adjusing the preview & drawview size " + previewSize.width + ", " + previewSize.height + ", ratio: " + (previewSize.width * 1.0f) / previewSize.height);
			parameters.setPreviewSize(previewSize.width, previewSize.height);

			Log.w(TAG, "adjusing the picture size " + pictureSize.width + ", " + pictureSize.height + ", ratio: " + (pictureSize.width * 1.0f) / pictureSize.height);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);

			// Flash is set to auto here when supported. takePicture later overrides it to on or
			// off from flashEnabled.
			List<String> mFlashModes = parameters.getSupportedFlashModes();
			if (mFlashModes != null){
				if (mFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				}
			}

			List<String> mFocusModes = parameters.getSupportedFocusModes();
			if (mFocusModes != null){
				if (mFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}

			// The preview must be stopped before parameters such as the preview size are changed.
			if (inPreview) {
				camera.stopPreview();
			}
			camera.setParameters(parameters);
			camera.startPreview();
			inPreview = true;
		}
	}


	/**
	 * Writes the taken JPEG to the cache dir, decodes it at the preview width and composites it into the draw view.
	 * Afterwards restarts the preview and stops the loading animation.
	 */
	class TakePhotoTask extends AsyncTask<byte[], String, String> {

		@Override
		protected String doInBackground(byte[]... jpeg) {
			Log.d(TAG, "do in background");
			// The same cache file is reused for every shot, so any earlier one is deleted first.
			File photo = new File(getContext().getCacheDir(), "photo.jpg");
			if (photo.exists()) {
				photo.delete();
			}
			try {
				FileOutputStream fos = new FileOutputStream(photo.getPath());
				try {
					fos.write(jpeg[0]);
				} finally {
					fos.close();
				}

				// Load bitmap scaled to the preview width
				Bitmap bit = Utils.effecientDecodeImage(photo, preview.getWidth());


				if (bit != null) {
					Log.d(TAG, "read img " + bit.getWidth() + ", " + bit.getHeight());
					// The last argument is true only for the front camera.
					drawview.composite(bit, true, !usingBackCamera);
					bit.recycle();
				} else {
					Log.e(TAG, "bitmap is null");
				}
			} catch (IOException e) {
				Log.e("PictureDemo", "Exception in photoCallback", e);
			} catch (OutOfMemoryError e) {
				throw e;
			}
			return(null);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "onPostExecute");
			drawview.invalidate();
			// The camera may have been closed while the task ran. In that case the preview is not
			// restarted, but the animation is still stopped and the listener notified.
			if (camera != null) {
				camera.startPreview();
				inPreview = true;
			}
			stopAnimation();
		}
	}
}
