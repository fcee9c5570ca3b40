/*
 * Wraps the app's SQLite database of challenges and their steps. A caller constructs it with a
 * Context, calls open to get a writable database through the nested helper, reads and updates
 * rows, and then calls close. When the database is first created, the helper builds both tables
 * and fills them in one transaction using DbUtils. Queries return either open Cursors, which the
 * caller must close, or Challenge and Step objects built by the two static converters.
 */
package com.peldalia.photomash.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.peldalia.photomash.library.datastructures.Challenge;
import com.peldalia.photomash.library.datastructures.Step;

public class PhotomashDB {

  public static final String CHALLENGE_TABLE_NAME = "Challenge";
  public static final String STEP_TABLE_NAME = "Step";

  /**
   * Challenges are looked up, updated and linked to steps through this cID column, not through the
   * table's auto-incremented _id.
   */
  public static final String CHALLENGE_ID = "cID";
  public static final String CHALLENGE_GROUP_ID = "groupID";
  public static final int CHALLENGE_GROUP_ORIGINAL = 0;
  public static final String CHALLENGE_TITLE = "title";
  public static final String CHALLENGE_CREATOR = "creator";
  public static final String CHALLENGE_HASHTAG = "hashtag";
  /**
   * Written from a Java boolean, so rows hold 1 for true and 0 for false. The count query matches
   * = 1, and the converter treats any value above 0 as completed.
   */
  public static final String CHALLENGE_COMPLETED = "complete";

  public static final String STEP_CHALLENGE_ID = "challengeID";
  public static final String STEP_NUMBER = "number";
  public static final String STEP_DETAIL = "detail";

  private static final String CHALLENGE_TABLE_CREATE =
    "CREATE TABLE " + CHALLENGE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
    + CHALLENGE_ID + " INTEGER, "
    + CHALLENGE_GROUP_ID + " INTEGER,"
    + CHALLENGE_COMPLETED + " BOOLEAN,"
    + CHALLENGE_CREATOR + " STRING,"
    + CHALLENGE_HASHTAG + " STRING,"
    + CHALLENGE_TITLE + " STRING"
    + ");";

  /**
   * The Step table has no key, so rows are linked to a challenge only through challengeID, and
   * duplicate rows are not rejected.
   */
  private static final String STEP_TABLE_CREATE =
    "CREATE TABLE " + STEP_TABLE_NAME + " ("
    + STEP_CHALLENGE_ID + " INTEGER, "
    + STEP_NUMBER + " INTEGER,"
    + STEP_DETAIL + " STRING"
    + ");";

  private static final String DB_NAME = "photomashDB";
  /**
   * onCreate runs only when no database file exists, and onUpgrade does nothing, so raising this
   * version alone leaves existing tables and data unchanged.
   */
  private static final int DB_VERSION = 1;

  private DBOpenHelper dbHelper;
  private final Context context;

  private SQLiteDatabase database;

  public PhotomashDB(Context c) {
    context = c;
  }

  /**
   * Must be called before any other instance method, since they all use database or dbHelper,
   * which only this method assigns.
   */
  public PhotomashDB open() throws SQLException {
    dbHelper = new DBOpenHelper(context);
    database = dbHelper.getWritableDatabase();
    return this;
  }

  public synchronized void close() {
    dbHelper.close();
  }

  public void addChallenge(ContentValues cv) {
    database.insert(CHALLENGE_TABLE_NAME, null, cv);
  }

  /**
   * Updates every row whose cID equals challengeID; the id is passed as a bound argument, not
   * concatenated into the clause.
   */
  public void modifyChallenge(ContentValues cv, int challengeID) {
    database.update(CHALLENGE_TABLE_NAME, cv,
        CHALLENGE_ID + "=?", new String[]{"" + challengeID});
  }

  /**
   * Returns every challenge sorted by title; the cursor stays open and the caller must close it.
   */
  public Cursor getChallenges() {
    return database.query(CHALLENGE_TABLE_NAME, null, null, null, null, null,
        CHALLENGE_TITLE + " ASC", null);
  }

  /**
   * For example, if group 0 has three rows with complete set to 1, the cursor's single row holds
   * 3. With no match, COUNT gives 0, and count also stays 0 if the cursor has no row.
   */
  public int getNumChallengesCompleted(int groupID) {
    String sql = "SELECT COUNT(*) FROM " + CHALLENGE_TABLE_NAME
      + " WHERE " + CHALLENGE_GROUP_ID + " = ? AND " + CHALLENGE_COMPLETED + " = 1 ";
    
    Log.d("photomash", sql);
    
    Cursor c = null;
    int count = 0;
    try {
      c = database.rawQuery(sql, new String[]{groupID + ""});
      if (c.moveToFirst())
      {
        count = c.getInt(0);
      }
    }
    finally {
      if (c != null) {
        c.close();
      }
    }
    Log.d("photomash", "count " + count);
    return count;
  }

  public Challenge getChallengeFromID(int id) {
    Cursor c = null;
    try {
      // Only the first matching row is converted. The cursor is closed in finally after
      // conversion, which works because the converter copies the values out first.
      c = database.query(CHALLENGE_TABLE_NAME, null, CHALLENGE_ID + " = " + id,
          null, null, null, null);
      if (c.moveToFirst()) {
        return convertCursorToChallenge(c);
      }
      return null;
    }
    finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public void addStep(ContentValues cv) {
    database.insert(STEP_TABLE_NAME, null, cv);
  }

  public Cursor getStepsForChallengeID(int id) {
    return database.query(STEP_TABLE_NAME, null, STEP_CHALLENGE_ID + " = " + id,
        null, null, null, STEP_NUMBER + " ASC", null);
  }
  
  /**
   * Setting true stores 1, which is the value getNumChallengesCompleted counts.
   */
  public void completeChallenge(int challengeID) {
    ContentValues cv = new ContentValues();
    cv.put(PhotomashDB.CHALLENGE_COMPLETED, true);
    database.update(PhotomashDB.CHALLENGE_TABLE_NAME, cv,
        PhotomashDB.CHALLENGE_ID + " = " + challengeID, null);
  }

  /**
   * Reads the row the cursor currently points at. getColumnIndexOrThrow throws
   * IllegalArgumentException if a column is absent, so the cursor must include all six columns.
   */
  public static Challenge convertCursorToChallenge(Cursor cursor) {
    int idx;

    idx = cursor.getColumnIndexOrThrow(CHALLENGE_ID);
    int id = cursor.getInt(idx);
    idx = cursor.getColumnIndexOrThrow(CHALLENGE_GROUP_ID);
    int groupId = cursor.getInt(idx);
    idx = cursor.getColumnIndexOrThrow(CHALLENGE_COMPLETED);
    boolean completed = cursor.getInt(idx) > 0;
    idx = cursor.getColumnIndexOrThrow(CHALLENGE_CREATOR);
    String creator = cursor.getString(idx);
    idx = cursor.getColumnIndexOrThrow(CHALLENGE_HASHTAG);
    String hashtag = cursor.getString(idx);
    idx = cursor.getColumnIndexOrThrow(CHALLENGE_TITLE);
    String title = cursor.getString(idx);

    return new Challenge(id, groupId, completed, creator, hashtag, title);
  }

  public static Step convertCursorToStep(Cursor cursor) {
    int idx;

    idx = cursor.getColumnIndexOrThrow(STEP_NUMBER);
    int number = cursor.getInt(idx);
    idx = cursor.getColumnIndexOrThrow(STEP_DETAIL);
    String detail = cursor.getString(idx);
    idx = cursor.getColumnIndexOrThrow(STEP_CHALLENGE_ID);
    int challengeId = cursor.getInt(idx);

    return new Step(number, detail, challengeId);
  }

  private static class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(CHALLENGE_TABLE_CREATE);
      db.execSQL(STEP_TABLE_CREATE);

      createOriginalChallenges(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // We don't have to do anything as of now
    }

    /**
     * Seeding runs in one transaction: if either insert pass throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back the seeded rows.
     */
    private void createOriginalChallenges(SQLiteDatabase db) {
      db.beginTransaction();
      try {
        ContentValues cv = new ContentValues();
        DbUtils.createChallenges(cv, db);
        DbUtils.createSteps(cv, db);
        db.setTransactionSuccessful();
      }
      finally {
        db.endTransaction();
      }
    }
  }
}
