/*
 * Names each stage of loading, expanding and saving a playlist, each with success, error and
 * cancelled outcomes, plus UNKNOWN.
 */
package com.miritix.rebeccamalope;

/**
 * The status of a playlist manager's last request. The names are stored in shared preferences and
 * sent in broadcasts, and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
