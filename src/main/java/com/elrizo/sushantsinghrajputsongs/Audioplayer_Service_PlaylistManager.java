/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. Callers build intents (createLoadIntent for loading), which
 * onHandleIntent handles one at a time on the IntentService worker thread. A load or expand result
 * is stored in the static currentPlaylist, which other classes read through getLoadedPlaylist.
 * Every step writes its PlaylistStatus both to a field and to shared preferences, so readStatus
 * and the isLoading, isExpanding and isSaving checks work without a bound instance. A CANCEL
 * intent is acted on in onStartCommand, which marks the running load or expand task cancelled.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {
    /**
     * The action strings and the broadcast strings all begin with the value getActionPrefix
     * returns. The extra keys use a shorter prefix that lacks the middle segment.
     */
    private static String ACTION_LOAD = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.action.LOAD";
    private static String ACTION_EXPAND = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.action.EXPAND";

    private static String ACTION_SAVE = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.action.SAVE";
    private static String ACTION_CANCEL = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.action.CANCEL";
    /**
     * Static, so it outlives any one service instance and can be shared with other classes.
     * broadcastLoaded and broadcastExpanded write it, and setLoadedPlaylist can replace it from
     * outside.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ name, so receivers can match on
     * the prefix and not on each full action string.
     */
    public static String getActionPrefix() {
        return "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.";
    }

    private static String BROADCAST_ERROR = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.broadcast.ERROR";
    private static String BROADCAST_PLAYLIST_LOADED = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String EXTRA_FILENAME = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILENAME";
    private static String EXTRA_FILES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static String EXTRA_STATUS = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.STATUS";

    private static String EXTRA_PLAYLIST_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The preferences file that putStatus writes and readStatus reads. Both sides must use this
     * name and KEY_STATUS for a status to reach the callers.
     */
    private static String PREFS_NAME = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592211260_9d4ad9ab64.PlaylistManager";
    private static String KEY_STATUS = "STATUS";
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audioplayer_Service_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1592211260_9d4ad9ab64_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must be set before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, loadTask holds the writer that savePlaylist created. Leaving it alone
        // lets a save in progress finish even when the service is destroyed. The expand task is
        // cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isPending() || loadTask.isRunning()) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reports EXPANDING as loading too, so a caller that waits for a usable playlist also waits
     * while one is being expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        // EXPANDING counts as saving because an expand may end by calling savePlaylist when
        // SAVE_AFTER_EXPANDING is set.
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist (maxAgeMillis <= 0), so a
        // playlist loaded through this intent is read however old its file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL intent therefore takes effect
     * at once and does not wait behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An intent with no max-age extra gets 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty file name skips loading and ends up at the ERROR_LOADING branch
                // below.
                if (fileName != null && !"".equals(fileName)) {

                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // This check runs after loadPlaylist returns. A load that already succeeded,
                    // set FRESH and notified AudioService can still end as CANCELLED_LOADING if a
                    // cancel arrived in the meantime.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result carries the status loadPlaylist left behind: NOT_FOUND, STALE,
                    // or ERROR_LOADING.
                    if (loadedPlaylist != null) {
                        broadcastLoaded(fileName, loadedPlaylist);
                        return;
                    } else {
                        broadcastNotLoaded(fileName);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept here so the error broadcasts below can still name the
                    // playlist.
                    String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A null file name passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its metadata. It then combines that with the four resource
                            // string arrays, read by index from the resource ids the intent
                            // carries.
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expandTask.description = playlist.description;
                                this.expandTask.coverUrl = playlist.coverUrl;
                                this.expandTask.author = playlist.author;
                                this.expandTask.language = playlist.language;
                                expanded = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was never created, expanded stays null and the code reaches
                    // ERROR_EXPANDING. Only a cancelled expander leads to CANCELLED_EXPANDING.
                    if (this.expandTask == null || !this.expandTask.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which becomes
                            // currentPlaylist inside broadcastExpanded.
                            AudioService.onPlaylistExpanded(expanded);
                            broadcastExpanded(expanded);
                            if (saveAfterExpanding) {
                                // The save runs right away on the same worker thread, so the
                                // status moves from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expanded, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // No playlist has been loaded, so there is nothing to expand, and the error
                // carries neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the time. If nothing was loaded,
                // savePlaylist turns the null into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field, not in a local variable, so that onStartCommand and onDestroy can
        // mark this task cancelled while open or read is running.
        this.loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loadTask.open(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    // The age is measured from a time taken before open. With a one-day limit, a
                    // file stamped one hour earlier has an age of 3,600,000 ms and is read. A
                    // timestamp in the future gives a negative age and is treated as STALE.
                    long age = currentTimeMillis - loadTask.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        Playlist playlist = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                } else if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loadTask field is reused as the writer. This is why onDestroy leaves it alone while
        // the status is SAVING.
        this.loadTask = new Playlist.PlaylistLoader(playlist);
        if (this.loadTask != null) {
            try {
                this.loadTask.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastLoaded(String fileName, Playlist playlist) {
        // currentPlaylist is set before the broadcast is sent, so a receiver calling
        // getLoadedPlaylist already sees the new playlist.
        currentPlaylist = playlist;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded: NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always sent. The file name and playlist id are added only when known, so
     * receivers must handle either one being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The field serves this instance's broadcasts, and the stored copy serves the static
        // status checks in other components.
        putStatus(KEY_STATUS, this.status);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored value is always an enum name
     * written by putStatus, which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
}
