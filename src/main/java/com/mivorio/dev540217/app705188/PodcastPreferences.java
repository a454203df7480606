/*
 * Reads the player type from the default shared preferences.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings the screens read on every start.
 */
final class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The player type the settings name, streaming by default. */
	static PlayerType getPlayerType(Context context) {
		// valueOf needs an exact constant name, so a stored string that matches no PlayerType
		// throws IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
