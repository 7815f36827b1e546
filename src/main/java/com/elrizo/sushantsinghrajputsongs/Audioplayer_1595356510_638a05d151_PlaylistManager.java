/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes its progress as a PlaylistStatus name to
 * private shared preferences, which other components query through the static read helpers. A
 * loaded or expanded playlist is held in a static field that expand and save read from, so either
 * one fails with an error status until a load or setSharedPlaylist has filled it. Cancel requests
 * are acted on in onStartCommand on the main thread, and onHandleIntent checks the cancel state
 * after each long step.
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

public class Audioplayer_1595356510_638a05d151_PlaylistManager extends IntentService
{
	/**
	 * Common prefix of the request actions and broadcast actions, exposed through getActionPrefix
	 * so receivers can match on it.
	 */
	private static final String ACTION_PREFIX = ("com.elrizo.sushantsinghrajputsongs" +
		".Audioplayer_1595356510_638a05d151.PlaylistManager.");

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; zero or a negative value turns off the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLSECS =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the single STATUS key, which stores a PlaylistStatus constant name.
	 */
	private static final String STATUS_PREFS_FILE =
		"com.elrizo.sushantsinghrajputsongs.Audioplayer_1595356510_638a05d151.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives each service instance; expand and save take their input from it, and
	 * load and expand replace it on success.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last value written to preferences; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1595356510_638a05d151_PlaylistManager()
	{
		super("Audioplayer_1595356510_638a05d151_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.
			getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);

		if (sp != null && sp.contains(STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF,
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the saved file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595356510_638a05d151_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancelling here
		// reaches the loader or expander while onHandleIntent is still busy; the cancel intent is
		// then queued as well and ignored there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is left alone so a write in progress is not cancelled; a pending
		// or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Status becomes LOADING before the filename is checked, so readers see LOADING
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS,
					86400000L);

				// The error broadcast carries ERROR_LOADING and, for a null filename, no filename
				// extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Checked after loading, so a cancelled request reports CANCELLED_LOADING even if
				// a playlist was read, and sharedPlaylist keeps its old value.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null means stale, missing, failed or cancelled inside the loader; the status
				// extra tells which. Example: a file two days old with a one-day max age gives
				// STALE, sent with PLAYLIST_NOT_LOADED_ACTION.
				if (loadedPlaylist == null)
				{
					Intent statusIntent = new Intent();
					statusIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(statusIntent);
				}
				else
				{
					if (loadedPlaylist != null)
					{
						Intent statusIntent = new Intent();
						statusIntent.setAction(PLAYLIST_LOADED_ACTION);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast, so a receiver calling getSharedPlaylist
						// gets the new playlist.
						sharedPlaylist = loadedPlaylist;

						statusIntent.putExtra(EXTRA_FILENAME, filename);
						statusIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);

						broadcastManager.sendBroadcast(statusIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so a setSharedPlaylist call during expansion does not change the
				// playlist being expanded.
				Playlist playlistToExpand = sharedPlaylist;

				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String oldPlaylistId = playlistToExpand.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this test
				// and savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
							playlistToExpand.title);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Only id and title go through the constructor; the remaining metadata
							// is copied from the source playlist here.
							expander.description = playlistToExpand.description;
							expander.artwork = playlistToExpand.artwork;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expansion reports the id of the playlist as it was before expanding.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, which sharedPlaylist becomes below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent statusIntent = new Intent();
						statusIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

						sharedPlaylist = expandedPlaylist;

						statusIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);

						broadcastManager.sendBroadcast(statusIntent);
					}

					// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
					// any saved or error broadcast from the save.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever sharedPlaylist holds when this intent is handled, not when it was
				// sent.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before open, so time spent opening does not add to the measured age.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				// A cancelled open returns null and leaves the status at LOADING; onHandleIntent
				// then reports the cancellation.
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				}
				else
				{
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000, within a
					// one-day max age of 86,400,000. A negative age, from a future timestamp,
					// gives STALE unless maxAge is zero or less.
					long age = (now - loader.timestamp);

					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						loadedPlaylist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				return loadedPlaylist;
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field for writing; with status SAVING, onDestroy leaves this loader
		// running.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
			try
			{
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The preferences copy is what the static helpers read from other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF, this.status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null)
			{
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step's broadcast.
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction(PLAYLIST_SAVED_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

		statusIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * The status extra carries the current status name so receivers can tell which step failed and
	 * why.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction(ERROR_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

		statusIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			statusIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(statusIntent);
	}
}
