/*
 * Runs as an Android service that holds the cache map of one named audio collection, starts file
 * downloads into it, and drives separate services that load, save and update cache files. Requests
 * arrive as start intents or as direct calls through the binder. Results come back as local
 * broadcasts, which four inner receivers match against the current, loading and saving collection
 * names; they then update item states and counters and re-broadcast the outcome as AudioCache
 * events. A static registry pairs collection names with cache maps across loads, saves and merges.
 * While downloads run the service stays in the foreground, and when the last one ends a save
 * starts if there are changes newer than the last save.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance owns the current cache map and the bookkeeping for in-flight saves, loads and
 * downloads. The static registry below is shared by the whole process and is not tied to any
 * instance.
 */
public class AudioCacheService extends Service implements AudioCacheObserver
{
	/**
	 * Process-wide registry from collection name to cache map, created on first registration. It
	 * is a ConcurrentHashMap, so it can be read and written from more than one thread.
	 */
	private static Map<String,AudioCacheMap> instances;
	/**
	 * Adds or replaces the map for a non-empty name, and removes the entry when cache is null;
	 * null or empty names are ignored. Example: registerCache("a", m) followed by
	 * registerCache("a", null) leaves no entry for "a".
	 */
	public static void registerCache(String collection, AudioCacheMap cache)
	{
		if (collection != null && collection.length() > 0)
		{
			if (AudioCacheService.instances == null)
				AudioCacheService.instances = new ConcurrentHashMap<>();
			if (AudioCacheService.instances != null)
			{
				if (cache != null)
					AudioCacheService.instances.put(collection, cache);
				else
					AudioCacheService.instances.remove(collection);
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before anything was registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCache(String collection)
	{
		if (collection != null && collection.length() > 0 && AudioCacheService.instances != null)
			return AudioCacheService.instances.get(collection);
		return null;
	}

	/**
	 * Name of the collection the current map belongs to, empty until one is selected. Downloader
	 * results are matched against it, and saves triggered by changes are written under it.
	 */
	private String currentFilename = "";

	/**
	 * Name whose save is in flight, or empty. A save result counts only if it names this file, and
	 * startSaveCache refuses a second save of the same name meanwhile.
	 */
	private String savingFilename;
	/**
	 * Name whose normal load is in flight, or empty. Cancel and error results of a load are
	 * reported only when they name this file, and startLoad refuses the same name while it is set.
	 */
	private String loadingFilename;
	/**
	 * Load to start once the running save ends. It is checked after each save result and cleared
	 * when that load starts.
	 */
	private String queuedFilename = "";

	/**
	 * There are unsaved changes while lastChangeTime is later than lastSaveTime. Only a SAVED
	 * broadcast moves lastSaveTime, to the time its save started (saveStartTime), so a cancelled
	 * or failed save, and a change made while the save ran, leave the changes pending.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Keys whose transfer this service is tracking and that have not finished yet. It is null
	 * rather than empty, so each removal site sets it back to null when the last key goes.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the service in the foreground, raised once per started transfer,
	 * lowered by each finishing branch and clamped at zero. Example: two starts give 2, the first
	 * DOWNLOADED gives 1 and the service stays in the foreground, and the second gives 0, which
	 * triggers a save if needed and stopForeground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Carries every event this class sends and receives within the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Size argument passed to every AudioCacheMap this class creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Stores a true flag under "notfound_" plus the name in the private preferences file;
	 * mergeAndDeleteCache reads that flag to skip the file. apply writes in the background. Null
	 * or empty names are skipped.
	 */
	private static void markNotFound(Context context, String filename)
	{
		// Remember that this cache file was not found, so it is not loaded again for merging
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
				if (sharedPrefEditor != null)
				{
					sharedPrefEditor.putBoolean("notfound_" + filename, true);
					sharedPrefEditor.apply();
				}
			}
		}
	}

	/**
	 * Tracks the outcome of saves started by startSaveCache. Only broadcasts naming savingFilename
	 * are handled, so results of an earlier or unrelated save are dropped.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This method is called when the BroadcastReceiver is receiving an Intent broadcast
			String action = intent.getAction();
			if ("com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

					AudioCacheService.this.broadcastSaved(filename);

					// Cleared only after the broadcast so the same name can be saved again. Only
					// then does a queued load start, so a waiting load begins after this save has
					// finished.
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0)
					{
						startLoad(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0)
					{
						startLoad(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Reports a generic error without the file name, then frees the save slot and
					// starts any queued load, as SAVED and CANCELLED do.
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0)
					{
						startLoad(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheLoader. A normal load counts only for the current collection. A
	 * merge-and-delete load, started by mergeAndDeleteCache, folds the current items into the
	 * loaded map and then removes the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This method is called when the BroadcastReceiver is receiving an Intent broadcast
			String action = intent.getAction();

			if ("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// A file equal to the current collection is never merged into itself.
						if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename))
						{
							// Merge the current cache into the loaded cache, which becomes the current cache
							AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
							if (loadedCache != null)
							{
								if (loadedCache != null)
								{
									// Listeners are rewired so that deletions and state changes in
									// the adopted map reach this service.
									loadedCache.deleteListener = AudioCacheService.this.deletionListener;
									loadedCache.changeListener = AudioCacheService.this.internalStatusListener;
									if (loadedCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null)
									{
										// Merges the current items into the loaded map, as
										// setCurrentFile does, so nothing gathered so far is lost
										// when the loaded map takes over.
										loadedCache.mergeFrom(AudioCacheService.this.currentCache);
									}
									AudioCacheService.this.currentCache = loadedCache;
									// The adopted map is registered under the current collection
									// name, not the merged file's name, so the next save writes
									// the merged items to the current collection.
									AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
								}

								// Now we can finally delete the cache file
								File file = AudioCacheService.this.getFileStreamPath(filename);
								String cacheFilePath = file.getAbsolutePath();
								if (file.exists())
								{
									// Execute the file delete as an (Async) task
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onComplete(boolean success)
										{
											// The result is ignored
										}
									}).execute(cacheFilePath);
								}

								// The file is marked not found and dropped from the registry, so
								// later mergeAndDeleteCache calls skip it and lookups by its name
								// return null.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && AudioCacheService.instances != null)
									AudioCacheService.instances.remove(filename);

								// Counts the merge as a change, so the next saveIfChanged writes
								// the merged map out.
								AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

								AudioCacheService.this.broadcastLoaded(filename);
								// Returns early without touching loadingFilename, because merge
								// loads are started directly and never through startLoad.
								return;
							}
						}
					}
					else // !mergeAndDelete
					{
						// Loads for a collection that is no longer current are ignored.
						if (filename.equals(AudioCacheService.this.currentFilename))
						{
							// With merge, setCurrentFile takes the map now registered under this
							// name. If that map differs from the current placeholder, it also
							// fills in the items gathered while loading.
							AudioCacheService.this.setCurrentFile(filename, true);
							// A queued request for the same file is dropped because the file is
							// now loaded.
							if (filename.equals(AudioCacheService.this.queuedFilename))
								AudioCacheService.this.queuedFilename = "";

							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							AudioCacheService.this.broadcastLoaded(filename);

							// Cleared last; from then on startLoad accepts this name again.
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				// Only the load in flight is reported as cancelled; results of superseded loads
				// are dropped.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.MERGE_AND_DELETE", false);
				// For a merge, the failure is remembered instead of reported, so the file is not
				// requested again.
				if (mergeAndDelete)
				{
					// Mark the file as not found, to avoid retrying to merge it
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else // !mergeAndDelete
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.MERGE_AND_DELETE", false);
				// Errors in a merge load are neither reported nor marked, so the same merge can be
				// tried again later.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads of other collections in their
	 * own cache files. The key is released from the pending set and the count only if this service
	 * is tracking it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This method is called when the BroadcastReceiver is receiving an Intent broadcast
			String action = intent.getAction();
			if ("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY", false);
					// Playback starts through the caller's PendingIntent; a cancelled intent is
					// ignored.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
								// The intent is cancelled
							}
						}
					}

					// The pending check comes before the removal, so the count is lowered only for
					// keys this service counted.
					if (AudioCacheService.this.isPendingDownload(key))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}

						AudioCacheService.this.broadcastDownloaded(key, filePath);

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// A save may be needed
							AudioCacheService.this.saveIfChanged();

							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, filePath);
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Cancels and errors from the updater change only bookkeeping; no AudioCache
				// broadcast is sent for them.
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key))
				{
					if (AudioCacheService.this.pendingDownloads != null)
					{
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}

					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0)
					{
						AudioCacheService.this.activeDownloads = 0;

						// A save may be needed
						AudioCacheService.this.saveIfChanged();

						AudioCacheService.this.stopForeground(true);
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key))
				{
					if (AudioCacheService.this.pendingDownloads != null)
					{
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}

					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0)
					{
						AudioCacheService.this.activeDownloads = 0;

						// A save may be needed
						AudioCacheService.this.saveIfChanged();

						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. A key is handled when the broadcast names the current
	 * collection or the current cache contains the key; a CANCELLED or ERROR also when the key is
	 * a pending download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * The collection extra is read once for all actions. isCurrentCollection is false when
		 * that extra is missing, so such a result is handled only if the current map already
		 * contains the key.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
			// For this to work, the intentFilter should contain one action for each case supported!

			String action = intent.getAction();

			String collection = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCollection = collection != null && collection.equals(AudioCacheService.this.currentFilename);

			if ("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
				// Marks the item, records the key as pending so that later results lower the
				// count, and re-broadcasts the start. Adding a key that download() already added
				// is harmless, because the set holds each key once.
				if (key != null && key.length() > 0 && (isCurrentCollection || AudioCacheService.this.currentCache.contains(key)))
				{
					String filePath = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH");

					AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheItemState.DOWNLOADING);

					AudioCacheService.this.addPendingDownload(key);

					AudioCacheService.this.broadcastDownloading(key, filePath);
				}
			}
			if ("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// Both branches below can run for the same key: an item in the current map
					// that belongs to another collection is updated here and also recorded in that
					// collection's file.
					boolean foundTheItem = isCurrentCollection || AudioCacheService.this.currentCache.contains(key);
					if (foundTheItem)
					{
						String filePath = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH");
						// Both the downloaded flag and the DOWNLOADED state are set on the current
						// map before any announcement.
						AudioCacheService.this.currentCache.setDownloaded(key, true);
						AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
									// The intent is cancelled
								}
							}
						}

						// Computed before the key is removed just below; taken after the removal,
						// it would be false for keys of other collections and the count would not
						// drop. For the current collection, the count is lowered even if the key
						// was not pending.
						boolean isPendingDownload = isCurrentCollection || AudioCacheService.this.isPendingDownload(key);
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}

						AudioCacheService.this.broadcastDownloaded(key, filePath);

						if (isPendingDownload)
						{
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;

								// Changes may have happened
								AudioCacheService.this.saveIfChanged();

								AudioCacheService.this.stopForeground(true);
							}
						}
					}

					// Downloads for another collection are stored in that collection's cache file in the background
					if (!isCurrentCollection)
					{
						// The updater gets a copy of every downloader extra plus the collection,
						// key and path under its own extra names. It is started as a foreground
						// service.
						String filePath = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH");

						if (collection != null && !collection.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty())
						{
							Intent updaterIntent = new Intent("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.AUDIO_CACHE_FILENAME", collection);
							updaterIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.KEY", key);
							updaterIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCollection || AudioCacheService.this.currentCache.contains(key)))
				{
					// Missing byte counts default to 0.
					long progressBytes = intent.getLongExtra("com.elrizo.sushantsinghrajputsongs.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.elrizo.sushantsinghrajputsongs.extra.TOTAL_BYTES", 0);

					String filePath = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH");

					// Update the notification progress .. need the file name
					String filename = filePath != null ? AudioCacheService.basename(filePath) : "";

					// The shared builder is reused, so this text stays on it until download()
					// resets it to empty for the next transfer.
					NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false);

					Notification notification = builder.build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
				boolean foundTheItem = isCurrentCollection || AudioCacheService.this.currentCache.contains(key);
				// A download started for another collection still releases its pending count below
				if (key != null && key.length() > 0 && (foundTheItem || AudioCacheService.this.isPendingDownload(key)))
				{
					// The state is set only for items in the current map; the pending bookkeeping
					// below runs either way.
					if (foundTheItem)
						AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheItemState.CANCELLED);

					if (isCurrentCollection || AudioCacheService.this.isPendingDownload(key))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Changes may have happened
							AudioCacheService.this.saveIfChanged();

							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if ("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
				boolean foundTheItem = isCurrentCollection || AudioCacheService.this.currentCache.contains(key);
				// A download started for another collection still releases its pending count below
				if (key != null && key.length() > 0 && (foundTheItem || AudioCacheService.this.isPendingDownload(key)))
				{
					if (foundTheItem)
						AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheItemState.ERROR);

					// A specific message from the downloader is forwarded as is; without one, the
					// generic error is sent.
					String errorMessage = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.ERROR_MESSAGE", errorMessage);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
						AudioCacheService.this.broadcastError();

					// Same release sequence as for DOWNLOADED: drop the key, lower the count, and
					// at zero save pending changes and leave the foreground.
					if (isCurrentCollection || AudioCacheService.this.isPendingDownload(key))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Changes may have happened
							AudioCacheService.this.saveIfChanged();

							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reports file deletions made by the cache map as DELETED or as an error with a formatted
	 * message. It is declared before currentCache because field initializers run in textual order,
	 * and currentCache's initializer passes this listener in.
	 */
	private AudioCacheMap.CacheDeleteListener deletionListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public final void onFileDeleted(String file, String filePath, boolean success)
		{
			if (success)
			{
				// Send a broadcast informing the receiver that the file was deleted
				AudioCacheService.this.broadcastDeleted(file, filePath);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(file,
						AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	// The cache
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deletionListener);

	/**
	 * Optional extra listener that receives each item state change after the local broadcast has
	 * been sent.
	 */
	private StatusListener statusListener;
	/**
	 * Installed as changeListener on whichever map is current. Each state change stamps
	 * lastChangeTime, so saveIfChanged later finds unsaved changes, and is then broadcast as
	 * STATUS_CHANGE with the state's enum name and the key.
	 */
	private StatusListener internalStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemState state)
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			// Broadcast this one ..
			Intent intent = new Intent();
			intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.STATUS", state.name());
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (AudioCacheService.this.statusListener != null)
				AudioCacheService.this.statusListener.onStatusChanged(key, state);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands clients a binder wrapping this instance, so they can call its public methods
		// directly.
		return new ServiceBinder<>(this);
	}

	/**
	 * Dispatches start intents by action. START, SET_ITEM and unknown actions do nothing beyond
	 * keeping the service started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.START"))
		{
			// Nothing, just to get it started
		}
		else if (action.equals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.SAVE_CACHE"))
		{
			// Get the 'collection' - the cache
			String collection = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
			// A missing or empty name falls back to the current collection; if both are empty,
			// startSaveCache ignores the request.
			if ((collection == null || collection.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				collection = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, a save runs only when lastChangeTime is later than
			// lastSaveTime.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(collection);
			}
		}
		else if (action.equals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.LOAD_CACHE"))
		{
			// Get the 'collection' - the cache
			String collection = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME");
			if ((collection == null || collection.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				collection = currentFilename;

			// startLoad ignores an empty name and a name that is already loading.
			startLoad(collection);
		}
		else if (action.equals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY_INTENT");

			// The boolean result is unused here; clients learn the outcome from broadcasts.
			download(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI");
			deleteCache(key);
		}

		// Do not restart the service if it gets killed
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// All clients have unbound, with unbindService()
		return true; // Return true to get onRebind called when new clients bind
	}

	/**
	 * Prepares the default audio directory, the notification channel, the current map and the four
	 * receivers. Each receiver is guarded by a null check, so it is registered once per instance.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// New maps take their default directory under the app's private files directory.
		AudioCacheMap.setDefaultDirectory(new File(getFilesDir(), "audio").getAbsolutePath());

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26. There, the builder's channel id
		// "audio_cache" must match the channel created here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			// The channel is hidden on the lock screen and has no badge, lights or vibration, at
			// low importance.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Replaces a missing or EMPTY map with a fresh one of the default size.
		if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY)
			this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deletionListener);
		// The field initializer does not set changeListener. Without this line, item changes would
		// neither mark unsaved changes nor be broadcast.
		this.currentCache.changeListener = this.internalStatusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.FileDownloader.broadcast.ERROR");

			// An intent carrying CATEGORY_DEFAULT matches only filters that also list it, so each
			// filter here adds it.
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheSaver.broadcast.ERROR");

			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
				// Starts with no save in flight, so no save result matches until startSaveCache
				// sets a name.
				this.savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheLoader.broadcast.ERROR");

			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
				// Starts with no load in flight, so startLoad accepts any name and stray cancel or
				// error results are dropped.
				this.loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCacheUpdater.broadcast.ERROR");

			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
			}
		}
	}

	// Cleanup - to save any unsaved updates to the cache
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no result arrives while the service is being torn down.
		if (this.downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// A save may be needed
		this.saveIfChanged();

		// Detaching the listeners keeps the still-registered map from calling back into the
		// destroyed service.
		if (this.currentCache != null)
		{
			this.currentCache.changeListener = null;
			this.currentCache.deleteListener = null;
		}
		// From here on, the public accessors return their fallback values.
		this.currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	final void broadcastError()
	{
		// Generic error event without an ERROR_MESSAGE extra, so receivers get no detail.
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		// Error event with a readable message and the file or key it concerns.
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Loads the given cache file in the background, to merge it into the current cache and then delete it
	public final void mergeAndDeleteCache(String filename)
	{
		// A name flagged by markNotFound is not tried again, and the current collection is never
		// merged into itself.
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPref != null)
					notFound = sharedPref.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(this.currentFilename))
			{
				// Started directly without setting loadingFilename, so it can run alongside a
				// normal load; its results are told apart by the MERGE_AND_DELETE extra.
				Intent additionalIntent = new Intent(this, AudioCacheLoader.class);
				additionalIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", filename);
				additionalIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.MERGE_AND_DELETE", true);
				startService(additionalIntent);
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		// Send a broadcast informing the receiver that a file was saved
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename)
	{
		// Send a broadcast informing the receiver that a file was loaded
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename)
	{
		// Send a broadcast informing the receiver that loading or saving a file was cancelled
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String key, String filePath)
	{
		// Send a broadcast informing the receiver that a file was downloaded
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI", key);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String key, String filePath)
	{
		// Send a broadcast informing the receiver that a file download is starting
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI", key);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filePath)
	{
		// Send a broadcast informing the receiver that a file was deleted
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI", key);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String filePath)
	{
		// Send a broadcast informing the receiver that the file exists already - no transfer is made
		Intent intent = new Intent();
		intent.setAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI", key);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name; startSaveCache ignores an empty name and a name
	 * already being saved.
	 */
	private void saveCache(String filename)
	{
		this.startSaveCache(filename, this.currentCache);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused for the start notification and every progress update.
		// setOnlyAlertOnce keeps updates from alerting again, and setOngoing keeps the
		// notification from being swiped away.
		if (this.notificationBuilder == null)
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("") // The text that pops up when shown (for the moment)
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return this.notificationBuilder;
	}
	static String basename(String path)
	{
		// Keeps the text after the last '/', or after the last '\' when there is no '/'. Example:
		// "/files/audio/a.mp3" gives "a.mp3", "C:\x\y.mp3" gives "y.mp3", "song" stays "song", and
		// null gives "".
		if (path == null)
			return "";
		int sep = path.lastIndexOf('/');
		if (sep < 0)
			sep = path.lastIndexOf('\\');
		if (sep >= 0)
			path = path.substring(sep + 1);
		return path;
	}
	final boolean isPendingDownload(String key)
	{
		// False for a null key or when nothing is pending.
		return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
	}

	private void addPendingDownload(String key)
	{
		// Creates the set on first use, since the release paths reset it to null when it empties.
		if (this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<>();
		this.pendingDownloads.add(key);
	}
	/**
	 * Each call counts one download. startForeground with the same id replaces the notification
	 * instead of adding another.
	 */
	private void showForegroundNotification(Notification notification)
	{
		// Ensure that this is a foreground service, while downloading
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	public final boolean downloadFile(final String key)
	{
		// Downloads without overwrite or autoplay.
		return this.download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already present on disk, or a transfer was
	 * started. Returns false for a null or empty key, no current map, or no network.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Already being downloaded
		if (isPendingDownload(key))
			return true;

		if (this.currentCache != null && key != null && key.length() > 0)
		{
			// A recorded file counts only if it still exists on disk; otherwise the download goes
			// ahead and writes the file again.
			if (!overwrite && this.currentCache.hasFile(key))
			{
				String filePath = this.currentCache.getFilePath(key);
				if (new File(filePath).exists())
				{
					this.currentCache.setItemState(key, CacheItem.CacheItemState.READY);
					this.broadcastAlreadyInCache(key, filePath);
					return true;
				}
			}

			if (NetworkUtils.isAvailable())
			{
				// The item stays QUEUED until the downloader reports DOWNLOADING.
				this.currentCache.setItemState(key, CacheItem.CacheItemState.QUEUED);

				// Create the directory unless it exists
				new File(currentCache.getDirectory()).mkdirs();

				// The generated name is stored before the intent is built, so getFilePath below
				// returns the target path.
				String fullFilename = this.currentCache.generateFilename(key);
				this.currentCache.setFilename(key, fullFilename);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI", key);
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TO_PATH", currentCache.getFilePath(key));
				// Requests audio content types only; text/html is also listed below as
				// unacceptable.
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY", autoplay);
				// The receiver reads this same extra from downloader broadcasts to decide whether
				// a result belongs to the current collection; after a switch, it no longer
				// matches.
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.OVERWRITE", false); // We've checked this already
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.elrizo.sushantsinghrajputsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Counted only for a transfer really started, which a receiver balances.
				this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
				this.startService(intent);

				// Recorded as pending only once the transfer has actually been started, so keys
				// that returned false above never hold a count.
				this.addPendingDownload(key);

				return true;
			}
		}

		return false;
	}

	public final String getCacheDirectory()
	{
		// Empty when there is no current map.
		if (this.currentCache != null)
			return this.currentCache.getDirectory();
		return "";
	}

	final void startLoad(String collection)
	{
		// Starts AudioCacheLoader for a non-empty name unless that name is already loading.
		// loadingFilename is set before the start so the receiver can match the result. A
		// different name replaces it, after which cancel and error results of the earlier load are
		// dropped.
		if (collection != null && collection.length() > 0 && !collection.equals(this.loadingFilename))
		{
			Intent additionalIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			additionalIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", collection);
			this.loadingFilename = collection;
			this.startService(additionalIntent);

			// This file is no longer queued waiting for the current cache to be saved
			if (collection.equals(this.queuedFilename))
				this.queuedFilename = "";
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Example: a change at 1000 and a save started at 1200 give lastSaveTime 1200 after SAVED,
		// so the result is false. A further change at 1300 during that save makes it true again.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void saveIfChanged()
	{
		// Saves under the current collection; this does nothing when the current name is empty or
		// a save of it is already running.
		if (this.hasUnsavedChanges())
		{
			startSaveCache(this.currentFilename, this.currentCache);
		}
	}

	private void startSaveCache(String collection, AudioCacheMap cache)
	{
		// The map is registered under the name before the saver starts, because the intent carries
		// only the name. saveStartTime is stamped here and becomes lastSaveTime only when SAVED
		// arrives.
		if (collection != null && collection.length() > 0 && cache != null && !collection.equals(this.savingFilename))
		{
			Intent additionalIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(collection, cache);
			additionalIntent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FILENAME", collection);
			this.savingFilename = collection;
			this.saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, additionalIntent);
		}
	}

	public final CacheItem getCacheItem(String key)
	{
		// Falls back to CacheItem.empty() once the map is gone after onDestroy.
		if (this.currentCache != null)
			return this.currentCache.getItem(key);

		return CacheItem.empty();
	}

	public final boolean isCached(String key)
	{
		if (this.currentCache != null)
			return this.currentCache.contains(key);
		return false;
	}

	public final boolean hasFile(String key)
	{
		if (this.currentCache != null)
			return this.currentCache.hasFile(key);
		return false;
	}

	public final String getFilePath(String key)
	{
		if (this.currentCache != null)
			// Return the absolute file path the file is saved in
			return this.currentCache.getFilePath(key);
		return "";
	}
	public final String getItemUri(String key)
	{
		if (this.currentCache != null)
			// Return the URI the item is fetched from
			return this.currentCache.getItemUri(key);
		return "";
	}

	public final void setItemPinned(String key, boolean pinned)
	{
		// Pinning is stored as the item's downloaded flag.
		if (this.currentCache != null)
			this.currentCache.setDownloaded(key, pinned);
	}

	public final void setItemState(String key, CacheItem.CacheItemState cacheItemState)
	{
		if (this.currentCache != null)
			this.currentCache.setItemState(key, cacheItemState);
	}
	public final void setItemProgress(String key, int progressValue)
	{
		if (this.currentCache != null)
			this.currentCache.setItemProgress(key, progressValue);
	}
	public final void updateItem(String key, int progress, CacheItem.CacheItemState cacheItemState)
	{
		if (this.currentCache != null)
			this.currentCache.updateItem(key, progress, cacheItemState);
	}

	public final void cancelDownload(String key)
	{
		if (this.currentCache == null || key == null || key.length() == 0)
			return;

		// Only if the cache has state downloading or queued can we cancel this
		CacheItem.CacheItemState state = this.currentCache.getItemState(key);
		// Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast
		// then releases the pending key and the count in FileDownloaderReceiver.
		if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING)
		{
			Intent intent = new Intent("com.elrizo.sushantsinghrajputsongs.FileDownloader.action.CANCEL", null,
					this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.FROM_URI", key);
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.elrizo.sushantsinghrajputsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
			startService(intent);
		}
	}

	public final boolean deleteCache(final String key)
	{
		// Returns false for a null or empty key, no current map, no network, or no recorded file.
		// Otherwise it returns true, even when the path is empty and nothing is done.
		if (this.currentCache == null || key == null || key.length() == 0)
			return false;

		if (!NetworkUtils.isAvailable())
			return false;

		if (!this.currentCache.hasFile(key))
			return false;

		final String filePath = this.currentCache.getFilePath(key);
		if (filePath != null && filePath.length() > 0)
		{
			// An existing file is removed on a background task, and the item is reset and
			// announced only on success. A file already gone is reset at once, without a
			// broadcast.
			if (new File(filePath).exists())
				new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public final void onComplete(boolean success)
					{
						if (success)
						{
							AudioCacheService.this.currentCache.setDownloaded(key, false);

							AudioCacheService.this.currentCache.setItemState(key, CacheItem.CacheItemState.READY);

							// File deleted - send broadcast
							AudioCacheService.this.broadcastDeleted(key, filePath);
						}
						else
						{
							AudioCacheService.this.broadcastErrorMessage(key,
									AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			else
			{
				this.currentCache.setDownloaded(key, false);
				this.currentCache.setItemState(key, CacheItem.CacheItemState.READY);
			}
		}

		return true;
	}

	public final void selectCache(final String filename)
	{
		// Switching rules: the same name does nothing; a first selection keeps the items gathered
		// so far; otherwise the current map is saved under its name and the switch happens without
		// merge.
		if (filename.length() > 0)
		{
			if (this.currentCache != null) // If there's a current cache - save it
			{
				if (filename.equals(this.currentFilename))
					return;

				if (this.currentFilename == null || this.currentFilename.length() <= 0)
				{
					setCurrentFile(filename, true);
					return;
				}

				// Registered again so that the save, and any later selectCache back to this name,
				// find the same map.
				AudioCacheService.registerCache(this.currentFilename, this.currentCache);

				this.saveCache(this.currentFilename);
			}

			// Also reached when there is no current map; setCurrentFile then loads or reuses the
			// target without merging.
			this.setCurrentFile(filename, false);
		}
	}

	/**
	 * When the collection is not in the registry, a placeholder (empty, or with merge holding the
	 * items of the current cache) becomes current and is registered before the load starts, so
	 * lookups by this name find it. currentFilename is set last, and the loader and downloader
	 * receivers compare incoming filenames against it.
	 */
	private void setCurrentFile(String collection, boolean merge)
	{
		// Switch to the cache if it is already loaded, otherwise start loading it
		AudioCacheMap existingCache = AudioCacheService.getCache(collection);
		// A map already registered under this name, for example one kept after an earlier switch,
		// is reused instead of being loaded again.
		if (existingCache == null)
		{
			// Not loaded yet - load it. With merge, the items gathered so far go into the placeholder.
			AudioCacheMap gatheredCache = this.currentCache;
			// A fresh placeholder replaces the current map before loading; without merge, the
			// previous map's items are left out of it.
			this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deletionListener);
			this.currentCache.changeListener = this.internalStatusListener;
			if (merge && gatheredCache != null)
				this.currentCache.mergeFrom(gatheredCache);

			AudioCacheService.registerCache(collection, this.currentCache);

			this.startLoad(collection);
		}
		else
		{
			// Listeners are set again on the reused map so that its deletions and changes reach
			// this instance.
			existingCache.deleteListener = this.deletionListener;
			existingCache.changeListener = this.internalStatusListener;

			if (merge)
			{
				if (this.currentCache != null && existingCache != this.currentCache)
				{
					// Fill in the items of the current cache that are missing in the existing cache
					existingCache.mergeFrom(this.currentCache);
				}
			}

			this.currentCache = existingCache;
		}

		// The current cache file is updated, this is important to match collection and cache
		this.currentFilename = collection;
	}


}
