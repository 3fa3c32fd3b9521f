package com.solmevia.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The answer holds information about the answer to a particular question.
 *
 * The different types of answer are:
 * 1. Regular single or multiple choice answer
 * 2. Free text answer
 * 3. Range answer
 */
public class Answer {
  // The index of the answer chosen, -1 if none.
  public int mAnswerIndex = -1;

  // The text of the answer.
  public String mAnswerText = "";

  // The range question value chosen.
  public float mAnswerRangeValue;

  public Answer() {}

  public Answer(int choice) {
    mAnswerIndex = choice;
  }

  public Answer(String text) {
    mAnswerText = text;
  }

  public Answer(float rangeValue) {
    mAnswerRangeValue = rangeValue;
  }

  public void setTimeTaken(long ms) {
    mTimeTakenMs = ms;
  }

  /**
   * Writes the answer together with the ID of its question, in JSON format
   */
  public void writeToJson(JsonWriter writer, String questionId) throws IOException {
    writer.beginObject();
    writer.name("question").value(questionId);
    writer.name("answerIndex").value(mAnswerIndex);
    writer.name("answerText").value(mAnswerText);
    writer.name("answerRangeValue").value(mAnswerRangeValue);
    writer.name("timeTaken").value(mTimeTakenMs);
    writer.endObject();
  }

  /**
   * Fields absent from the JSON keep their defaults: index -1, empty text, range 0, time 0. Any
   * other name throws. A key added to writeToJson therefore needs a matching branch here, or
   * stored answers stop loading.
   */
  public static Answer readFromJson(JsonReader reader) throws IOException {
    Answer answer = new Answer();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();

      // The question id is not stored in the answer
      if (name.equals("question")) {
        // The caller already knows the question, so the id that writeToJson writes is skipped
        // here.
        reader.skipValue();
        continue;
      }

      if (name.equals("answerIndex")) {
        answer.mAnswerIndex = reader.nextInt();
        continue;
      }

      if (name.equals("answerText")) {
        answer.mAnswerText = reader.nextString();
        continue;
      }

      if (name.equals("answerRangeValue")) {
        answer.mAnswerRangeValue = (float)reader.nextDouble();
        continue;
      }

      if (name.equals("timeTaken")) {
        answer.mTimeTakenMs = reader.nextLong();
        continue;
      }

      throw new IOException("Unknown field in answer " + name);
    }
    reader.endObject();
    return answer;
  }

  /**
   * Elapsed time in milliseconds, written under the key timeTaken.
   */
  private long mTimeTakenMs;
};
