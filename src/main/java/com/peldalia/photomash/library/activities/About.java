/*
 * Shows the app's version code and binds two check boxes to keys in the default shared
 * preferences. Push notifications default to on and are saved on a background task. The
 * alternative layout defaults to off and is saved at once, together with a flag marking it as the
 * user's own choice. It then sends the restart action so the camera screen comes back with the new
 * layout.
 */
package com.peldalia.photomash.library.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.Utils;
import com.peldalia.photomash.library.baseclasses.BaseActivity;

/**
 * The version and the settings the app reads: push notifications and the alternative layout.
 */
public class About extends BaseActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.about);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.about_version)).setText("Photomash version " + getAppVersionCode(this));

		final String pushKey = getString(R.string.pref_c2dm_enabled);
		CheckBox push = (CheckBox) findViewById(R.id.about_push);
		push.setChecked(prefs.getBoolean(pushKey, true));
		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The box shows its new state before the background commit lands, so a read made
				// right after the click can still see the old value.
				Utils.commitPrefsAsync(prefs.edit().putBoolean(pushKey, isChecked));
			}
		});

		CheckBox altLayout = (CheckBox) findViewById(R.id.about_alt_layout);
		altLayout.setChecked(prefs.getBoolean("alt-layout", false));
		altLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Committed at once, so the restarted camera screen reads the new choice; the
				// user's choice is never overwritten by the known-camera-issues check.
				prefs.edit().putBoolean("alt-layout", isChecked)
						.putBoolean("user-modified-alt-layout", true).commit();
				// setPackage limits resolution of the restart action to this app's own components.
				startActivity(new Intent("com.peldalia.photomash.actions.restart")
						.setPackage(getPackageName()));
			}
		});
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives 0, so the screen then reads "Photomash version 0" instead of
			// failing.
			return 0;
		}
	}
}
