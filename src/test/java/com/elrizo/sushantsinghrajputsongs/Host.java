/*
 * Sets up the host's side of the app under Robolectric and drives it the way a device would.
 * launch resets the shared playing notification, binds the cache service and starts the activity.
 * runServices then drains every started service, and await repeats that until a condition holds.
 * grid, song and choose lay out the song list before they read or touch a row, so each call sees
 * rows for the current data.
 */
package com.elrizo.sushantsinghrajputsongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part for the app under Robolectric, as a device would: binds the cache service,
 * runs the services the app starts, lays out and touches the screen.
 */
final class Host
{
	/** The notification of the AudioService that played last. */
	static Notification playing;

	/**
	 * Call this before any other helper, since it clears the notification left by an earlier test.
	 */
	static ActivityController<Audioplayer> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		playing = null;
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cache service's binder is registered before the activity starts, so a bindService
		// call made during setup gets that binder back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		// setup runs create, start and resume and makes the activity visible; services it starts
		// are only queued until runServices runs.
		ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
		runServices();
		return controller;
	}

	@SuppressWarnings("unchecked")
	static void runServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Idling first runs posted work, which may start more services.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			try
			{
				Class<?> service = Class.forName(intent.getComponent().getClassName());
				// AudioService is given one start command (flags 0, startId 1) and stays alive, so
				// its last foreground notification can be kept in playing.
				if (service == AudioService.class)
					playing = shadowOf(Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get()).getLastForegroundNotification();
				else if (IntentService.class.isAssignableFrom(service))
					Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
			}
			catch (ClassNotFoundException e)
			{
				// A component class that cannot be loaded fails the test instead of being skipped.
				throw new AssertionError(e);
			}
			// Idling after each service delivers its broadcasts and queues any services it starts,
			// and this loop picks those up too.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Tries up to 500 rounds of 10 ms plus a service run, about five seconds, then asserts the
		// condition once more so a timeout fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			runServices();
		}
		assertTrue(condition.getAsBoolean());
	}

	static List<String> grid(Audioplayer player)
	{
		RecyclerView songs = player.findViewById(R.id.songs);
		// The list is measured and laid out at exactly 800 by 2000 px so that it binds child
		// views; only rows that fit in that area are listed.
		songs.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		songs.layout(0, 0, 800, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < songs.getChildCount(); i++)
			titles.add(((TextView) songs.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
		return titles;
	}

	static View song(Audioplayer player, int position)
	{
		grid(player);
		// position is a child index among the rows just laid out, read after grid has laid them
		// out again.
		return ((RecyclerView) player.findViewById(R.id.songs)).getChildAt(position);
	}

	/** Long-presses a song and picks one of its choices. */
	static void choose(Audioplayer player, int position, int action)
	{
		// Row is a child index as in song; action is passed as both the position and the id of the
		// clicked item in the dialog's list, and idling runs the work that choice posts.
		song(player, position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
