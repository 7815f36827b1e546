/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * by local broadcast. Each step's status is also written to shared preferences, so other
 * components can poll it through readStatus and the static is… helpers. A static current playlist
 * links requests: a successful load or expansion stores it, and expand and save then work on it. A
 * cancel request is handled in onStartCommand on the main thread, where volatile flags and the
 * active loader or expander are marked cancelled; the queued work checks them after each step.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
	 * receivers can match the broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592217856_cee8eda597.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; this product still fits in int arithmetic
	 * before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PREFS_FILE = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592217856_cee8eda597.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager()
	{
		super("Audioplayer_1592217856_cee8eda597_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING, the loader field holds the writer made in savePlaylist, so it is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Without the extra the limit is one day; createLoadIntent passes 0, which
			// loadPlaylist treats as accepting any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											  DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename,
							   null);

				return;
			}

			Playlist playlist = loadPlaylist(filename,
										     maxAge);

			// Cancellation is checked only after loadPlaylist returns, so a cancel during the read
			// yields CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename,
							   null);

				return;
			}

			// A null result covers the stale, not-found and failed cases, and the not-loaded
			// broadcast carries the status loadPlaylist set.
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist,
										filename);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the shared current playlist, so a load or setCurrentPlaylist has
			// to come first.
			Playlist        original = currentPlaylist;

			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null,
							   null);

				return;
			}

			String	        originalId = original.id;
			int		        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
															0);
			int		        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
															 0);
			int		        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
																   0);
			int		        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
																 0);
			String	        filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test; if saving was requested, savePlaylist
			// then rejects it and reports ERROR_SAVING.
			boolean	        saveAfterExpansion = (!"".equals(filename) &&
												  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																		 false));
			Playlist        expansion = null;

			// A cancelled expansion ends here
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null,
							   original.id);

				return;
			} else {
				Resources resources = getResources();

				if (resources != null) {
					// The expander takes the original id and title, and the copied author,
					// category, description and created fields carry into the expanded playlist.
					expander = new Playlist.PlaylistExpander(original.id,
															 original.title);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.author = original.author;
						expander.category = original.category;
						expander.description = original.description;
						expander.created = original.created;

						// The four resource arrays are passed in the order files, titles,
						// descriptions, track types.
						expansion = expander.expand(files,
													   titles,
													   descriptions,
													   trackTypes).build();
					}
				}
			}

			// onStartCommand can cancel the expander while expand runs, so this is checked before
			// any success is reported.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null,
							   originalId);

				return;
			}

			if (expansion != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// The audio service is told about the expansion before receivers get it.
				AudioService.onPlaylistExpanded(expansion);

				broadcastPlaylistExpanded(expansion,
										  originalId);

				// Saving follows the expanded broadcast, so receivers hear of the expansion before
				// the save result.
				if (saveAfterExpansion) {
					savePlaylist(expansion,
								 filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null,
							   originalId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever the shared current playlist is; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist,
						 filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, the cancellation code in onStartCommand will
			// handle this
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as the intent arrives, before the worker gets to it, so
		// cancellation reaches work already in progress; the cancel intent is still queued and
		// reaches onHandleIntent later.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent,
									flags,
									startId);
	}

	/**
	 * Keeps the field, which broadcasts read, and the stored preference, which readStatus reads,
	 * in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS,
				   status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSharedPreferences(PREFS_FILE,
										MODE_PRIVATE);

		if (settings == null) {
			return;
		}

		editor = settings.edit();

		if (editor == null) {
			return;
		}

		editor.putString(name,
						 status.name());
		// commit writes synchronously, so a readStatus call after setStatus returns sees the new
		// value.
		editor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
		settings = context.getSharedPreferences(PREFS_FILE,
												MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) {
			// Stored values come from saveStatus via name(), so valueOf maps them back to the same
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
															   PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context,
								   String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,
								   null,
								   context,
								   PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
						filename);
		// A zero maximum age makes loadPlaylist read the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
						0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file opens and is fresh enough; every other outcome returns
	 * null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}

		try {
			long now = System.currentTimeMillis();
			loader.open(this,
						filename);

			if (!loader.isCancelled() && !loader.isFailed()) {
				// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, within a
				// one-day limit, so the file is read; a timestamp ahead of now gives a negative
				// age, which counts as stale unless maxAge is 0 or less.
				long lastModified = now - loader.timestamp;

				if (maxAge <= 0 || (lastModified >= 0 && lastModified <= maxAge)) {
					loadedPlaylist = loader.read(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the loaded playlist before any receiver is told through
					// broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					// The caller won't accept a stale playlist and
					// this playlist is stale
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// Expanding also counts as loading here.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The shared current playlist is replaced only when a successful load is broadcast.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME,
						filename);
		intent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS,
						status.name());
		intent.putExtra(EXTRA_FILENAME,
						filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist,
			String originalId)
	{
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The expanded playlist replaces the original as the shared current playlist.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are optional extras, added only when given.
		intent.putExtra(EXTRA_STATUS,
						status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,
							filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
							playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Both an invalid argument and an IOException during the write lead to the single
		// ERROR_SAVING report at the end.
		boolean	 error = false;
		String	 errorFilename = null;

		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			error = true;
			errorFilename = filename;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is reused to hold this writer, which is why onDestroy leaves the
			// loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.write(this,
							 filename);

				// SAVED is stored before the broadcast, so a receiver that calls readStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				error = true;
				errorFilename = filename;

				e.printStackTrace();
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(errorFilename,
						   null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the filename is sent; receivers find the saved playlist through getCurrentPlaylist.
		intent.putExtra(EXTRA_FILENAME,
						filename);
		broadcastManager.sendBroadcast(intent);
	}
}
