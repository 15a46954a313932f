/*
 * Wraps a deferred startActivity call so the ad code can run it after the interstitial. It holds
 * both the activity and the intent until then.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.Intent;

/**
 * Runs when the interstitial is closed or not shown: starts the page the user asked for.
 */
public class InterstitialAdShowCallback implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public InterstitialAdShowCallback(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
