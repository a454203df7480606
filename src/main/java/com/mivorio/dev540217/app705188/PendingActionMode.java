/*
 * Four distinct int codes, 0 to 3, in a class that cannot be instantiated because its only
 * constructor is private.
 */
package com.mivorio.dev540217.app705188;

/**
 * When an interstitial runs the action it was shown with, as returned by
 * {@link InterstitialHelperBase#getState()}. Compared with ==, so these are int constants.
 */
public final class PendingActionMode {
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_CLOSE = 2;
	public static final int RUN_ON_FINISH = 3;

	private PendingActionMode() {
	}
}
