/*
 * Load, expand and save states of a playlist manager, passed by name and parsed back with valueOf.
 */
package com.braralio.radio;

/**
 * What a playlist manager last did with its playlist, kept in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
