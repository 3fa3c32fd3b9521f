/*
 * Converts string lists to and from JSON array text with Gson's streaming reader and writer,
 * copies one stream into another, and closes streams while ignoring close failures.
 */
package com.solmevia.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Helpers for streams and for the JSON string arrays that the database stores.
 */
public class IoUtils {
  /**
   * Chunk size for copyStream; it bounds the memory used per copy, not the amount that can be
   * copied.
   */
  private static final int BUFFER_SIZE = 32 * 1024;

  /**
   * Writes a list of strings as a JSON array, e.g. ["a","b"].
   */
  public static String stringArrayToJson(ArrayList<String> strings) throws IOException {
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    writer.beginArray();
    for (String string : strings) {
      writer.value(string);
    }
    writer.endArray();
    // Closing completes the output; JsonWriter throws here if the array had been left open.
    writer.close();
    return stringWriter.toString();
  }

  /**
   * Reads a JSON array of strings written by stringArrayToJson.
   */
  public static ArrayList<String> jsonToStringArray(String json) throws IOException {
    // An empty array "[]" gives an empty list, and input that is not a JSON array makes beginArray
    // throw.
    ArrayList<String> strings = new ArrayList<String>();
    JsonReader reader = new JsonReader(new StringReader(json));
    reader.beginArray();
    while (reader.hasNext()) {
      strings.add(reader.nextString());
    }
    reader.endArray();
    reader.close();
    return strings;
  }

  /**
   * Copies everything from the input stream to the output stream. Neither is closed.
   */
  public static void copyStream(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int count;
    // read returns -1 only at the end of the stream, so the loop copies every chunk, writing just
    // the count bytes it received each time.
    while ((count = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, count);
    }
    outputStream.flush();
  }

  /**
   * Closes the stream, ignoring a null stream and any exception on close.
   */
  public static void closeSilently(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // Nothing can be done about a failed close.
    }
  }
}
