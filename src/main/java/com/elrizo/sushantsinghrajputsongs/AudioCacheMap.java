/*
 * Keeps one cache collection in memory as CacheItems keyed by URI, in access order. It stores the
 * collection as an item count followed by five fields per item. Callers use the synchronized
 * getters and setters. Any setter on an unknown URI creates a READY item through itemFor, which
 * calls put. When the map is full, put evicts the least recently used item that is not downloaded,
 * deletes that item's file and tells deleteListener. Every map builds file paths from one static
 * directory.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one cache collection by URI, least recently used first, kept in the app's files folder under the collection's name.
 */
public class AudioCacheMap
{
	public interface CacheDeleteListener
	{
		void onFileDeleted(String file, String filePath, boolean success);
	}

	/**
	 * With capacity 0, every put on EMPTY tries to evict an item before it inserts.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder the song files go to. AudioCacheService sets it once it has a Context.
	 */
	private static volatile String defaultDirectory = "";

	public static void setDefaultDirectory(String directory)
	{
		AudioCacheMap.defaultDirectory = directory;
	}

	/**
	 * Either listener may be null; each place that calls one checks for null first.
	 */
	public CacheDeleteListener deleteListener;
	public StatusListener changeListener;

	/**
	 * The number of items at which put starts evicting. Example: with capacity 2 and two
	 * undownloaded items, a third put evicts one item, so the size stays 2; if both items were
	 * downloaded, the size grows to 3.
	 */
	private final int capacity;
	/**
	 * Access order: every get moves an item to the end, so the first item is the least recently used.
	 */
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a collection written by write. Throws FileNotFoundException when the collection has no file.
	 */
	public static AudioCacheMap read(Context context, String collection) throws IOException
	{
		// A map that has just been read has no delete listener until a caller sets one.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(collection))))
		{
			// A count of zero or less reads no items.
			for (int count = in.readInt(); count > 0; count--)
			{
				// Java evaluates the arguments left to right, so the reads follow write's order:
				// uri, filename, state name, progress, downloaded.
				CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), CacheItem.CacheItemState.valueOf(in.readUTF()), in.readInt(), in.readBoolean());
				// Items are put directly, not through put, so loading never evicts; a file with
				// more items than capacity is loaded whole.
				cache.items.put(item.uri, item);
			}
		}
		return cache;
	}

	public synchronized void write(Context context, String collection) throws IOException
	{
		// MODE_PRIVATE replaces the whole file on each write.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(collection, Context.MODE_PRIVATE))))
		{
			out.writeInt(this.items.size());
			// Items are written in access order, least recently used first, and read back in that
			// order, so the LRU order survives a reload.
			for (CacheItem item : this.items.values())
			{
				out.writeUTF(item.uri);
				out.writeUTF(item.filename);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.downloaded);
			}
		}
	}

	public String getDirectory()
	{
		return AudioCacheMap.defaultDirectory;
	}

	/**
	 * A name unique to the URI, ending in the URI's last path segment, for example "1a2b3c4d_song.mp3".
	 */
	public String generateFilename(String key)
	{
		String path = key.replaceAll("[?#].*", "");
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return String.format("%08x_%s", key.hashCode(), name);
	}

	public synchronized boolean contains(String key)
	{
		return this.items.containsKey(key);
	}

	/**
	 * Returns CacheItem.empty() for an unknown key.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getItemUri(String key)
	{
		return this.getItem(key).uri;
	}

	public synchronized CacheItem.CacheItemState getItemState(String key)
	{
		return this.getItem(key).state;
	}

	public synchronized boolean hasFile(String key)
	{
		// An item has no file when its filename is empty, as itemFor creates it.
		return this.getItem(key).filename.length() > 0;
	}

	/**
	 * The absolute path of the item's file, or "" when it has none.
	 */
	public synchronized String getFilePath(String key)
	{
		String filename = this.getItem(key).filename;
		if (filename.length() == 0)
			return "";
		// The path is joined to the shared directory; this method does not check that the file
		// exists.
		return new File(this.getDirectory(), filename).getAbsolutePath();
	}

	public synchronized void setItemState(String key, CacheItem.CacheItemState state)
	{
		// Creates the item if it is missing; the listener runs while this map's lock is held.
		this.itemFor(key).state = state;
		if (this.changeListener != null)
			this.changeListener.onStatusChanged(key, state);
	}

	public synchronized void setItemProgress(String key, int progress)
	{
		this.itemFor(key).progress = progress;
	}

	public synchronized void updateItem(String key, int progress, CacheItem.CacheItemState state)
	{
		this.itemFor(key).progress = progress;
		// Progress is set first so that the listener, called from setItemState, already sees it.
		// The lock is reentrant, so the nested synchronized call is allowed.
		this.setItemState(key, state);
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		this.itemFor(key).downloaded = downloaded;
	}

	public synchronized void setFilename(String key, String filename)
	{
		this.itemFor(key).filename = filename;
	}

	/**
	 * Fills in the items of other that are missing here.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<CacheItem> otherItems;
		synchronized (other)
		{
			otherItems = new ArrayList<>(other.items.values());
		}
		synchronized (this)
		{
			for (CacheItem item : otherItems)
			{
				// Entries already in this map are kept unchanged.
				if (!this.items.containsKey(item.uri))
					this.put(new CacheItem(item.uri, item.filename, item.state, item.progress, item.downloaded));
			}
		}
	}

	private CacheItem itemFor(String key)
	{
		CacheItem item = this.items.get(key);
		if (item == null)
		{
			// A new item has no file, progress 0, is not downloaded, and is READY.
			item = new CacheItem(key, "", CacheItem.CacheItemState.READY, 0, false);
			this.put(item);
		}
		return item;
	}

	/**
	 * When the cache is full, the least recently used item that is not kept is dropped first and its file deleted.
	 */
	private void put(CacheItem item)
	{
		// Eviction happens only for keys that are new; both callers check that the key is absent
		// before calling put.
		if (this.items.size() >= this.capacity)
		{
			Iterator<CacheItem> iterator = this.items.values().iterator();
			while (iterator.hasNext())
			{
				CacheItem eldest = iterator.next();
				// Downloaded items are never evicted; if every item is downloaded, the loop
				// removes nothing and the map grows past capacity.
				if (!eldest.downloaded)
				{
					// The item is removed through the iterator so that iterating does not throw
					// ConcurrentModificationException.
					iterator.remove();
					if (eldest.filename.length() > 0)
					{
						File file = new File(this.getDirectory(), eldest.filename);
						// The listener is told only when the file existed, with success false if
						// the delete failed.
						if (file.exists())
						{
							boolean success = file.delete();
							if (this.deleteListener != null)
								this.deleteListener.onFileDeleted(eldest.uri, file.getAbsolutePath(), success);
						}
					}
					// At most one item is evicted per put.
					break;
				}
			}
		}
		this.items.put(item.uri, item);
	}
}
