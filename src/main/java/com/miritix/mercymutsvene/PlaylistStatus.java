/*
 * The constants carry no data; UNKNOWN is the one value outside the three start-and-end sequences
 * described below.
 */
package com.miritix.mercymutsvene;

/**
 * Status of a playlist manager, stored by name in its shared preferences and sent with its error
 * broadcasts. LOADING ends in FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING;
 * EXPANDING in EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING; SAVING in SAVED or ERROR_SAVING.
 */
public enum PlaylistStatus {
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
