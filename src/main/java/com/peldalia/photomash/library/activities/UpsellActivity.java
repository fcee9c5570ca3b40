/*
 * Asks the user to buy the app from the store: the buy button opens the store app, falls back to
 * the store web page, and shows a toast if neither opens. Every outcome, and leaving with back, is
 * reported through FlurryUtils as a "Pirated" event with an upsell flag and an action label.
 */
package com.peldalia.photomash.library.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldalia.photomash.library.FlurryUtils;
import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.baseclasses.BaseActivity;

import java.util.HashMap;

public class UpsellActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.upsell);
		RelativeLayout layout_one = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		// Plays the entry animation on the root layout when the screen opens.
		layout_one.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_in));
	}

	@Override
	public void onClick(View v) {
		// Only the buy button is handled; every store outcome, failures included, records upsell
		// as true.
		if (v.getId() == R.id.buy_button) {
			try {
			    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peldalia.photomash"));
	            startActivity(goToMarket);
	            didUpsell(true, "opened market");
			} catch (ActivityNotFoundException e) {
				try {
					// No market app, fall back to the web market
					Intent i = new Intent(Intent.ACTION_VIEW);
		            i.setData(Uri.parse("https://market.android.com/details?id=com.peldalia.photomash"));
		            startActivity(i);
		            didUpsell(true, "opened web market");
					
				} catch (ActivityNotFoundException ef) {
					Toast.makeText(this,"Unable to open Android market",Toast.LENGTH_SHORT).show();//TODO: Make a less technical message
					didUpsell(true, "failed to open web market");
				}
			} catch (Exception e) {
				// Reached when the first launch throws anything other than a missing activity.
				Toast.makeText(this,"Unable to open Android market",Toast.LENGTH_SHORT).show();//TODO: Make a less technical message
				didUpsell(true, "failed to open anything");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		didUpsell(false, "back button");
		super.onBackPressed();
		// Called after super.onBackPressed so the exit animation replaces the default close
		// transition.
		overridePendingTransition(0, R.anim.anim_out);
	}
	
	private void didUpsell(Boolean upsell, String action) {
		HashMap<String,String> flurryParams = new HashMap<String,String>();
        flurryParams.put("upsell", Boolean.toString(upsell));
        flurryParams.put("action", action);        
        FlurryUtils.onEvent("Pirated", flurryParams);
	}

}
