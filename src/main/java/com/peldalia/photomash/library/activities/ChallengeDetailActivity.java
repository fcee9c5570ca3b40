package com.peldalia.photomash.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.baseclasses.BaseFragmentActivity;
import com.peldalia.photomash.library.datastructures.ChallengeTask;
import com.peldalia.photomash.library.fragments.ChallengeDetailFragment;
import com.peldalia.photomash.library.views.IconButton;

/**
 * Shows the challenge of the "challenge_task" extra. Its button starts the challenge, or quits it
 * when the task is active, by returning RESULT_OK with the same task.
 */
public class ChallengeDetailActivity extends BaseFragmentActivity {

	private ChallengeTask mTask;
	private ChallengeDetailFragment mFragment;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.challenge_detail);
		mTask = getIntent().getParcelableExtra("challenge_task");
		mFragment = new ChallengeDetailFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.challenge_detail_fragment, mFragment)
				.commit();

		IconButton button = (IconButton) findViewById(R.id.challenge_detail_button);
		button.setText(mTask.isActive() ? "Quit Challenge" : "Start Challenge");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("challenge_task", mTask);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// The fragment's view exists once the activity has started.
		mFragment.setChallenge(mTask.getChallenge());
	}
}
