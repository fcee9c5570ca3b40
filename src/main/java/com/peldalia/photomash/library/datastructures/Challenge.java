/*
 * Parcelable record for one challenge: its ID, group ID, completion flag, creator, hashtag and
 * title. Integer constants 0 to 41 name the known challenges, and two static lookups map such an
 * ID to a drawable resource, one for the full challenge image and one for the "current challenge"
 * icon. writeToParcel and the Parcel constructor must handle the fields in the same order, and
 * CREATOR lets Android rebuild instances from a Parcel.
 */
package com.peldalia.photomash.library.datastructures;

import android.os.Parcel;
import android.os.Parcelable;

import com.peldalia.photomash.library.R;

/**
 * Challenge
 *
 */
public class Challenge implements Parcelable
{
	/**
	 * Challenge IDs run from 0 to 41 with no gaps. Both drawable lookups have a case for each and
	 * return 0 for any other value, so a new challenge needs a constant here and a case in both
	 * switches.
	 */
	public static final int FACEOFF = 0;
	public static final int HEADTRANSPLANT = 1;
	public static final int THEMARIO = 2;
	public static final int THEPICASSO = 3;
	public static final int PUTINTHEMOUTH = 4;
	public static final int ROIDRAGE = 5;
	public static final int THEPLATYPUS = 6;
	public static final int RADRACER = 7;
	public static final int MINIMASH = 8;
	public static final int TEABAGGIN = 9;
	public static final int THECYCLOPS = 10;
	public static final int SIGNANAGRAMS = 11;
	public static final int FRANKENSTEIN = 12;
	public static final int HATONTHECAT = 13;
	public static final int THESCREENING = 14;
	public static final int LOLLYPOPHEAD = 15;
	public static final int ROCKETMAN = 16;
	public static final int THESTACHE = 17;
	public static final int THEFRO = 18;
	public static final int THEFRODO = 19;
	public static final int STOMACHBUG = 20;
	public static final int FLUSHED = 21;
	public static final int PETLOVE = 22;
	public static final int MANBABY = 23;
	public static final int MANINTHEMOUTH = 24;
	public static final int POSSESED = 25;
	public static final int FPSMODE = 26;
	public static final int MIXMATCH = 27;
	public static final int PHOTOBOMB = 28;
	public static final int NOMNOM = 29;
	public static final int REARWINDOW = 30;
	public static final int NUCLEARFALLOUT = 31;
	public static final int THECOCO = 32;
	public static final int GADGETPRON = 33;
	public static final int WHEREISMYMIND = 34;
	public static final int ELLABELLA = 35;
	public static final int SOUPOFTHEDAY = 36;
	public static final int PORTAL = 37;
	public static final int TOUCHYFEELY = 38;
	public static final int SILHOUETTEMIRAGE = 39;
	public static final int WHEREIS = 40;
	public static final int KLIMT = 41;
	
	/**
	 * ID is meant to hold one of the constants above when it is passed to the drawable lookups;
	 * groupID is only stored, printed and parcelled in this class.
	 */
	public int ID;
	public int groupID;
	/**
	 * Parcelled as a single byte, 1 for true and 0 for false.
	 */
	public boolean completed;
	/**
	 * These strings may be null: Parcel.writeString and readString carry a null through unchanged.
	 */
	public String creator;
	public String hashtag;
	public String title;
	
	/**
	 * Stores the arguments as given with no checks, so an ID outside 0 to 41 is accepted here but
	 * later maps to drawable 0.
	 */
	public Challenge(int id, int group, boolean complete, String creator, String hashtag, String title)
	{
		this.ID = id;
		this.groupID = group;
		this.completed = complete;
		this.creator = creator;
		this.hashtag = hashtag;
		this.title = title;
	}
	
	//parcel constructor
	public Challenge(Parcel parcel)
	{
		// Reads in exactly the order writeToParcel writes: two ints, one byte, then three strings.
		// Changing one side without the other shifts every later field.
		this.ID = parcel.readInt();
		this.groupID = parcel.readInt();
		// Only a byte equal to 1 gives true; any other value reads as false.
		this.completed = (1 == parcel.readByte());
		this.creator = parcel.readString();
		this.hashtag = parcel.readString();
		this.title = parcel.readString();
	}
	
	public String toString()
	{
		// Group comes before ID. For groupID 1, ID 3, title "Art" and not completed, the text
		// begins "Challenge[1-3]: Art, completed: false, creator: ".
		return "Challenge[" + this.groupID + "-" + this.ID + "]: " + this.title + ", completed: " + this.completed + 
											", creator: " + this.creator + " " + this.hashtag;	
	}

	@Override
	public int describeContents() 
	{
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	/**
	 * The flags argument is ignored; the fields go out in the layout the Parcel constructor reads
	 * back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(this.ID);
		out.writeInt(this.groupID);
		// The boolean becomes byte 1 or 0 because the reader tests for equality with 1.
		out.writeByte((byte) ((this.completed) ? 1 : 0));
		out.writeString(this.creator);
		out.writeString(this.hashtag);
		out.writeString(this.title);
	}
	
	/**
	 * Takes in a challenge ID and returns
	 * the R.drawable corresponding to the
	 * challengeImage, or 0 for an unknown ID.
	 * 
	 * @param challengeID
	 * @return the drawable resource ID
	 */
	public static int getChallengeImage(int challengeID)
	{
		// Starts at 0 and is returned unchanged when no case matches, for example for -1 or 42, so
		// callers should treat 0 as "no image".
		int challengeImageID = 0;
		
		// Each case assigns its drawable and breaks. Without a break, control would fall into the
		// next case and overwrite the result with that case's image.
		switch (challengeID)
		{
			case FACEOFF:        challengeImageID = R.drawable.challengefaceoff;            break;
			case HEADTRANSPLANT: challengeImageID = R.drawable.challengeheadtransplant;     break;
			case THEMARIO:       challengeImageID = R.drawable.challengemario;              break;
			case THEPICASSO:     challengeImageID = R.drawable.challengepicasso;            break;
			case PUTINTHEMOUTH:  challengeImageID = R.drawable.challengeputitinthemouth;    break;
			case ROIDRAGE:       challengeImageID = R.drawable.challengeroids;              break;
			case THEPLATYPUS:    challengeImageID = R.drawable.challengeplat;               break;
			case RADRACER:       challengeImageID = R.drawable.challengeradracer;           break;
			case MINIMASH:       challengeImageID = R.drawable.challengemini;                break;
			case TEABAGGIN :     challengeImageID = R.drawable.challengeteabaggin;           break;
			case THECYCLOPS :    challengeImageID = R.drawable.challengecyclops;             break;
			case SIGNANAGRAMS :  challengeImageID = R.drawable.challengeanagram;             break;
			case FRANKENSTEIN :  challengeImageID = R.drawable.challengefrankenstien;        break;
			case HATONTHECAT :   challengeImageID = R.drawable.challengehatonthecat;         break;
			case THESCREENING :  challengeImageID = R.drawable.challengescreening;           break;
			case LOLLYPOPHEAD :  challengeImageID = R.drawable.challengelollypop;            break;
			case ROCKETMAN :     challengeImageID = R.drawable.challengerocketman;           break;
			case THESTACHE :     challengeImageID = R.drawable.challengestache;              break;
			case THEFRO :        challengeImageID = R.drawable.challengefro;                 break;
			case THEFRODO :      challengeImageID = R.drawable.challengefrodo;               break;
			case STOMACHBUG :    challengeImageID = R.drawable.challengestomachbug;          break;
			case FLUSHED :       challengeImageID = R.drawable.challengeflushed;             break;
			case PETLOVE :       challengeImageID = R.drawable.challengepetlove;             break;
			case MANBABY :       challengeImageID = R.drawable.challengemanbaby;             break;
			case MANINTHEMOUTH : challengeImageID = R.drawable.challengemaninthemouth;       break;
			case POSSESED :      challengeImageID = R.drawable.challengepossesed;            break;
			case FPSMODE :       challengeImageID = R.drawable.challengefps;                 break;
			case MIXMATCH :      challengeImageID = R.drawable.challengemixandmatch;         break;
			case PHOTOBOMB :     challengeImageID = R.drawable.challengephotobomb;           break;
			case NOMNOM :        challengeImageID = R.drawable.challengenomnom;              break;
			case REARWINDOW :    challengeImageID = R.drawable.challengerearwindow;          break;
			case NUCLEARFALLOUT: challengeImageID = R.drawable.challengenuclearfallout;      break;
			case THECOCO :       challengeImageID = R.drawable.challengecoco;                break;
			case GADGETPRON :    challengeImageID = R.drawable.challengegadget;              break;
			case WHEREISMYMIND : challengeImageID = R.drawable.challengemind;                break;
			case ELLABELLA:      challengeImageID = R.drawable.challengeellabella;           break;
			case SOUPOFTHEDAY:   challengeImageID = R.drawable.challengesoup;                break;
			case PORTAL:         challengeImageID = R.drawable.challengeportal;              break;
			case TOUCHYFEELY:    challengeImageID = R.drawable.challengetouch;               break;
			case SILHOUETTEMIRAGE:challengeImageID = R.drawable.challengesilo;               break;
			case WHEREIS:        challengeImageID = R.drawable.challengewhere;               break;
			// KLIMT, ID 41, is the highest ID handled; any larger ID skips every case and leaves
			// the result at 0.
			case KLIMT:          challengeImageID = R.drawable.challengekilmt;               break;
		}

		
		return challengeImageID;
	}
	
	/**
	 * Returns the R.drawable of the current challenge
	 * icon, or 0 for an unknown ID.
	 * 
	 * @param challengeID
	 * @return the drawable resource ID
	 */
	public static int getChallengeIcon(int challengeID)
	{
		// Same lookup as getChallengeImage, returning 0 for an unmatched ID, but each ID maps to
		// its "currentchallenge" drawable. For example THEMARIO, ID 2, gives
		// R.drawable.currentchallengemario instead of R.drawable.challengemario.
		int challengeImageID = 0;
		
		// The case list must stay in step with getChallengeImage's so that every ID with an image
		// also has an icon.
		switch (challengeID)
		{
			case FACEOFF:        challengeImageID = R.drawable.currentchallengefaceoff;                 break;
			case HEADTRANSPLANT: challengeImageID = R.drawable.currentchallengeheadtransplant;          break;
			case THEMARIO:       challengeImageID = R.drawable.currentchallengemario;                   break;
			case THEPICASSO:     challengeImageID = R.drawable.currentchallengepicasso;                 break;
			case PUTINTHEMOUTH:  challengeImageID = R.drawable.currentchallengeputitinthemouth;         break;
			case ROIDRAGE:       challengeImageID = R.drawable.currentchallengeroids;                   break;
			case THEPLATYPUS:    challengeImageID = R.drawable.currentchallengeplat;                    break;
			case RADRACER:       challengeImageID = R.drawable.currentchallengeradracer;                break;
			case MINIMASH:       challengeImageID = R.drawable.currentchallengemini;                    break;
			case TEABAGGIN :     challengeImageID = R.drawable.currentchallengeteabaggin;               break;
			case THECYCLOPS :    challengeImageID = R.drawable.currentchallengecyclops;                 break;
			case SIGNANAGRAMS :  challengeImageID = R.drawable.currentchallengeanagram;                 break;
			case FRANKENSTEIN :  challengeImageID = R.drawable.currentchallengefrankenstien;             break;
			case HATONTHECAT :   challengeImageID = R.drawable.currentchallengehatonthecat;              break;
			case THESCREENING :  challengeImageID = R.drawable.currentchallengescreening;                break;
			case LOLLYPOPHEAD :  challengeImageID = R.drawable.currentchallengelollypop;                 break;
			case ROCKETMAN :     challengeImageID = R.drawable.currentchallengerocketman;                break;
			case THESTACHE :     challengeImageID = R.drawable.currentchallengestache;                   break;
			case THEFRO :        challengeImageID = R.drawable.currentchallengefro;                      break;
			case THEFRODO :      challengeImageID = R.drawable.currentchallengefrodo;                    break;
			case STOMACHBUG :    challengeImageID = R.drawable.currentchallengestomachbug;               break;
			case FLUSHED :       challengeImageID = R.drawable.currentchallengeflushed;                  break;
			case PETLOVE :       challengeImageID = R.drawable.currentchallengepetlove;                  break;
			case MANBABY :       challengeImageID = R.drawable.currentchallengemanbaby;                  break;
			case MANINTHEMOUTH : challengeImageID = R.drawable.currentchallengemaninthemouth;            break;
			case POSSESED :      challengeImageID = R.drawable.currentchallengepossesed;                 break;
			case FPSMODE :       challengeImageID = R.drawable.currentchallengefps;                      break;
			case MIXMATCH :      challengeImageID = R.drawable.currentchallengemixandmatch;              break;
			case PHOTOBOMB :     challengeImageID = R.drawable.currentchallengephotobomb;                break;
			case NOMNOM :        challengeImageID = R.drawable.currentchallengenomnom;                   break;
			case REARWINDOW :    challengeImageID = R.drawable.currentchallengerearwindow;               break;
			case NUCLEARFALLOUT: challengeImageID = R.drawable.currentchallengenuclearfallout;           break;
			case THECOCO :       challengeImageID = R.drawable.currentchallengecoco;                     break;
			case GADGETPRON :    challengeImageID = R.drawable.currentchallengegadget;                   break;
			case WHEREISMYMIND : challengeImageID = R.drawable.currentchallengemind;                     break;
			case ELLABELLA:      challengeImageID = R.drawable.currentchallengeellabella;                break;
			case SOUPOFTHEDAY:   challengeImageID = R.drawable.currentchallengesoup;                     break;
			case PORTAL:         challengeImageID = R.drawable.currentchallengeportal;                   break;
			case TOUCHYFEELY:    challengeImageID = R.drawable.currentchallengetouch;                    break;
			case SILHOUETTEMIRAGE:challengeImageID = R.drawable.currentchallengesilo;                    break;
			case WHEREIS:        challengeImageID = R.drawable.currentchallengewhere;                    break;
			case KLIMT:          challengeImageID = R.drawable.currentchallengekilmt;                    break;
		}
		
		return challengeImageID;
	}
	
	//PARCELABLE
	public static final Parcelable.Creator<Challenge> CREATOR = new Parcelable.Creator<Challenge>()
	{
		@Override
		public Challenge createFromParcel(Parcel parcel) 
		{
			// Delegates to the Parcel constructor, so the read order is defined in one place.
			return new Challenge(parcel);
		}

		@Override
		public Challenge[] newArray(int capacity) 
		{
			// Returns an array of the requested length with every slot null, as Parcel needs when
			// unparcelling arrays of challenges.
			return new Challenge[capacity];
		}
	};
}
