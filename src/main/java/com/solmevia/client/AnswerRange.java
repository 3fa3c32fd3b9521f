package com.solmevia.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The AnswerRange contains the minimum, maximum, and increment value for a range-based question
 */
public class AnswerRange {
  // The lowest value in the range
  public float mLow;

  // The highest value in the range
  public float mHigh;

  // The increment value
  public float mStep;

  /**
   * Writes an AnswerRange to a JSON object
   */
  public void writeToJson(JsonWriter writer) throws IOException {
    writer.beginObject();

    writer.name("low").value(mLow);
    writer.name("high").value(mHigh);
    writer.name("step").value(mStep);

    writer.endObject();
  }

  /**
   * Reads an AnswerRange from a JSON object
   */
  public static AnswerRange readFromJson(JsonReader reader) throws IOException {
    // Missing keys leave 0. Any key other than low, high and step throws, so this reader and
    // writeToJson must use the same names.
    AnswerRange answerRange = new AnswerRange();

    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();

      if (name.equals("low")) {
        // JSON numbers come back as double and are narrowed to float to match the field type.
        answerRange.mLow = (float) reader.nextDouble();
        continue;
      }

      if (name.equals("high")) {
        answerRange.mHigh = (float) reader.nextDouble();
        continue;
      }

      if (name.equals("step")) {
        answerRange.mStep = (float) reader.nextDouble();
        continue;
      }

      throw new IOException("Unknown field in answerRange " + name);
    }
    reader.endObject();
    return answerRange;
  }
}
