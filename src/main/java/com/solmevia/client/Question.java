/*
 * Models one survey question as a mutable record that round-trips through JSON. readFromJson
 * accepts both the server's form and the stored form, and writeToJson emits the stored form, which
 * includes the answer, the local image path and the survey fields set later through setters.
 * shouldSkipDueToPrecondition ties a question to others by looking up each precondition's question
 * in the Database and comparing that question's stored answer.
 */
package com.solmevia.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A survey question. It holds what the server sends (id, text, choices, the range of a range
 * question, an image URL and the preconditions) and what the client adds (the answer, the local
 * copy of the image and the fields of the survey it belongs to).
 */
public class Question {
  private String mId;
  private String mText;
  private ArrayList<String> mChoices = new ArrayList<String>();
  // Set only for a range question.
  private AnswerRange mAnswerRange;
  // URL of the question's image, null if it has none.
  private String mImage;
  /**
   * An empty list means the question is never skipped.
   */
  private ArrayList<Precondition> mPreconditions = new ArrayList<Precondition>();

  private Answer mAnswer;
  // Path of the downloaded image, null until it is stored.
  private String mLocalImage;
  private String mSurveyId;
  private String mSurveyName;
  /**
   * surveyLength and serialNumber stay 0 until setSurveyFields runs, and they are written as 0 in
   * that case.
   */
  private int mSurveyLength;
  private int mSerialNumber;

  public String getId() {
    return mId;
  }

  public String getText() {
    return mText;
  }

  public ArrayList<String> getChoices() {
    return mChoices;
  }

  public AnswerRange getAnswerRange() {
    return mAnswerRange;
  }

  public String getImage() {
    return mImage;
  }

  public String getLocalImage() {
    return mLocalImage;
  }

  public void setLocalImage(String localImage) {
    mLocalImage = localImage;
  }

  public Answer getAnswer() {
    return mAnswer;
  }

  public void setAnswer(Answer answer) {
    mAnswer = answer;
  }

  public String getSurveyName() {
    return mSurveyName;
  }

  public int getSurveyLength() {
    return mSurveyLength;
  }

  public int getSerialNumber() {
    return mSerialNumber;
  }

  /**
   * Sets the fields that writeToJson stores alongside the question; the survey id is kept only for
   * that.
   */
  public void setSurveyFields(String surveyId, String surveyName, int surveyLength,
      int serialNumber) {
    mSurveyId = surveyId;
    mSurveyName = surveyName;
    mSurveyLength = surveyLength;
    mSerialNumber = serialNumber;
  }

  /**
   * A question is skipped when any of its preconditions is not met. A precondition is met when
   * the question it names is stored and answered, and the answer matches each part of the
   * precondition that is set: the index, the text and the range.
   */
  public boolean shouldSkipDueToPrecondition(Database database) throws IOException {
    for (Precondition precondition : mPreconditions) {
      // The required question must already be stored with its answer; a question that is not found
      // and one that is unanswered both count as unmet.
      Question required = database.getQuestion(precondition.mQuestion);
      Answer answer = required == null ? null : required.getAnswer();
      if (answer == null) {
        return true;
      }
      // -1 marks an index that the precondition does not test.
      if (precondition.mAnswerIndex != -1 && precondition.mAnswerIndex != answer.mAnswerIndex) {
        return true;
      }
      if (precondition.mAnswerText != null
          && !precondition.mAnswerText.equals(answer.mAnswerText)) {
        return true;
      }
      // When both bounds are 0 the range is not tested, so [0,0] cannot be required. Both bounds
      // are inclusive: with bounds 2 and 6, a stored value of 5 passes, while with bounds 6 and 9
      // it fails because 5 < 6.
      if ((precondition.mAnswerRangeLow != 0 || precondition.mAnswerRangeHigh != 0)
          && (answer.mAnswerRangeValue < precondition.mAnswerRangeLow
              || answer.mAnswerRangeValue > precondition.mAnswerRangeHigh)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the question with everything the client added. Null fields are left out.
   */
  public void writeToJson(JsonWriter writer) throws IOException {
    writer.beginObject();
    // id, choices, preconditions, surveyLength and serialNumber are always written, and the two
    // lists are written even when empty. The other fields appear only when set, which readFromJson
    // accepts because it requires no name.
    writer.name("id").value(mId);
    if (mText != null)
      writer.name("text").value(mText);
    writer.name("choices").beginArray();
    for (String choice : mChoices) {
      writer.value(choice);
    }
    writer.endArray();
    if (mAnswerRange != null) {
      writer.name("answerRange");
      mAnswerRange.writeToJson(writer);
    }
    if (mImage != null)
      writer.name("image").value(mImage);
    writer.name("preconditions").beginArray();
    for (Precondition precondition : mPreconditions) {
      precondition.writeToJson(writer);
    }
    writer.endArray();
    if (mAnswer != null) {
      writer.name("answer");
      // The question id is passed to the answer so that the answer's JSON names the question it
      // answers.
      mAnswer.writeToJson(writer, mId);
    }
    if (mLocalImage != null)
      writer.name("localImage").value(mLocalImage);
    if (mSurveyId != null)
      writer.name("surveyId").value(mSurveyId);
    if (mSurveyName != null)
      writer.name("surveyName").value(mSurveyName);
    writer.name("surveyLength").value(mSurveyLength);
    writer.name("serialNumber").value(mSerialNumber);
    writer.endObject();
  }

  /**
   * Reads a question as the server sends it or as writeToJson wrote it. Any other name throws.
   */
  public static Question readFromJson(JsonReader reader) throws IOException {
    Question question = new Question();
    reader.beginObject();
    // Names may come in any order. If a name appears twice, the last value wins for scalar fields,
    // but choices and preconditions are appended to.
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("id")) {
        question.mId = reader.nextString();
      } else if (name.equals("text")) {
        question.mText = reader.nextString();
      } else if (name.equals("choices")) {
        reader.beginArray();
        while (reader.hasNext()) {
          question.mChoices.add(reader.nextString());
        }
        reader.endArray();
      } else if (name.equals("answerRange")) {
        question.mAnswerRange = AnswerRange.readFromJson(reader);
      } else if (name.equals("image")) {
        question.mImage = reader.nextString();
      } else if (name.equals("preconditions")) {
        reader.beginArray();
        while (reader.hasNext()) {
          question.mPreconditions.add(Precondition.readFromJson(reader));
        }
        reader.endArray();
      } else if (name.equals("answer")) {
        question.mAnswer = Answer.readFromJson(reader);
      } else if (name.equals("localImage")) {
        question.mLocalImage = reader.nextString();
      } else if (name.equals("surveyId")) {
        question.mSurveyId = reader.nextString();
      } else if (name.equals("surveyName")) {
        question.mSurveyName = reader.nextString();
      } else if (name.equals("surveyLength")) {
        question.mSurveyLength = reader.nextInt();
      } else if (name.equals("serialNumber")) {
        question.mSerialNumber = reader.nextInt();
      } else {
        // Any name not listed fails the whole read instead of being skipped.
        throw new IOException("Unknown field in question " + name);
      }
    }
    reader.endObject();
    return question;
  }
}
