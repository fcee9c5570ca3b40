/*
 * Drives the challenge screens through Robolectric against the real preferences and database. Each
 * test starts at the camera screen and clicks through to the list or detail activity. The helpers
 * opened and returned build each screen from the intent that was sent and pass results back by
 * hand. Daily-challenge state lives in default shared preferences under daily-count, daily-cID,
 * daily-day and daily-completed, which tests write to force a case and read to check it. An active
 * challenge is completed by sharing from the camera screen.
 */
package com.peldalia.photomash.library;

import static com.peldalia.photomash.library.Screens.cameraScreen;
import static com.peldalia.photomash.library.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalia.photomash.library.activities.ChallengeDetailActivity;
import com.peldalia.photomash.library.activities.ChallengeListActivity;
import com.peldalia.photomash.library.activities.MainActivity;
import com.peldalia.photomash.library.database.PhotomashDB;
import com.peldalia.photomash.library.datastructures.Challenge;
import com.peldalia.photomash.library.datastructures.ChallengeTask;
import com.peldalia.photomash.library.fragments.dailyChallengeFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 18 to 22: the challenges, reached from the camera screen's challenges button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengesTest {

    private SharedPreferences prefs;
    private PhotomashDB db;

    @Before
    public void setUp() {
        // Set before any activity is built. Tests that must hold background work back replace the
        // executor afterwards, as detailShowsTheStepsAndStartsTheChallenge does.
        Screens.runTasksInline();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Opened on the application context, so tests can seed completions before a screen reads
        // them and inspect rows afterwards.
        db = new PhotomashDB(RuntimeEnvironment.getApplication()).open();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Compares drawables by the resource id Robolectric recorded at creation, not by pixels.
     */
    private static int image(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the activity that the given one asked for, from the intent it sent. */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Peek leaves the request queued, so returned can later take it with
        // getNextStartedActivityForResult and answer it.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the sent intent so its extras reach the new activity; setup runs create,
        // start and resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void returned(Activity to, Activity finished) {
        // Only a finishing activity has a result to hand back, so this fails the test when a
        // button left its screen open.
        assertTrue(finished.isFinishing());
        // Consumes the oldest pending request of the starter. Calls must therefore run innermost
        // first: detail to list before list to main.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * The click goes to the inner IconButton_src view of the compound button, where the listener
     * sits.
     */
    private static void press(View iconButton) {
        iconButton.findViewById(R.id.IconButton_src).performClick();
    }

    private static ChallengeListActivity list(MainActivity main) {
        // Fails inside opened if this click starts anything other than the list, such as the
        // detail shown while a challenge is active.
        main.findViewById(R.id.challengesButton).performClick();
        return opened(main, ChallengeListActivity.class);
    }

    @Test
    public void listShowsTheFortyTwoInTitleOrder() {
        // Marks one challenge done before the list reads the database, so the header reads 1 of 42
        // and only Klimt's row shows the complete check.
        db.completeChallenge(Challenge.KLIMT);
        ChallengeListActivity list = list(cameraScreen());
        View header = list.findViewById(R.id.challenge_list_page_header);
        assertEquals("The Original 42:", text(header, R.id.SplitHeader_left));
        assertEquals("Completed 1 of 42", text(header, R.id.SplitHeader_right));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals(42, rows.getAdapter().getCount());
        // Any title compares at or above the empty string, so row 0 always passes. Each later row
        // must not sort before the one above it under case-sensitive String.compareTo.
        String last = "";
        for (int i = 0; i < 42; i++) {
            // A null convertView makes the adapter inflate a fresh row for every position.
            View row = rows.getAdapter().getView(i, null, rows);
            String title = text(row, R.id.challenge_list_row_text);
            assertTrue(title.compareTo(last) >= 0);
            last = title;
            assertEquals(title.equals("Klimt") ? R.drawable.checkcomplete : R.drawable.checknotcomplete,
                    image(row, R.id.challenge_list_row_check_image));
        }
    }

    private static ChallengeDetailActivity detailOfRow(ChallengeListActivity list, int position) {
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The position doubles as the row id. The list's click handler is what starts the detail
        // activity.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return opened(list, ChallengeDetailActivity.class);
    }

    @Test
    public void detailShowsTheStepsAndStartsTheChallenge() {
        MainActivity main = cameraScreen();
        ChallengeListActivity list = list(main);
        ChallengeDetailActivity detail = detailOfRow(list, 0);
        // Row 0 of the database cursor is taken to be the same challenge as row 0 of the list.
        Challenge first = PhotomashDB.convertCursorToChallenge(moveTo(db, 0));
        assertEquals(first.title, text(detail.getWindow().getDecorView(), R.id.challenge_details_title));
        assertEquals(first.creator, text(detail.getWindow().getDecorView(), R.id.challenge_details_creator));
        assertEquals(Challenge.getChallengeImage(first.ID), image(detail.getWindow().getDecorView(), R.id.challenge_details_challenge_image));
        assertEquals(R.drawable.checknotcomplete, image(detail.getWindow().getDecorView(), R.id.challenge_details_check_image));
        LinearLayout content = (LinearLayout) detail.findViewById(R.id.challenge_detail_content);
        // The layout has four fixed children ahead of the steps. Eight children minus four gives
        // four steps at indexes 4 to 7, numbered 1 to 4.
        int steps = content.getChildCount() - 4;
        assertEquals(4, steps);
        for (int i = 1; i <= steps; i++) {
            assertEquals("" + i, text(content.getChildAt(3 + i), R.id.challenge_detail_list_cell_number));
        }
        // Index 7 is the last step.
        assertTrue(text(content.getChildAt(7), R.id.challenge_detail_list_cell_text).startsWith("Share your photomash"));

        View button = detail.findViewById(R.id.challenge_detail_button);
        assertEquals("Start Challenge", text(button, R.id.IconButton_text));
        // Starting finishes both the detail and the list. Their results are handed up in turn, and
        // the camera button then shows the started challenge's icon.
        press(button);
        returned(list, detail);
        returned(main, list);
        assertEquals(Challenge.getChallengeIcon(first.ID), image(main.getWindow().getDecorView(), R.id.challengesButton));

        // Builds a second detail from the same intent and queues its background loads instead of
        // running them. It destroys the activity, then runs the loads; the test passes if nothing
        // throws.
        List<Runnable> loads = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(ChallengeDetailActivity.class, detail.getIntent()).setup().pause().stop().destroy();
        for (Runnable load : loads) {
            load.run(); // the user left before the steps were read
        }
        idle();
    }

    private static Cursor moveTo(PhotomashDB db, int position) {
        Cursor cursor = db.getChallenges();
        cursor.moveToPosition(position);
        return cursor;
    }

    @Test
    public void dailyChallengeIsKeptForTheDay() {
        // Seeding a count of 5 lets the header be checked without finishing any challenge.
        prefs.edit().putInt("daily-count", 5).commit();
        MainActivity main = cameraScreen();
        ChallengeListActivity list = list(main);
        // The daily challenge's title sits in the list's own layout, under the detail title id.
        String title = text(list.getWindow().getDecorView(), R.id.challenge_details_title);
        assertEquals(db.getChallengeFromID(prefs.getInt("daily-cID", -1)).title, title);
        // A stored day shows when the pick was made; later opens compare against it.
        assertTrue(prefs.getString("daily-day", null) != null);
        assertEquals("Completed 5", text(list.findViewById(R.id.challenges_page_header), R.id.SplitHeader_right));

        // A fresh list on the same day must show the same pick, now checked complete, rather than
        // drawing a new one.
        prefs.edit().putBoolean("daily-completed", true).commit();
        ChallengeListActivity again = Robolectric.buildActivity(ChallengeListActivity.class).setup().get();
        idle();
        assertEquals(title, text(again.getWindow().getDecorView(), R.id.challenge_details_title));
        assertEquals("done today", R.drawable.checkcomplete, image(again.getWindow().getDecorView(), R.id.challenge_details_check_image));

        press(list.findViewById(R.id.startChallengeButton));
        // Pressing start sets the list's result without returning it. The ChallengeTask parcelable
        // is read straight off the result intent.
        ChallengeTask task = (ChallengeTask) shadowOf(list).getResultIntent().getParcelableExtra("challenge_task");
        assertTrue(task.isDailyChallenge());
        assertEquals(title, task.getChallenge().title);
    }

    /** Starts today's daily challenge from the camera screen. */
    private static Challenge startDaily(MainActivity main) {
        ChallengeListActivity list = list(main);
        press(list.findViewById(R.id.startChallengeButton));
        returned(main, list);
        // The result intent stays readable after returned, which only delivers it.
        return ((ChallengeTask) shadowOf(list).getResultIntent().getParcelableExtra("challenge_task")).getChallenge();
    }

    @Test
    public void activeChallengeOpensItsDetailToQuit() {
        MainActivity main = cameraScreen();
        startDaily(main);
        // With a challenge active, the same button opens the detail directly instead of the list.
        main.findViewById(R.id.challengesButton).performClick();
        ChallengeDetailActivity detail = opened(main, ChallengeDetailActivity.class);
        View button = detail.findViewById(R.id.challenge_detail_button);
        assertEquals("Quit Challenge", text(button, R.id.IconButton_text));
        press(button);
        returned(main, detail);
        // Quitting puts back the plain challenges drawable.
        assertEquals(R.drawable.challenges, image(main.getWindow().getDecorView(), R.id.challengesButton));
    }

    private static String share(MainActivity main) {
        main.findViewById(R.id.shareButton).performClick();
        idle();
        // The chooser wraps the send intent, whose text carries the share message.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingCompletesTheActiveChallenge() {
        MainActivity main = cameraScreen();
        // Sharing needs a photo first.
        Screens.takePhoto(main, Color.RED);
        Challenge daily = startDaily(main);
        assertTrue(share(main).contains(daily.hashtag));
        // One share completes the active daily challenge: the row, the group count and daily-count
        // each move by one, and the button resets.
        assertEquals(1, db.getNumChallengesCompleted(PhotomashDB.CHALLENGE_GROUP_ORIGINAL));
        assertTrue(db.getChallengeFromID(daily.ID).completed);
        assertEquals(1, prefs.getInt("daily-count", 0));
        assertEquals(R.drawable.challenges, image(main.getWindow().getDecorView(), R.id.challengesButton));

        // A second daily pick on the same day, shared again, must leave the count at 1.
        startDaily(main);
        share(main);
        assertEquals("once a day", 1, prefs.getInt("daily-count", 0));
    }

    @Test
    public void challengesSurviveAParcel() {
        ChallengeTask task = new ChallengeTask(new Challenge(7, 0, true, "Sam Porter", "#pm_RadRacer", "Rad Racer"), true, false);
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class along with the fields. setDataPosition(0) rewinds,
        // without which the read would start past the written data.
        parcel.writeParcelable(task, 0);
        parcel.setDataPosition(0);
        ChallengeTask back = parcel.readParcelable(ChallengeTask.class.getClassLoader());
        // The daily and active flags passed as true and false must come back unchanged; the
        // challenge is compared through toString.
        assertTrue(back.isDailyChallenge());
        assertTrue(!back.isActive());
        assertEquals(task.getChallenge().toString(), back.getChallenge().toString());
    }

    @Test
    public void completedCountsOnlyTheGroupsCompletedRows() {
        // A completed row in group 1 must not add to the original group's count.
        ContentValues other = new ContentValues();
        other.put(PhotomashDB.CHALLENGE_ID, 100);
        other.put(PhotomashDB.CHALLENGE_GROUP_ID, 1);
        other.put(PhotomashDB.CHALLENGE_COMPLETED, true);
        db.addChallenge(other);
        db.completeChallenge(Challenge.FACEOFF);
        // Completing the same challenge twice still counts once.
        db.completeChallenge(Challenge.FACEOFF);
        assertEquals(1, db.getNumChallengesCompleted(PhotomashDB.CHALLENGE_GROUP_ORIGINAL));
        assertEquals(1, db.getNumChallengesCompleted(1));
    }

    @Test
    public void dailyCompletionCountsOncePerPick() {
        // Two completions of one pick count once.
        dailyChallengeFragment.completeDailyChallenge(RuntimeEnvironment.getApplication());
        dailyChallengeFragment.completeDailyChallenge(RuntimeEnvironment.getApplication());
        assertEquals(1, prefs.getInt("daily-count", 0));
        // A stored day of "0" does not match today, so the next list draws a fresh pick, and
        // completing that counts again.
        prefs.edit().putString("daily-day", "0").commit();
        Robolectric.buildActivity(ChallengeListActivity.class).setup();
        idle();
        dailyChallengeFragment.completeDailyChallenge(RuntimeEnvironment.getApplication());
        assertEquals("a new day's pick counts again", 2, prefs.getInt("daily-count", 0));
    }

    @Test
    public void everyChallengeHasItsImageAndIcon() {
        Set<Integer> seen = new HashSet<Integer>();
        // Ids 0 to 41 give 84 lookups. Set.add returns false on a repeat, so every image and icon
        // must be distinct, and none may be 0.
        for (int id = 0; id <= 41; id++) {
            assertTrue(seen.add(Challenge.getChallengeImage(id)));
            assertTrue(seen.add(Challenge.getChallengeIcon(id)));
        }
        assertTrue(!seen.contains(0));
        // Ids outside 0 to 41, such as 42 and -1, yield 0.
        assertEquals(0, Challenge.getChallengeImage(42));
        assertEquals(0, Challenge.getChallengeIcon(-1));
    }
}
