/*
 * One package-private entry point that hands start-up to the network class's own initialize.
 */
package com.mivorio.dev38828.app424010;

/**
 * Starts the banner networks' SDKs.
 */
public final class BannerLoader {
    static void initialize() {
        StandInBannerNetwork.initialize();
    }
}
