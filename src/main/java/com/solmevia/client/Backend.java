package com.solmevia.client;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.StringEntity;

/**
 * Client-side handler for communicating to the backend server.  This is used for communicating
 * with the backend at the highest level.  Use this to request new questions or to send answers
 * to the server.
 */
public class Backend {
  /** Tag for logging */
  private static final String TAG = Backend.class.getName();

  /**
   * Listener to listen to server responses.
   */
  public interface OnListener {
    /**
     * Called during onSuccess().  Use this to parse the input JSON.
     */
    void parseJson(JsonReader reader) throws IOException;

    /**
     * Invoked on both connection and protocol error.
     */
    void onError(int statusCode);
  }

  /** Root URL of the backend */
  public static final String URL_ROOT = "https://survey-backend.example";

  /** Static URL Prefixes */
  private static final String URL_PREFIX_PROD = "https://survey-backend.example/api";

  /** System property that replaces URL_PREFIX_PROD, e.g. http://127.0.0.1:8089/api */
  public static final String URL_PREFIX_PROPERTY = "solmevia.url";

  /** Static URL Suffixes */
  private static final String URL_SUFFIX_CLIENT = "client=android";

  // Partial URLs
  private static final String URL_USER = "/user";
  /**
   * Placeholders are positional. Both templates already contain '?', so getFullUrl joins the
   * client suffix with '&'.
   */
  private static final String URL_QUESTIONS = "/questions?userId=%1$s&count=%2$d";
  /**
   * %f prints six decimals, e.g. 12.5 becomes 12.500000.
   */
  private static final String URL_ANSWERS = "/answers?userId=%1$s&lat=%2$f&lng=%3$f";

  /** The timeout for the http connection. */
  private static final int HTTP_TIMEOUT_MS = 300000;

  // Request content type
  private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";

  /**
   * Constructor for Backend
   */
  public Backend(Context context) {
    mContext = context;
    // Create async HTTP client
    mHttpClient = new AsyncHttpClient();
    // 300000 ms is five minutes.
    mHttpClient.setTimeout(HTTP_TIMEOUT_MS);
    // The system property solmevia.url, where set, replaces the production prefix, and every path
    // is appended to it.
    mUrlPrefix = System.getProperty(URL_PREFIX_PROPERTY, URL_PREFIX_PROD);
  }

  /**
   * Authenticate the user; the response is delivered to the listener.
   */
  public void authenticateUser(String deviceId, int os, String osVersion, String email,
      String appId, OnListener listener) {
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    try {
      writer.beginObject();
      writer.name("deviceId").value(deviceId);
      writer.name("os").value(os);
      writer.name("osVersion").value(osVersion);
      // A null email leaves the key out instead of writing a JSON null.
      if (email != null)
        writer.name("email").value(email);
      writer.name("packageName").value(appId);
      writer.endObject();
      writer.close();
    } catch (IOException e) {
      // A write failure is only printed, and whatever was buffered is still posted.
      e.printStackTrace();
    }
    String body = stringWriter.toString();
    postUrl(URL_USER, body, listener);
  }

  /**
   * Get questions for user
   *
   * @param userId User ID.
   * @param count Number of questions to fetch.
   * @param listener Listener to listen for response.
   */
  public void getQuestions(String userId, int count, OnListener listener) {
    getUrl(String.format(URL_QUESTIONS, userId, count), listener);
  }

  /**
   * Sends a group of answers to the server.
   *
   * @param userId User ID to send the answer for.
   * @param latitude The latitude of the location that the answer was sent from.
   * @param longitude The longitude of the location that the answer was sent from.
   * @param answersJson Answers JSON.
   * @param listener Listener
   */
  public void sendAnswers(String userId, double latitude, double longitude, String answersJson,
      OnListener listener) {
    // Coordinates are narrowed to float before formatting, which keeps about seven significant
    // digits.
    postUrl(String.format(Locale.US, URL_ANSWERS, userId, (float) latitude, (float) longitude),
        answersJson, listener);
  }

  /** HTTP client */
  private AsyncHttpClient mHttpClient;

  /** The backend URL prefix. */
  private String mUrlPrefix;

  /** Context for the server client. */
  private Context mContext;

  /**
   * Prepend the URL prefix and append the URL suffix to the URL.
   */
  private String getFullUrl(String url) {
    // The '?' test runs on the full URL. Example: /user ends as /user?client=android, while a
    // questions path ends in &count=5&client=android.
    url = mUrlPrefix + url;
    // Add suffix
    if (url.indexOf('?') > 0) {
      url += "&" + URL_SUFFIX_CLIENT;
    } else {
      url += "?" + URL_SUFFIX_CLIENT;
    }
    return url;
  }

  /**
   * Returns the Async http response handler for POST and GET request after the client gets response
   * from the remote.
   */
  private AsyncHttpResponseHandler getAsyncHttpResponseHandler(final OnListener listener) {
    return new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String response) {
        // With no listener the response is dropped unparsed.
        if (listener == null) {
          return;
        }

        try {
          // A null body is parsed as an empty document, so the listener still decides how to react
          // to it.
          if (response == null) {
            response = "";
          }
          JsonReader reader = new JsonReader(new StringReader(response));
          listener.parseJson(reader);
        } catch (IOException e) {
          Log.e(TAG, "Exception", e);
          listener.onError(Constants.STATUS_CODE_PROTOCOL_ERROR);
        } catch (IllegalStateException e) {
          Log.e(TAG, "Exception", e);
          listener.onError(Constants.STATUS_CODE_PROTOCOL_ERROR);
        }
      }

      @Override
      public void onFailure(Throwable error, String content) {
        if (listener != null) {
          int statusCode = Constants.STATUS_CODE_NETWORK_ERROR;

          // Only a body of exactly Unauthorized becomes 401. Every other failure, whatever its
          // HTTP status, is reported as a network error.
          if(content != null && content.equals("Unauthorized")){
              statusCode = Constants.STATUS_UNAUTHORIZED;
              Log.e(TAG, "Survey Authentication onFailure " + content);
          }

          listener.onError(statusCode);
        }
      }
    };
  }

  /**
   * Sends an HTTP GET request to the given URL.
   *
   * @param url Url to execute.
   * @param listener Listener to listen for response.
   */
  private void getUrl(String url, final OnListener listener) {
    mHttpClient.get(mContext, getFullUrl(url), getAsyncHttpResponseHandler(listener));
  }

  /**
   * Sends an HTTP POST request to the given URL.
   *
   * @param url Url to execute.
   * @param body Body of the post request.
   * @param listener Listener to listen for response.
   */
  private void postUrl(String url, String body, OnListener listener) {
    try {
      // Without a body the request goes out with neither entity nor content type.
      mHttpClient.post(mContext, getFullUrl(url), body == null ? null :
          new StringEntity(body, "UTF-8"),
          body == null ? null : CONTENT_TYPE_JSON,
          getAsyncHttpResponseHandler(listener));
    } catch (UnsupportedEncodingException e) {
      // On this path the listener is never called.
      Log.e(TAG, "Exception", e);
    }
  }
}
