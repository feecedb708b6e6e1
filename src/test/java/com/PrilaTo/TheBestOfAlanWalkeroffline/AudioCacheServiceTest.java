/*
 * Robolectric tests that drive the audio cache service through start commands, bound calls and
 * local broadcasts, against a loopback HTTP server. The server answers paths ending in .html with
 * an HTML page and all others with AUDIO as audio/mpeg. The worker services that the service
 * starts are queued but not run. runStartedServices takes each one from the shadow application's
 * queue and runs it synchronously, then idles the main looper so broadcasts are delivered. A test
 * receiver keeps the last segment of each action name in received, which the tests check for
 * presence and order.
 */
package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.example.TheBestOfAlanWalkeroffline.";
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private Notification progressNotification;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which uri() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			byte[] body = html ? "<html></html>".getBytes("UTF-8") : AUDIO;
			// The body length is sent as Content-Length, which the first test expects as the
			// progress maximum (20000).
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// AsyncTask work runs inline on the thread that executes it, so its results are in place
		// before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The receivers of earlier tests' services stay registered with the static instance.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		// Only the service's own actions are heard, plus the downloader's PROGRESS and the saver's
		// ERROR. Loader and updater results therefore show up only if the service relays them.
		for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the service's receivers, so it sees each broadcast after the service has.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// "...AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED", so the service's
				// ERROR and the saver's ERROR look the same here.
				received.add(action.substring(action.lastIndexOf('.') + 1));
				// Captures the download notification as it stands while a download is in progress,
				// so the first test can read its progress values afterwards.
				if (action.endsWith("PROGRESS"))
					progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, String extra, String value) {
		// Start id 1; the idle delivers any broadcasts the command sent.
		controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value)).startCommand(0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services that were started, one after the other, as Android would, and delivers their broadcasts. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// getNextStartedService removes each intent, and services started during a run are picked
		// up because the loop goes on until the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// The cast assumes that every service started in these tests is an IntentService.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			// destroy() runs only after handleIntent has finished, so no run sees stopped set
			// during its work.
			Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			idle();
		}
	}

	private String download(String path) throws Exception {
		String fromUri = uri(path);
		start("DOWNLOAD", "FROM_URI", fromUri);
		runStartedServices();
		return fromUri;
	}

	@Test
	public void downloadCachesTheFileAndAutoplays() throws Exception {
		String fromUri = uri("/music/song.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		controller.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", fromUri)
				.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
		// A foreground notification must be up as soon as the request is taken, before any worker
		// has run.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runStartedServices();

		assertTrue(received.contains("DOWNLOADING"));
		assertTrue(received.contains("STATUS_CHANGE"));
		assertEquals("DOWNLOADED", received.get(received.size() - 1));
		// The progress maximum matches the server's Content-Length of 20000 bytes.
		assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertTrue(service.isCached(fromUri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(fromUri)).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(fromUri).status);
		// The autoplay PendingIntent is expected to be sent once the download finishes, as the
		// first broadcast the application records.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		// A second request for a cached URI still returns true but must queue no service, only
		// ALREADY_IN_CACHE.
		assertTrue(service.download(fromUri));
		idle();
		assertTrue(received.contains("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void offlineAndEmptyRequestsQueueNothingAndEndTheForegroundState() {
		assertFalse(service.download(""));
		assertTrue(shadowOf(service).isForegroundStopped());

		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ConnectivityChecker.isConnected returns false.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		assertFalse(service.download(uri("/music/offline.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerKeepsNoFileAndEndsInError() throws Exception {
		// The .html path is answered as text/html, which the test expects the downloader to
		// reject.
		String fromUri = download("/music/page.html");
		assertTrue(received.contains("ERROR"));
		assertFalse(service.isCached(fromUri));
		assertFalse(new File(service.getFilePath(fromUri)).exists());
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(fromUri).status);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String fromUri = download("/music/delete.mp3");
		File file = new File(service.getFilePath(fromUri));
		received.clear();
		start("DELETE", "FROM_URI", fromUri);

		assertTrue(received.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(fromUri));
		// Deleting an entry that is already gone returns false.
		assertFalse(service.deleteCache(fromUri));
	}

	@Test
	public void saveThenLoadReadsTheMapBackWithEntriesCollectedMeanwhile() throws Exception {
		// A missing file must end in the service's ERROR, since the loader's own FILE_NOT_FOUND is
		// not heard by the receiver.
		start("LOAD_CACHE", "FILENAME", "missing-map");
		runStartedServices();
		assertTrue(received.contains("ERROR"));

		service.setStatus("http://host/saved.mp3", CacheItem.Status.READY);
		service.setPersisted("http://host/saved.mp3", true);
		start("SAVE_CACHE", "FILENAME", "saved-map");
		// A change made while the save runs is still unsaved when it ends.
		Thread.sleep(10);
		service.setStatus("http://host/during.mp3", CacheItem.Status.QUEUED);
		Thread.sleep(10);
		runStartedServices();
		assertTrue(received.contains("SAVED"));
		Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved-map")
				.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		// A saver is expected here because the change made after the first SAVE_CACHE is still
		// pending; once that saver has run, the same request at start id 3 queues nothing.
		controller.withIntent(onlyIfChanged).startCommand(0, 2);
		assertNotNull(shadowOf(app).peekNextStartedService());
		runStartedServices();
		controller.withIntent(onlyIfChanged).startCommand(0, 3);
		assertNull(shadowOf(app).getNextStartedService());

		// As in a new process: nothing registered for the file, so it is read back from disk.
		AudioCacheService.putCache("saved-map", null);
		// Switching to a file with no registered map must queue a loader. The entry set before the
		// load must survive the merge alongside the saved one.
		service.setCurrentFile("saved-map", false);
		service.setStatus("http://host/meanwhile.mp3", CacheItem.Status.QUEUED);
		received.clear();
		runStartedServices();
		assertTrue(received.contains("LOADED"));
		assertTrue(service.isCached("http://host/saved.mp3"));
		assertTrue(service.contains("http://host/meanwhile.mp3"));
	}

	@Test
	public void unreadableMapFileAndUnregisteredMapEndInError() throws Exception {
		// These bytes carry no serialization header, so the ObjectInputStream constructor throws
		// StreamCorruptedException, an IOException.
		try (OutputStream out = app.openFileOutput("garbage-map", Context.MODE_PRIVATE)) {
			out.write("not a map".getBytes("UTF-8"));
		}
		start("LOAD_CACHE", "FILENAME", "garbage-map");
		runStartedServices();
		assertEquals("ERROR", received.get(received.size() - 1));

		received.clear();
		// No map is registered for this name, so getCache yields null, the result stays ERROR and
		// no file is written.
		Robolectric.buildIntentService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
				.putExtra(PREFIX + "extra.FILENAME", "unregistered-map")).create().handleIntent();
		idle();
		// Index 0 is safe because received was just cleared and this saver sends a single
		// broadcast.
		assertEquals("ERROR", received.get(0));
		assertFalse(app.getFileStreamPath("unregistered-map").exists());
	}

	@Test
	public void mergeReplacesItemsOfTheSameUriAndUseKeepsAnItem() throws Exception {
		File a = new File(app.getFilesDir(), "a.mp3");
		File b = new File(app.getFilesDir(), "b.mp3");
		assertTrue(a.createNewFile() && b.createNewFile());
		List<String> dropped = new ArrayList<>();
		// Capacity 2; each drop is recorded as the URI followed by the delete flag, for example
		// "atrue".
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, localFile, deleted) -> dropped.add(fromUri + deleted));
		map.setPath("a", a.getPath());
		map.setPath("b", b.getPath());
		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setPath("a", a.getPath());
		other.setPersisted("a", true);
		// The put of the existing key "a" replaces its item with the persisted one and, in access
		// order, moves "a" behind "b".
		map.mergeFrom(other);
		assertTrue(map.isCached("a"));

		// The access moves "b" last, so the order is a, b. Adding "c" then makes three items and
		// drops "a", whose file exists and is deleted.
		map.getItem("b");
		map.setStatus("c", CacheItem.Status.QUEUED);
		assertEquals("[atrue]", dropped.toString());
		assertFalse(a.exists());
		assertTrue(map.contains("b"));
	}

	@Test
	public void loaderMergesAnotherMapAndDeletesItsFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setPersisted("http://host/other.mp3", true);
		other.save(app, "other-map");
		// The test expects the other map's items to land in the service's current map, the service
		// to relay LOADED and the saved file to be removed.
		Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
				.putExtra(PREFIX + "extra.FILENAME", "other-map").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true))
				.create().handleIntent();
		idle();

		assertTrue(received.contains("LOADED"));
		assertTrue(service.isCached("http://host/other.mp3"));
		assertFalse(app.getFileStreamPath("other-map").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other-map"));
	}

	@Test
	public void downloadForAnotherMapIsRecordedInItsFile() throws Exception {
		// Simulates a finished download for a map file other than the current one; the service is
		// expected to hand it to the updater.
		Intent downloaded = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.FROM_URI", "http://host/elsewhere.mp3")
				.putExtra(PREFIX + "extra.TO_PATH", "/music/elsewhere.mp3")
				.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "elsewhere-map");
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		idle();
		runStartedServices();

		// Only the service's DOWNLOADED is heard, because the updater's SAVED uses its own action
		// name.
		assertEquals(1, received.size());
		assertEquals("DOWNLOADED", received.get(0));
		AudioCacheMap elsewhere = new AudioCacheMap(10, null);
		elsewhere.load(app, "elsewhere-map");
		assertTrue(elsewhere.isCached("http://host/elsewhere.mp3"));
		assertEquals("/music/elsewhere.mp3", elsewhere.getFilePath("http://host/elsewhere.mp3"));
		assertFalse(service.contains("http://host/elsewhere.mp3"));
	}

	@Test
	public void boundApiActsOnTheCurrentMapAndDropsTheLeastRecentlyUsedItem() throws Exception {
		// onBind returns the ServiceBinder, whose service is the one under test.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		File file = new File(bound.getCacheDirectory(), "first.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Passing a status adds the item and goes through setStatus, which is why STATUS_CHANGE is
		// the first broadcast.
		bound.setProgress("http://host/first.mp3", 10, CacheItem.Status.DOWNLOADING);
		// The download path is the cache directory plus the URI's last path segment, "first.mp3".
		assertEquals(file.getPath(), bound.getDownloadPath("http://host/first.mp3"));
		service.cache.setPath("http://host/first.mp3", file.getPath());
		bound.setPersisted("http://host/first.mp3", true);
		idle();
		assertEquals("STATUS_CHANGE", received.get(0));
		assertTrue(bound.contains("http://host/first.mp3"));
		assertTrue(bound.isCached("http://host/first.mp3"));
		assertEquals(10, bound.getCacheItem("http://host/first.mp3").progress);
		// A lookup of an unknown URI adds nothing to the map.
		assertEquals("", bound.getFilePath("http://host/unknown.mp3"));

		// After capacity new URIs the map holds capacity + 1 items, so "first.mp3", the least
		// recently used, is dropped and its file deleted.
		for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++)
			bound.setStatus("http://host/" + i + ".mp3", CacheItem.Status.READY);
		idle();
		assertFalse(bound.contains("http://host/first.mp3"));
		assertFalse(file.exists());
		assertTrue(received.contains("DELETED"));
	}

	@Test
	public void destroySavesUnsavedChanges() throws Exception {
		service.setCurrentFile("destroyed-map", false);
		service.setPersisted("http://host/kept.mp3", true);
		service.setStatus("http://host/kept.mp3", CacheItem.Status.DOWNLOADED);
		// Destroying the service is expected to queue a save of the current map, which
		// runStartedServices then runs.
		controller.destroy();
		runStartedServices();

		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(app, "destroyed-map");
		assertTrue(saved.isCached("http://host/kept.mp3"));
	}
}
