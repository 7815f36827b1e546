/*
 * An IntentService: each start intent passes onStartCommand on the main thread and then queues for
 * onHandleIntent, which runs them one at a time on a worker thread. A download request builds a
 * Downloader from the intent's extras and runs it with this service as its callback. The result
 * goes out as local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent acts twice: on the main thread it marks the URI
 * and stops a running transfer for it, and when its turn comes on the worker it unmarks the URI.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and answers with FileDownloader broadcasts.
 */
public class FileDownloader extends IntentService implements Downloader.DownloadCallback
{
	/**
	 * URIs cancelled on the main thread. Requests for them still queued end CANCELLED; the CANCEL intent itself,
	 * queued after them, removes the URI again so later requests run.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set only while onHandleIntent runs a transfer; volatile because onStartCommand reads it on
	 * the main thread.
	 */
	private volatile Downloader downloader;
	private volatile String downloadingUri;
	/**
	 * The intent being handled; answer copies its extras into every broadcast.
	 */
	private Intent request;
	/**
	 * Last percent broadcast for the current request, -1 before the first one.
	 */
	private int lastPercent;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread, so a CANCEL reaches the transfer while onHandleIntent is busy with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.elrizo.sushantsinghrajputsongs.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
			// Added even when no transfer runs, so requests for this URI queued before the CANCEL
			// are skipped until the CANCEL itself is handled.
			this.cancelledUris.add(uri);
			// Read once, since the worker may clear the field between the check and the cancel.
			Downloader running = this.downloader;
			if (running != null && uri != null && uri.equals(this.downloadingUri))
				running.cancel();
		}
		// The CANCEL intent is queued like any request and reaches onHandleIntent in turn.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String uri = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
		if ("com.elrizo.sushantsinghrajputsongs.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// Requests queued before this CANCEL were skipped; ones queued after it now run
			// normally.
			this.cancelledUris.remove(uri);
			return;
		}

		// Set before the cancelled check because the CANCELLED broadcast copies its extras.
		this.request = intent;
		if (this.cancelledUris.contains(uri))
		{
			this.broadcast("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.CANCELLED");
			return;
		}

		Downloader transfer = new Downloader(uri, intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH"), this);
		transfer.acceptHeader = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.ACCEPT_HEADER");
		transfer.unacceptableMimeTypes = intent.getStringArrayListExtra("com.elrizo.sushantsinghrajputsongs.extra.UNACCEPTABLE_MIME_TYPES");
		transfer.overwrite = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.OVERWRITE", false);
		// -1 so that the first report, even 0 percent, is broadcast.
		this.lastPercent = -1;
		this.downloadingUri = uri;
		this.downloader = transfer;

		this.broadcast("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.DOWNLOADING");
		// A CANCEL that came between the check above and now finds no downloader yet
		if (this.cancelledUris.contains(uri))
			transfer.cancel();
		// Blocks this worker; onStatus and onResult are called from inside it, so downloader is
		// set while they run.
		transfer.download();

		// Cleared so a later CANCEL for the same URI finds no transfer to stop.
		this.downloader = null;
		this.downloadingUri = null;
	}

	/**
	 * Progress is broadcast only when the percent changes.
	 */
	@Override
	public void onStatus(String message, int code)
	{
		// Negative codes are failures, which reach listeners through onResult. Example: reports of
		// 3, 3 and 4 send two broadcasts, for 3 and 4.
		if (code >= 0 && code != this.lastPercent)
		{
			this.lastPercent = code;
			Intent intent = this.answer("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.PROGRESS");
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.PROGRESS_BYTES", this.downloader.progressBytes);
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TOTAL_BYTES", this.downloader.totalBytes);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	public void onResult(DownloadResult result)
	{
		// Success also covers a file that existed already when OVERWRITE was false.
		if (result.success)
			this.broadcast("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.DOWNLOADED");
		else if (result.cancelled)
			this.broadcast("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.CANCELLED");
		else
		{
			Intent intent = this.answer("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.ERROR");
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.ERROR_MESSAGE", result.message);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void broadcast(String action)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(this.answer(action));
	}

	/**
	 * An answer echoes the extras of the request it belongs to.
	 */
	private Intent answer(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Example: a PROGRESS answer carries the request's FROM_URI and TO_PATH as well as the
		// byte counts.
		intent.putExtras(this.request);
		return intent;
	}
}
