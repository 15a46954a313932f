/*
 * Receives a TrackInfoTask's result on the main thread: exactly one of the two methods is called
 * for each task that finishes.
 */
package com.mivorio.dev38828.app424010;

public interface TrackInfoTaskCallback {
	void onTrackInfo(ShoutcastInfo shoutcastInfo);

	/**
	 * url is what could not be read (for a live stream, its url); invalidShoutcast is set when the
	 * server answered with something that is no Shoutcast status.
	 */
	void onTrackInfoFailed(String url, boolean invalidShoutcast);
}
