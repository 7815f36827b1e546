/*
 * Each PLAY intent releases the previous MediaPlayer, prepares a new one and starts it. The
 * service then goes to the foreground with a notification titled by the static playlist field,
 * which the two setters fill. Playback ending or failing stops the service, and onDestroy releases
 * the player. The service can only be started, not bound.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one song file at a time with a MediaPlayer. The playlist managers hand it the playlist the
 * songs are played from, and the notification shown while playing names that playlist.
 */
public class AudioService extends Service
{
	static final String ACTION_PLAY = "com.elrizo.sushantsinghrajputsongs.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.elrizo.sushantsinghrajputsongs.extra.PATH";
	static final String EXTRA_TITLE = "com.elrizo.sushantsinghrajputsongs.extra.TITLE";

	/**
	 * Static and volatile so that a playlist set from another thread is seen by play; it is null
	 * until first set, and then the notification title falls back to the app name.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer mediaPlayer;

	static void onPlaylistLoaded(Playlist loadedPlaylist)
	{
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist)
	{
		playlist = expandedPlaylist;
	}

	static Intent createPlayIntent(Context context, String path, String title)
	{
		// The intent names the service class explicitly.
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_PATH, path);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
			play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
		// If the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	private void play(String path, String title)
	{
		// Releasing first keeps at most one player alive, so a new PLAY cuts off the song that is
		// playing.
		release();
		mediaPlayer = new MediaPlayer();
		// stopSelf leads to onDestroy, which releases the player.
		mediaPlayer.setOnCompletionListener(player -> stopSelf());
		try
		{
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (IOException | RuntimeException e)
		{
			// On failure the service stops without ever showing a notification.
			e.printStackTrace();
			stopSelf();
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel with an existing id does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel("audio_player",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		// The volatile field is read once so that the title uses a single value.
		Playlist current = playlist;
		startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
				.setContentTitle(current != null ? current.title : getString(R.string.app_name))
				.setContentText(title)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build());
	}

	private void release()
	{
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
