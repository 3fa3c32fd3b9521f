/*
 * Drains the Robolectric main looper every 10 ms until the condition holds or 20 seconds pass,
 * then asserts the condition so that a timeout fails the calling test.
 */
package com.solmevia.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as an app's main thread would, until a condition holds. */
class TestLooper {
  static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue("timed out waiting", condition.getAsBoolean());
  }
}
