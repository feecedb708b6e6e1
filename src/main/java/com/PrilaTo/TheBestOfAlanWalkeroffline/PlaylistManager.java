/*
 * A background intent service that loads, expands and saves a playlist on a worker thread, holding
 * the latest result in a static field exposed through getLoadedPlaylist. Each request is an intent
 * whose action picks a branch in onHandleIntent. A load reads a source through a PlaylistLoader
 * and checks its age, an expand builds a fuller playlist from four string-array resources through
 * a PlaylistExpander, and a save writes the held playlist out. Every status change is written to
 * shared preferences so the static status helpers can report progress from any context, and
 * outcomes go out as local broadcasts.
 */
package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * The action, broadcast and preference keys come from getPrefix, which is a static method, so
     * it can be called safely while these static fields are being initialised.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.SampleStudio.TheBestOfAlanWalkeroffline.PlaylistManager.";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * onStartCommand handles this action as soon as it arrives; the copy queued afterwards reaches
     * an empty branch in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * 86,400,000 ms is 24 hours, the age limit used when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    private static final String PREFS_NAME = "com.SampleStudio.TheBestOfAlanWalkeroffline.Audio552631.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Parameter extras:

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and change
     * the state of these objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * This is static so it outlives a service instance, which stops itself once its queue drains;
     * a playlist loaded by one instance is still there for a later expand or save.
     */
    private static Playlist loadedPlaylist = null;


    /**
     * The max age is set to 0, which loadPlaylist treats as no limit, so a load started through
     * this helper is never rejected as stale.
     */
    static Intent createLoadIntent(Context packageContext, String sourceName) {
        Intent result = new Intent(PlaylistManager.ACTION_LOAD, null, packageContext, PlaylistManager.class);
        result.putExtra(PlaylistManager.EXTRA_FILENAME, sourceName);
        result.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * This mirrors the value last written to preferences, and the error and not-loaded broadcasts
     * report it by name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag is never cleared in this class, so later intents handled by the same
     * instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also puts a loader in this field, so the SAVING check leaves a write alone
        // and only marks a pending or running read as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A missing or empty source name skips loading entirely and is reported as
                // ERROR_LOADING.
                if (sourceName != null && !"".equals(sourceName)) {
                    Playlist pl = loadPlaylist(sourceName, maxAgeMillis);
                    // This check runs after loading because the main thread may cancel mid-read; a
                    // playlist read before the cancel is then neither stored nor announced.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceName, null);
                    } else {
                        // A null result covers a stale, missing or unreadable source, and the
                        // status extra tells receivers which of these happened.
                        if (pl == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, sourceName);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // that calls getLoadedPlaylist when it gets the broadcast sees the new
                            // one.
                            loadedPlaylist = pl;
                            broadcast.putExtra(EXTRA_FILENAME, sourceName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceName, null);
                }
            } else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Error broadcasts in this branch use the id from this snapshot.
                Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    String playlistId = loaded.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when it was requested; a null one
                    // leaves the flag as given, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist pl;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        pl = null;
                    } else {
                        pl = expandTracklists(filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The !cancelled guard stops a second error broadcast when the whole service
                    // was already cancelled at the check above. For example, with cancelled true,
                    // the check above broadcasts once, pl stays null, and both conditions here
                    // fail.
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before any broadcast
                        // receiver hears of it.
                        AudioService.onPlaylistExpanded(pl);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = pl;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the static field holds; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (PlaylistManager.ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * The age is the time taken before the read minus the loader's timestamp. With a limit of
     * 86,400,000 and a timestamp 90,000,000 ms old, the source is STALE and null is returned. A
     * timestamp in the future gives a negative age and also counts as stale, and a limit of 0 or
     * less skips the check.
     */
    private Playlist loadPlaylist(String sourceName, long maxAgeMillis) {
        Playlist result = null;
        // The loader goes into the field before reading starts, so a cancel arriving on the main
        // thread can reach it.
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.read(this, sourceName);
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // This catch comes first because FileNotFoundException is a subclass of IOException,
            // so a missing source is reported as NOT_FOUND rather than a general load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getPrefix() {
        return "com.SampleStudio.TheBestOfAlanWalkeroffline.Audio552631.PlaylistManager.";
    }

    /**
     * The next expand or save works on whatever playlist is passed here.
     */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * The new playlist keeps the loaded one's id, source name, source id, title and description,
     * and gains the tracks from the four arrays, which are passed to addTracks together. The
     * expander is put in its field before the arrays are read, so a cancel can reach it.
     */
    private Playlist expandTracklists(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Playlist pl = loadedPlaylist;
        if (pl != null) {
            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(pl.id, pl.sourceName);
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.source = pl.sourceId;
                expander.description = pl.description;
                expander.title = pl.title;
                expander.sourceName = pl.sourceName;
                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    /**
     * The playlist is wrapped in a loader for writing. Because the loader field is reused while
     * status is SAVING, onDestroy does not mark the write cancelled. The early return on success
     * skips the error tail, so a null playlist, an empty filename or an IOException all end in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy change together, so readStatus in another component agrees
     * with what this instance broadcasts.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREFS_STATUS, s);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String field, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(field, value.name());
                // commit writes synchronously, so the status is on disk before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the status first. The filename and
     * id extras are added only when they are non-null, so receivers must cope with them being
     * absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This runs on the main thread when the intent is delivered, not when it is dequeued, so a
     * cancel takes effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist from the last successful load, expand or setLoadedPlaylist call, or
     * null if there has been none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last value any instance wrote
     * rather than whether the service is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
}
