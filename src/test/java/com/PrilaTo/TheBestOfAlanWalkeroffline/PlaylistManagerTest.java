/*
 * Tests a playlist intent service under Robolectric by calling its intent handler directly and
 * recording the local broadcasts it sends back. setUp registers one receiver for five broadcast
 * actions, clears the static loaded playlist and creates a fresh service. The run helpers send a
 * single intent, idle the main looper so queued broadcasts are delivered, and require exactly one
 * reply. The tests cover save and load round trips, refused loads, expanding from framework string
 * arrays, cancellation and status queries read back from stored preferences. The loaded playlist
 * and AudioService.currentPlaylist are static, so state from one test would reach the next without
 * the reset in setUp.
 */
package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named PREFIX + "action." or "broadcast." + name, so these tests
     * only pass while the service builds its names the same way.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    /**
     * Used as the default maximum playlist age when building timestamps that are just past it or
     * in the future.
     */
    private static final long DAY = PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp and cleared before each handled intent, so index 0 and
     * index 1 always belong to the current intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // A broadcast with any action outside these five is not recorded, and run's count check
        // would then fail.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter must hold every category an intent carries, so broadcasts sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Clears a playlist left by an earlier test so that loads and saves start from nothing.
        PlaylistManager.setLoadedPlaylist(null);
        // create() runs onCreate only, and the tests then call onHandleIntent on the test thread
        // instead of going through the service's worker.
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
    }

    private Intent run(String action, String filename) {
        // A null filename is still put as an extra, which is how the tests exercise missing names.
        return run(new Intent(PREFIX + "action." + action).putExtra(PlaylistManager.EXTRA_FILENAME, filename));
    }

    /** Handles the intent as the service's worker thread would and returns the broadcast it sent. */
    private Intent run(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so they arrive only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        // A handler that sends two broadcasts, such as expand followed by save, fails this check,
        // so that test drives the service by hand.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        // Status travels as the enum's name string, not as the enum itself.
        assertEquals(status.name(), broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    /**
     * Both tracks get distinct file, title, description and type values, so a swapped field shows
     * up in assertSameTracks.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "source name");
        expander.title = "Title";
        return expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"a", "b"}, new String[]{"audio", "audio"}).build();
    }

    private void writeFile(String name, String content) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * Compares field by field because a loaded playlist is a new object read from file, never the
     * same instance that was saved.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            assertEquals(expected.tracks.get(i).file, actual.tracks.get(i).file);
            assertEquals(expected.tracks.get(i).title, actual.tracks.get(i).title);
            assertEquals(expected.tracks.get(i).description, actual.tracks.get(i).description);
            assertEquals(expected.tracks.get(i).type, actual.tracks.get(i).type);
        }
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        Playlist saved = playlist("pl-1");
        PlaylistManager.setLoadedPlaylist(saved);
        Intent broadcast = run("SAVE", "saved.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcast.getAction());
        assertEquals("saved.json", broadcast.getStringExtra(PlaylistManager.EXTRA_FILENAME));

        // Clearing the playlist first proves that the playlist seen after LOAD came from the file.
        PlaylistManager.setLoadedPlaylist(null);
        broadcast = run("LOAD", "saved.json");
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcast.getAction());
        assertEquals("saved.json", broadcast.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals("pl-1", broadcast.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("Title", loaded.title);
        assertEquals("source name", loaded.sourceName);
        assertSameTracks(saved, loaded);
        // A successful load also hands the playlist to the audio service.
        assertSame(loaded, AudioService.currentPlaylist);
        // The status is stored, not just broadcast, so readStatus can report it afterwards.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadRefusesMissingStaleAndUnreadableFiles() throws Exception {
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run("LOAD", "missing.json"));
        // An empty name counts as an error, unlike a name with no file behind it, which is only
        // NOT_FOUND.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run("LOAD", ""));
        writeFile("garbage.json", "not a playlist");
        // Unparseable content reports ERROR_LOADING on the not-loaded action rather than on ERROR.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run("LOAD", "garbage.json"));

        // Written a little over a day ago: stale for the default max age, fresh for createLoadIntent's 0.
        writeFile("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - DAY - 60000) + ",\"id\":\"old\",\"tracks\":[]}");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run("LOAD", "old.json"));
        // A stale file leaves nothing loaded.
        assertNull(PlaylistManager.getLoadedPlaylist());
        // The same old.json file loads once it is requested through createLoadIntent.
        Intent broadcast = run(PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals("old", broadcast.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // A timestamp in the future is stale too.
        writeFile("future.json", "{\"timestamp\":" + (System.currentTimeMillis() + DAY) + ",\"id\":\"new\",\"tracks\":[]}");
        // With a timestamp one DAY ahead, the age is negative and falls outside the accepted
        // range.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run("LOAD", "future.json"));
    }

    @Test
    public void expandAddsOneTrackPerFileAndSavesIt() {
        PlaylistManager.setLoadedPlaylist(playlist("pl-2"));
        // Framework arrays of unequal length: 4 files, 2 titles, 3 descriptions, 9 types.
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.organizationTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.json");
        // Handled by hand because expanding with save sends two broadcasts.
        received.clear();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals("pl-2", received.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // The save broadcast follows the expand broadcast, so saving runs after expanding.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());

        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.organizationTypes);
        String[] types = app.getResources().getStringArray(android.R.array.imProtocols);
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals("pl-2", expanded.id);
        assertEquals("source name", expanded.sourceName);
        // The file array sets the track count, 4 here, and the longer or shorter arrays do not
        // change it.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.tracks.get(i).file);
            // With 2 titles, tracks 2 and 3 get empty titles; descriptions are not checked here.
            assertEquals(i < titles.length ? titles[i] : "", expanded.tracks.get(i).title);
            // With 9 types, only the first 4 are used.
            assertEquals(types[i], expanded.tracks.get(i).type);
        }
        assertSame(expanded, AudioService.currentPlaylist);

        PlaylistManager.setLoadedPlaylist(null);
        // Reloads the saved file to show that expanding with save wrote the expanded tracks.
        run(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertSameTracks(expanded, PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrNameFail() {
        // Expanding with nothing loaded fails before any filename is needed.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run("EXPAND", null));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run("SAVE", "nothing.json"));
        PlaylistManager.setLoadedPlaylist(playlist("pl-3"));
        // A playlist is present, so the empty name alone causes ERROR_SAVING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run("SAVE", ""));
    }

    @Test
    public void cancelStopsTheServiceAndLaterJobsReportIt() throws Exception {
        // Cancel arrives through onStartCommand and stops the service at once.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        PlaylistManager.setLoadedPlaylist(playlist("pl-4"));
        new Playlist.PlaylistLoader(playlist("pl-4")).write(app, "cancelled.json");
        // After cancelling, a load of a valid file still reports CANCELLED_LOADING.
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, run("LOAD", "cancelled.json"));
        received.clear();
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, received.get(0));
        // A cancelled expand still reports which playlist it was working on.
        assertEquals("pl-4", received.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void loaderStopsOnCancel() throws Exception {
        new Playlist.PlaylistLoader(playlist("pl-5")).write(app, "pl-5.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting the state before read makes read stop, leaving the loader cancelled.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.read(app, "pl-5.json");
        assertTrue(loader.isCancelled());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-5", "");
        expander.cancel();
        // A cancelled expander adds no tracks even when it is given one file.
        assertEquals(0, expander.addTracks(new String[]{"a"}, new String[0], new String[0], new String[0]).build().tracks.size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusQueriesAnswerFromTheLastStoredStatus() {
        run("EXPAND", null);
        // Building and destroying a second instance leaves the stored ERROR_EXPANDING in place, so
        // the status outlives the service.
        Robolectric.buildIntentService(PlaylistManager.class).create().destroy();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));

        // What setStatus stores as a job starts.
        app.getSharedPreferences("com.SampleStudio.TheBestOfAlanWalkeroffline.Audio552631.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // A stored EXPANDING makes all three queries answer true.
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
