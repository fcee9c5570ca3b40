/*
 * Same FlurryUtils session pairing for fragment activities: a session opens in onStart and closes
 * in onStop.
 */
package com.peldalia.photomash.library.baseclasses;

import android.support.v4.app.FragmentActivity;

import com.peldalia.photomash.library.FlurryUtils;

public class BaseFragmentActivity extends FragmentActivity {
	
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
