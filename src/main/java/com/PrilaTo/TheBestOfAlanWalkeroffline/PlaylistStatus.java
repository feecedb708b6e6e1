package com.PrilaTo.TheBestOfAlanWalkeroffline;

/**
 * The states of the playlist manager, stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    /**
     * Statuses are stored by name, so renaming a constant changes which stored values match it.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
