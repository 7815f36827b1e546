/*
 * Loads one cache collection on the IntentService worker thread. It reads the collection's file
 * into an AudioCacheMap and hands that map to AudioCacheService.registerCache under the same name.
 * It then answers the caller with a local broadcast whose action tells how reading ended.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache collection FILENAME, registers it with AudioCacheService and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		// FILENAME is both the file that is read and the key the map is registered under.
		String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
		String action;
		try
		{
			// registerCache is only reached when read returns, so a failed read registers nothing.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException e)
		{
			// This clause must come before the IOException clause because FileNotFoundException is
			// a subclass of IOException; a collection that was never written ends up here.
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (InterruptedIOException e)
		{
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.CANCELLED";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from CacheItemState.valueOf when a stored state name
			// is not one of the enum's constants.
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.ERROR";
		}

		// The answer echoes FILENAME and MERGE_AND_DELETE
		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
