/*
 * Subclasses supply load. doInBackground turns any exception, including a call with no source,
 * into null, and onPostExecute sends null to onTrackInfoFailed and any other result to
 * onTrackInfo.
 */
package com.mivorio.dev38828.app424010;

import android.os.AsyncTask;

/**
 * Fetches track info in the background and hands it to the callback on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
	private final TrackInfoTaskCallback callback;
	/**
	 * These two fields are passed unchanged to onTrackInfoFailed; unless a subclass sets them,
	 * they stay null and false.
	 */
	String failedUrl;
	boolean invalidShoutcast;

	TrackInfoTask(TrackInfoTaskCallback callback) {
		this.callback = callback;
	}

	abstract ShoutcastInfo load(P source) throws Exception;

	@Override
	protected ShoutcastInfo doInBackground(P... sources) {
		try {
			return load(sources[0]);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null) {
			callback.onTrackInfo(info);
		} else {
			callback.onTrackInfoFailed(failedUrl, invalidShoutcast);
		}
	}
}
