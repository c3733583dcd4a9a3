/*
 * Holds no state: getPlayerType ignores its context and returns a constant, so it needs no setup.
 */
package com.miritix.mercymutsvene;

import android.content.Context;

/**
 * Playback preferences of the app.
 */
public class PodcastPreferences {
	/**
	 * The player type used for every track. STREAM is the only type there is.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
