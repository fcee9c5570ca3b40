/*
 * Every subclass gets an analytics session through FlurryUtils, opened in onStart and closed in
 * onStop.
 */
package com.peldalia.photomash.library.baseclasses;

import android.app.Activity;

import com.peldalia.photomash.library.FlurryUtils;

public class BaseActivity extends Activity {
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryUtils.startSession(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryUtils.endSession(this);
	}
}
