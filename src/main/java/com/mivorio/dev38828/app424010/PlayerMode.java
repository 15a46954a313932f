/*
 * Renaming a constant breaks preference values already stored under the old name.
 */
package com.mivorio.dev38828.app424010;

/**
 * How a remote episode is played: streamed from its url, or downloaded into the cache first.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerMode {
	STREAM, DOWNLOAD
}
