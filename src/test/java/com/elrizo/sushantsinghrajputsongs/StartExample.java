/*
 * Runs the app from start to finish on the host. It launches the app, lists the songs on screen
 * and taps the first one, then prints the playing notification. Next it long-presses that song,
 * picks its first choice and prints the track-info dialog. readWave reads a WAV file's duration
 * and INFO tags so the media player and metadata retriever get what a device would.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start: Robolectric stands in for the device. This does the host's part only: it
 * launches Audioplayer, hands the media stand-ins the duration and tags a device's decoders would
 * read from the song files, and prints what the screen shows. The catalog's song server must be
 * running (stubs/start.sh starts it, then this).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The first catalog file is cached under its basename in the app's cache directory.
		File tapped = new File(app.getCacheDir(), AudioCacheService.basename(app.getResources().getStringArray(R.array.files)[0]));
		// The provider answers only for that cached path and reads the file only when a player
		// asks, giving the WAV duration; every other source gets null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(tapped.getAbsolutePath()))
				? new ShadowMediaPlayer.MediaInfo(Integer.parseInt(readWave(tapped).get("duration")), 0) : null);

		Audioplayer player = Host.launch().get();
		System.out.println("Songs on the screen: " + Host.grid(player));

		Host.song(player, 0).performClick();
		// This waits until AudioService has run and posted its foreground notification.
		Host.await(() -> Host.playing != null);
		// The notification text holds the song and its title holds the playlist.
		System.out.println("Playing \"" + Host.playing.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)
				+ "\" of the playlist \"" + Host.playing.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) + "\"");

		// Read now, after the wait, so the tapped file is in the cache by this point.
		Map<String,String> tags = readWave(tapped);
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
		// These are the INFO chunk ids paired in order with the keys above: INAM title, IART
		// artist, IPRD album, IGNR genre; tags the file lacks are not added.
		String[] names = {"INAM", "IART", "IPRD", "IGNR"};
		for (int i = 0; i < keys.length; i++)
			if (tags.containsKey(names[i]))
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tapped.getAbsolutePath()), keys[i], tags.get(names[i]));
		// Long-presses the first song and picks the dialog's first choice.
		Host.choose(player, 0, 0);
		// Waits for a dialog that has a message view, which the track-info dialog shows.
		Host.await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		System.out.println("Track info:\n" + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
	}

	/**
	 * What a device reads from a WAV file: its duration in ms and the tags of its LIST INFO chunk.
	 */
	static Map<String,String> readWave(File file)
	{
		ByteBuffer wave;
		try
		{
			// RIFF stores every integer little-endian.
			wave = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		Map<String,String> found = new HashMap<>();
		// Starting at 1 means a data chunk seen before any fmt chunk never divides by zero.
		int byteRate = 1;
		// Chunks follow the 12-byte RIFF header; each has a 4-byte id and a 4-byte size, and (size
		// + 1) & ~1 pads odd sizes, so size 5 moves 14 bytes ahead.
		for (int at = 12; at + 8 <= wave.limit(); at += 8 + ((wave.getInt(at + 4) + 1) & ~1))
		{
			String id = new String(wave.array(), at, 4, StandardCharsets.US_ASCII);
			int size = wave.getInt(at + 4);
			// The byte rate sits 16 bytes into fmt: 8 bytes of header, then format, channel count
			// and sample rate.
			if (id.equals("fmt "))
				byteRate = wave.getInt(at + 16);
			else if (id.equals("data"))
				found.put("duration", String.valueOf(size * 1000L / byteRate));
			else if (id.equals("LIST"))
				for (int tag = at + 12; tag + 8 <= at + 8 + size; tag += 8 + ((wave.getInt(tag + 4) + 1) & ~1))
					found.put(new String(wave.array(), tag, 4, StandardCharsets.US_ASCII),
							new String(wave.array(), tag + 8, wave.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", ""));
		}
		return found;
	}
}
