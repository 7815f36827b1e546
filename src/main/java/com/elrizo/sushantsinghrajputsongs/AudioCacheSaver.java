/*
 * Writes one registered cache collection to its file on the IntentService worker and answers with
 * a local broadcast. onCreate first moves the service to the foreground with the notification that
 * foregroundNotification builds; AudioCacheUpdater reuses that notification. The map is looked up
 * by name from AudioCacheService and written through AudioCacheMap.write, which holds the map's
 * lock.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the registered cache of FILENAME to its collection file and answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification a cache file service started with startForegroundService shows, on the "audio_cache" channel.
	 */
	static Notification foregroundNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The SDK check comes first so that getNotificationChannel, which exists only from O on,
		// is never called on older systems. After the first call the channel already exists and is
		// not created again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("audio_cache") == null)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// The channel is kept quiet: hidden on the lock screen, no badge, lights or vibration,
			// and low importance.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called once per service instance, before any intent is handled. A service started with
		// startForegroundService must call startForeground soon after it starts.
		this.startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action;
		// With no registered map, the answer is ERROR and the collection's file is left as it was.
		if (cache == null)
			action = "com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.ERROR";
		else
		{
			try
			{
				cache.write(this, filename);
				action = "com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.SAVED";
			}
			catch (InterruptedIOException e)
			{
				action = "com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.CANCELLED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				action = "com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is echoed back, unlike the loader, which copies every extra of the
		// request.
		answer.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
