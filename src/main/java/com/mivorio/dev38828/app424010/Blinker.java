/*
 * A self-rescheduling Runnable bound to a main-looper Handler.
 */
package com.mivorio.dev38828.app424010;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given task every delayMillis on the main thread while scheduled is set. The caller
 * posts runnable on handler and sets scheduled; removing the callbacks and clearing the flag stops it.
 */
public class Blinker {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long delayMillis = 500L;
	public boolean scheduled;
	public final Runnable runnable;

	public Blinker(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Checked after the task runs, so a task that clears scheduled stops the next
				// post.
				if (scheduled) {
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
