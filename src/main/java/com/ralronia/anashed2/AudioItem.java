/*
 * Holds one playlist track as four public, mutable, unchecked strings; path is the key that
 * AudioService passes to the audio cache to find a download.
 */
package com.ralronia.anashed2;

/** One track of a playlist: its title, where it is played from, and what the expander fills. */
public class AudioItem {
  public String title;
  public String path;
  public String description;
  public String trackType;

  public AudioItem(String title, String path, String description, String trackType) {
    this.title = title;
    this.path = path;
    this.description = description;
    this.trackType = trackType;
  }
}
