package com.peldalia.photomash.library.activities;

import android.os.Bundle;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.baseclasses.BaseFragmentActivity;
import com.peldalia.photomash.library.fragments.challengesListFragment;
import com.peldalia.photomash.library.fragments.dailyChallengeFragment;

/**
 * The daily challenge above the list of all challenges. The fragments set this screen's result
 * and finish it when a challenge is started.
 */
public class ChallengeListActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.challenge_list);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.challenge_list_daily, new dailyChallengeFragment())
				.replace(R.id.challenge_list_all, new challengesListFragment())
				.commit();
	}
}
