/*
 * Fetches the status page from the stream's own server and parses it as Shoutcast info.
 */
package com.mivorio.dev38828.app424010;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	public RemoteTrackInfoTask(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	ShoutcastInfo load(String streamUrl) throws Exception {
		// Set before the request, so it already names the stream if openStream throws.
		failedUrl = streamUrl;
		// The absolute path replaces the stream's path but keeps its scheme, host and port, so a
		// stream at port 8000 under /live is read from /7.html on port 8000.
		InputStream in = new URL(new URL(streamUrl), "/7.html").openStream();
		try {
			// The \A delimiter makes the whole body one token; an empty body gives "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			ShoutcastInfo info = ShoutcastInfo.parse(scanner.hasNext() ? scanner.next() : "");
			// A page that ShoutcastInfo cannot parse yields null and marks the stream as not
			// Shoutcast.
			invalidShoutcast = info == null;
			return info;
		} finally {
			in.close();
		}
	}
}
