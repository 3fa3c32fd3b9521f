/*
 * Exercises the Solmevia entry point end to end. Each test points Backend at a LocalServer through
 * a system property, signs up, pulls questions with getNextQuestion and answers them with
 * answerLastQuestion. It then checks both the listener results and the requests the server
 * recorded. Helpers wait on TestLooper until a listener reports, and tearDown closes the library
 * so each test starts from initialize.
 */
package com.solmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's jobs, driven as a host app drives them, against a backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SolmeviaTest {
  /**
   * One survey of three questions starting at 4, so q1 to q3 get serial numbers 4, 5 and 6. q2 is
   * shown only when q1 was answered with index 1 (Coffee), and q3 is a range question from 0 to 9.
   */
  private static final String SURVEY = "[{\"name\":\"Habits\",\"id\":\"s1\",\"length\":3,"
      + "\"questionStart\":4,\"questions\":[{\"id\":\"q1\",\"choices\":[\"Tea\",\"Coffee\"]},"
      + "{\"id\":\"q2\",\"preconditions\":[{\"question\":\"q1\",\"answerIndex\":1}]},"
      + "{\"id\":\"q3\",\"answerRange\":{\"low\":0,\"high\":9,\"step\":1}}]}]";

  private final Context mContext = RuntimeEnvironment.getApplication();
  private final LocationManager mLocationManager =
      (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
  private LocalServer mServer;

  /** What a listener was told; done turns true on either call. */
  private static class Result
      implements Solmevia.AuthenticateUserListener, Solmevia.GetNextQuestionListener {
    volatile boolean done;
    volatile Integer error;
    volatile Question question;

    public void onSuccess() {
      done = true;
    }

    public void onSuccess(Question question) {
      this.question = question;
      done = true;
    }

    public void onError(int error) {
      this.error = error;
      done = true;
    }
  }

  @Before
  public void setUp() throws Exception {
    mServer = new LocalServer();
    // Backend reads its URL prefix from this property, so requests go to /api on the local server.
    System.setProperty(Backend.URL_PREFIX_PROPERTY, mServer.url("/api"));
    mServer.respond("/api/user", 200, "{\"id\":\"u1\"}");
    mServer.respond("/api/questions", 200, SURVEY);
    mServer.respond("/api/answers", 200, "{}");
    // No location provider: the location is sent as 0.0, 0.0.
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
  }

  @After
  public void tearDown() {
    Solmevia.close();
    System.clearProperty(Backend.URL_PREFIX_PROPERTY);
    // Tests may change the default locale, so it is reset to US afterwards.
    Locale.setDefault(Locale.US);
    mServer.stop();
  }

  /** The backend's questions, with q1 showing the image served at path. */
  private void serveSurveyWithImage(String path) {
    mServer.respond("/q1.png", 200, "png");
    // Inserts an image URL into q1. Only /q1.png serves the bytes "png", so passing another path
    // such as /missing.png makes the image download fail with 404.
    mServer.respond("/api/questions", 200, SURVEY.replace("\"id\":\"q1\",",
        "\"id\":\"q1\",\"image\":\"" + mServer.url(path) + "\","));
  }

  private Result signUp() throws Exception {
    Solmevia.initialize(mContext, "com.example.host");
    Result result = new Result();
    assertTrue(Solmevia.getInstance().authenticateUser("ann@example.com", result));
    TestLooper.idleUntil(() -> result.done);
    // Only a successful sign-up is followed by the question prefetch, so the wait happens only
    // then; count matches the questions path with any query.
    if (result.error == null) {
      // The prefetch that follows a sign-up has reached the backend.
      TestLooper.idleUntil(() -> mServer.count("/api/questions") == 1);
    }
    return result;
  }

  private Result nextResult() throws Exception {
    Result result = new Result();
    Solmevia.getInstance().getNextQuestion(result);
    TestLooper.idleUntil(() -> result.done);
    return result;
  }

  private Question next() throws Exception {
    Result result = nextResult();
    assertNull(result.error);
    return result.question;
  }

  /**
   * Counts the library's dispatcher thread by name, to see that close ends it.
   */
  private static long dispatcherThreads() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().equals("SurveyCollageDispatcherThread")).count();
  }

  private boolean answerAfterThreshold(Answer answer) throws Exception {
    // answerLastQuestion rejects an answer given right after the question was shown; waiting 550
    // ms gets past that threshold.
    Thread.sleep(550);
    return Solmevia.getInstance().answerLastQuestion(answer);
  }

  @Test
  public void reopenedLibraryRestoresUserAndPointers() throws Exception {
    long threadsBefore = dispatcherThreads();
    try {
      Solmevia.getInstance();
      fail();
    } catch (IllegalStateException expected) {
    }
    signUp();
    // A second initialize on an open library returns false.
    assertFalse(Solmevia.initialize(mContext, "com.example.host"));
    mServer.respond("/api/questions", 200, "[]");
    assertEquals("q1", next().getId());
    // Answer 0 (Tea) fails q2's precondition, so q3 comes next.
    assertTrue(answerAfterThreshold(new Answer(0)));
    assertEquals("q3", next().getId());
    assertTrue(answerAfterThreshold(new Answer(3f)));
    assertNull(next());
    Solmevia.close();
    TestLooper.idleUntil(() -> dispatcherThreads() == threadsBefore);
    try {
      Solmevia.getInstance();
      fail();
    } catch (IllegalStateException expected) {
    }

    // Reopening restores the stored user and the position in the question list, so no question is
    // served again and no new sign-up is sent.
    assertTrue(Solmevia.initialize(mContext, "com.example.host"));
    assertTrue(Solmevia.getInstance().isUserAuthenticated());
    assertNull(next());
    // Across the whole test there is one answers request, one sign-up, and three question requests
    // with the user id and count in the query.
    assertEquals(1, mServer.count("/api/answers"));
    assertEquals(1, mServer.count("/api/user"));
    assertEquals(3, mServer.count("/api/questions?userId=u1&count=10&client=android"));
  }

  @Test
  public void authenticationStoresTheUserAndPrefetchesQuestions() throws Exception {
    assertNull(signUp().error);
    assertTrue(Solmevia.getInstance().isUserAuthenticated());
    assertEquals(1, mServer.count("/api/questions?userId=u1&count=10&client=android"));
    // The sign-up is the first request. It sends a JSON body that starts with a device id and ends
    // with the email and the host package name.
    assertTrue(mServer.requests.get(0).startsWith("/api/user?client=android {\"deviceId\":"));
    assertTrue(mServer.requests.get(0).endsWith(
        "\"email\":\"ann@example.com\",\"packageName\":\"com.example.host\"}"));

    Result again = new Result();
    // An already authenticated user is reported done at once, with no idling and no second sign-up
    // request.
    assertTrue(Solmevia.getInstance().authenticateUser("ann@example.com", again));
    assertTrue(again.done);
    assertNull(again.error);
    assertEquals(1, mServer.count("/api/user"));
  }

  @Test
  public void nextQuestionWaitsForItsImageAndIsNullWhenNoneAreLeft() throws Exception {
    serveSurveyWithImage("/q1.png");
    signUp();

    Question question = next();
    assertEquals("q1", question.getId());
    assertEquals("Habits", question.getSurveyName());
    assertEquals(3, question.getSurveyLength());
    assertEquals(4, question.getSerialNumber());
    assertEquals("Coffee", question.getChoices().get(1));
    assertEquals(mServer.url("/q1.png"), question.getImage());
    // The local image is a file holding the downloaded bytes, and it is present before the
    // question is handed out.
    assertEquals("png", new String(Files.readAllBytes(new File(question.getLocalImage()).toPath()),
        StandardCharsets.UTF_8));

    mServer.respond("/api/questions", 200, "[]");
    assertTrue(answerAfterThreshold(new Answer(0)));
    Question last = next();
    assertEquals(6, last.getSerialNumber());
    assertEquals(9f, last.getAnswerRange().mHigh, 0f);
    assertTrue(answerAfterThreshold(new Answer(2f)));
    assertNull(next());
  }

  @Test
  public void answerNeedsTheThresholdThenDeletesTheImageAndMovesOn() throws Exception {
    serveSurveyWithImage("/q1.png");
    signUp();

    File image = new File(next().getLocalImage());
    // Answering at once is refused, while the same answer given after the threshold is accepted.
    assertFalse(Solmevia.getInstance().answerLastQuestion(new Answer(1)));
    assertTrue(answerAfterThreshold(new Answer(1)));
    assertEquals("q2", next().getId());
    TestLooper.idleUntil(() -> !image.exists());
  }

  @Test
  public void answersAreSentWithTheLocationAndResentUntilAcknowledged() throws Exception {
    // A comma decimal separator must not reach the coordinates in the URL.
    Locale.setDefault(Locale.GERMANY);
    signUp();
    mServer.respond("/api/questions", 200, "[]");
    // While the answers endpoint returns 500, the answers are not acknowledged.
    mServer.respond("/api/answers", 500, "");
    next();
    assertTrue(answerAfterThreshold(new Answer(1)));
    next();
    assertTrue(answerAfterThreshold(new Answer("why not")));
    next();
    assertTrue(answerAfterThreshold(new Answer(7f)));

    // This call ends with a network error, reported while the answers endpoint still returns 500.
    Result failed = nextResult();
    assertEquals(Integer.valueOf(Constants.STATUS_CODE_NETWORK_ERROR), failed.error);

    mServer.respond("/api/answers", 200, "{}");
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Result result = new Result();
    Solmevia.getInstance().getNextQuestion(result);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.5);
    fix.setLongitude(13.25);
    // The simulated GPS fix supplies the coordinates that are sent with the answers.
    shadowOf(mLocationManager).simulateLocation(fix);
    TestLooper.idleUntil(() -> result.done);
    assertNull(result.question);

    // The test expects the answers post to be the request just before the last one.
    String sent = mServer.requests.get(mServer.requests.size() - 2);
    // The coordinates use a dot and six decimals despite the German locale, and all three answers
    // go in one request, including the first, which was not acknowledged earlier.
    assertTrue(sent, sent.startsWith(
        "/api/answers?userId=u1&lat=52.500000&lng=13.250000&client=android [{\"question\":\"q1\","
        + "\"answerIndex\":1,"));
    assertTrue(sent, sent.contains("{\"question\":\"q2\",\"answerIndex\":-1,\"answerText\":\"why not\""));
    assertTrue(sent, sent.contains("{\"question\":\"q3\",\"answerIndex\":-1,\"answerText\":\"\","
        + "\"answerRangeValue\":7.0,\"timeTaken\":"));
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertNull(next());
    // There are two answers requests in all, the failed one and the acknowledged one, so
    // acknowledged answers are not sent again.
    assertEquals(2, mServer.count("/api/answers"));
  }

  @Test
  public void questionWithAFailedPreconditionIsPassedOver() throws Exception {
    signUp();
    assertEquals("q1", next().getId());
    assertTrue(answerAfterThreshold(new Answer(0)));
    // Tea (index 0) does not meet q2's precondition, so q2 is passed over.
    assertEquals("q3", next().getId());
  }

  @Test
  public void backendErrorsReachTheListener() throws Exception {
    mServer.respond("/api/user", 401, "Unauthorized");
    // A 401 is reported as STATUS_UNAUTHORIZED and leaves the user unauthenticated.
    assertEquals(Integer.valueOf(Constants.STATUS_UNAUTHORIZED), signUp().error);
    assertFalse(Solmevia.getInstance().isUserAuthenticated());
    mServer.respond("/api/user", 200, "{\"name\":\"u1\"}");
    // A 200 reply that has no id is a protocol error.
    assertEquals(Integer.valueOf(Constants.STATUS_CODE_PROTOCOL_ERROR), signUp().error);
    Solmevia.close();
    // Nothing listens on port 1, so the connection fails with a network error; close comes first
    // so that the next initialize starts anew.
    System.setProperty(Backend.URL_PREFIX_PROPERTY, "http://127.0.0.1:1/api");
    assertEquals(Integer.valueOf(Constants.STATUS_CODE_NETWORK_ERROR), signUp().error);
    Solmevia.close();

    System.setProperty(Backend.URL_PREFIX_PROPERTY, mServer.url("/api"));
    mServer.respond("/api/user", 200, "{\"id\":\"u1\"}");
    mServer.respond("/api/questions", 500, "");
    signUp();
    Result failedRequest = nextResult();
    // A 500 from the questions endpoint reaches the listener as a network error.
    assertEquals(Integer.valueOf(Constants.STATUS_CODE_NETWORK_ERROR), failedRequest.error);

    serveSurveyWithImage("/missing.png");
    Result failedImage = nextResult();
    // A failed image download fails the call too, with a network error.
    assertEquals(Integer.valueOf(Constants.STATUS_CODE_NETWORK_ERROR), failedImage.error);
    // The next call downloads the failed image again.
    mServer.respond("/missing.png", 200, "png");
    assertEquals("q1", next().getId());
  }
}
