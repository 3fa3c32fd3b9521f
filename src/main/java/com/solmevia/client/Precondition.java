package com.solmevia.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A condition on the answer to another question, identified by id and serial number.
 */
public class Precondition {
	/**
	 * Id of the question for which an answer is required
	 */
	public String mQuestion;
	
	/**
	 * Serial Number of the question for which an answer is required
	 */
	public String questionSerialNumber;
	
	/**
	 * Set if it is the index of the option selected
	 */
	public int mAnswerIndex = -1;
	
	/**
	 * Set if it is the option selected
	 */
	public String mAnswerText;
	
	/**
	 * Set if it is the lower limit for the number of answers in case of sliders and multi options
	 */
	public float mAnswerRangeLow;
	
	/**
	 * Set if it is the Higher limit for the number of answers in case of sliders and multi options
	 */
	public float mAnswerRangeHigh;
	
	Precondition() {
	}
	
	public void writeToJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("question").value(mQuestion);
		writer.name("questionSerialNumber").value(questionSerialNumber);
		// Always written, with -1 when no index is set.
		writer.name("answerIndex").value(mAnswerIndex);
		writer.name("answerText").value(mAnswerText);
		// Both range bounds are always written, defaulting to 0 when unset.
		writer.name("answerRangeLow").value(mAnswerRangeLow);
		writer.name("answerRangeHigh").value(mAnswerRangeHigh);
		writer.endObject();
	}

	public static Precondition readFromJson(JsonReader reader) throws IOException {
		Precondition item = new Precondition();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (reader.peek() == JsonToken.NULL) {
				// writeToJson writes an unset field as null, which leaves it at its default here.
				reader.nextNull();
			} else if (name.equals("question")) {
				item.mQuestion = reader.nextString();
			} else if (name.equals("questionSerialNumber")) {
				item.questionSerialNumber = reader.nextString();
			} else if (name.equals("answerIndex")) {
				item.mAnswerIndex = reader.nextInt();
			} else if (name.equals("answerText")) {
				item.mAnswerText = reader.nextString();
			} else if (name.equals("answerRangeLow")) {
				item.mAnswerRangeLow = (float)reader.nextDouble();
			} else if (name.equals("answerRangeHigh")) {
				item.mAnswerRangeHigh = (float)reader.nextDouble();
			} else {
				// Any unrecognised name fails the whole read instead of being skipped, so the
				// names here must match those in writeToJson.
				throw new IOException("Unknown field in precondition " + name);
			}
		}
		reader.endObject();
		return item;
	}
}
