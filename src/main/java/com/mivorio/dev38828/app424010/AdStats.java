package com.mivorio.dev38828.app424010;

/**
 * Ad statistics holder; nothing is counted in this app.
 */
public final class AdStats {
}
