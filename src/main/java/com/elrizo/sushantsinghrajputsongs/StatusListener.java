/*
 * Callback for cache item state changes, keyed by the item's string key.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheItemState state);
}
