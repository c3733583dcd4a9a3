/*
 * Repeats a caller's toggle on the main looper. start posts tick after 500 ms, and tick reposts
 * itself for as long as running stays true.
 */
package com.miritix.mercymutsvene;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start and stop.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// stop both clears running and removes the callback; tick checks the flag before it
			// toggles.
			if (running) {
				toggle.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable toggle) {
		this.toggle = toggle;
	}

	/**
	 * Starting a running timer does nothing.
	 */
	public void start() {
		// Without this guard, a second start would post another tick chain and double the rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
