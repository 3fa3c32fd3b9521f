/*
 * Status codes that Backend passes to OnListener.onError: negative values mark client-side
 * failures, and positive values match HTTP statuses.
 */
package com.solmevia.client;

/**
 * Status codes reported to backend listeners.
 */

public class  Constants {
  /**
   * Backend reports this when the response cannot be parsed as the listener expects.
   */
  public static final int STATUS_CODE_PROTOCOL_ERROR = -1;
  public static final int STATUS_CODE_NETWORK_ERROR = -2;
  public static final int STATUS_CODE_NOT_FOUND = 404;
  /**
   * Backend reports this only when a failed request's body is exactly "Unauthorized"; other
   * failures report the network error.
   */
  public static final int STATUS_UNAUTHORIZED = 401;
}
