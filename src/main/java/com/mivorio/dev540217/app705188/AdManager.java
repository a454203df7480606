/*
 * Offers static, empty ad entry points that the application and the playlist screens call; none of
 * them has any effect.
 */
package com.mivorio.dev540217.app705188;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it takes the application's and the screens' calls and
 * shows no ads.
 */
public final class AdManager {
	/**
	 * Static use only; the class is never instantiated.
	 */
	private AdManager() {
	}

	static void initialize() {
	}

	static void onInterstitialDone() {
	}

	/** Where a screen's content ad would go. */
	static void attach(Activity activity, LinearLayout adLayout) {
	}

	/** A screen comes back into view. */
	static void refresh() {
	}
}
