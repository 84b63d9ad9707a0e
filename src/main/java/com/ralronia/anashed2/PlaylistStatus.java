/*
 * Groups states by phase (loading, expanding and saving), each with a running state and its
 * outcomes.
 */
package com.ralronia.anashed2;

/** Status of PlaylistManager's last request, stored by name in its SharedPreferences. */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
