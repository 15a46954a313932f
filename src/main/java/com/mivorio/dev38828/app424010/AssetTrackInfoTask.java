/*
 * Reads the tags of a bundled audio file with MediaMetadataRetriever and lets
 * StreamTrackInfoTask.titleOf build the result from them.
 */
package com.mivorio.dev38828.app424010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of a bundled audio file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	ShoutcastInfo load(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor can point into a larger file, so the start offset and length
			// select just the track.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return StreamTrackInfoTask.titleOf(retriever);
		} finally {
			// Runs even when reading fails, so load always closes fd and the caller must not reuse
			// it.
			retriever.release();
			fd.close();
		}
	}
}
