/*
 * Single-method callback that delivers the result of reading a song file's tags.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Receives the tags read from a song file, or null when it has none.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
