/*
 * Plain mutable holder of three strings, each null until assigned.
 */
package com.ralronia.anashed2;

/** Metadata read from a track's source. */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;
}
