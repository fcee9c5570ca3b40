/*
 * Seeds a newly created database with the built-in challenge set and the three instruction steps
 * of each challenge. createChallenges inserts one Challenge row per entry, and createSteps inserts
 * the matching Step rows, keyed by the same integer challenge id. The two lists must therefore
 * stay aligned id for id. Both public methods take a single ContentValues that is cleared and
 * refilled for every row. The caller supplies the database; in PhotomashDB that is the one being
 * built inside the seeding transaction.
 */
package com.peldalia.photomash.library.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbUtils {

  /**
   * Inserts each entry of steps as its own Step row, and the array position plus one becomes the
   * step number. For example, steps[2] of challenge 5 is stored as number 3. An empty array
   * inserts nothing.
   */
  private static void createSteps(ContentValues cv, SQLiteDatabase db,
      int challengeId, String[] steps) {
    for (int i = 0; i < steps.length; ++i) {
      // Clearing is needed because the same ContentValues is also used for the challenge inserts;
      // without it, columns from an earlier Challenge row would be carried into this Step insert.
      cv.clear();
      cv.put(PhotomashDB.STEP_CHALLENGE_ID, challengeId);
      cv.put(PhotomashDB.STEP_DETAIL, steps[i]);
      cv.put(PhotomashDB.STEP_NUMBER, i+1);

      // Each step is inserted right away, so if a later insert throws, the earlier steps stay
      // unless the surrounding transaction is rolled back.
      db.insert(PhotomashDB.STEP_TABLE_NAME, null, cv);
    }
  }

  /**
   * Writes a single Challenge row. challengeId goes into the cID column, which is separate from
   * the auto-incremented _id key, so lookups elsewhere rely on the value passed here and not on
   * insertion order.
   */
  private static void createChallenge(ContentValues cv,
      SQLiteDatabase db, int challengeId, String title, String creator,
      String hashtag, int groupId) {

    cv.clear();
    cv.put(PhotomashDB.CHALLENGE_ID, challengeId);
    cv.put(PhotomashDB.CHALLENGE_TITLE, title);
    cv.put(PhotomashDB.CHALLENGE_CREATOR, creator);
    cv.put(PhotomashDB.CHALLENGE_HASHTAG, hashtag);
    cv.put(PhotomashDB.CHALLENGE_GROUP_ID, groupId);
    // Every seeded challenge starts as not completed. The boolean is stored as 0, and the
    // completed-count query compares the column against 1.
    cv.put(PhotomashDB.CHALLENGE_COMPLETED, false);

    db.insert(PhotomashDB.CHALLENGE_TABLE_NAME, null, cv);
  }

  /**
   * Inserts the fixed catalogue of 42 challenges with ids 0 through 41, all in the original group.
   * Nothing checks for duplicates, so running it twice on the same database would add a second row
   * for each cID; the shown caller runs it once, when the tables are first created.
   */
  public static void createChallenges(ContentValues cv, SQLiteDatabase db) {
    // Ids start at 0 and rise by one per call. createSteps uses the same numbers, so reordering or
    // renumbering here needs the same change there.
    createChallenge(cv, db, 0, "Face Off", "Sam Porter",
        "#pm_FaceOff", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 1, "The Head Transplant", "Sam Porter",
        "#pm_HeadTransplant", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 2, "The Mario", "Sam Porter",
        "#pm_TheMario", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 3, "The Picasso", "Alex Rowan",
        "#pm_ThePicasso", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 4, "Put in the mouth", "Sam Porter",
        "#pm_PutInTheMouth", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 5, "Roid Rage", "Sam Porter",
        "#pm_RoidRage", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 6, "The Platypus", "Sam Porter",
        "#pm_ThePlatypus", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    // Every entry uses the original group constant, so getNumChallengesCompleted for that group
    // counts across all 42 seeded challenges.
    createChallenge(cv, db, 7, "Rad Racer", "Alex Rowan",
        "#pm_RadRacer", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 8, "Mini Mash", "Sam Porter",
        "#pm_MiniMash", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 9, "Teabaggin'", "Sam Porter",
        "#pm_Teabaggin", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 10, "The Cyclops", "Sam Porter",
        "#pm_TheCyclops", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 11, "Sign Anagrams", "Sam Porter",
        "#pm_SignAnagrams", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 12, "Frankenstein", "Sam Porter",
        "#pm_Frankenstein", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 13, "Hat on the Cat", "Sam Porter",
        "#pm_HatOnTheCat", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 14, "The Screening", "Sam Porter",
        "#pm_TheScreening", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 15, "Lollypop Head", "Jordan Blake",
        "#pm_LollypopHead", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 16, "Rocket Man", "Sam Porter",
        "#pm_RocketMan", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 17, "The Stache", "Jordan Blake",
        "#pm_TheStache", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 18, "The Fro", "Jordan Blake",
        "#pm_TheFro", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 19, "The Frodo", "Sam Porter",
        "#pm_TheFrodo", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 20, "Stomach Bug", "Jordan Blake",
        "#pm_StomachBug", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 21, "Flushed", "Sam Porter",
        "#pm_Flushed", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 22, "Pet Love", "Jordan Blake",
        "#pm_PetLove", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 23, "Man Baby", "Sam Porter",
        "#pm_ManBaby", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 24, "Man in the Mouth", "Sam Porter",
        "#pm_ManInTheMouth", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 25, "Possesed", "Sam Porter",
        "#pm_Possesed", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 26, "FPS Mode", "Sam Porter",
        "#pm_FPSMode", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    // The title and hashtag keep the ampersand as written. Values go through ContentValues as
    // bound values, so characters like this, or the question marks below, need no escaping.
    createChallenge(cv, db, 27, "Mix & Match", "Sam Porter",
        "#pm_Mix&Match", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 28, "Photobomb", "Sam Porter",
        "#pm_Photobomb", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 29, "Nom Nom", "Sam Porter",
        "#pm_NomNom", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 30, "Rear Window", "Sam Porter",
        "#pm_RearWindow", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 31, "Nuclear Fallout", "Sam Porter",
        "#pm_NuclearFallout", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 32, "The Coco", "Sam Porter",
        "#pm_TheCoco", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 33, "GadgetPron", "Sam Porter",
        "#pm_GadgetPron", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 34, "Where is my Mind?", "Sam Porter",
        "#pm_WhereIsMyMind?", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 35, "Ella Bella", "Sam Porter",
        "#pm_EllaBella", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 36, "Soup of the Day", "Jordan Blake",
        "#pm_SoupOfTheDay", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 37, "Portal", "Sam Porter",
        "#pm_Portal", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 38, "Touchy Feely", "Sam Porter",
        "#pm_TouchyFeely", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 39, "Silhouette Mirage", "Sam Porter",
        "#pm_SilhouetteMirage", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    createChallenge(cv, db, 40, "Where is?", "Sam Porter",
        "#pm_WhereIs?", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
    // Id 41 is the last one. A challenge added after it needs the next id and a matching
    // createSteps call; otherwise getStepsForChallengeID returns no rows for it.
    createChallenge(cv, db, 41, "Klimt", "Sam Porter",
        "#pm_Klimt", PhotomashDB.CHALLENGE_GROUP_ORIGINAL);
  }

  /**
   * Inserts the step lists for challenges 0 through 41. Each challenge gets one call with exactly
   * three instructions, so every challenge gets steps numbered 1, 2 and 3. Nothing ties a call to
   * an existing Challenge row; the id argument alone links them.
   */
  public static void createSteps(ContentValues cv, SQLiteDatabase db) {
    // The strings for id 0 are stored in order, so the first sentence becomes step 1 when the
    // steps are read back sorted by number.
    createSteps(cv, db, 0, new String[]{
      "Take a picture of someone's face; front view is easiest.",
      "Erase just the face.",
      "Take a picture of someone else's face"});
    createSteps(cv, db, 1, new String[]{
      "Take a picture of a person.",
      "Erase everything except the head.",
      "Line up the head wth someone else's body at the same angle and take a picture."});
    createSteps(cv, db, 2, new String[]{
      "Take a picture of a person jumping while making an upward punching motion.",
      "Erase a square over the fist of the upward punching arm.",
      "Take a picture of a red brick wall."});
    // The third instruction refers to step 2 by number; that text stays correct only while the
    // private helper keeps its i+1 numbering.
    createSteps(cv, db, 3, new String[]{
      "Take a picture of someone or something.",
      "Erase a portion of the image and retake the photo from a different angle.",
      "Repeat step 2 at least 5 times."});
    createSteps(cv, db, 4, new String[]{
      "Take a picture of someone's face with a view of their mouth.",
      "Erase an area around the mouth in the shape of the object you want to shoot. Zoom in if needed.",
      "Take a picture of the object."});
    createSteps(cv, db, 5, new String[]{
      "Take a picture of someone looking like they are lifting, holding or pushing something.",
      "Erase a space for a heavy object.",
      "Take a photo of the object."});
    // Instructions that say to repeat earlier steps are stored as ordinary text; no extra rows are
    // created for the repetitions.
    createSteps(cv, db, 6, new String[]{
      "Take a picture of any animal.",
      "Erase an area to fit another animal in the space.",
      "Take a photo of a different animal. Repeat steps 2 & 3 till done."});
    createSteps(cv, db, 7, new String[]{
      "Take a picture of someone looking out the driver's seat of a car.",
      "Erase just what is in view of the windshield.",
      "Take a photo of a place you can't drive in."});
    createSteps(cv, db, 8, new String[]{
      "Take a picture of someone doing something.",
      "Erase everything but them.",
      "Take a photo of a small setting, e.g., a dollhouse, a dog house, a closet, etc."});
    createSteps(cv, db, 9, new String[]{
      "Take a picture of someone sitting or squatting. You can also take it of you sitting.",
      "Erase everything but the person. Zoom in to get a detailed view if needed.",
      "Teabag something."});
    createSteps(cv, db, 10, new String[]{
      "Take a picture of someone's head or face.",
      "Erase an eye shape on their forhead (it helps to zoom in).",
      "Take a picture of someone's eye."});
    // Id 11 lines up with the sign challenge inserted by createChallenges. The only link is the
    // shared integer, so a different id here would attach these lines to another title.
    createSteps(cv, db, 11, new String[]{
      "Take a picture of a sign.",
      "Erase one letter at a time and take a picture of a new letter.",
      "Repeat step 2 till you have spelled your new word."});
    createSteps(cv, db, 12, new String[]{
      "Take a picture of someone.",
      "Erase an arm, leg, head etc.",
      "Replace with someone else's body part. Repeat steps 2 & 3 till done."});
    createSteps(cv, db, 13, new String[]{
        "Take a picture of a hat.",
        "Erase everything but the hat.",
        "Put the hat on the cat."});
    createSteps(cv, db, 14, new String[]{
        "Take a picture of someone looking as a computer monitor.",
        "Erase the screen then zoom in to get a detailed view.",
        "Take a picture of something they might not want to be looking at."});
    createSteps(cv, db, 15, new String[]{
        "Take a picture of someone's head.",
        "Erase a large area where their head was. Make the hole big.",
        "Get closer to them and take a picture of their head to make it huge."});
    createSteps(cv, db, 16, new String[]{
        "Take a picture of someone's head.",
        "Draw crazy shaped eye glasses.",
        "Fill the space with a wild color pattern."});
    createSteps(cv, db, 17, new String[]{
        "Take a picture of someone's head.",
        "Draw a mustache.",
        "Fill the space with hair or a color and take a picture."});
    createSteps(cv, db, 18, new String[]{
        "Take a picture of someone's head.",
        "Erase a large afro shape around their head.",
        "Fill the space with hair or a color and take a picture."});
    // All strings in one array share a challenge id, so swapping two arrays between calls would
    // swap the instructions of those two challenges.
    createSteps(cv, db, 19, new String[]{
        "Take a picture of someone at a distance.",
        "Erase a large foot-shaped area by their feet.",
        "Take a close-up of their feet to make them look huge."});
    createSteps(cv, db, 20, new String[]{
        "Take a picture of someone looking sick with their mouth gaped open.",
        "Erase an area to fit stuff coming out of their mouth.",
        "Take a photo of something gross or ridiculous."});
    createSteps(cv, db, 21, new String[]{
        "Take a picture of a toilet.",
        "Erase an area to put somebody's head in it.",
        "Take a picture of the lucky person."});
    // The array order is the order the steps come back in, because getStepsForChallengeID sorts
    // them by number ascending.
    createSteps(cv, db, 22, new String[]{
        "Take a picture of someone with their pet.",
        "Erase the person's face and the animal's head.",
        "Take a picture to swap their face or head with their pet."});
    createSteps(cv, db, 23, new String[]{
        "Take a picture of a baby.",
        "Erase the head or face.",
        "Take a picture of a man's face, and tell him to go get his own beer."});
    createSteps(cv, db, 24, new String[]{
        "Take a close-up photo of someone with their mouth open.",
        "Erase part of the inside of their mouth.",
        "Take a picture of their head or someone else's to fit in their mouth."});
    // The repeat instruction names steps 1 and 2, which again assumes the stored numbering starts
    // at 1.
    createSteps(cv, db, 25, new String[]{
        "Take a picture of someone's head.",
        "Erase an eye.",
        "Take a picture of them showing their teeth through the eye opening. Repeat steps 1 and 2 using the other eye."});
    createSteps(cv, db, 26, new String[]{
        "Take a picture of yourself holding a silly weapon from a first person perspective or use a template provided.",
        "Erase everything but the hand and what you are holding.",
        "Target something and take a picture."});
    // Longer text is stored whole in the detail column; no length is checked before insert.
    createSteps(cv, db, 27, new String[]{
        "Take a close up photo of someone.",
        "Erase 1/3 or 1/4 of the screen.",
        "Take a picture of someone else in the same way by lining up their hear and features. Repeat steps 1 & 2 till complete."});
    createSteps(cv, db, 28, new String[]{
        "Load a picture from your photo gallery of a famous person or situation.",
        "Erase part of it to fit you or someone else into the photo.",
        "Take a picture of you interacting or being creepy."});
    createSteps(cv, db, 29, new String[]{
        "Take a picture of someone eating.",
        "Erase what they are eating.",
        "Take a picture to replace what they are eating with something else."});
    createSteps(cv, db, 30, new String[]{
        "Take a picture of a window.",
        "Erase the glass part of the window.",
        "Take a picture of something funny, ridiculous, scary, etc outside of the window."});
    createSteps(cv, db, 31, new String[]{
        "Take a picture of someone's head or a body part.",
        "Erase an area to create a mutation or superpower.",
        "Take a picture to accommodate the space then repeat steps 2 and 3 till done."});
    createSteps(cv, db, 32, new String[]{
        "Take a picture of someone giving a confused look.",
        "Erase an area to fit some nice hair. Make it big.",
        "Take a picture of something red and flaming."});
    createSteps(cv, db, 33, new String[]{
        "Take a picture of someone.",
        "Erase an area that will enable you to merge them with their favorite gadget (iPhone, Android, iPad, etc.)",
        "Take a picture of the gadget."});
    createSteps(cv, db, 34, new String[]{
        "Take a close-up photo of someone.",
        "Erase an area of their head to form the shape of a brain.",
        "Take a picture of what is on their mind."});
    createSteps(cv, db, 35, new String[]{
        "Take a picture of someone who loves fairies.",
        "Erase wing shapes off of their body.",
        "Take a picture of some pretty colors or a pattern."});
    createSteps(cv, db, 36, new String[]{
        "Take a picture of a bowl of food, a drink with ice cubes works too..",
        "Erase an area that is head shaped",
        "Take a picture of someones head, Repeat step 2 and 3. Make different faces each time."});
    createSteps(cv, db, 37, new String[]{
        "Take a picture of a room",
        "Erase a circle or oval area on a wall",
        "Have someone act like they are looking in."});
    createSteps(cv, db, 38, new String[]{
        "Take a picture of your hand reaching out with the finger stretched out, or use the provided template.",
        "Erase everything but the hand.",
        "Walk around and take a picture of something you shouldn't touch."});
    createSteps(cv, db, 39, new String[]{
        "Take a picture of someone.",
        "Erase their clothes, keep anything that is skin.",
        "Take a picture of anything that defines them. Repeat step 2 and 3 if wanted.."});
    createSteps(cv, db, 40, new String[]{
        "Take a picture of a complicated busy area.",
        "Erase a subtle area to place your head or someone else's. Don't make it too obvious.",
        "Take a picture of your head or someone else's."});
    // This is the last step set, for id 41. The ids covered here must keep matching the range
    // inserted by createChallenges.
    createSteps(cv, db, 41, new String[]{
        "Take a picture of two people kissing.",
        "Erase one part of their clothes. Do not erase any showing skin.",
        "Take a picture of patterns, textures, or shapes. Repeat steps 2 and 3 till complete."});
  }
}
