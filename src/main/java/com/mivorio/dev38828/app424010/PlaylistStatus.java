/*
 * Loading, expanding and saving each have in-progress, result and error values; renaming a
 * constant breaks names already stored.
 */
package com.mivorio.dev38828.app424010;

/**
 * Status of the playlist manager; the names are stored in preferences and broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
