/*
 * Performs one blocking HTTP fetch into a file on whatever thread calls download(). acceptHeader,
 * unacceptableMimeTypes and overwrite must be set before that call. cancel() may come from another
 * thread and is seen through the volatile flag before the next read. Every path ends in finish, so
 * onResult gets the same DownloadResult that is returned; failures first pass through fail, which
 * reports their code to onStatus.
 */
package com.elrizo.sushantsinghrajputsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * One transfer from a URI to a file path, reporting progress and problems through onStatus and the outcome through onResult.
 */
public class Downloader
{
	public interface DownloadCallback
	{
		void onResult(DownloadResult result);

		/**
		 * code is the percent done (0 while the total size is unknown), or -1 failed, -2 cancelled, -3 refused.
		 */
		void onStatus(String message, int code);
	}

	private final String fromUri;
	private final String toPath;
	private final DownloadCallback callback;

	/**
	 * Sent as the Accept header when not null.
	 */
	public String acceptHeader;
	/**
	 * An answer whose Content-Type (without parameters) is in this list is refused.
	 */
	public List<String> unacceptableMimeTypes;
	/**
	 * When false and the file exists already, the download succeeds at once without a transfer.
	 */
	public boolean overwrite;
	/**
	 * Bytes written so far; only the downloading thread adds to it, other threads just read it.
	 */
	public volatile long progressBytes;
	/**
	 * The size the server announced, or 0 when it is unknown.
	 */
	public volatile long totalBytes;

	/**
	 * Set by cancel from any thread and never cleared.
	 */
	private volatile boolean cancelled;

	public Downloader(String fromUri, String toPath, DownloadCallback callback)
	{
		this.fromUri = fromUri;
		this.toPath = toPath;
		this.callback = callback;
	}

	public void cancel()
	{
		this.cancelled = true;
	}

	public boolean isCancelled()
	{
		return this.cancelled;
	}

	/**
	 * Runs the transfer on the caller's thread. The data goes to a temporary file that is renamed to the path only
	 * when complete, so a failed or cancelled transfer leaves no partial file.
	 */
	public DownloadResult download()
	{
		File file = new File(this.toPath);
		// Example: with overwrite false and an existing file, onResult gets success at once, no
		// connection opens and onStatus is never called.
		if (!this.overwrite && file.exists())
			return this.finish(new DownloadResult(this.fromUri, this.toPath, true, false, null));

		// The .part file sits next to the target, so renameTo moves it within one directory.
		File partFile = new File(this.toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(this.fromUri).openConnection();
			// 15 s to connect and 30 s for each read; a timeout is an IOException and ends as code
			// -1.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (this.acceptHeader != null)
				connection.setRequestProperty("Accept", this.acceptHeader);

			int responseCode = connection.getResponseCode();
			// Example: a 404 fails with code -1 and a message starting "HTTP 404", followed by the
			// response message and the URI.
			if (responseCode >= 400)
				return this.fail(-1, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + this.fromUri);

			String contentType = connection.getContentType();
			if (contentType != null && this.unacceptableMimeTypes != null)
			{
				// Example: "Audio/MPEG; charset=utf-8" becomes "audio/mpeg", so list entries must
				// be lower case without parameters to match.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (this.unacceptableMimeTypes.contains(mimeType))
					return this.fail(-3, "Unacceptable content type " + mimeType + ": " + this.fromUri);
			}

			// getContentLength gives -1 when the server sends no length; clamping turns that into
			// the unknown size 0.
			this.totalBytes = Math.max(connection.getContentLength(), 0);
			// try-with-resources closes both streams before the cancel and rename checks, so the
			// .part file is closed when it is renamed.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so a cancel stops the loop after the
				// buffer in progress at most.
				while (!this.cancelled && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					this.progressBytes += count;
					// Example: 4096 of 16384 bytes gives 25; with size 0 every report is 0. The
					// long product can't overflow int.
					int percent = this.totalBytes > 0 ? (int) (this.progressBytes * 100 / this.totalBytes) : 0;
					this.callback.onStatus(this.progressBytes + " bytes", percent);
				}
			}

			// A cancelled loop leaves a partial .part file, removed before code -2 is reported.
			if (this.cancelled)
			{
				partFile.delete();
				return this.fail(-2, "Download cancelled: " + this.fromUri);
			}
			if (!partFile.renameTo(file))
			{
				partFile.delete();
				return this.fail(-1, "Unable to write " + this.toPath);
			}
			return this.finish(new DownloadResult(this.fromUri, this.toPath, true, false, null));
		}
		catch (IOException e)
		{
			// Covers connect, HTTP and stream errors, including a .part file that can't be
			// created.
			partFile.delete();
			return this.fail(-1, "Unable to download " + this.fromUri + ": " + e);
		}
		finally
		{
			// Runs on every return path, the early fail returns included.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * onStatus hears the code before onResult; the result is marked cancelled only for -2.
	 */
	private DownloadResult fail(int code, String message)
	{
		this.callback.onStatus(message, code);
		return this.finish(new DownloadResult(this.fromUri, this.toPath, false, code == -2, message));
	}

	/**
	 * onResult runs on the downloading thread before download returns.
	 */
	private DownloadResult finish(DownloadResult result)
	{
		this.callback.onResult(result);
		return result;
	}
}
