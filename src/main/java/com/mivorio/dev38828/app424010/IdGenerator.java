/*
 * Keeps one process-wide counter that starts at 1 and is incremented atomically, so concurrent
 * callers get distinct values.
 */
package com.mivorio.dev38828.app424010;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, e.g. PendingIntent request codes.
 */
public final class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		return nextId.getAndIncrement();
	}
}
