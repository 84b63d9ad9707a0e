/*
 * Keeps one application Context in a static field and answers whether the active network is
 * connected.
 */
package com.ralronia.anashed2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected network, through the context AudioCacheService registers. */
public final class NetworkUtil {
  private static Context context;

  private NetworkUtil() {
  }

  static void setContext(Context c) {
    // The application context is kept, so the static field does not hold on to the passed service
    // or activity.
    context = c.getApplicationContext();
  }

  /** False until a context is registered. */
  public static boolean isNetworkAllowed() {
    if (context == null) return false;
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
