/*
 * Robolectric tests of the audio cache service against a local HTTP server that serves a full
 * song, an HTML page and a slow chunked stream, while a local broadcast receiver records every
 * cache broadcast in order. Tests send actions as start intents through the last service
 * controller or call the bound service directly, then call Host.runServices or Host.await before
 * checking broadcasts, item states and files. Where the order of a transfer and a cancel matters,
 * a FileDownloader is built by hand and its intents are delivered one by one.
 */
package com.elrizo.sushantsinghrajputsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every intent extra name; tests append FROM_URI, TO_PATH, FILENAME or ERROR_MESSAGE
	 * to it.
	 */
	static final String EXTRA = "com.elrizo.sushantsinghrajputsongs.extra.";
	/**
	 * Prefix of the broadcast actions; actions() strips it so assertions compare bare names such
	 * as DOWNLOADED.
	 */
	static final String BROADCAST = "com.elrizo.sushantsinghrajputsongs.AudioCache.broadcast.";
	/**
	 * Body of /song.mp3: 50000 bytes, all set to 7 in setUp, compared byte for byte with the
	 * cached file.
	 */
	static final byte[] SONG = new byte[50000];

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in arrival order; tests clear it right before the step whose
	 * broadcasts they check.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Every controller started, all destroyed in tearDown; command() always targets the last one.
	 */
	final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
	/**
	 * Opens once the slow handler has flushed its first chunk, so a cancel can be made to land mid
	 * transfer.
	 */
	final CountDownLatch slowTransferStarted = new CountDownLatch(1);
	/**
	 * A cached pool keeps the sleeping slow handler from blocking other requests, and shutdownNow
	 * in tearDown interrupts it.
	 */
	final ExecutorService serverThreads = Executors.newCachedThreadPool();
	HttpServer server;
	AudioCacheService service;
	/**
	 * Incremented for every start command, so each gets its own id as the platform would hand out.
	 */
	int startId;

	@Before
	public void setUp() throws IOException
	{
		// Both singletons outlive a test in Robolectric's sandbox: start each test without earlier receivers and caches
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "instances", null);
		// SONG is static and shared by all tests, so it is filled here before the server can serve
		// it.
		Arrays.fill(SONG, (byte) 7);

		// Port 0 lets the system pick a free port; url() reads it back, so no test hard-codes one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG));
		// Answers 200 with an HTML content type, which the cache turns into ERROR as
		// unacceptableOrMissingAnswersEndInError checks.
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/slow.mp3", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A response length of 0 makes HttpServer use chunked encoding, so the client never
			// learns a total size up front.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 200 chunks of 1000 bytes with 50 ms pauses take about ten seconds, far longer
				// than the test needs to send its cancel.
				for (int chunk = 0; chunk < 200; chunk++)
				{
					out.write(new byte[1000]);
					out.flush();
					// Counting down after every chunk is harmless: the latch opens on the first
					// and stays open.
					slowTransferStarted.countDown();
					Thread.sleep(50);
				}
			}
			catch (IOException | InterruptedException ended)
			{
				// The client went away
			}
		});
		server.setExecutor(serverThreads);
		server.start();

		IntentFilter filter = new IntentFilter();
		// One action per broadcast kind the tests inspect; an action missing from this list would
		// never reach broadcasts.
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
			filter.addAction(BROADCAST + name);
		// Intents carrying CATEGORY_DEFAULT match this filter only because it lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		// Every test begins with one started and bound service; a test needing a new one calls
		// start() again.
		service = start();
	}

	@After
	public void tearDown()
	{
		// Destroying every controller, not only the last, also ends services a test replaced
		// midway.
		for (ServiceController<AudioCacheService> controller : controllers)
			controller.destroy();
		// stop(0) closes at once; shutdownNow then interrupts the slow handler, whose catch lets
		// it end quietly.
		server.stop(0);
		serverThreads.shutdownNow();
	}

	static void answer(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// Giving the real length sends a Content-Length header, unlike the chunked /slow.mp3.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts and binds a service the way the player screen does. */
	@SuppressWarnings("unchecked")
	AudioCacheService start()
	{
		Intent intent = new Intent("com.elrizo.sushantsinghrajputsongs.AudioCache.action.START", null, app, AudioCacheService.class);
		// The start command comes before onBind, and each controller is kept so tearDown can
		// destroy it.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
		controllers.add(controller);
		// onBind is called directly rather than through bindService, and the cast to ServiceBinder
		// reaches the very instance Robolectric created.
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
	}

	/** Sends an AudioCache action to the last started service. */
	void command(String action, String extra, String value)
	{
		Intent intent = new Intent("com.elrizo.sushantsinghrajputsongs.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + extra, value);
		// withIntent swaps the controller's intent, so the new action reaches onStartCommand of
		// the same service instance.
		controllers.get(controllers.size() - 1).withIntent(intent).startCommand(0, ++startId);
	}

	List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts)
			actions.add(broadcast.getAction().substring(BROADCAST.length()));
		return actions;
	}

	String downloadSong()
	{
		String uri = url("/song.mp3");
		command("DOWNLOAD", "FROM_URI", uri);
		// Host.runServices is called before returning, so callers check the finished download
		// straight away.
		Host.runServices();
		return uri;
	}

	@Test
	public void downloadEndsDownloadedAndASecondDownloadIsAlreadyInCache() throws Exception
	{
		String uri = downloadSong();

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
		String path = service.getFilePath(uri);
		assertTrue(path.startsWith(new File(app.getFilesDir(), "audio").getAbsolutePath()));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(uri).state);
		assertTrue(service.getCacheItem(uri).downloaded);

		broadcasts.clear();
		command("DOWNLOAD", "FROM_URI", uri);
		Host.runServices();
		// A second request for a finished download sends only ALREADY_IN_CACHE with the same path,
		// and no foreground notification remains.
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
		assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void cancelDownloadDuringASlowTransferEndsCancelled() throws Exception
	{
		String uri = url("/slow.mp3");
		// download() only queues a request for FileDownloader; the test takes that intent and runs
		// the service itself.
		assertTrue(service.download(uri, false, false, null));
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// The transfer runs on a worker thread as in the service; the cancel comes on the main thread
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// Waiting for the first chunk makes the cancel hit a transfer already in progress, not one
		// yet to begin.
		assertTrue(slowTransferStarted.await(5, TimeUnit.SECONDS));

		// cancelDownload starts another intent for FileDownloader; passing it to onStartCommand
		// while the worker is transferring is what the running transfer must react to.
		service.cancelDownload(uri);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// join waits at most 5 s; isAlive below tells a stopped transfer from one still running.
		worker.join(5000);
		// Idling the main looper runs pending main-thread work before the item's state is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(worker.isAlive());
		assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
		String path = service.getFilePath(uri);
		assertFalse(new File(path).exists());
		// Neither the final file nor its .part file may be left behind after a cancel.
		assertFalse(new File(path + ".part").exists());
		downloader.onDestroy();
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String uri = downloadSong();
		String path = service.getFilePath(uri);
		broadcasts.clear();

		command("DELETE", "FROM_URI", uri);
		// Waits for the DELETED broadcast, polling through Host.await, rather than running
		// services once.
		Host.await(() -> actions().contains("DELETED"));

		assertFalse(new File(path).exists());
		assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.getCacheItem(uri).downloaded);
		// A deleted item stays known to the cache, back in READY with downloaded cleared.
		assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(uri).state);
	}

	@Test
	public void saveThenLoadInAFreshServiceGivesBackTheItems() throws Exception
	{
		// The collection is named before downloading, so the save below writes the downloaded item
		// under "songs".
		service.selectCache("songs");
		Host.runServices();
		String downloaded = downloadSong();
		String path = service.getFilePath(downloaded);
		// Pinning alone, with no download, must still make the item count as downloaded after the
		// round trip, as the last assertion requires.
		service.setItemPinned("http://host/pinned.mp3", true);
		broadcasts.clear();
		command("SAVE_CACHE", "FILENAME", "songs");
		Host.runServices();
		// The SAVED broadcast is found by position because other broadcasts may precede it.
		assertEquals("songs", broadcasts.get(actions().indexOf("SAVED")).getStringExtra(EXTRA + "FILENAME"));

		// Destroying the first service and clearing the static instances makes the load below
		// start with nothing held in memory.
		controllers.remove(0).destroy();
		shadowOf(app).clearStartedServices();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "instances", null);
		AudioCacheService fresh = start();
		command("LOAD_CACHE", "FILENAME", "songs");
		Host.runServices();
		// Selecting the collection after LOAD_CACHE gives state, downloaded flag and file path,
		// all of which must survive the round trip.
		fresh.selectCache("songs");

		assertEquals(CacheItem.CacheItemState.DOWNLOADED, fresh.getCacheItem(downloaded).state);
		assertTrue(fresh.getCacheItem(downloaded).downloaded);
		assertEquals(path, fresh.getFilePath(downloaded));
		assertTrue(fresh.getCacheItem("http://host/pinned.mp3").downloaded);
	}

	@Test
	public void selectCacheKeepsWhatWasGatheredAndSwitchingCollectionsSavesTheOldOne() throws Exception
	{
		// An item set before any collection is chosen is kept when "first" is selected.
		service.setItemState("http://host/gathered.mp3", CacheItem.CacheItemState.READY);
		service.selectCache("first");
		Host.runServices();
		assertTrue(service.isCached("http://host/gathered.mp3"));
		service.setItemState("http://host/a.mp3", CacheItem.CacheItemState.READY);

		// Switching to "second" writes "first" to its file, seen as the SAVED broadcast, and
		// leaves "second" without the items of "first".
		service.selectCache("second");
		Host.runServices();

		assertTrue(actions().contains("SAVED"));
		assertTrue(AudioCacheMap.read(app, "first").contains("http://host/a.mp3"));
		assertFalse(service.isCached("http://host/a.mp3"));
	}

	@Test
	public void mergeAndDeleteCacheMergesAndRemovesTheOtherFile() throws Exception
	{
		// Writes a collection named "other" straight to storage, without going through the
		// service.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemState("http://host/other.mp3", CacheItem.CacheItemState.READY);
		other.write(app, "other");
		service.selectCache("main");
		Host.runServices();
		service.setItemState("http://host/main.mp3", CacheItem.CacheItemState.READY);

		// Merging adds the items of "other" to the current collection, keeps its own, and deletes
		// the file of "other".
		service.mergeAndDeleteCache("other");
		Host.runServices();
		// Polls until the file of "other" is gone before asserting.
		Host.await(() -> !app.getFileStreamPath("other").exists());

		assertTrue(actions().contains("LOADED"));
		assertTrue(service.isCached("http://host/other.mp3"));
		assertTrue(service.isCached("http://host/main.mp3"));
	}

	@Test
	public void aDownloadEndingForAnotherCollectionGoesThroughTheUpdater() throws Exception
	{
		service.selectCache("first");
		Host.runServices();
		String uri = url("/song.mp3");
		service.download(uri, false, false, null);
		Intent request = shadowOf(app).getNextStartedService();
		// The collection switches while the download request is still unrun, so its result belongs
		// to "first" although "second" is now selected.
		service.selectCache("second");

		// Runs the queued download to completion in a FileDownloader built and destroyed by hand.
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
		Host.runServices();

		// The result lands in the saved file of "first", at the path the request carried, and
		// "second" never learns of it.
		AudioCacheMap first = AudioCacheMap.read(app, "first");
		assertTrue(first.getItem(uri).downloaded);
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, first.getItem(uri).state);
		assertEquals(request.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(uri));
		assertTrue(new File(first.getFilePath(uri)).exists());
		assertTrue(actions().contains("DOWNLOADED"));
		assertFalse(service.isCached(uri));
	}

	@Test
	public void aDownloadCancelledOrFailingAfterASwitchOfCollectionEndsTheForeground() throws Exception
	{
		service.selectCache("first");
		Host.runServices();
		String cancelled = url("/song.mp3");
		String failing = url("/missing.mp3");
		service.download(cancelled, false, false, null);
		Intent cancelledRequest = shadowOf(app).getNextStartedService();
		service.download(failing, false, false, null);
		Intent failingRequest = shadowOf(app).getNextStartedService();
		service.cancelDownload(cancelled);
		Intent cancel = shadowOf(app).getNextStartedService();
		// One download is cancelled and the other points at a missing path, and the collection
		// switches before either request runs.
		service.selectCache("second");

		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, cancelledRequest).create().get();
		// Delivering the cancel before handling the request makes that first transfer end without
		// being pending.
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onHandleIntent(cancelledRequest);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPendingDownload(cancelled));

		downloader.onHandleIntent(failingRequest);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPendingDownload(failing));
		// With both requests ended, no foreground notification is left and nothing was added to
		// "second".
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(service.isCached(failing));
		downloader.onDestroy();
	}

	@Test
	public void theCacheEvictionDeletesAnUnkeptFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// The listener records every file deletion the map performs, together with its success
		// flag.
		AudioCacheMap cache = new AudioCacheMap(2, (file, filePath, success) -> deleted.add(file + " " + success));
		// The directory must exist before cachedFile writes into it.
		new File(cache.getDirectory()).mkdirs();
		File kept = cachedFile(cache, "http://host/kept.mp3");
		cache.setDownloaded("http://host/kept.mp3", true);
		File unkept = cachedFile(cache, "http://host/unkept.mp3");

		// The new item makes the map evict: the file of the item not marked downloaded is deleted,
		// while the downloaded one is kept.
		cache.setItemState("http://host/new.mp3", CacheItem.CacheItemState.QUEUED);

		assertEquals(Arrays.asList("http://host/unkept.mp3 true"), deleted);
		assertFalse(unkept.exists());
		assertTrue(kept.exists());
		assertFalse(cache.contains("http://host/unkept.mp3"));
		assertTrue(cache.contains("http://host/kept.mp3"));
	}

	File cachedFile(AudioCacheMap cache, String key) throws IOException
	{
		cache.setFilename(key, cache.generateFilename(key));
		File file = new File(cache.getFilePath(key));
		Files.write(file.toPath(), SONG);
		return file;
	}

	@Test
	public void unacceptableOrMissingAnswersEndInError() throws Exception
	{
		// An HTML answer and a 404 must both end as DOWNLOADING then ERROR, leaving no file.
		for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")})
		{
			broadcasts.clear();
			command("DOWNLOAD", "FROM_URI", uri);
			Host.runServices();

			assertEquals(uri, Arrays.asList("DOWNLOADING", "ERROR"), actions());
			assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(uri).state);
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		// broadcasts holds only the last loop's pair, so index 1 is the ERROR for /missing.mp3 and
		// must name the 404 status.
		assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void aRequestQueuedBeforeACancelEndsCancelledAndALaterOneRuns() throws Exception
	{
		String uri = url("/song.mp3");
		service.download(uri, false, false, null);
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// mServiceLooper is IntentService's worker looper; pausing it keeps the CANCEL intent
		// queued instead of handled.
		Looper queue = ReflectionHelpers.getField(downloader, "mServiceLooper");
		shadowOf(queue).pause();

		service.cancelDownload(uri);
		// Delivered through onStartCommand, the cancel already affects the request handled next,
		// which ends CANCELLED with no file.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		downloader.onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());

		// The queued CANCEL intent clears the cancel for requests after it
		shadowOf(queue).idle();
		// Handling the same request again now downloads it fully.
		downloader.onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(uri).state);
		downloader.onDestroy();
	}
}
