/*
 * Where a playlist manager stands with its playlist: the outcome of its last LOAD, EXPAND or SAVE,
 * or the work under way. The managers keep it in their preferences under STATUS.
 */
package com.mivorio.dev872461.app1001551;

public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
