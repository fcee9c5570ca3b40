package com.peldalia.photomash.library.datastructures;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * ChallengeTask
 * 
 * Creates a combination of information so that a Challenge
 * can be taken further outside of its scope. This allows daily
 * challenges to know they are daily challenges.
 * 
 *
 */
public class ChallengeTask implements Parcelable
{
	private boolean isADailyChallenge;
	private boolean isActive;
	private Challenge mChallenge;
	
	/**
	 * Creates a ChallengeTask via the passed paramaters.
	 * 
	 * @param challenge
	 * @param isADaily
	 * @param active
	 */
	public ChallengeTask(Challenge challenge, boolean isADaily, boolean active)
	{
		Log.w("photomash", "new via params");
		
		this.mChallenge = challenge;
		this.isADailyChallenge = isADaily;
		this.isActive = active;
	}
	
	/**
	 * Creates a new Challenge Task from an element from a Parcel
	 * 
	 * @param parcel
	 */
	public ChallengeTask(Parcel parcel)
	{
		Log.w("photomash", "new via parcel");
		
		// Read order must match writeToParcel: the daily flag byte, the active flag byte, then the
		// challenge.
		this.isADailyChallenge = (parcel.readByte() == 1);
		this.isActive = (parcel.readByte() == 1);
		// Challenge's class loader lets the parcel find Challenge's CREATOR. A null challenge that
		// was written comes back as null.
		this.mChallenge = parcel.readParcelable(Challenge.class.getClassLoader());
		
		Log.d("photomash", "from parcel: " + this.toString());
	}
	
	/**
	 * Returns if the held challenge is a daily challenge.
	 */
	public boolean isDailyChallenge()
	{
		return this.isADailyChallenge;
	}
	
	/**
	 * Returns if the task is active.
	 */
	public boolean isActive()
	{
		return this.isActive;
	}
	
	/**
	 * Returns the current held challenge.
	 */
	public Challenge getChallenge()
	{
		return this.mChallenge;
	}
	
	/**
	 * Sets the active boolean.
	 * @param activity
	 */
	public void setActive(boolean activity)
	{
		this.isActive = activity;
	}
	
	/**
	 * String representation of the combination.
	 */
	public String toString()
	{
		// Guards against a task built with no challenge.
		String challengeName = (this.mChallenge != null) ? this.mChallenge.toString() : "null";
		
		return "ChallengeTask: daily: " + isADailyChallenge + ", active: " + isActive + ", challenge: " + challengeName;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		// Flags are written as byte 1 or 0, and the constructor compares them against 1.
		parcel.writeByte((byte) (this.isADailyChallenge ? 1 : 0));
		parcel.writeByte((byte) (this.isActive ? 1 : 0));
		// writeParcelable stores the class name before the contents, so the reading side can pick
		// the matching CREATOR.
		parcel.writeParcelable(this.mChallenge, 0);
		
		Log.d("photomash", "writeToParcel");
	}
	
	public static final Parcelable.Creator<ChallengeTask> CREATOR = new Parcelable.Creator<ChallengeTask>()
	{
		@Override
		public ChallengeTask createFromParcel(Parcel parcel) 
		{
			return new ChallengeTask(parcel);
		}

		@Override
		public ChallengeTask[] newArray(int capacity) 
		{
			return new ChallengeTask[capacity];
		}
	};
}
