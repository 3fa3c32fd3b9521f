/*
 * Drives the library end to end as a host app would. It sets a device id and a location fix, signs
 * up, then repeatedly fetches a question, picks an answer and submits it until no question is left
 * or an error arrives. The library reports back through two listeners that write the shared
 * volatile fields. After each library call, waitForListener pumps the main looper and re-sends the
 * fix until a listener sets done, then clears it. Each call must be followed by exactly one wait
 * before its result fields are read.
 */
package com.solmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.solmevia.client.Answer;
import com.solmevia.client.Database;
import com.solmevia.client.Question;
import com.solmevia.client.Solmevia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a host app does with the library, run under Robolectric against the backend stand-in:
 * python3 stubs/survey_backend.py 8089 &
 * mvn -q test -Dtest=SurveyExample -Dsolmevia.url=http://127.0.0.1:8089/api
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyExample {
  private final Context context = RuntimeEnvironment.getApplication();
  private final LocationManager locationManager =
      (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  private final Location fix = new Location(LocationManager.GPS_PROVIDER);
  /**
   * Set by either listener and cleared by waitForListener. The error field is never cleared, so
   * one failed call ends the run.
   */
  private volatile boolean done;
  private volatile Question question;
  private volatile Integer error;

  private final Solmevia.AuthenticateUserListener authenticateListener =
      new Solmevia.AuthenticateUserListener() {
        public void onSuccess() {
          done = true;
        }

        public void onError(int status) {
          error = status;
          done = true;
        }
      };

  private final Solmevia.GetNextQuestionListener questionListener =
      new Solmevia.GetNextQuestionListener() {
        public void onSuccess(Question next) {
          question = next;
          done = true;
        }

        public void onError(int status) {
          error = status;
          done = true;
        }
      };

  /** Runs the main looper until a listener is called; the device keeps reporting its fix. */
  private void waitForListener() throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000;
    while (!done && System.currentTimeMillis() < deadline) {
      // Re-sends the fix on every pass, so a location request the library makes at any point
      // during the call still gets a fix.
      shadowOf(locationManager).simulateLocation(fix);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Without a callback within 30 seconds, the run aborts instead of reading stale question or
    // error fields.
    if (!done) {
      throw new IllegalStateException("no answer from the library");
    }
    // Cleared so that the next wait blocks until the next call's own callback arrives.
    done = false;
  }

  @Test
  public void run() throws Exception {
    // The device's part: an id to sign up with and a location fix.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
        "example-device-1");
    fix.setLatitude(47.3769);
    fix.setLongitude(8.5417);

    // initialize has to run before getInstance, which returns the instance used for every later
    // call.
    Solmevia.initialize(context, context.getPackageName());
    Solmevia solmevia = Solmevia.getInstance();
    solmevia.authenticateUser("host@example.com", authenticateListener);
    waitForListener();
    if (error != null) {
      System.out.println("Sign-up failed: " + error);
      return;
    }
    // Opens a separate Database handle to read the user id that sign-up left behind, and closes it
    // at once.
    Database database = new Database(context);
    System.out.println("Signed up as user " + database.getUserId());
    database.close();

    while (true) {
      solmevia.getNextQuestion(questionListener);
      waitForListener();
      if (error != null) {
        System.out.println("Getting the next question failed: " + error);
        break;
      }
      // A successful callback carrying a null question marks the end of the available surveys.
      if (question == null) {
        System.out.println("No more questions.");
        break;
      }
      System.out.println(String.format("\"%s\", question %d of %d: %s", question.getSurveyName(),
          question.getSerialNumber(), question.getSurveyLength(), question.getText()));
      Answer answer;
      // Picks an answer by question kind: the first listed choice if there are choices, else the
      // midpoint of the answer range, else fixed free text.
      if (!question.getChoices().isEmpty()) {
        System.out.println("  choices: " + String.join(", ", question.getChoices()));
        answer = new Answer(0);
        System.out.println("  answer: " + question.getChoices().get(0));
      } else if (question.getAnswerRange() != null) {
        float value = (question.getAnswerRange().mLow + question.getAnswerRange().mHigh) / 2;
        answer = new Answer(value);
        System.out.println("  range " + question.getAnswerRange().mLow + " to "
            + question.getAnswerRange().mHigh + ", answer: " + value);
      } else {
        answer = new Answer("Something close by");
        System.out.println("  answer: Something close by");
      }
      if (question.getLocalImage() != null) {
        System.out.println("  image stored at " + question.getLocalImage());
      }
      // Answers given faster than the library's threshold are refused.
      Thread.sleep(600);
      // Prints what answerLastQuestion returns for the question most recently fetched.
      System.out.println("  accepted: " + solmevia.answerLastQuestion(answer));
    }
    Solmevia.close();
  }
}
