package com.mivorio.dev540217.app705188;

/**
 * Stand-in for the ad network, which can't be had here: it takes the application's and the screens' calls and
 * shows no ads.
 */
public final class AdManager {
	private AdManager() {
	}

	static void initialize() {
	}

	static void onInterstitialDone() {
	}
}
