/*
 * Calls the given Runnable on the main looper every 500 ms, from start() until stop(), by
 * reposting one Runnable after each tick.
 */
package com.mivorio.dev540217.app705188;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period from start() until stop(). The screens'
 * ticks flip the current-time label, so it blinks.
 */
public class BlinkTimer {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The repost comes after the tick returns, so the period counts from the end of each
			// tick.
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Does nothing while already running, so ticks are never scheduled twice. */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes one period after start(), not at once.
			handler.postDelayed(repeat, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		// Removing the pending repost ends the chain; start() can then begin it again.
		handler.removeCallbacks(repeat);
	}
}
