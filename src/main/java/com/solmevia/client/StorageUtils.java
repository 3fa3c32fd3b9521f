/*
 * Resolves the app's cache directory from the Context, creating the directory tree when it does
 * not exist yet.
 */
package com.solmevia.client;

import android.content.Context;

import java.io.File;

/**
 * Locates the directories that the library stores files in.
 */
public class StorageUtils {
  /**
   * Returns the app's cache directory, where downloaded images are saved. It is created if
   * missing.
   */
  public static File getCacheDirectory(Context context) {
    File cacheDir = context.getCacheDir();
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    return cacheDir;
  }
}
