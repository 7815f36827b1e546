package com.elrizo.sushantsinghrajputsongs;

/**
 * Marks the cache service for bound clients.
 */
public interface AudioCacheObserver
{
}
