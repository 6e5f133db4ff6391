package com.mivorio.dev430593.app473830;

/**
 * Status of a playlist manager's last request (LOAD, EXPAND or SAVE), as the managers store and
 * broadcast it by name.
 */
public enum PlaylistStatus
{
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
