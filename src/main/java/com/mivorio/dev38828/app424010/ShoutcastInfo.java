/*
 * Holds a track title and listener counts. parse builds one from a server's status page, and
 * StreamTrackInfoTask builds title-only ones.
 */
package com.mivorio.dev38828.app424010;

/**
 * What a track-info fetch found: a Shoutcast server's status line (its 7.html page), or only a
 * title read from a file's tags. empty() is the one "nothing found" value.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");
	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String title;

	ShoutcastInfo(String title) {
		this.title = title != null ? title : "";
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Reads "current,status,peak,max,unique,bitrate,title" from the page; null if it is not one.
	 */
	static ShoutcastInfo parse(String html) {
		// Tags are stripped before splitting, and the limit of 7 keeps any commas in the title.
		// For example, "3,1,10,100,7,128,Song, Live" gives the title "Song, Live" and bitrate 128.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, or a count below that is not an integer, means the text is not
		// a status line.
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return info;
	}
}
