/*
 * Immutable pair from Fetcher; contentType may be null when no type was sent or none could be
 * guessed.
 */
package com.ralronia.anashed2;

/** What a Fetcher found at a track's source: the final URL after redirects and its content type. */
public class LoadResult {
  public final String url;
  public final String contentType;

  public LoadResult(String url, String contentType) {
    this.url = url;
    this.contentType = contentType;
  }
}
