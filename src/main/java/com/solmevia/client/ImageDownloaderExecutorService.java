/*
 * Sizes a download thread pool from the active network. A caller passes a NetworkInfo to
 * adjustThreadCount, which resets the core size to between 1 and MAX_THREAD_COUNT. Because the
 * work queue is unbounded, the pool never grows past its core size, so that value is the number of
 * downloads running at once.
 */
package com.solmevia.client;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that runs the image downloads. Its size follows the network type: more threads on
 * a fast network, fewer on a slow mobile one.
 */
public class ImageDownloaderExecutorService extends ThreadPoolExecutor {
  private static final int DEFAULT_THREAD_COUNT = 3;
  /**
   * Caps the pool; the largest core size that adjustThreadCount sets is equal to it.
   */
  private static final int MAX_THREAD_COUNT = 4;

  public ImageDownloaderExecutorService() {
    // The queue is unbounded, so the core size is the number of threads that run downloads.
    super(DEFAULT_THREAD_COUNT, MAX_THREAD_COUNT, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
  }

  /**
   * Sets the number of download threads for the given network.
   */
  public void adjustThreadCount(NetworkInfo networkInfo) {
    // networkInfo must not be null. Lowering the core size does not stop running downloads;
    // ThreadPoolExecutor ends the extra threads as they next go idle.
    switch (networkInfo.getType()) {
      case ConnectivityManager.TYPE_WIFI:
      case ConnectivityManager.TYPE_WIMAX:
      case ConnectivityManager.TYPE_ETHERNET:
        setCorePoolSize(MAX_THREAD_COUNT);
        break;
      case ConnectivityManager.TYPE_MOBILE:
        // Mobile networks are graded by subtype: GPRS and EDGE get one thread, the listed 3G types
        // get two, and any other subtype gets the default of three.
        switch (networkInfo.getSubtype()) {
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_EDGE:
            setCorePoolSize(1);
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
            setCorePoolSize(2);
            break;
          default:
            setCorePoolSize(DEFAULT_THREAD_COUNT);
        }
        break;
      default:
        setCorePoolSize(DEFAULT_THREAD_COUNT);
    }
  }
}
