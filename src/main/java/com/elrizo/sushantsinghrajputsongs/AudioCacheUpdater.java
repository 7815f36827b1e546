/*
 * Records a finished download in a named collection on the IntentService worker, running in the
 * foreground with AudioCacheSaver's notification. It changes the key's item in whichever map it
 * finds and then writes that whole map back to the collection's file. It then broadcasts the
 * outcome with all the request's extras.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a download that ended for a collection other than the current one in that collection's file.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
	}

	/**
	 * SET_DOWNLOADED marks KEY as downloaded at PATH in the collection AUDIO_CACHE_FILENAME: its registered cache if
	 * there is one, else its file, else a new cache.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action, or a null intent, is dropped without an answer.
		if (intent == null || !"com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String collection = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.KEY");
		String path = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.PATH");
		String action;
		try
		{
			// The registered map is changed when there is one, so the change is also seen in
			// memory and not only in the file.
			AudioCacheMap cache = AudioCacheService.getCache(collection);
			if (cache == null)
			{
				try
				{
					cache = AudioCacheMap.read(this, collection);
				}
				catch (FileNotFoundException e)
				{
					// Only a missing file starts an empty map; other read failures go to the outer
					// catches and answer CANCELLED or ERROR.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Only the base name is stored; getFilePath later joins it to the shared directory.
			cache.setFilename(key, AudioCacheService.basename(path));
			// Marking the item downloaded keeps put from ever evicting it.
			cache.setDownloaded(key, true);
			// The state is set last, so the change listener already sees the filename and the
			// downloaded flag.
			cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
			cache.write(this, collection);
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (InterruptedIOException e)
		{
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.CANCELLED";
		}
		catch (IOException | IllegalArgumentException e)
		{
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.ERROR";
		}

		// The answer echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
