/*
 * Runs single intents through PlaylistManager and checks the local broadcasts each one sends,
 * shortened to "NAME STATUS" strings. The static current playlist is shared by every test, so
 * listen clears it before each one. The tests cover an expand-and-save followed by a load round
 * trip, each way a load can fail, operations that need a playlist, a cancel that arrives before
 * the queued work, and the status helpers that read shared preferences.
 */
package com.elrizo.sushantsinghrajputsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Every extra key is this prefix plus a name such as FILENAME or STATUS.
	 */
	static final String EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen()
	{
		// Clears the static playlist so an earlier test cannot leave one behind.
		PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
		// The error action of Audioplayer_1592210973_decb4b765e_PlaylistManager is also heard, so
		// broadcasts from that class land in the same list.
		filter.addAction(Audioplayer_1592210973_decb4b765e_PlaylistManager.BROADCAST_ERROR);
		// A filter matches only intents whose categories it lists, so broadcasts carrying the
		// default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs one intent through a new PlaylistManager and returns the broadcasts it sent. */
	List<String> handle(Intent intent)
	{
		broadcasts.clear();
		// handleIntent runs the work on the test thread, so the service has finished by the next
		// line.
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers sendBroadcast calls through the main looper, so idling is
		// needed before broadcasts fills.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> outcome = new ArrayList<>();
		for (Intent broadcast : broadcasts)
		{
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// Keeps the part after the last dot, so an action ending in
			// broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE".
			outcome.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return outcome;
	}

	Intent intent(String action, String filename)
	{
		// The intent is explicit for PlaylistManager; filename may be null, as the cancel intents
		// pass it.
		return new Intent(PlaylistManager.getActionPrefix() + "action." + action, null, app, PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	Intent expandIntent(String filename)
	{
		// Asks for one track per entry of the catalog arrays, then a save of the result to
		// filename.
		return intent("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	void writeFile(String filename, String text) throws Exception
	{
		// The file goes to the app's private files directory, the same place getFileStreamPath
		// looks.
		try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void expandingTheCatalogSavesAPlaylistThatLoadsBack()
	{
		Playlist original = new Playlist("songs", "My songs");
		original.author = "someone";
		PlaylistManager.setCurrentPlaylist(original);

		// The expand broadcasts come before the save broadcasts, in that order.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent("saved")));
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(R.array.files);
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(app.getResources().getStringArray(R.array.titles)[1], expanded.tracks.get(1).title);
		// The service's static playlist must be the same object, not a copy.
		assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

		// Clearing the current playlist means the fields checked below can only come from the
		// saved file.
		PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"), handle(PlaylistManager.createLoadIntent(app, "saved")));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("songs", loaded.id);
		assertEquals("My songs", loaded.title);
		assertEquals("someone", loaded.author);
		assertEquals(files.length, loaded.tracks.size());
		assertEquals(files[2], loaded.tracks.get(2).location);
		assertEquals(expanded.tracks.get(2).type, loaded.tracks.get(2).type);
		// After a successful load the stored status moves from SAVED to FRESH.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void aLoadThatFindsNoUsablePlaylistSaysWhy() throws Exception
	{
		// The first line is a saved time far earlier than the allowed age of 60000 ms, so the load
		// reports STALE.
		writeFile("old", "1000\n{\"id\":\"old\",\"tracks\":[]}");
		Intent stale = intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(stale));

		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(PlaylistManager.createLoadIntent(app, "missing")));

		// A first line that is not a time and JSON cut off midway both end as ERROR_LOADING, sent
		// as a not-loaded broadcast.
		writeFile("broken", "not a time\n");
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(PlaylistManager.createLoadIntent(app, "broken")));
		writeFile("broken", "1000\n{\"id\":");
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(PlaylistManager.createLoadIntent(app, "broken")));

		// An empty filename gives the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(PlaylistManager.createLoadIntent(app, "")));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandingAndSavingNeedACurrentPlaylist()
	{
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent("saved")));
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(intent("SAVE", "saved")));
		// Neither the expand nor the save may write the file when there is no current playlist.
		assertFalse(app.getFileStreamPath("saved").exists());
	}

	@Test
	public void aCancelEndsTheLoad() throws Exception
	{
		writeFile("saved", "1000\n{\"id\":\"saved\",\"tracks\":[]}");
		IntentServiceController<PlaylistManager> controller =
				Robolectric.buildIntentService(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "saved")).create();
		// The cancel reaches onStartCommand while the load is still queued; clearing broadcasts
		// afterwards keeps only what handling the load sends.
		controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
		broadcasts.clear();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The cancelled load sends a single broadcast and sets no playlist.
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aCancelBeforeAnExpandEndsItCancelledOnly()
	{
		Audioplayer_1592210973_decb4b765e_PlaylistManager.setCurrentPlaylist(new Playlist("songs", "My songs"));
		// This class takes its own ACTION_EXPAND constant, which replaces the action built from
		// PlaylistManager's prefix.
		Intent expand = expandIntent("saved").setAction(Audioplayer_1592210973_decb4b765e_PlaylistManager.ACTION_EXPAND);
		IntentServiceController<Audioplayer_1592210973_decb4b765e_PlaylistManager> controller =
				Robolectric.buildIntentService(Audioplayer_1592210973_decb4b765e_PlaylistManager.class, expand).create();
		controller.get().onStartCommand(new Intent(Audioplayer_1592210973_decb4b765e_PlaylistManager.ACTION_CANCEL), 0, 1);
		broadcasts.clear();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// Because the expand was cancelled, its save never ran and no file exists.
		assertFalse(app.getFileStreamPath("saved").exists());
	}

	@Test
	public void statusHelpersAnswerFromTheStoredStatus()
	{
		// With nothing stored, readStatus answers UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
		String prefs = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592217856_cee8eda597.PlaylistManager";
		// commit writes synchronously, so the helpers read the new value at once.
		app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		// EXPANDING counts as loading, expanding and saving-or-expanding.
		assertTrue(PlaylistManager.isLoading(app));
		assertTrue(PlaylistManager.isExpanding(app));
		assertTrue(PlaylistManager.isSavingOrExpanding(app));
		app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		// SAVING counts only as saving-or-expanding.
		assertFalse(PlaylistManager.isLoading(app));
		assertFalse(PlaylistManager.isExpanding(app));
		assertTrue(PlaylistManager.isSavingOrExpanding(app));
	}
}
