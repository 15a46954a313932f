package com.mivorio.dev38828.app424010;

/**
 * Marks a task that loads metadata.
 */
public interface MetadataListener
{
}
