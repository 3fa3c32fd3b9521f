package com.solmevia.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * SQLite database, used to store questions and answers
 */
public class Database extends SQLiteOpenHelper {
  /**
   * Returned by getQuestionAfter. mQuestion stays null and mRowId stays 0 when no row qualifies.
   */
  public static class QuestionData {
    public long mRowId;
    public Question mQuestion;
  }

  /**
   * Encapsulates the images urls associated with a question.
   */
  public static class ImageUrlsData {
    public long mRowId;
    public ArrayList<String> mUrls;
  }

  /**
   * Encapsulates answers
   */
  public static class AnswersData {
    public long mLastAnswerRowId;
    public String mAnswers;
  }

  // Version of the database
  // This number needs to be incremented every version change
  private static final int DATABASE_VERSION = 7;

  // Name of the database
  private static final String DATABASE_NAME = "surveycollage";

  // Various table names
  private static final String TABLE_USER = "user";
  private static final String TABLE_QUESTIONS = "questions";

  // Keys for the user table
  private static final String USER_KEY_ID = "id";
  private static final String USER_KEY_LAQ_ROWID = "laq_rowid";  // User last answered question
  private static final String USER_KEY_LSA_ROWID = "lsa_rowid";  // User last synced answer
  private static final String USER_KEY_LGQT = "last_get_question_time";  // Last get question time
  private static final String USER_KEY_APP_ID = "registration_app_id";



  // Keys for the questions table
  private static final String QUESTION_KEY_ROWID = "rowid";
  private static final String QUESTION_KEY_ID = "question_id";
  private static final String QUESTION_KEY_CONTENT = "content";
  private static final String QUESTION_KEY_IMAGE_URLS = "image_url";


  /**
   * Both handles are opened here, which runs onCreate or onUpgrade before any other method is
   * used.
   */
  public Database(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);

    mReadDb = getReadableDatabase();
    mWriteDb = getWritableDatabase();
  }

  /** Closes the database */
  public void close() {
    // The handles are nulled, so no other method of this object may be called after close.
    mReadDb.close();
    mWriteDb.close();
    mReadDb = null;
    mWriteDb = null;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String createTableCommand;

    // Holds a single row, because updateUserData deletes every row before inserting.
    createTableCommand = "CREATE TABLE " + TABLE_USER + "("
        + USER_KEY_ID + " TEXT,"
        + USER_KEY_APP_ID + " TEXT,"
        + USER_KEY_LSA_ROWID + " INTEGER,"
        + USER_KEY_LAQ_ROWID + " INTEGER,"
        + USER_KEY_LGQT + " INTEGER" + ")";
    db.execSQL(createTableCommand);

    // AUTOINCREMENT keeps row ids growing and never reused. The "after rowId" queries and the
    // stored last-answered and last-sent markers depend on that.
    createTableCommand = "CREATE TABLE " + TABLE_QUESTIONS + "("
        + QUESTION_KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        + QUESTION_KEY_ID + " TEXT,"
        + QUESTION_KEY_CONTENT + " TEXT,"
        + QUESTION_KEY_IMAGE_URLS + " TEXT" + ")";
    db.execSQL(createTableCommand);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Every version change drops both tables, losing the user id, the stored questions and any
    // answers not yet sent.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);
    onCreate(db);
  }

  /**
   * Inserts user data into the database
   * @param id The unique ID for the user.
   * @param registrationAppId the package name for registration
   * @param laqRowId The ROWId of the question that the user viewed last
   * @param lsaRowId The ROWId of the question that the user sent the answer for last.
   * @param lastGetQuestionTime The last time we have pulled questions
   */
  public void updateUserData(String id, long laqRowId, long lsaRowId, long lastGetQuestionTime, String registrationAppId) {
    ContentValues values = new ContentValues();
    values.put(USER_KEY_ID, id);
    values.put(USER_KEY_LAQ_ROWID, laqRowId);
    values.put(USER_KEY_LSA_ROWID, lsaRowId);
    values.put(USER_KEY_LGQT, lastGetQuestionTime);
    values.put(USER_KEY_APP_ID, registrationAppId);

    // All five columns are replaced at once, so callers must pass the current value for any field
    // they are not changing.
    mWriteDb.delete(TABLE_USER, null, null);
    mWriteDb.insert(TABLE_USER, null, values);
  }

  /**
   * @return The user id
   */
  public String getUserId() {
    Cursor cursor = mReadDb.query(TABLE_USER, new String[] {USER_KEY_ID},
        null, null, null, null, null);
    // Null when no user row exists yet.
    String userId = null;
    if (cursor.moveToFirst()) {
      userId = cursor.getString(0);
    }
    cursor.close();
    return userId;
  }

  /**
   * @return The ROWId of the last question answered.
   */
  public long getLastAnsweredQuestion() {
    Cursor cursor = mReadDb.query(TABLE_USER, new String[] {USER_KEY_LAQ_ROWID},
        null, null, null, null, null);
    // 0 when no user row exists, which getQuestionAfter reads as starting from the first question.
    long laqRowId = 0;
    if (cursor.moveToFirst()) {
      laqRowId = cursor.getLong(0);
    }
    cursor.close();
    return laqRowId;
  }

  /**
   * @return The last question get time
   */
  public long getLastGetQuestionTime() {
    Cursor cursor = mReadDb.query(TABLE_USER, new String[] {USER_KEY_LGQT},
        null, null, null, null, null);
    long lastGetQuestionTime = 0;
    if (cursor.moveToFirst()) {
      lastGetQuestionTime = cursor.getLong(0);
    }
    cursor.close();
    return lastGetQuestionTime;
  }

  /**
   * @return The ROWId of the question answered in the last answer group send.
   */
  public long getLastSentAnswer() {
    Cursor cursor = mReadDb.query(TABLE_USER, new String[] {USER_KEY_LSA_ROWID},
        null, null, null, null, null);
    long lastSentAnswer = 0;
    if (cursor.moveToFirst()) {
      lastSentAnswer = cursor.getLong(0);
    }
    cursor.close();
    return lastSentAnswer;
  }

  /**
   * Returns the content values for a question
   */
  private ContentValues getContentValuesForQuestion(Question question) throws IOException {
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    question.writeToJson(writer);

    ContentValues values = new ContentValues();
    values.put(QUESTION_KEY_ID, question.getId());
    values.put(QUESTION_KEY_CONTENT, stringWriter.toString());
    // A URL is stored only for a remote image that has no local copy yet. Rows whose column is
    // null are skipped by getImageUrlsToDownload.
    if (question.getImage() != null && question.getLocalImage() == null) {
      ArrayList<String> urls = new ArrayList<String>();
      urls.add(question.getImage());
      // Stored as a JSON array of strings and read back with IoUtils.jsonToStringArray.
      values.put(QUESTION_KEY_IMAGE_URLS, IoUtils.stringArrayToJson(urls));
    } else {
      // Nothing left to download, so updateQuestion clears a URL stored earlier.
      values.putNull(QUESTION_KEY_IMAGE_URLS);
    }

    return values;
  }

  /**
   * Adds a regular question to the database
   * @param question The question to add into the database.
   * @return The ROWId of the inserted data.
   */
  public long addQuestion(Question question) throws IOException {
    ContentValues values = getContentValuesForQuestion(question);
    // SQLiteDatabase.insert returns -1 if the row could not be added.
    return mWriteDb.insert(TABLE_QUESTIONS, null, values);
  }

  /**
   * Updates a question in the database.
   * @param rowid The rowid of the question to be updated
   * @param question The new question that we want to replace it with
   */
  public void updateQuestion(long rowid, Question question) throws IOException {
    ContentValues values = getContentValuesForQuestion(question);
    // Matching by rowid touches at most one row.
    mWriteDb.update(TABLE_QUESTIONS, values, QUESTION_KEY_ROWID + "=?",
        new String[] { String.valueOf(rowid) });
  }

  /**
   * Return a question from a given ROWID
   * @param rowId ROWID of the question to fetch.
   */
  public Question getQuestion(long rowId) throws IOException {
    Cursor cursor = mReadDb.query(TABLE_QUESTIONS, new String[] {QUESTION_KEY_CONTENT},
        QUESTION_KEY_ROWID + "=?",
        new String[] {String.valueOf(rowId)}, null, null, null, null);
    Question question = null;
    if (cursor.moveToFirst()) {
      question = Question.readFromJson(new JsonReader(new StringReader(cursor.getString(0))));
    }
    cursor.close();
    // Null when no row has this row id.
    return question;
  }

  /**
   * Returns a question with the given question id.
   */
  public Question getQuestion(String questionId) throws IOException {
    Cursor cursor = mReadDb.query(TABLE_QUESTIONS, new String[] {QUESTION_KEY_CONTENT},
        QUESTION_KEY_ID + "=?",
        new String[] {questionId}, null, null, null, null);
    Question question = null;
    if (cursor.moveToFirst()) {
      question = Question.readFromJson(new JsonReader(new StringReader(cursor.getString(0))));
    }
    cursor.close();
    // Null when no stored question has this id.
    return question;
  }

  /**
   * Get the list of image URLs that needs to be downloaded.
   * @return The list of image URLs to download.
   */
  public ArrayList<ImageUrlsData> getImageUrlsToDownload() throws IOException {
    ArrayList<ImageUrlsData> list = new ArrayList<ImageUrlsData>();

    Cursor cursor = mReadDb.query(TABLE_QUESTIONS,
        new String[] {QUESTION_KEY_ROWID, QUESTION_KEY_IMAGE_URLS},
        QUESTION_KEY_IMAGE_URLS + " is not null", null, null, null, null, null);

    while (cursor.moveToNext()) {
      ImageUrlsData data = new ImageUrlsData();
      data.mRowId = cursor.getLong(0);
      data.mUrls = IoUtils.jsonToStringArray(cursor.getString(1));
      list.add(data);
    }
    cursor.close();

    return list;
  }

  /**
   * Queries the next question with ROWID > given id whose preconditions are met.
   *
   * @param rowId The ROWId that the question needs to be greater than, or 0, if this query is for
   *     the first question.
   * @return A QuestionData, with a null question if none was found.
   */
  public QuestionData getQuestionAfter(long rowId) throws IOException {
    // A rowId of 0 or less drops the filter, so the scan starts at the first row. Every row
    // visited is parsed from JSON until one passes its precondition.
    Cursor cursor = mReadDb.query(TABLE_QUESTIONS,
        new String[] { QUESTION_KEY_ROWID, QUESTION_KEY_CONTENT },
        rowId > 0 ? QUESTION_KEY_ROWID + " > " + String.valueOf(rowId) : null,
        null, null, null, null);

    QuestionData ret = new QuestionData();
    while (cursor.moveToNext()) {
      Question question = Question.readFromJson(
          new JsonReader(new StringReader(cursor.getString(1))));
      // Questions whose precondition fails are passed over, not returned, and the loop moves on to
      // the next row.
      if (!question.shouldSkipDueToPrecondition(this)) {
        ret.mRowId = cursor.getLong(0);
        ret.mQuestion = question;
        break;
      }
    }
    cursor.close();

    return ret;
  }

  /**
   * Retrieves the number of questions after a certain row id
   * @param rowId Row ID
   * @return Number of questions
   */
  public long getNumQuestionsAfter(long rowId) {
    // The count ignores preconditions, so it can exceed the number of questions getQuestionAfter
    // would return. Example: rowId 0 counts every row.
    String cond = rowId > 0 ? " WHERE " + QUESTION_KEY_ROWID + " > " + String.valueOf(rowId) : "";
    Cursor cursor = mReadDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_QUESTIONS + cond, null);
    cursor.moveToFirst();
    int ret = cursor.getInt(0);
    cursor.close();
    return ret;
  }

  /**
   * Fetches all the answers within the range of the two row ids to use them as JSON
   */
  public AnswersData getAnswersJson(long startRowId, long toRowId) throws IOException {
    // The range is (startRowId, toRowId]. With start 3 and to 7 it reads rows 4 to 7, so the last
    // sent row is not sent twice.
    Cursor cursor = mReadDb.query(TABLE_QUESTIONS,
        new String[] { QUESTION_KEY_ROWID, QUESTION_KEY_CONTENT },
        QUESTION_KEY_ROWID + " > " + String.valueOf(startRowId) + " AND " + QUESTION_KEY_ROWID +
            " <= " + String.valueOf(toRowId),
        null, null, null, null);

    AnswersData ret = new AnswersData();
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    writer.beginArray();  // Starts the array of answers
    while (cursor.moveToNext()) {
      // Set for every row read, answered or not, so it ends at the last row in the range. It stays
      // 0 if the range is empty.
      ret.mLastAnswerRowId = cursor.getInt(0);
      Question question = Question.readFromJson(
          new JsonReader(new StringReader(cursor.getString(1))));

      // Unanswered questions are left out, and an empty range yields the string [].
      if (question.getAnswer() != null)
        question.getAnswer().writeToJson(writer, question.getId());
    }
    writer.endArray();
    cursor.close();
    writer.close();

    ret.mAnswers = stringWriter.toString();
    return ret;
  }

  private SQLiteDatabase mReadDb;
  private SQLiteDatabase mWriteDb;
}
