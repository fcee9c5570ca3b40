/*
 * Lists every challenge in the database under a header that shows the total and the number
 * completed. onActivityCreated starts a background task that opens the database, gets a challenge
 * cursor and counts its rows. onPostExecute then calls setupViews, which fills the header and
 * gives the cursor to a CursorAdapter. The database and cursor stay open while the adapter uses
 * them and are closed in onDestroy. Tapping a row opens the detail activity for that challenge. If
 * that activity returns RESULT_OK, the result is passed up to the host activity, which then
 * finishes.
 */
package com.peldalia.photomash.library.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.activities.ChallengeDetailActivity;
import com.peldalia.photomash.library.database.PhotomashDB;
import com.peldalia.photomash.library.datastructures.Challenge;
import com.peldalia.photomash.library.datastructures.ChallengeTask;
import com.peldalia.photomash.library.views.SplitHeader;

public class challengesListFragment extends ListFragment {

	/**
	 * Also read by bindView to choose the bottom-cell background, so it must match the cursor's
	 * row count.
	 */
	private int challengeCount;
	private int numCompleted;
	private PhotomashDB mDb;
	private Cursor mCursor;
	/**
	 * Passed unchanged to getNumChallengesCompleted.
	 */
	private static final int CHALLENGE_LIST_SELECTION = 0;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private AsyncTask<Void, Void, Void> asyncTask = null;
	private ChallengeListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.challenges_list_fragment, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The database and cursor are opened off the UI thread and stay open because the adapter
		// reads the cursor. onDestroy closes them, or onCancelled if the load was still running.
		asyncTask = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... arg0) {
				// These fields are written on the background thread and read in onPostExecute,
				// which runs after doInBackground returns.
				mDb = new PhotomashDB(getActivity()).open();
				mCursor = mDb.getChallenges();
				challengeCount = mCursor.getCount();
				numCompleted = mDb.getNumChallengesCompleted(CHALLENGE_LIST_SELECTION);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				setupViews();
			}
			@Override
			protected void onCancelled() {
				if(mCursor != null) mCursor.close();
				if(mDb != null) mDb.close();
			}
		}.execute();
	}
	
	public void setupViews() {
		// activity was probably destroyed (by orientation change or otherwise)
		// before the thread finished..
		if(mCursor.isClosed()) return;
		
		// With no rows, the header is left as it is and mAdapter stays null, so the list gets no
		// adapter.
		if (mCursor != null && mCursor.moveToFirst()) {
			SplitHeader sh = (SplitHeader)getActivity().findViewById(R.id.challenge_list_page_header);
			sh.setLeftText("The Original " + challengeCount + ":");
			sh.setRightText("Completed " + numCompleted + " of " + challengeCount );

			mAdapter = new ChallengeListAdapter(getActivity(), mCursor);
			
		}
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a running load; its onCancelled then closes whatever it had
		// opened.
		if( asyncTask != null )
			asyncTask.cancel(true);
		if(mCursor != null) mCursor.close();
		if(mDb != null) mDb.close();
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// CursorAdapter.getItem moves the shared cursor to this position and returns it, so the
		// conversion reads the tapped row.
		Cursor c = (Cursor)mAdapter.getItem(position);
		Challenge challenge = PhotomashDB.convertCursorToChallenge(c);
		Intent detailIntent = new Intent(getActivity(), ChallengeDetailActivity.class);
		detailIntent.putExtra("challenge_task", new ChallengeTask(challenge,false,false));
		// The request code reuses the RESULT_CANCELED constant; onActivityResult matches on that
		// same constant.
		startActivityForResult(detailIntent, Activity.RESULT_CANCELED);
	}

	/**
	 * CursorAdapter calls newView only when it has no recycled row to reuse, then calls bindView
	 * for every row. bindView depends on the holder tag that newView sets.
	 */
	public class ChallengeListAdapter extends CursorAdapter{

		public ChallengeListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ChallengeHolder holder = (ChallengeHolder)view.getTag();
			Challenge challenge = PhotomashDB.convertCursorToChallenge(cursor);
			int position = cursor.getPosition();
			// With 5 challenges, position 0 gets the top image, 4 gets the bottom image, and 1 to
			// 3 get the middle one. With a single challenge, the first branch wins, so it gets the
			// top image.
			if(position == 0){
				holder.background.setImageResource(R.drawable.top_cell_button);
			} else if (position == challengeCount - 1){
				holder.background.setImageResource(R.drawable.bottom_cell_button);
			} else{
				holder.background.setImageResource(R.drawable.middle_cell_button);
			}
			if(challenge.completed){
				holder.image.setImageResource(R.drawable.checkcomplete);
			} else {
				holder.image.setImageResource(R.drawable.checknotcomplete);
			}
			holder.title.setText(challenge.title);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ChallengeHolder holder = new ChallengeHolder();
			View v = LayoutInflater.from(context).inflate(R.layout.challenge_list_row, null);
			holder.title = (TextView)v.findViewById(R.id.challenge_list_row_text);
			holder.image = (ImageView)v.findViewById(R.id.challenge_list_row_check_image);
			holder.background = (ImageView)v.findViewById(R.id.challenge_list_row_background_image);
			v.setTag(holder);
			return v;
		}
		
	}
	
	/**
	 * Caches the row's child views so bindView does not repeat the findViewById lookups.
	 */
	private static class ChallengeHolder {
		public ImageView image;
		public ImageView background;
		public TextView title;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the detail activity started above is forwarded, with its data
		// unchanged. Any other result leaves the list open.
		if(requestCode == Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK){
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}
}
