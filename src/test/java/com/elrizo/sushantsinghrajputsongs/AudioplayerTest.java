/*
 * Robolectric tests of the player screen against a local HTTP server with one WAV song, plus a URI
 * on a port nothing listens on. Each test resets the current playlist, may save a two-song
 * playlist for the screen to load, launches the screen through Host and acts through its grid,
 * choice menus and cache service. Further tests cover the settings list layout and the grid's
 * column count in a wide landscape configuration.
 */
package com.elrizo.sushantsinghrajputsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest
{
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String songUri;
	String deadUri;

	@Before
	public void setUp() throws Exception
	{
		// The current playlist is static, so it is cleared to keep a previous test's playlist from
		// showing.
		PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.wav", exchange -> {
			byte[] body = new byte[2048];
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			// Closing the exchange right after writing ends the response, so the client receives
			// the whole 2048-byte body.
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		songUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
		// The socket is bound and closed by the try block, leaving a port with no listener for
		// deadUri.
		try (ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress()))
		{
			deadUri = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.wav";
		}
		// Every data source reports a 1000 ms duration with no preparation delay, so preparing any
		// source in ShadowMediaPlayer succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	void savePlaylist() throws Exception
	{
		// The served song comes first and the dead one second; tests refer to them by index 0 and
		// 1.
		Playlist saved = new Playlist("mine", "My songs");
		saved.tracks.add(new AudioItem(songUri, "Served song", "", "audio/wav"));
		saved.tracks.add(new AudioItem(deadUri, "Song of a server that is down", "", "audio/wav"));
		// Written under the screen's own playlist filename, so the launch loads it instead of the
		// catalog.
		new Playlist.PlaylistLoader(saved).write(app, Audioplayer.PLAYLIST_FILENAME);
	}

	@Test
	public void firstStartShowsTheCatalogAndSavesIt()
	{
		ActivityController<Audioplayer> controller = Host.launch();

		// With no saved playlist the grid shows the bundled titles array and the screen writes the
		// playlist file.
		assertEquals(List.of(app.getResources().getStringArray(R.array.titles)), Host.grid(controller.get()));
		assertTrue(app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());
		controller.destroy();
	}

	@Test
	public void secondStartShowsTheSavedPlaylistAndTappingASongPlaysIt() throws Exception
	{
		savePlaylist();
		Audioplayer player = Host.launch().get();
		assertEquals(List.of("Served song", "Song of a server that is down"), Host.grid(player));

		// Tapping plays the song; the notification in Host.playing carries the playlist title and
		// the song title.
		Host.song(player, 0).performClick();
		Host.await(() -> Host.playing != null);
		assertEquals("My songs", String.valueOf(Host.playing.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)));
		assertEquals("Served song", String.valueOf(Host.playing.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));
		// Playing the streamed song leaves song.wav in the cache dir.
		assertTrue(new File(app.getCacheDir(), "song.wav").exists());

		Host.song(player, 1).performClick();
		// The unreachable song ends in a toast that names its URI.
		Host.await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(deadUri));
	}

	@Test
	public void trackInfoShowsTheTagsOfTheLocalFileOrWhatTheSongSays() throws Exception
	{
		savePlaylist();
		Audioplayer player = Host.launch().get();

		// Choice 0 on the dead song opens its info with title and location only, so the Artist
		// line stays blank.
		Host.choose(player, 1, 0);
		Dialog info = ShadowDialog.getLatestDialog();
		String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
		assertTrue(text, text.contains("Song of a server that is down") && text.contains(deadUri));
		assertTrue(text, text.contains("Artist: \n"));

		String path = new File(app.getCacheDir(), "song.wav").getAbsolutePath();
		new File(path).createNewFile();
		// Tags registered for the cached file's path make the served song's info come from
		// MediaMetadataRetriever.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
		Host.choose(player, 0, 0);
		// Waits until a dialog other than the first, with a message view, is shown.
		Host.await(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(text, text.contains("Artist: Placeholder Band") && text.contains("Genre: Tone") && text.contains("Served song"));
		// The timeout field is cleared once the tags arrive.
		assertNull(player.trackInfoTimeout);
	}

	@Test
	public void trackInfoThatCannotBeReadToastsTheFailure() throws Exception
	{
		savePlaylist();
		Audioplayer player = Host.launch().get();
		String path = new File(app.getCacheDir(), "song.wav").getAbsolutePath();
		new File(path).createNewFile();
		// Reading this file throws, so the info request ends in the unable-to-get-track-info toast
		// and leaves no timeout behind.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));

		Host.choose(player, 0, 0);
		Host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(player.trackInfoTimeout);
	}

	@Test
	public void downloadFromTheChoicesAutoplaysWhenTheSettingIsOn() throws Exception
	{
		// commit rather than apply, so the setting is stored before the screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", true).commit();
		savePlaylist();
		ActivityController<Audioplayer> controller = Host.launch();

		// Choice 1 on the served song downloads it through the cache service.
		Host.choose(controller.get(), 0, 1);
		Host.runServices();
		AudioCacheService cache = controller.get().cacheService;
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getCacheItem(songUri).state);
		assertTrue(new File(cache.getFilePath(songUri)).exists());

		// With autoplay on, the finished download starts the screen again with ACTION_AUTOPLAY;
		// delivering it as a new intent plays the song.
		Intent autoplay = shadowOf(app).getNextStartedActivity();
		assertEquals(Audioplayer.ACTION_AUTOPLAY, autoplay.getAction());
		controller.newIntent(autoplay);
		Host.runServices();
		assertEquals("Served song", String.valueOf(Host.playing.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));

		// A screen the autoplay intent creates anew starts the cache service and plays the offline copy, once
		ActivityController<Audioplayer> created = Robolectric.buildActivity(Audioplayer.class, autoplay).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, AudioCacheService.class), start.getComponent());
		assertEquals("com.elrizo.sushantsinghrajputsongs.AudioCache.action.START", start.getAction());
		assertEquals(List.of(cache.getFilePath(songUri)), playedPaths());
		// After recreate the same intent plays nothing, so autoplay happens once per intent.
		created.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), playedPaths());

		// Downloading the dead song toasts its URI instead.
		Host.choose(controller.get(), 1, 1);
		Host.runServices();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(deadUri));
	}

	/** The files the screen has asked AudioService to play; forgets the services started so far. */
	List<String> playedPaths()
	{
		// Only AudioService intents are kept; others, such as the cache service start, are
		// skipped.
		List<String> paths = new ArrayList<>();
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				paths.add(intent.getStringExtra(AudioService.EXTRA_PATH));
		shadowOf(app).clearStartedServices();
		return paths;
	}

	@Test
	public void settingsShowTheAutoplayPreferenceOnMoreThanOneLine()
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		RecyclerView list = fragment.getListView();
		// Measuring and laying out 480 by 800 px by hand creates the list's child views without a
		// window.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		TextView title = list.getChildAt(0).findViewById(android.R.id.title);
		assertEquals(app.getString(R.string.autoplay_title), title.getText().toString());
		// More than one max line lets a long title wrap instead of being cut.
		assertTrue(title.getMaxLines() > 1);
		assertNotNull(fragment.findPreference("autoplay"));
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-land")
	public void aWideLandscapeGridHasMoreColumns()
	{
		Audioplayer player = Host.launch().get();
		RecyclerView songs = player.findViewById(R.id.songs);
		Host.grid(player);
		// The span count is read only after a global layout event has been dispatched to the grid.
		songs.getViewTreeObserver().dispatchOnGlobalLayout();

		assertEquals(4, ((GridLayoutManager) songs.getLayoutManager()).getSpanCount());

		// Attached again, the grid is worked out from the configured columns once more
		ViewGroup parent = (ViewGroup) songs.getParent();
		parent.removeView(songs);
		parent.addView(songs);
		assertEquals(4, ((GridLayoutManager) songs.getLayoutManager()).getSpanCount());
	}
}
