package com.ixlerel.dev14133.app171910;

/**
 * The last status of a playlist manager, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, EXPANDED, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
