/*
 * Runs on TrackInfoTask's background thread, opening the url with MediaMetadataRetriever and
 * releasing the retriever whether or not reading succeeds.
 */
package com.mivorio.dev38828.app424010;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
	public StreamTrackInfoTask(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	ShoutcastInfo load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return titleOf(retriever);
		} finally {
			retriever.release();
		}
	}

	static ShoutcastInfo titleOf(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// A file without a title tag yields the shared empty value rather than null, so the
		// callback receives onTrackInfo instead of a failure.
		return title != null ? new ShoutcastInfo(title) : ShoutcastInfo.empty();
	}
}
