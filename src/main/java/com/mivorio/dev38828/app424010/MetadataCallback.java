/*
 * Single-method callback that receives a loaded MediaMetadata result.
 */
package com.mivorio.dev38828.app424010;

/**
 * Receives what a MetadataLoader read, on the main thread.
 */
public interface MetadataCallback
{
  void onMetadataLoaded(MediaMetadata metadata);
}
