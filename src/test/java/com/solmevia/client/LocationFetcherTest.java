/*
 * Checks LocationFetcher with Robolectric's shadow LocationManager. With no provider it yields
 * null at once, and a GPS fix is passed on and ends the updates. With no fix, the last known
 * location arrives after a timeout, by which time the fetcher's Timer is cancelled.
 */
package com.solmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {
  private final Context mContext = RuntimeEnvironment.getApplication();
  private final LocationManager mLocationManager =
      (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
  private final List<Location> mResults = new CopyOnWriteArrayList<Location>();

  /**
   * Starts a fetch whose callback appends to mResults, and returns the fetcher so a test can read
   * its private state.
   */
  private LocationFetcher fetch() {
    LocationFetcher fetcher = new LocationFetcher();
    fetcher.getLocation(mContext, new LocationFetcher.LocationResult() {
      @Override
      public void gotLocation(Location location) {
        mResults.add(location);
      }
    });
    return fetcher;
  }

  @Test
  public void reportsNullAtOnceWithNoProvider() {
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    fetch();
    // There is no idling here: with both providers off, the callback must already have run before
    // getLocation returned.
    assertEquals(1, mResults.size());
    assertNull(mResults.get(0));
  }

  @Test
  public void reportsTheGpsFix() throws Exception {
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    fetch();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.2);
    fix.setLongitude(16.37);
    shadowOf(mLocationManager).simulateLocation(fix);
    TestLooper.idleUntil(() -> !mResults.isEmpty());
    assertEquals(1, mResults.size());
    assertEquals(48.2, mResults.get(0).getLatitude(), 1e-9);
    assertEquals(16.37, mResults.get(0).getLongitude(), 1e-9);
    // No GPS request is left registered after the fix is reported.
    assertTrue(shadowOf(mLocationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void fallsBackToTheLastKnownFixAfterTheTimeoutAndEndsItsTimer() throws Exception {
    shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location last = new Location(LocationManager.GPS_PROVIDER);
    last.setLatitude(47.5);
    // No fix is simulated, so only the timeout path can report this stored location.
    shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
    LocationFetcher fetcher = fetch();
    TestLooper.idleUntil(() -> !mResults.isEmpty());
    assertEquals(47.5, mResults.get(0).getLatitude(), 1e-9);
    // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching fail
    // means the fetcher left the timer running.
    Timer timer = ReflectionHelpers.getField(fetcher, "mTimer");
    try {
      timer.schedule(new TimerTask() {
        public void run() {}
      }, 0);
      fail("the timer is still running");
    } catch (IllegalStateException expected) {
    }
  }
}
