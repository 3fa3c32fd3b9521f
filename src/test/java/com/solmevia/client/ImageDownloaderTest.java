/*
 * Drives ImageDownloader against a LocalServer. Each listener call is recorded as a "requestId
 * filePath" or "requestId failed" string, and the test waits on TestLooper until the expected
 * count arrives. It also checks that connectivity broadcasts reach the downloader's pool and
 * change its core size.
 */
package com.solmevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
  /**
   * A concurrent list, because idleUntil reads it while listener calls add to it.
   */
  private final List<String> mResults = new CopyOnWriteArrayList<String>();
  private final Context mContext = RuntimeEnvironment.getApplication();
  private LocalServer mServer;
  private ImageDownloader mDownloader;

  @Before
  public void setUp() throws Exception {
    mServer = new LocalServer();
    mDownloader = new ImageDownloader(mContext, new ImageDownloader.Listener() {
      public void onImageDownloadSuccess(long requestId, String url, String filePath) {
        mResults.add(requestId + " " + filePath);
      }

      public void onImageDownloadFailed(long requestId, String url) {
        mResults.add(requestId + " failed");
      }
    });
  }

  @After
  public void tearDown() {
    mServer.stop();
  }

  @Test
  public void downloadsToTheCacheReportsFailuresAndDeletes() throws Exception {
    // Arbitrary bytes that the download must copy exactly.
    byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    mServer.respond("/q1.png", 200, image);

    mDownloader.downloadImage(7, mServer.url("/q1.png"));
    TestLooper.idleUntil(() -> mResults.size() == 1);
    // Dropping the two characters "7 " (request id and space) leaves the file path.
    File file = new File(mResults.get(0).substring(2));
    assertEquals("7 " + file.getPath(), mResults.get(0));
    // The file lands directly in the app's cache directory.
    assertEquals(mContext.getCacheDir(), file.getParentFile());
    assertArrayEquals(image, Files.readAllBytes(file.toPath()));

    // No response is set for this path, so LocalServer answers 404 and the listener reports a
    // failure.
    mDownloader.downloadImage(8, mServer.url("/missing.png"));
    TestLooper.idleUntil(() -> mResults.size() == 2);
    assertEquals("8 failed", mResults.get(1));

    mDownloader.deleteCachedFile(file.getPath());
    // Deletion completes asynchronously, so the test waits for the file to disappear.
    TestLooper.idleUntil(() -> !file.exists());
  }

  @Test
  public void connectivityBroadcastsSetTheDownloadThreadCount() throws Exception {
    // Reads the private pool field by reflection so the test can watch its core size.
    ThreadPoolExecutor pool = ReflectionHelpers.getField(mDownloader, "mService");
    ConnectivityManager connectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    // The downloader recomputes the pool size on each connectivity broadcast it receives.
    mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Wi-Fi gives MAX_THREAD_COUNT, which is 4.
    TestLooper.idleUntil(() -> pool.getCorePoolSize() == 4);

    shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
        TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
    mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Mobile EDGE gives a single thread.
    TestLooper.idleUntil(() -> pool.getCorePoolSize() == 1);
  }
}
