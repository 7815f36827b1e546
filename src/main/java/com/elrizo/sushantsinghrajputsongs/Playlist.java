/*
 * Holds a playlist in memory and moves it between JSON and a private app file. toJson and fromJson
 * are the two halves of the format, with each track stored as location, title, description and
 * type. When writing, PlaylistLoader puts a millisecond timestamp line in front of that JSON; when
 * reading, open takes that line and read parses the rest. PlaylistExpander is a Playlist that
 * collects tracks from parallel arrays and then builds a plain Playlist from itself. Both helpers
 * keep a volatile state, so another thread can cancel them between steps.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, properties and tracks. A playlist file in the app's files folder holds
 * the time it was written on its first line and the playlist as JSON after it.
 */
public class Playlist
{
	public String id;
	public String title;
	public String author;
	public String category;
	public String description;
	public long created;
	public String tags;
	public String artwork;
	public String coverUrl;
	public String language;
	public String metadata;
	public String settings;
	public String extras;
	public String properties;
	public boolean shuffle;
	public boolean continuous;
	public boolean repeat;
	public int startIndex;
	/**
	 * The list object is final, but its contents are filled and changed by fromJson, expand and
	 * build.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Copies everything except id, title and tracks, which the caller sets separately.
	 */
	private void copyProperties(Playlist from)
	{
		author = from.author;
		category = from.category;
		description = from.description;
		created = from.created;
		tags = from.tags;
		artwork = from.artwork;
		coverUrl = from.coverUrl;
		language = from.language;
		metadata = from.metadata;
		settings = from.settings;
		extras = from.extras;
		properties = from.properties;
		shuffle = from.shuffle;
		continuous = from.continuous;
		repeat = from.repeat;
		startIndex = from.startIndex;
	}

	/**
	 * org.json drops a key whose value is null, and fromJson reads a missing string key back as
	 * null, so null fields survive a round trip.
	 */
	JSONObject toJson() throws JSONException
	{
		JSONArray items = new JSONArray();
		for (AudioItem item : tracks)
			items.put(new JSONObject().put("location", item.location).put("title", item.title)
					.put("description", item.description).put("type", item.type));
		return new JSONObject().put("id", id).put("title", title).put("author", author)
				.put("category", category).put("description", description).put("created", created)
				.put("tags", tags).put("artwork", artwork).put("coverUrl", coverUrl)
				.put("language", language).put("metadata", metadata).put("settings", settings)
				.put("extras", extras).put("properties", properties).put("shuffle", shuffle)
				.put("continuous", continuous).put("repeat", repeat).put("startIndex", startIndex)
				.put("tracks", items);
	}

	/**
	 * Missing keys fall back to null strings, 0 numbers and false booleans; only a missing or
	 * non-array "tracks" throws JSONException.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
		playlist.author = json.optString("author", null);
		playlist.category = json.optString("category", null);
		playlist.description = json.optString("description", null);
		playlist.created = json.optLong("created");
		playlist.tags = json.optString("tags", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.coverUrl = json.optString("coverUrl", null);
		playlist.language = json.optString("language", null);
		playlist.metadata = json.optString("metadata", null);
		playlist.settings = json.optString("settings", null);
		playlist.extras = json.optString("extras", null);
		playlist.properties = json.optString("properties", null);
		playlist.shuffle = json.optBoolean("shuffle");
		playlist.continuous = json.optBoolean("continuous");
		playlist.repeat = json.optBoolean("repeat");
		playlist.startIndex = json.optInt("startIndex");
		JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++)
		{
			// Example: a tracks array of two objects gives two AudioItems in the same order.
			JSONObject item = items.getJSONObject(i);
			playlist.tracks.add(new AudioItem(item.optString("location", null), item.optString("title", null),
					item.optString("description", null), item.optString("type", null)));
		}
		return playlist;
	}

	/**
	 * Reads a playlist file in two steps, open (the timestamp) and read (the playlist), or writes
	 * one. A loader whose state is set to CANCELLED reads no further.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so another thread can set CANCELLED while open or read runs.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was written, in ms since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;
		/**
		 * Opened by open and left open for read, which closes it.
		 */
		private BufferedReader reader;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		/**
		 * Opens the file and reads its timestamp. Throws FileNotFoundException for a missing file.
		 */
		public void open(Context context, String filename) throws IOException
		{
			// A loader cancelled before it starts returns without touching the file or its state.
			if (isCancelled())
				return;
			state = LoaderState.RUNNING;
			try
			{
				reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				// Example: an empty file makes readLine return null, parseLong throws
				// NumberFormatException, and the catch below turns it into an IOException with
				// state FAILED.
				timestamp = Long.parseLong(reader.readLine());
			}
			catch (FileNotFoundException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			catch (IOException | RuntimeException e)
			{
				fail();
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/**
		 * Reads the playlist after open. Returns null when cancelled.
		 */
		public Playlist read(Context context) throws IOException
		{
			// reader is null when open was skipped, cancelled or hit a missing file.
			if (isCancelled() || reader == null)
				return null;
			try
			{
				StringBuilder text = new StringBuilder();
				// Cancellation is checked after every line, so a long file stops early.
				for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine())
					text.append(line).append('\n');
				// Closed before the cancel check, so a cancelled read still releases the file.
				reader.close();
				if (isCancelled())
					return null;
				// The state becomes DONE only after the text has parsed.
				playlist = fromJson(new JSONObject(text.toString()));
				state = LoaderState.DONE;
				return playlist;
			}
			catch (JSONException e)
			{
				fail();
				throw new IOException("Unreadable playlist", e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void write(Context context, String filename) throws IOException
		{
			if (isCancelled())
				return;
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
			{
				timestamp = System.currentTimeMillis();
				// The first line is the millisecond count and the JSON follows; open and read
				// expect exactly this layout. A loader made without a playlist throws
				// NullPointerException here, which ends as IOException with state FAILED.
				writer.write(timestamp + "\n" + playlist.toJson().toString());
				state = LoaderState.DONE;
			}
			catch (JSONException | RuntimeException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Unable to write playlist " + filename, e);
			}
		}

		/**
		 * Used only on the read side; it marks FAILED and releases the reader if open got one.
		 */
		private void fail() throws IOException
		{
			state = LoaderState.FAILED;
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Builds a new playlist with the id, title and copied properties of another, and one track per
	 * entry of the catalog arrays.
	 */
	public static class PlaylistExpander extends Playlist
	{
		/**
		 * Kept apart from PlaylistLoader's, with the same enum and the same volatile reason.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title)
		{
			super(id, title);
		}

		/**
		 * The four arrays are parallel: each must be at least as long as files, or the loop throws
		 * ArrayIndexOutOfBoundsException. Each call appends, so calling twice adds the tracks
		 * twice.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (isCancelled())
				return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			// A cancel stops the loop mid-way; tracks added before it stay in the list.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (!isCancelled())
				state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/**
		 * Returns the new playlist, or null when cancelled.
		 */
		public Playlist build()
		{
			// A cancel at any point before build makes it return null, even after expand finished.
			if (isCancelled())
				return null;
			// The result is a plain Playlist; its tracks list is new, but it holds the same
			// AudioItem objects as this one.
			Playlist playlist = new Playlist(id, title);
			playlist.copyProperties(this);
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
