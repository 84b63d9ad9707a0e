/*
 * Resolves a track source to a LoadResult and reports through a FetchListener, calling onResult or
 * onError once per fetch. Each HTTP connection is closed before the next request.
 */
package com.ralronia.anashed2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds what a track's source is: a local file or android.resource source answers at once, an
 * http(s) URL is requested, following redirects, for its final URL and content type. Runs on the
 * calling thread.
 */
public class Fetcher {
  /** The source could not be reached. */
  public static final int ERROR_IO = -1;
  /** The server answered with an error status. */
  public static final int ERROR_HTTP = -3;

  private static final int MAX_REDIRECTS = 5;

  public interface FetchListener {
    void onResult(LoadResult result);

    void onError(String url, int code);
  }

  public void fetch(String url, FetchListener listener) {
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      listener.onResult(new LoadResult(url, URLConnection.guessContentTypeFromName(url)));
      return;
    }
    String location = url;
    try {
      // i runs from 0 to MAX_REDIRECTS inclusive, so a chain of five redirects still resolves, and
      // a sixth ends in ERROR_HTTP after the loop.
      for (int i = 0; i <= MAX_REDIRECTS; i++) {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        // Redirects are followed here, so that one from http to https (or back) is followed too.
        connection.setInstanceFollowRedirects(false);
        try {
          int code = connection.getResponseCode();
          String next = connection.getHeaderField("Location");
          if (code >= 300 && code < 400 && next != null) {
            // A relative Location is resolved against the URL just requested, so a path-only value
            // keeps that URL's host.
            location = new URL(new URL(location), next).toString();
            continue;
          }
          if (code >= 400) {
            listener.onError(location, ERROR_HTTP);
            return;
          }
          listener.onResult(new LoadResult(location, connection.getContentType()));
          return;
        } finally {
          connection.disconnect();
        }
      }
      listener.onError(location, ERROR_HTTP);
    } catch (IOException e) {
      // A malformed redirect target also lands here; the error names the last URL tried.
      listener.onError(location, ERROR_IO);
    }
  }
}
