package com.solmevia.client;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

/**
 * ImageDownloader class can be used to download images in the background.
 */
public class ImageDownloader {
  /**
   * Listener interface to get notified of when the image download is done.
   */
  public interface Listener {
    /**
     * Called back when the image download is finished.
     *
     * @param requestId The request id of the finished download request given when
     *     {@link ImageDownloader#downloadImage(long, String)} was called.
     * @param url URL of the downloaded image
     * @param filePath Local file path of the downloaded image.
     */
    void onImageDownloadSuccess(long requestId, String url, String filePath);

    /**
     * Called back when the image download failed.
     *
     * @param requestId The request id of the finished download request given when
     *     {@link ImageDownloader#downloadImage(long, String)} was called.
     * @param url URL of the downloaded image
     */
    void onImageDownloadFailed(long requestId, String url);
  }

  // Values of the airplane mode setting
  private static final int AIRPLANE_MODE_ON = 1;
  /**
   * Settings stores airplane mode as an int, and any value other than 0 is treated as on.
   */
  private static final int AIRPLANE_MODE_OFF = 0;

  /**
   * Supporting class for passing params to the download requests.
   */
  private static class RequestDownloadParams {
    public RequestDownloadParams(long requestId, String url) {
      mRequestId = requestId;
      mUrl = url;
    }
    public RequestDownloadParams(long requestId, String url, String filepath) {
      mRequestId = requestId;
      mUrl = url;
      mFilepath = filepath;
    }
    public long mRequestId;
    public String mUrl;
    public String mFilepath;
  }

  /**
   * Handler to the handler thread to which we talk to post download requests, etc.
   */
  private class DispatcherThreadHandler extends Handler {
    /**
     * Runs on the dispatcher thread. mUrlsToDownload and mUrlsFailed are read and written only
     * from messages handled here, so they need no locking.
     */
    public DispatcherThreadHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case REQUEST_DOWNLOAD:
          performDownload((RequestDownloadParams)message.obj);
          break;
        case REQUEST_DOWNLOAD_DONE:
          performDownloadDone((RequestDownloadParams)message.obj);
          break;
        case REQUEST_AIRPLANE_MODE_CHANGE:
          performAirplaneModeChange(message.arg1 == AIRPLANE_MODE_ON);
          break;
        case REQUEST_NETWORK_STATE_CHANGE:
          performNetworkStateChange((NetworkInfo)message.obj);
          break;
        case REQUEST_DELETE_CACHED_FILE:
          performCachedFileDelete((String)message.obj);
          break;
        default:
          // An unknown message code throws out of the dispatcher thread.
          throw new AssertionError("Unknown handler message received: " + message.what);
      }
    }
  }

  /**
   * Handler to this current (UI) thread to which we talk to notify the listener.
   */
  private class MainThreadHandler extends Handler {
    /**
     * Created without a Looper, so it binds to the thread that constructs ImageDownloader. That
     * thread must have a Looper, and listener callbacks run on it.
     */
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case REQUEST_DOWNLOAD_DONE:
          RequestDownloadParams params = (RequestDownloadParams)message.obj;
          // A null file path is how a failed download is signalled.
          if (params.mFilepath != null) {
            mListener.onImageDownloadSuccess(params.mRequestId, params.mUrl, params.mFilepath);
          } else {
            mListener.onImageDownloadFailed(params.mRequestId, params.mUrl);
          }
          break;
        default:
          throw new AssertionError("Unknown handler message received: " + message.what);
      }
    }
  }

  private static final int REQUEST_DOWNLOAD = 1;
  private static final int REQUEST_DOWNLOAD_DONE = 2;
  private static final int REQUEST_NETWORK_STATE_CHANGE = 3;
  private static final int REQUEST_AIRPLANE_MODE_CHANGE = 4;
  private static final int REQUEST_DELETE_CACHED_FILE = 5;

  private ImageDownloaderExecutorService mService;
  private DispatcherThreadHandler mDispatcherHandler;
  private Listener mListener;
  private MainThreadHandler mMainThreadHandler;
  private File mCacheDir;
  /**
   * Both maps are keyed by URL and hold the request id. A second request for the same URL replaces
   * the first id.
   */
  private HashMap<String, Long> mUrlsToDownload = new HashMap<String, Long>();
  private HashMap<String, Long> mUrlsFailed = new HashMap<String, Long>();

  /** Flag that is set when the phone's airplane mode is turned on. */
  private boolean mIsAirplaneMode;

  private DispatcherThread mDispatcherThread;

  private Context mApplicationContext;
  private BroadcastReceiver mReceiver;

  /**
   * Custom handler thread that will receive commands from the main thread.
   */
  private static class DispatcherThread extends HandlerThread {
    DispatcherThread() {
      // Background priority keeps dispatching from competing with the UI thread.
      super("SurveyCollageDispatcherThread", Process.THREAD_PRIORITY_BACKGROUND);
    }
  }

  /**
   * ImageDownloader constructor to create the object.
   */
  public ImageDownloader(Context context, Listener listener) {
    mListener = listener;
    mService = new ImageDownloaderExecutorService();

    // Construct and start our dispatcher thread.
    mDispatcherThread = new DispatcherThread();
    // The thread must be started before getLooper, which waits until its Looper exists.
    mDispatcherThread.start();

    mDispatcherHandler = new DispatcherThreadHandler(mDispatcherThread.getLooper());
    mMainThreadHandler = new MainThreadHandler();

    ContentResolver contentResolver = context.getContentResolver();
    // Read once here. Later changes arrive only through REQUEST_AIRPLANE_MODE_CHANGE messages.
    mIsAirplaneMode = Settings.System.getInt(
        contentResolver, Settings.System.AIRPLANE_MODE_ON, AIRPLANE_MODE_OFF) != AIRPLANE_MODE_OFF;

    mCacheDir = StorageUtils.getCacheDirectory(context);

    // Passes the system's connectivity and airplane mode changes on to the dispatcher thread.
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    mApplicationContext = context.getApplicationContext();
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
          int state = intent.getBooleanExtra("state", false) ? AIRPLANE_MODE_ON : AIRPLANE_MODE_OFF;
          mDispatcherHandler.sendMessage(
              mDispatcherHandler.obtainMessage(REQUEST_AIRPLANE_MODE_CHANGE, state, 0));
        } else {
          ConnectivityManager connectivityManager =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          mDispatcherHandler.sendMessage(mDispatcherHandler.obtainMessage(
              REQUEST_NETWORK_STATE_CHANGE, connectivityManager.getActiveNetworkInfo()));
        }
      }
    };
    mApplicationContext.registerReceiver(mReceiver, filter);
  }

  /**
   * Stops the dispatcher thread and the download threads. Requests made after this are dropped.
   */
  public void close() {
    mApplicationContext.unregisterReceiver(mReceiver);
    // Runs on the dispatcher after the messages already queued, so no download reaches a stopped
    // executor.
    mDispatcherHandler.post(new Runnable() {
      @Override
      public void run() {
        mService.shutdownNow();
        mDispatcherThread.quit();
      }
    });
  }

  /**
   * Downloads an image in the background and reports the file path of where the image was saved
   * to the listener.
   *
   * @param requestId A number identifying this request, this id will be returned back to caller
   *     in the callback when download is completed.
   * @param url URL of the image download.
   */
  public void downloadImage(long requestId, String url) {
    // Returns at once. The request is queued to the dispatcher thread, and the result comes back
    // through the listener.
    mDispatcherHandler.sendMessage(mDispatcherHandler.obtainMessage(REQUEST_DOWNLOAD,
        new RequestDownloadParams(requestId, url)));
  }

  /**
   * Deletes a downloaded file from the cache.
   *
   * @param filepath Path of the downloaded file to delete.
   */
  public void deleteCachedFile(String filepath) {
    // Queued like downloads, so the delete runs after every message already sent to the
    // dispatcher.
    mDispatcherHandler.sendMessage(mDispatcherHandler.obtainMessage(REQUEST_DELETE_CACHED_FILE,
        filepath));
  }

  /**
   * Performs the download in a background thread and calls a callback when the download is done.
   * This method is called on the background dispatcher thread.
   */
  private void performDownload(final RequestDownloadParams params) {
    // Acknowledge the request.
    mUrlsToDownload.put(params.mUrl, params.mRequestId);
    // The transfer runs on an executor thread. Its result is posted back to the dispatcher rather
    // than touching the maps from here.
    mService.execute(new Runnable() {
      @Override
      public void run() {
        String filepath = null;
        HttpURLConnection urlConnection = null;
        try {
          URL url = new URL(params.mUrl);
          urlConnection = (HttpURLConnection)url.openConnection();
          BufferedInputStream inputStream =
              new BufferedInputStream(urlConnection.getInputStream(), 32 * 1024);  // 32k buffer
          try {
            // A random UUID name keeps concurrent downloads, even of the same URL, from writing
            // the same file.
            File imageFile = new File(mCacheDir, UUID.randomUUID().toString());
            OutputStream outputStream = new FileOutputStream(imageFile);
            try {
              IoUtils.copyStream(inputStream, outputStream);
              // Set only after the whole stream is copied. If the copy throws, filepath stays null
              // and the request is reported as failed.
              filepath = imageFile.getAbsolutePath();
            } finally {
              IoUtils.closeSilently(outputStream);
              if (filepath == null) {
                // A partly written file is not kept.
                imageFile.delete();
              }
            }
          } finally {
            IoUtils.closeSilently(inputStream);
          }
        } catch (MalformedURLException e) {
          // Takes care of both incorrectly formatted urls and unknown schemes.
        } catch (IOException e) {
          // Exception happened during connection or while writing image to file.
        } finally {
          if (urlConnection != null) {
            urlConnection.disconnect();
          }
        }

        // Reached after success or any IOException; filepath is null in the failure case.
        mDispatcherHandler.sendMessage(mDispatcherHandler.obtainMessage(REQUEST_DOWNLOAD_DONE,
            new RequestDownloadParams(params.mRequestId, params.mUrl, filepath)));
      }
    });
  }

  /**
   * Performs the download done command, this is executed in the dispatcher thread.
   */
  private void performDownloadDone(RequestDownloadParams params) {
    // The URL leaves the in-flight map before the listener is told, both steps here on the
    // dispatcher thread.
    mUrlsToDownload.remove(params.mUrl);
    if (params.mFilepath == null) {
      // Add this to the list of failed urls.
      mUrlsFailed.put(params.mUrl, params.mRequestId);
    }

    // Notify the listener 
    mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(REQUEST_DOWNLOAD_DONE, params));
  }

  /**
   * Records the new airplane mode state. Called on the dispatcher thread.
   *
   * @param isAirplaneMode True when airplane mode is turned on and false otherwise.
   */
  private void performAirplaneModeChange(boolean isAirplaneMode) {
    mIsAirplaneMode = isAirplaneMode;
  }

  /**
   * Adjusts the number of threads in the thread pool executor according to the new network state.
   */
  private void performNetworkStateChange(NetworkInfo networkInfo) {
    // No network, or one that is not connecting, leaves the thread count unchanged.
    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
      return;
    }
    mService.adjustThreadCount(networkInfo);
  }

  /**
   * Delete a file from the cache
   * @param filepath path of the file to delete
   */
  private void performCachedFileDelete(String filepath) {
    // The result of delete is ignored, so a missing file is not an error.
    new File(filepath).delete();
  }

}
