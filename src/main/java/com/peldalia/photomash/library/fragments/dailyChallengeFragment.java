/*
 * Shows one challenge chosen at random for each calendar day, reusing ChallengeDetailFragment with
 * its own layout. A background task turns today into a midnight timestamp and compares it with the
 * day saved in the default SharedPreferences. On the same day it reloads the saved challenge and
 * completion flag; on a new day it picks a random challenge and saves it. onPostExecute passes the
 * pick to setChallenge and refreshes the check mark and the completed counter. The start button
 * returns the challenge to the host activity with RESULT_OK. The static completeDailyChallenge
 * marks today's pick as done in the same preferences.
 */
package com.peldalia.photomash.library.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.database.PhotomashDB;
import com.peldalia.photomash.library.datastructures.Challenge;
import com.peldalia.photomash.library.datastructures.ChallengeTask;
import com.peldalia.photomash.library.views.IconButton;
import com.peldalia.photomash.library.views.SplitHeader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class dailyChallengeFragment extends ChallengeDetailFragment {

	/**
	 * Before the load ends these hold their defaults, so the first screen shows 0 and an unchecked
	 * mark until onPostExecute refreshes them.
	 */
	private int completedCount = 0;
	private boolean completedToday = false;
	/**
	 * These four keys are shared by the background load and completeDailyChallenge, so both must
	 * use the same names.
	 */
	private static final String PREF_DAILY_LAST_DAY = "daily-day";
	private static final String PREF_DAILY_CHALLENGE_ID = "daily-cID";
	private static final String PREF_DAILY_COMPLETED = "daily-completed";
	private static final String PREF_DAILY_COUNT = "daily-count";

	public dailyChallengeFragment() {
		super();
		// Set in the constructor because the parent reads the layout id in onCreateView.
		setLayoutId(R.layout.challenge_daily_fragment);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		SplitHeader sp = (SplitHeader)v.findViewById(R.id.challenges_page_header);
		sp.setLeftText("Random Daily Challenge: ");
		sp.setRightText("Completed " + completedCount);
		
		IconButton iconButton = ((IconButton)v.findViewById(R.id.startChallengeButton));
		iconButton.setIcon(R.drawable.dailyiconbutton);
		iconButton.setText("Start Daily Challenge");
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// challenge stays null until setChallenge runs in onPostExecute; until then the
				// tap is ignored.
				if (challenge == null) return;
				// Unlike the list fragment, which passes false for both, this passes true for both
				// flags.
				ChallengeTask task = new ChallengeTask(challenge, true, true);
				data.putExtra("challenge_task", task);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});
		
		ImageView checkMark = (ImageView)v.findViewById(R.id.challenge_details_check_image);
		checkMark.setImageResource((completedToday) ? R.drawable.checkcomplete : R.drawable.checknotcomplete);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is passed as the task's argument, so the background work uses the context
		// captured when the task starts.
		new AsyncTask<Context, Void, Challenge>(){

			@Override
			protected Challenge doInBackground(Context... ctx) {
				Context context = ctx[0];
				PhotomashDB mDb = null;
				try{
					mDb = new PhotomashDB(context).open();
					Challenge challenge = null;
					
					// get current day -- get rid of minutes / seconds, etc
					GregorianCalendar cal = new GregorianCalendar();
					// Clearing the hour, minutes, seconds and milliseconds maps every moment of
					// one local day to the same value. For example, 9:15 and 21:40 on the same day
					// give identical strings.
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0 , 0);
					cal.set(Calendar.MILLISECOND, 0);
					Log.d("photomash", "today: " + cal.getTimeInMillis());
					Log.d("photomash", "today: " + cal.toString());
					
					SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
					String lastday = config.getString(PREF_DAILY_LAST_DAY,null);
					// Read on every load, so the counter includes completions recorded since the
					// last visit.
					completedCount = config.getInt(PREF_DAILY_COUNT, 0);
					
					// Compare last-pulled daily challenge day to today - if they are the same day, load that challenge
					if ( lastday != null && lastday.equals("" + cal.getTimeInMillis()) ) {
						completedToday = config.getBoolean(PREF_DAILY_COMPLETED,false);
						// Falls back to id 0 if no id was ever stored.
						int challengeId = config.getInt(PREF_DAILY_CHALLENGE_ID,0);
						challenge = mDb.getChallengeFromID(challengeId);
					} else { // if they aren't the same day, we need to create a new daily challenge randomly
						Cursor c = null;
						try {
							c = mDb.getChallenges();
							int count = c.getCount();
							// nextInt(count) returns 0 to count-1, which are exactly the cursor's
							// valid positions; with 12 challenges that is 0 to 11.
							int randomNum = new Random().nextInt(count);
							if( c.moveToPosition(randomNum)){
								challenge = PhotomashDB.convertCursorToChallenge(c);
							}
						} finally {
							if(c != null) c.close();
						}
						
						// store the new choice in the preferences
						completedToday = false;
						// When no challenge was picked, nothing is saved, so the next load tries
						// again.
						if( challenge != null ){
							SharedPreferences.Editor editor = config.edit();
							editor.putString(PREF_DAILY_LAST_DAY, "" + cal.getTimeInMillis());
							editor.putBoolean(PREF_DAILY_COMPLETED, false);
							editor.putInt(PREF_DAILY_CHALLENGE_ID, challenge.ID);
							// commit writes synchronously, which is acceptable here because this
							// runs off the UI thread.
							editor.commit();
						}
					}
					
					return challenge;
				} finally {
					if(mDb != null){
						mDb.close();
					}
				}
			}

			@Override
			protected void onPostExecute(Challenge challenge) {
				try{
					// getActivity is null once the fragment is detached, and then nothing on
					// screen is updated.
					Activity activity = getActivity();
					if(activity != null){
						setChallenge(challenge);
						// setChallenge shows the challenge's own mark; the daily one shows today's.
						((ImageView)activity.findViewById(R.id.challenge_details_check_image)).setImageResource((completedToday) ? R.drawable.checkcomplete : R.drawable.checknotcomplete);
						SplitHeader sp = (SplitHeader)activity.findViewById(R.id.challenges_page_header);
						sp.setRightText("Completed " + completedCount);
					}
				} catch(Exception e){
				}
			}
			
		}.execute(getActivity());
		
	}

	/**
	 * The count rises at most once per daily pick, because the flag is reset to false only when a
	 * new day's challenge is stored. For example, count 3 with the flag false becomes count 4 with
	 * the flag true; a second call the same day leaves the count at 4.
	 */
	public static void completeDailyChallenge(Context ctx) {
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(ctx);
		int completedCount = config.getInt(PREF_DAILY_COUNT,0);
		boolean completedDaily = config.getBoolean(PREF_DAILY_COMPLETED,false);
		if( ! completedDaily ){
			completedCount++;
			SharedPreferences.Editor editor = config.edit();
			editor.putBoolean(PREF_DAILY_COMPLETED, true);
			editor.putInt(PREF_DAILY_COUNT, completedCount);
			editor.commit();
		}
	}

}
