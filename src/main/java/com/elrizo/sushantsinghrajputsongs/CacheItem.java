/*
 * A mutable record for one cached song. All five fields are public and the class checks nothing,
 * so callers keep state, progress and filename in step.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * One entry of an audio cache: the URI a song is fetched from, its file name and its download state.
 */
public class CacheItem
{
	public enum CacheItemState
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String uri;
	/**
	 * The file name inside the cache directory, "" while the item has no file.
	 */
	public String filename;
	public CacheItemState state;
	public int progress;
	/**
	 * A downloaded (kept) item is never dropped when the cache is full.
	 */
	public boolean downloaded;

	public CacheItem(String uri, String filename, CacheItemState state, int progress, boolean downloaded)
	{
		this.uri = uri;
		this.filename = filename;
		this.state = state;
		this.progress = progress;
		this.downloaded = downloaded;
	}

	/**
	 * Every call returns a new object, so changing one placeholder never affects another.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("", "", CacheItemState.READY, 0, false);
	}
}
