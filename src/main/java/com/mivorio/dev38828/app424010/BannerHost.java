package com.mivorio.dev38828.app424010;

/**
 * What a SlideBanner was created by.
 */
public interface BannerHost {
}
