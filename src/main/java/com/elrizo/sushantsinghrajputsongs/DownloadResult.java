/*
 * Immutable outcome that Downloader both returns and passes to onResult; Downloader never sets
 * success and cancelled together, since cancelled is set only by fail with code -2.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * The outcome of one Downloader transfer.
 */
public class DownloadResult
{
	public final String uri;
	public final String path;
	public final boolean success;
	public final boolean cancelled;
	/**
	 * Why the transfer failed or was refused; null on success.
	 */
	public final String message;

	public DownloadResult(String uri, String path, boolean success, boolean cancelled, String message)
	{
		this.uri = uri;
		this.path = path;
		this.success = success;
		this.cancelled = cancelled;
		this.message = message;
	}
}
