/*
 * States fall into load, expand and save phases, each with an in-progress value and its outcomes;
 * UNKNOWN precedes any phase.
 */
package com.mivorio.dev540217.app705188;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, so they must not change. A successful load leaves FRESH.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
