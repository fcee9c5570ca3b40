/*
 * Gives list activities the same FlurryUtils session, started in onStart and ended in onStop.
 */
package com.peldalia.photomash.library.baseclasses;

import android.app.ListActivity;

import com.peldalia.photomash.library.FlurryUtils;

public class BaseListActivity extends ListActivity {
	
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
