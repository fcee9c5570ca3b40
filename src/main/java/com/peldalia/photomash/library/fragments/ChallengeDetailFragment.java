/*
 * Shows one challenge: the header views are filled straight from a Challenge object, and a
 * numbered row for each of its steps is read from the database and appended to a content layout.
 * onCreateView must run before setChallenge, because makeSubviews writes to the views that
 * onCreateView looks up. setChallenge fills the header at once and starts a background load; its
 * rows are added on the UI thread when the load ends. Subclasses can pick another layout through
 * setLayoutId before the view is made, and can override addStep to build rows differently.
 */
package com.peldalia.photomash.library.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.database.PhotomashDB;
import com.peldalia.photomash.library.datastructures.Challenge;
import com.peldalia.photomash.library.datastructures.Step;

import java.util.ArrayList;

public class ChallengeDetailFragment extends Fragment {

	private LinearLayout mContent;
	private TextView mTitle;
	private TextView mCreator;
	private ImageView mCompleted;
	private ImageView mChallengeImage;
	protected Challenge challenge = null;
	/**
	 * Read only in onCreateView, so a subclass must call setLayoutId before the view is created,
	 * for example in its constructor.
	 */
	private int layoutId = R.layout.challenge_detail_content;

	protected void setLayoutId(int id) {
		layoutId = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any layout used here must contain all five ids below, because makeSubviews and addStep
		// use these views without null checks.
		View v = inflater.inflate(layoutId, null);
		mContent = (LinearLayout)v.findViewById(R.id.challenge_detail_content);
		mTitle = (TextView)v.findViewById(R.id.challenge_details_title);
		mCreator = (TextView)v.findViewById(R.id.challenge_details_creator);
		mCompleted = (ImageView)v.findViewById(R.id.challenge_details_check_image);
		mChallengeImage = (ImageView)v.findViewById(R.id.challenge_details_challenge_image);
		return v;
	}

	/**
	 * Call only after onCreateView. Rows are appended and the content layout is never cleared, so
	 * calling this twice shows the steps twice.
	 */
	public void setChallenge(Challenge c) {
		this.challenge = c;
		makeSubviews();
	}
	
	private void makeSubviews() {
		Log.d("photomash", "make subviews: " + challenge.toString());
		mTitle.setText(challenge.title);
		mCreator.setText(challenge.creator);
		mCompleted.setImageResource( (challenge.completed) ? R.drawable.checkcomplete : R.drawable.checknotcomplete );
		mChallengeImage.setImageResource(Challenge.getChallengeImage(challenge.ID));
		
		
		// Steps are read off the UI thread. Rows are only added in onPostExecute, which runs on
		// the UI thread. The activity is kept, since getActivity() is null once the user has left.
		final Context context = getActivity();
		new AsyncTask<Void,Void,ArrayList<Step>>() {
			@Override
			protected ArrayList<Step> doInBackground(Void... arg0) {
				ArrayList<Step> steps = new ArrayList<Step>();
				PhotomashDB db = null;
				Cursor stepCursor = null;
				try{
					db = new PhotomashDB(context).open();
					stepCursor = db.getStepsForChallengeID(challenge.ID);
					// An empty cursor returns an empty list, so the share step is added only when
					// the challenge has at least one stored step.
					if(stepCursor.moveToFirst()){
						do{
							Step step = PhotomashDB.convertCursorToStep(stepCursor);
							steps.add(step);
						} while(stepCursor.moveToNext());
						// add the 'share' step
						int lastStepNum = steps.get(steps.size()-1).number; // get the last one's number
						// The share step is numbered one past the last stored step; if the last
						// step is 4, it becomes 5.
						Step step = new Step(lastStepNum + 1 , "Share your photomash on Twitter, Facebook or Email", 0);
						steps.add(step);
					}
					
				} finally {
					// Runs even when a read throws, so the cursor and then the database are always
					// released.
					if(stepCursor != null) stepCursor.close();
					if(db != null) db.close();
				}
				
				return steps;
			}

			@Override
			protected void onPostExecute(ArrayList<Step> steps) {
				final LayoutInflater layoutInflater = LayoutInflater.from(context);
				for(Step step : steps){
					addStep(layoutInflater, step);
				}
			}
		}.execute();
	}
	
	/**
	 * The number shown comes from step.number, not the row's position. Rows appear in list order.
	 */
	protected void addStep(LayoutInflater layoutInflater, Step step) {
		View row = layoutInflater.inflate(R.layout.challenge_detail_list_row, null);
		((TextView)row.findViewById(R.id.challenge_detail_list_cell_text)).setText(step.detail);
		((TextView)row.findViewById(R.id.challenge_detail_list_cell_number)).setText(""+ step.number);
		mContent.addView(row);
	}

}
