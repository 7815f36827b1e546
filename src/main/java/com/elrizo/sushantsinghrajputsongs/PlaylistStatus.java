/*
 * Lists the loading, expanding and saving phases, each with its own error outcome and, for loading
 * and expanding, a cancelled one.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * The states a playlist manager stores and broadcasts by name.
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
