/*
 * Runs Database against Robolectric's application context. It stores questions parsed from JSON
 * and checks round trips, next-question lookup with preconditions, the image URLs awaiting
 * download and the answers export. Questions are compared through their writeToJson text.
 */
package com.solmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  private Database mDatabase;

  @Before
  public void setUp() {
    mDatabase = new Database(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    mDatabase.close();
  }

  private static Question question(String json) throws IOException {
    return Question.readFromJson(new JsonReader(new StringReader(json)));
  }

  private static String json(Question question) throws IOException {
    StringWriter stringWriter = new StringWriter();
    question.writeToJson(new JsonWriter(stringWriter));
    return stringWriter.toString();
  }

  /**
   * Stores a question that has only an id and the given answer, and returns its row id for later
   * lookups and ranges.
   */
  private long addAnswered(String id, Answer answer) throws IOException {
    Question question = question("{\"id\":\"" + id + "\"}");
    question.setAnswer(answer);
    return mDatabase.addQuestion(question);
  }

  @Test
  public void storedQuestionKeepsEveryFieldAndItsImageUrlUntilTheImageIsStored()
      throws IOException {
    // q1 places a row before the tested question, so the test can check that getQuestionAfter
    // lands on that question.
    long first = addAnswered("q1", new Answer(1));
    Question question = question("{\"id\":\"q7\",\"text\":\"How far?\",\"choices\":[\"a\",\"b\"],"
        + "\"answerRange\":{\"low\":1,\"high\":9,\"step\":0.5},\"image\":\"http://host/q7.png\","
        + "\"preconditions\":[{\"question\":\"q1\",\"answerIndex\":1}]}");
    question.setSurveyFields("s1", "Travel", 12, 7);
    question.setAnswer(new Answer(4.5f));
    long rowId = mDatabase.addQuestion(question);

    assertEquals(json(question), json(mDatabase.getQuestion(rowId)));
    Database.QuestionData after = mDatabase.getQuestionAfter(first);
    assertEquals(rowId, after.mRowId);
    assertEquals(json(question), json(after.mQuestion));
    // An image URL is listed for download while the question has no local image.
    assertEquals("http://host/q7.png", mDatabase.getImageUrlsToDownload().get(0).mUrls.get(0));

    question.setLocalImage("/cache/q7");
    // Storing the local path through updateQuestion removes the question from the download list.
    mDatabase.updateQuestion(rowId, question);
    assertEquals("/cache/q7", mDatabase.getQuestion(rowId).getLocalImage());
    assertTrue(mDatabase.getImageUrlsToDownload().isEmpty());
  }

  @Test
  public void questionIsSkippedUnlessEachPreconditionIsMet() throws IOException {
    addAnswered("q1", new Answer(1));
    addAnswered("q2", new Answer("yes"));
    long lastAnswered = addAnswered("q3", new Answer(5f));
    mDatabase.addQuestion(question("{\"id\":\"q4\"}"));

    // All three kinds of test are met: q1 was answered with index 1, q2 with the text "yes", and
    // q3 with 5, which lies inside 2..6.
    assertFalse(question("{\"id\":\"p\",\"preconditions\":[{\"question\":\"q1\",\"answerIndex\":1},"
        + "{\"question\":\"q2\",\"answerText\":\"yes\"},"
        + "{\"question\":\"q3\",\"answerRangeLow\":2,\"answerRangeHigh\":6}]}")
        .shouldSkipDueToPrecondition(mDatabase));
    // Each of these fails alone: a wrong index, a wrong text, 5 below the low bound 6, q4 stored
    // but never answered, and q9 never stored.
    String[] unmet = {
        "{\"question\":\"q1\",\"answerIndex\":0}",
        "{\"question\":\"q2\",\"answerText\":\"no\"}",
        "{\"question\":\"q3\",\"answerRangeLow\":6,\"answerRangeHigh\":9}",
        "{\"question\":\"q4\",\"answerIndex\":0}",
        "{\"question\":\"q9\"}"};
    for (String precondition : unmet) {
      assertTrue(precondition, question("{\"id\":\"p\",\"preconditions\":[" + precondition + "]}")
          .shouldSkipDueToPrecondition(mDatabase));
    }

    long skipped = mDatabase.addQuestion(question(
        "{\"id\":\"q5\",\"preconditions\":[{\"question\":\"q1\",\"answerIndex\":0}]}"));
    long next = mDatabase.addQuestion(question("{\"id\":\"q6\"}"));
    // q4 is returned although it is unanswered, because it has no preconditions.
    assertEquals("q4", mDatabase.getQuestionAfter(lastAnswered).mQuestion.getId());
    // Starting before q5, whose precondition requires index 0 for q1, the lookup passes over q5
    // and returns q6.
    assertEquals(next, mDatabase.getQuestionAfter(skipped - 1).mRowId);
    // Past the last row a QuestionData still comes back, but with a null question.
    assertNull(mDatabase.getQuestionAfter(next).mQuestion);
  }

  @Test
  public void answersJsonHoldsOnlyAnsweredQuestionsInTheRange() throws IOException {
    addAnswered("q1", new Answer(0));
    mDatabase.addQuestion(question("{\"id\":\"q2\"}"));
    long third = addAnswered("q3", new Answer("why"));
    addAnswered("q4", new Answer(2));

    // The range excludes q1 and includes third (q3); q2 has no answer, so only q3's answer is
    // exported.
    Database.AnswersData answers = mDatabase.getAnswersJson(1, third);
    assertEquals(third, answers.mLastAnswerRowId);
    // A text answer is exported with answerIndex -1 and answerRangeValue 0.0.
    assertEquals("[{\"question\":\"q3\",\"answerIndex\":-1,\"answerText\":\"why\","
        + "\"answerRangeValue\":0.0,\"timeTaken\":0}]", answers.mAnswers);
    // The counts are of rows above the given id: three after row 1, and all four after 0.
    assertEquals(3, mDatabase.getNumQuestionsAfter(1));
    assertEquals(4, mDatabase.getNumQuestionsAfter(0));
  }
}
