/*
 * Ties the playlist, cache and playback services together. onCreate registers a local receiver,
 * starts and binds AudioCacheService, and asks PlaylistManager to load the saved playlist. If
 * loading fails, the receiver expands the catalog from resource arrays instead. A tap plays a
 * local copy through AudioService, or first fetches the song into the app's cache folder on a
 * background thread. A long press offers track info, or a download through the bound service with
 * an autoplay PendingIntent that returns through onNewIntent.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: shows the playlist's songs in a grid, plays a tapped song, and offers track
 * info and an offline copy for a long-pressed one.
 */
public class Audioplayer extends AppCompatActivity
{
	static final String PLAYLIST_FILENAME = "playlist";
	static final String CACHE_COLLECTION = "songs";
	static final String ACTION_AUTOPLAY = "com.elrizo.sushantsinghrajputsongs.Audioplayer.action.AUTOPLAY";
	static final String EXTRA_URI = "com.elrizo.sushantsinghrajputsongs.extra.FROM_URI";
	/**
	 * Ten seconds before TrackInfoTimeout runs.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	/**
	 * The last failure message a download reported, toasted when the download fails.
	 */
	String lastErrorMessage;
	/**
	 * These fields are filled on the main thread by the track info callback, then combined by
	 * composeTrackInfo.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoLocation;
	/**
	 * Set once dialog 2 has been given track info to show.
	 */
	boolean trackInfoShown;
	/**
	 * Set on a screen created anew, not from its saved state, until the cache service is bound: then
	 * the song of the autoplay intent that created it plays, once.
	 */
	boolean autoplayPending;
	/**
	 * Dialog 2's text, composed from the info fields.
	 */
	String infoText;
	/**
	 * The timeout that is currently posted, or null, so cancelTrackInfoTimeout removes exactly
	 * that one.
	 */
	Runnable trackInfoTimeout;
	/**
	 * Bound to the main looper; onDestroy clears every callback posted to it.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service is bound and again after a disconnect; showActions returns before any
	 * cache action while it is null.
	 */
	AudioCacheService cacheService;
	final SongAdapter adapter = new SongAdapter();
	final CacheConnection connection = new CacheConnection();
	final PlayerReceiver receiver = new PlayerReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);

		RecyclerView songs = findViewById(R.id.songs);
		songs.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.columns)));
		songs.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// A screen recreated from saved state, for example after rotation, does not replay its
		// autoplay intent.
		autoplayPending = savedInstanceState == null;
		// The service is both started and bound, so unbinding in onDestroy does not by itself end
		// it.
		startService(new Intent("com.elrizo.sushantsinghrajputsongs.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		// The receiver is registered above, before this request, so the load's answer cannot
		// arrive unheard.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the handler stops a pending timeout from running on the destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * An autoplay intent comes back here when a download started with autoplay has ended.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent is not called, so getIntent still returns the intent that created the screen.
		autoplay(intent);
	}

	/**
	 * Plays the song of an autoplay intent: one that came back to the open screen, or the one that
	 * created the screen anew when it was closed.
	 */
	void autoplay(Intent intent)
	{
		if (ACTION_AUTOPLAY.equals(intent.getAction()))
			play(new AudioItem(intent.getStringExtra(EXTRA_URI), intent.getStringExtra(AudioService.EXTRA_TITLE), null, null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 shows the track info, dialog 3 the progress of reading it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		if (id == 2)
		{
			// The message is read only when the dialog is built, and the managed dialog is cached,
			// so it is removed before each new showing.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The playlist's expansion of the catalog becomes the saved playlist.
	 */
	void expandCatalog()
	{
		// Set as the current playlist before the EXPAND request is sent.
		PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.playlist_title)));
		Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILES_RES_ID", R.array.files);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.titles);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * The song's file on this device: the offline copy, else the copy an earlier tap fetched.
	 * Null when there is none.
	 */
	String localFile(AudioItem item)
	{
		// A cache entry whose file is gone falls through to the copy that a tap fetched.
		if (cacheService != null && cacheService.hasFile(item.location)
				&& new File(cacheService.getFilePath(item.location)).exists())
			return cacheService.getFilePath(item.location);
		// This is the same path that play downloads to, so a song fetched once is played from here
		// afterwards.
		File file = new File(getCacheDir(), AudioCacheService.basename(item.location));
		return file.exists() ? file.getAbsolutePath() : null;
	}

	void play(AudioItem item)
	{
		String path = localFile(item);
		if (path != null)
		{
			startService(AudioService.createPlayIntent(this, path, item.title));
			return;
		}
		Downloader downloader = new Downloader(item.location,
				new File(getCacheDir(), AudioCacheService.basename(item.location)).getAbsolutePath(),
				new SongDownloadCallback(this, item));
		downloader.acceptHeader = "audio/*";
		downloader.unacceptableMimeTypes = Collections.singletonList("text/html");
		// The download runs on its own thread; the callback reports back from that thread.
		new Thread(downloader::download).start();
	}

	static void onDownloadResult(Audioplayer player, AudioItem item, DownloadResult result)
	{
		// The result arrives on the download thread, so startService and the toast run on the UI
		// thread.
		player.runOnUiThread(() -> {
			if (result.success)
				player.startService(AudioService.createPlayIntent(player, result.path, item.title));
			else if (player.lastErrorMessage != null)
				Toast.makeText(player, player.lastErrorMessage, Toast.LENGTH_LONG).show();
		});
	}

	void showActions(AudioItem item)
	{
		new AlertDialog.Builder(this)
				.setTitle(item.title)
				.setItems(R.array.song_actions, (dialog, which) -> {
					// The index follows R.array.song_actions: 0 shows info, 1 downloads, 2
					// cancels, and any other index deletes the cache entry. Only info works while
					// the service is unbound.
					if (which == 0)
						showTrackInfo(item);
					else if (cacheService == null)
						return;
					else if (which == 1)
						download(item);
					else if (which == 2)
						cacheService.cancelDownload(item.location);
					else
						cacheService.deleteCache(item.location);
				})
				.show();
	}

	void download(AudioItem item)
	{
		boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay", false);
		Intent intent = new Intent(ACTION_AUTOPLAY, null, this, Audioplayer.class)
				.putExtra(EXTRA_URI, item.location)
				.putExtra(AudioService.EXTRA_TITLE, item.title)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using the URI's hash as the request code gives each song its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of a matching one, and SINGLE_TOP sends the
		// intent to an open screen's onNewIntent instead of creating a new screen.
		PendingIntent autoplayIntent = PendingIntent.getActivity(this, item.location.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		cacheService.download(item.location, false, autoplay, autoplayIntent);
	}

	/**
	 * Shows dialog 3 while the local file's tags are read off the main thread, then dialog 2. The
	 * timeout, TrackInfoTimeout, also runs when reading fails.
	 */
	void showTrackInfo(AudioItem item)
	{
		// The timeout is posted before either path runs, so it covers both.
		showDialog(3);
		Runnable timeout = new TrackInfoTimeout(this);
		trackInfoTimeout = timeout;
		handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);

		String path = localFile(item);
		if (path == null)
		{
			// With no local file, there are no tags to read, and this runs at once on the main
			// thread.
			new TrackInfoWithoutTags(this, item).run();
			return;
		}
		new Thread(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				retriever.setDataSource(path);
				TrackInfo info = new TrackInfo();
				info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
				info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
				// The sum is empty only when all four tags are empty; tag never returns null, so
				// no "null" text appears. Example: title "" and artist "X" give "X", so info is
				// passed on; otherwise null is passed.
				boolean hasTags = !(info.title + info.artist + info.album + info.genre).isEmpty();
				runOnUiThread(() -> new TrackInfoDialogCallback(this, item).onTrackInfo(hasTags ? info : null));
			}
			catch (RuntimeException e)
			{
				runOnUiThread(() -> {
					// On failure the pending timeout is removed and run at once, instead of ten
					// seconds later.
					cancelTrackInfoTimeout(this);
					timeout.run();
				});
			}
			finally
			{
				try
				{
					// Both exception types are caught because release can throw IOException on
					// newer platforms.
					retriever.release();
				}
				catch (IOException | RuntimeException ignored)
				{
					// Nothing more to free
				}
			}
		}).start();
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	/**
	 * Composes dialog 2's text from the info fields.
	 */
	static void composeTrackInfo(Audioplayer player)
	{
		// The arguments must match the order of the placeholders in R.string.track_info_text.
		player.infoText = player.getString(R.string.track_info_text, player.infoTitle, player.infoArtist,
				player.infoAlbum, player.infoGenre, player.infoComment, player.infoLocation);
	}

	/**
	 * Stops the pending track info timeout.
	 */
	static void cancelTrackInfoTimeout(Audioplayer player)
	{
		if (player.trackInfoTimeout != null)
			player.handler.removeCallbacks(player.trackInfoTimeout);
		// The field is always cleared, even when nothing was posted.
		player.trackInfoTimeout = null;
	}

	/**
	 * Drops a dialog 2 shown before, so that showDialog(2) builds it anew with the new text.
	 */
	static void removeTrackInfoDialog(Audioplayer player)
	{
		player.removeDialog(2);
	}

	/**
	 * Selects the song collection once the cache service is bound, then plays the song of the
	 * autoplay intent that created the screen.
	 */
	class CacheConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			@SuppressWarnings("unchecked")
			AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService = service;
			// The song collection is selected before autoplay, so localFile's lookups use it.
			cacheService.selectCache(CACHE_COLLECTION);
			// Autoplay waits for the bind so that an offline copy can be found; clearing the flag
			// stops a later reconnect from playing the song again.
			if (autoplayPending)
				autoplay(getIntent());
			autoplayPending = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	}

	/**
	 * Shows the playlist once loaded or expanded, expands the catalog when none was loaded, and
	 * shows the cache service's error messages.
	 */
	class PlayerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall through to the last branch, which
			// shows the current playlist's tracks.
			if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandCatalog();
			else if ("com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.elrizo.sushantsinghrajputsongs.extra.ERROR_MESSAGE");
				// Empty or missing messages are ignored.
				if (message != null && message.length() > 0)
					Toast.makeText(Audioplayer.this, message, Toast.LENGTH_LONG).show();
			}
			else if (PlaylistManager.getCurrentPlaylist() != null)
				adapter.setSongs(PlaylistManager.getCurrentPlaylist().tracks);
		}
	}

	class SongAdapter extends RecyclerView.Adapter<SongHolder>
	{
		final List<AudioItem> songs = new ArrayList<>();

		void setSongs(List<AudioItem> items)
		{
			// The adapter keeps its own list, so later changes to the playlist's list do not reach
			// it.
			songs.clear();
			songs.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public SongHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song, parent, false));
		}

		@Override
		public void onBindViewHolder(SongHolder holder, int position)
		{
			AudioItem item = songs.get(position);
			holder.title.setText(item.title);
			// Listeners are set again on every bind because holders are reused for other songs.
			holder.itemView.setOnClickListener(view -> play(item));
			holder.itemView.setOnLongClickListener(view -> {
				showActions(item);
				// Returning true consumes the long press, so no click follows it.
				return true;
			});
		}

		@Override
		public int getItemCount()
		{
			return songs.size();
		}
	}

	static class SongHolder extends RecyclerView.ViewHolder
	{
		final TextView title;

		SongHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.song_title);
		}
	}
}
