/*
 * Runs playlist load, expand and save requests one at a time on the background thread of an
 * IntentService, and reports each outcome through local broadcasts. The intent action picks the
 * path: LOAD reads a file into the static current playlist, EXPAND rebuilds that playlist from
 * string-array resources and can then save it, and SAVE writes it out. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isExpanding and isSaving. CANCEL is caught in onStartCommand,
 * before queueing, so it can flag a loader or expander that is already running.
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

public class Audioplayer_1592210973_decb4b765e_PlaylistManager extends IntentService {

	/**
	 * Used for the action and broadcast names; the same string is also the SharedPreferences file
	 * name used by readStatus and saveStatus.
	 */
	private static final String ACTION_PREFIX = "com.elrizo.sushantsinghrajputsongs" + ".Audioplayer_1592210973_decb4b765e" + ".PlaylistManager";
	private static final String EXTRA_PREFIX = "com.elrizo.sushantsinghrajputsongs" + ".PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read these fields while
	 * onHandleIntent, on the worker thread, writes them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE act on whatever
	 * LOAD, EXPAND or setCurrentPlaylist stored last.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1592210973_decb4b765e_PlaylistManager() {
		super("Audioplayer_1592210973_decb4b765e_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(final Context context, final String playlistName) {
		final Intent i = new Intent(
				Audioplayer_1592210973_decb4b765e_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audioplayer_1592210973_decb4b765e_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the read is cancelled or fails, the file is missing or stale, or an
	 * IOException occurs. On cancel the status is left unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long startTimeMillis = System.currentTimeMillis();
				playlistStore.open(this, fileName);
				// No playlist is returned when reading was cancelled or failed
				if (playlistStore.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				if (playlistStore.isCancelled() || playlistStore.isFailed()) { return loadedPlaylist; }

				// The age is taken from the time the read started. Example: start 1,000,000 and
				// timestamp 900,000 give 100,000 ms, which is fresh under the default 86,400,000
				// ms limit; a timestamp after the start gives a negative age, which counts as
				// stale.
				final long lastUpdated = startTimeMillis - playlistStore.timestamp;
				if (maxAgeMillis > 0 && (lastUpdated < 0 || lastUpdated > maxAgeMillis)) {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					// Success
					loadedPlaylist = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the new playlist before onHandleIntent stores it as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				// loadedPlaylist == null
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				// loadedPlaylist == null
			}
		}
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in saveStatus, or polling would only ever return
		// UNKNOWN.
		final SharedPreferences sp = c.getSharedPreferences("com.elrizo.sushantsinghrajputsongs" + ".Audioplayer_1592210973_decb4b765e" + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final String statusKey = "STATUS";
			if (sp.contains(statusKey)) {
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(sp.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		// The trailing dot lets receivers test whether an action starts with this prefix.
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlistToSave, final String fileName) {
		// A null or empty playlist or file name skips the write and falls through to the
		// ERROR_SAVING broadcast.
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore == null) { return; }
			try {
				playlistStore.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Success
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad input or a failed write; a successful write has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Each status change is also written to disk, so a poller in another component sees the
		// latest step.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences("com.elrizo.sushantsinghrajputsongs" + ".Audioplayer_1592210973_decb4b765e" + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step of the
				// request runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistID) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before this call, which tells them which step failed.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) { return; }

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no max-age extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
			// createLoadIntent always sends 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist playlistToLoad = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked before the null result, so a cancelled read goes out as
			// BROADCAST_ERROR with CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED. The cancelled
			// flag is never cleared in this class.
			if ((cancelled) || (playlistStore != null && playlistStore.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			} else if (playlistToLoad == null) {
				// A null result with no cancel means NOT_FOUND, STALE or ERROR_LOADING; the status
				// extra tells receivers which one.
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(i);
				return;
			}

			if (playlistToLoad != null) {
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlistToLoad;
				i.putExtra(EXTRA_FILENAME, fileName);
				i.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// isLoading and isSaving both report true while this status is stored.
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Playlist ID
			final String loadedPlaylistID = loadedPlaylist.id;

			// Resource IDs of the string arrays used to expand the playlist
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Save
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing file name is not equal to "", so it passes here; savePlaylist then reports
			// ERROR_SAVING for it.
			final boolean saveAfterExpanding =
				!"".equals(saveFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand the loaded playlist
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist == null) {
				// NOP
			} else {
				final Resources resources = this.getResources();
				if (resources == null) {
					// NOP
				} else {
					// The expander starts from the loaded playlist's id and title and takes its
					// metadata, settings, extras and properties, so the expanded playlist keeps
					// them.
					playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (playlistExpander != null) {
						// All four arrays come from resource IDs in the intent; the default 0
						// names no resource.
						final String[] files = resources.getStringArray(filesResID);
						final String[] titles = resources.getStringArray(titlesResID);
						final String[] descriptions = resources.getStringArray(descriptionsResID);
						final String[] trackTypes = resources.getStringArray(trackTypesResID);

						playlistExpander.metadata = loadedPlaylist.metadata;
						playlistExpander.settings = loadedPlaylist.settings;
						playlistExpander.extras = loadedPlaylist.extras;
						playlistExpander.properties = loadedPlaylist.properties;

						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that lands during expand takes priority over any result it returned.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistID);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded version.
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}

				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast and sets status to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// savePlaylist sets SAVING again and checks the playlist and file name itself.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues intents in order, so a cancel handled in onHandleIntent would
			// run only after the current request ended; here it marks the running loader and
			// expander at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, which also calls onDestroy and its own cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is not marked cancelled, so the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving because an expand request may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
