/*
 * Base for interstitial ad helpers: show stores a callback and runs it before the ad, after it is
 * shown, or when it finishes or closes, as chosen by the PendingActionMode value from getState,
 * and each of these paths reports to AdManager.onInterstitialDone. A static receiver, registered
 * at most once, listens for the audio service's state-changed broadcast and, while awaitingItem is
 * set, captures the current item from the next Paused broadcast.
 */
package com.mivorio.dev540217.app705188;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	public static class AudioServiceReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null && "com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String stateStr = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				case Paused:
					// Only the first Paused broadcast after awaitingItem is set records the item,
					// and later pauses leave it alone.
					if (awaitingItem) {
						currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app705188.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
			    default:;
				}
			}
		}
	}
	
	private static AudioServiceReceiver receiver;
	boolean enabled = true;
	static Context appContext;
	static AudioItem currentItem;
	static boolean connected;
	static boolean awaitingItem;
	private Runnable pendingAction;
	
	protected abstract boolean canShowAd(Activity a);
	
	protected final void finish() {
		// finish also covers RUN_ON_CLOSE, so the callback runs whichever of finish or onClosed
		// comes first.
		if (getState() == PendingActionMode.RUN_ON_FINISH || getState() == PendingActionMode.RUN_ON_CLOSE) {
			runPendingAction();
		}
		AdManager.onInterstitialDone();
	}

	protected abstract int getState();

	protected abstract boolean isReady();

	protected void onActivityReady(Activity activity) {

	}

	protected final void onClosed() {
		if (getState() == PendingActionMode.RUN_ON_CLOSE) {
			runPendingAction();
		}
		AdManager.onInterstitialDone();
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running so the callback runs at most once, even when finish and
			// onClosed both fire.
			pendingAction = null;
		}
	}

	static void registerReceiver(Context context) {
		// Keeps a single static receiver, so repeated calls register nothing new.
		if (receiver == null) {
			final IntentFilter f = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			MivorioApplication.registerAppReceiver(context, receiver, f);
		}			
	}
	
	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Reset so a later registerReceiver can register again.
			receiver = null;
		}
	}

	/*
	 * Shows the ad. Depending on getState(), cb runs before or after showing, or once the ad has finished or closed.
	 */
	public final boolean show(Activity activity, Runnable cb) {
		this.pendingAction = cb;
		if (getState() == PendingActionMode.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}
		final boolean result = showAd(activity);
		// A failed show runs the callback at once so the caller is not left waiting; in
		// RUN_BEFORE_SHOW it has already run and been cleared.
		if (!result || getState() == PendingActionMode.RUN_AFTER_SHOW) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}
		return result;
	}

	protected abstract boolean showAd(Activity a);
}
