/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through local broadcasts. Every state
 * change goes through setStatus, which writes the status name into a private shared-preferences
 * file, so the static helpers such as getStatus and isLoadingOrExpanding can read it from any
 * ContextWrapper without a service instance. A successful load or expand stores its result in the
 * static currentPlaylist; a later expand reads that as its source, and an expand can chain
 * straight into a save. Cancel intents are handled in onStartCommand on the main thread, setting
 * flags and loader or expander state that the worker checks after each step.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592208945_67fa85d963_PlaylistManager extends IntentService {
    public static final String LOAD_ACTION = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.action.LOAD";
    /**
     * 86,400,000 ms; the max age a load uses when its intent carries no MAX_AGE_MILLISECS_EXTRA.
     */
    private static final long DAY_MILLIS = 1000L * 60 * 60 * 24;
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key under which setStatus persists the status name in the shared-preferences file.
     */
    private static final String STATUS = "STATUS";
    private static final String SHARED_PREFS_FILENAME = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager";
    public static final String FILES_RES_ID_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXPAND_ACTION = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.action.SAVE";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String STATUS_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.STATUS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.broadcast.ERROR";
    public static final String LOADED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String FILENAME_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILENAME";
    public static final String TITLES_RES_ID_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String BROADCAST_PREFIX = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.broadcast.";
    /**
     * Resolves to the same broadcast namespace as the literal broadcast constants, ending in
     * PLAYLIST_SAVED.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String CANCEL_ACTION = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.action.CANCEL";
    public static final String NOT_LOADED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_ID_EXTRA = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXPANDED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives a single service instance for as long as the process lives; written
     * by successful loads and expands, read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only assigned by a cancel intent and never cleared in this class, so later load and expand
     * work in the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method relies on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1592208945_67fa85d963_PlaylistManager() {
        super("Audioplayer_1592208945_67fa85d963_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        return new Intent(LOAD_ACTION, null, context, Audioplayer_1592208945_67fa85d963_PlaylistManager.class)
                        .putExtra(FILENAME_EXTRA, filename)
                        .putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    }

    /**
     * Load a playlist.
     *
     * @param fileName the filename.
     * @param maxAgeMillisecs the maximum age.
     * @return the loaded Playlist.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Returns null for stale, missing, failed or cancelled reads, with the matching status
        // already set; the loader is kept in a field so onStartCommand and onDestroy can cancel it
        // mid-read.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                // The age check below reads loader.timestamp only after this open call.
                loader.open(this, fileName);

                // A cancelled or failed read returns null; a failed one sets ERROR_LOADING. The
                // caller then reports either a cancellation or NOT_LOADED.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Measured from before the read, so read time does not count toward age. A
                    // negative delta means timestamp lies in the future, and that is treated as
                    // stale.
                    final long delta = now - loader.timestamp;

                    // With the default 86,400,000 ms and a timestamp 3,600,000 ms old, delta
                    // passes, so the file is read and marked FRESH; at 172,800,000 ms old it is
                    // STALE and the playlist stays null; a max age of 0 always reads.
                    if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences file or key is absent. PlaylistStatus.valueOf
     * throws IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shared by the action and broadcast constants; the extra keys use a different, shorter
     * prefix.
     */
    public static String getPrefix() {
        return "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592208945_67fa85d963.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1592208945_67fa85d963_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a Playlist.
     *
     * @param playlist the Playlist to save.
     * @param fileName the filename.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING
        // with an error broadcast, as does an IOException.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a write loader; onDestroy leaves it running because
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here; sendErrorBroadcast then leaves out the file extra.
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Set the current status of the Manager.
     * @param status the PlaylistStatus
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting, so sendErrorBroadcast, which reads the field, always
        // reports the latest status.
        this.status = status;
        saveStatus(STATUS, this.status);
    }

    /**
     * Send a broadcast for a successful playlist save.
     * @param fileName the file
     */
    private void sendSavedBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status to shared preferences.
     *
     * @param key the key
     * @param value the PlaylistStatus value
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value once setStatus returns; the boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast for an error condition.
     *
     * @param fileName the file.
     * @param playlistId the id.
     */
    private void sendErrorBroadcast(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failed operation apart by this value, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load or expand succeeds, or until setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last value written even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the broadcast methods need it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending read is cancelled, but a write is left to finish while the status
        // is SAVING; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // Defaults to one day when the extra is missing; createLoadIntent always supplies 0
            // instead.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DAY_MILLIS);

            // The status has already passed through LOADING, so an empty name moves it from
            // LOADING to ERROR_LOADING.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // Checked after loading so a cancel that arrived mid-read wins over any result,
            // reported as CANCELLED_LOADING instead of LOADED or NOT_LOADED.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending because delivery is asynchronous, so receivers that
                    // call getCurrentPlaylist get the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(FILENAME_EXTRA, fileName);
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why loading stopped: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(STATUS_EXTRA, status.name());
                broadcast.putExtra(FILENAME_EXTRA, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied into a local so the expand works on one fixed source even if currentPlaylist
            // is replaced meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            String errorPlaylistId = null;
            if (sourcePlaylist != null) {
                errorPlaylistId = sourcePlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // Callers must supply all four ids: a missing extra leaves 0, which names no resource,
            // so getStringArray throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

            final String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // A null file name still passes this test, since "".equals(null) is false;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean save = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            Playlist expanded = null;
            // A cancel received before this point stops the expand before any resource arrays are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the source id and title, then the four arrays, read as
                    // lists of files, titles, descriptions and track types; description, category,
                    // author and tags are copied from the source.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(typesResId);
                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;
                        expander.author = sourcePlaylist.author;
                        expander.tags = sourcePlaylist.tags;
                        expanded = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancel during expand discards any result and reports CANCELLED_EXPANDING with the
            // source id.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, errorPlaylistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener receives the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(EXPANDED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with loading, the static playlist is replaced before the broadcast goes
                    // out.
                    setCurrentPlaylist(expanded);
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
                // and the SAVED broadcast follows the EXPANDED one.
                if (save) {
                    savePlaylist(expanded, fileName);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, errorPlaylistId);
                return;
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, fileName);
        } else if (CANCEL_ACTION.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The state is set directly, as in onDestroy, and the worker sees it through
                    // loader.isCancelled after loading returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
