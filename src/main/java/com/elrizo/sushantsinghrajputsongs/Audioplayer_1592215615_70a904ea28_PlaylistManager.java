/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome to the rest of the app through local broadcasts. onHandleIntent dispatches on the intent
 * action: a load reads a file through a PlaylistLoader, an expansion builds a new playlist from
 * four string-array resources with a PlaylistExpander, and a save writes a playlist out through a
 * loader. The loaded or expanded playlist is kept in a static field, and an expansion or plain
 * save works on whatever that field holds, so a load or a call to setCurrentPlaylist must come
 * first. Every status change is stored both in a volatile field and in SharedPreferences, which
 * lets the static query methods read progress from any Context. A cancel request is acted on in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker thread
 * checks.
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

/**
 * As an IntentService it handles one queued intent at a time on a single worker thread, while
 * onStartCommand, onCreate and onDestroy run on the main thread.
 */
public class Audioplayer_1592215615_70a904ea28_PlaylistManager extends IntentService {
    /**
     * Every request action and broadcast action below begins with this prefix, which
     * getActionPrefix exposes; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.";

    /**
     * Load, expand and save are handled in onHandleIntent; cancel is acted on in onStartCommand.
     */
    private static final String ACTION_ASYNC_LOAD = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager.broadcast.ERROR";

    /**
     * These keys are used both on incoming request intents and on the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.sushantsinghrajputsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file holding the status, read back by getStatus from any
     * component.
     */
    private static final String PREF_FILENAME = "com.elrizo.sushantsinghrajputsongs.Audioplayer_1592215615_70a904ea28.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000 ms. It is the age limit used when a load intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Shared by every instance of the service and by callers on other threads; it is replaced
     * after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy on the main thread can cancel the one
     * the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by both the load and the expand paths.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audioplayer_1592215615_70a904ea28_PlaylistManager() {
        super("Audioplayer_1592215615_70a904ea28_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename){
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when maxAge is positive.
        Intent intent = new Intent(ACTION_ASYNC_LOAD, null, context, Audioplayer_1592215615_70a904ea28_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * loadPlaylist()
     * Get the playlist for the specified filename, unless it is older than maxAge
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;

        // Stored in the field before open() so that a cancel arriving during the read can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if(loader !=null) {
            try {
                // Taken before open(), so the age is measured from when the request started rather
                // than after the file was read.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader is cancelled, the status stays as set by the caller; if it has
                // failed without an exception, it is ERROR_LOADING. Null is returned.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // calculate the timestamp age
                    long timestampAge = currentTime - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two days old, the age is
                    // 172800000, which is more than maxAge, so the result is STALE and the
                    // playlist stays null. A timestamp in the future gives a negative age and is
                    // also treated as stale.
                    if (maxAge > 0 && (timestampAge < 0 || timestampAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }else{
                        // The playlist is read only once it is known to be fresh, and AudioService
                        // gets it before the caller broadcasts.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it, so a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null means the playlist was stale, not found, failed to load or was cancelled; the
        // caller tells these apart through the status.
        return playlist;
    }

    /**
     * setStatus()
     * Sets the status of the playlist loading
     */
    private void setStatus(PlaylistStatus status){
        // The field serves broadcasts and onDestroy inside the service, and the preference serves
        // the static getters.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * setCurrentPlaylist()
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist){
        // An expansion or save uses this playlist when no load ran first.
        Audioplayer_1592215615_70a904ea28_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * getCurrentPlaylist()
     * Gets the current loaded/expanded playlist
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * getStatus()
     * Get the status of the current playlist operation
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // When the key has never been written, the result is UNKNOWN. valueOf throws
        // IllegalArgumentException if the stored text is not the name of a PlaylistStatus
        // constant.
        SharedPreferences playlistPrefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if(playlistPrefs !=null && playlistPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * isExpanding()
     * Check current playlist manager status to determine whether the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading()
     * Check current playlist manager status to determine whether the playlist is being loaded
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, since an
        // expansion can end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * isSaving()
     * Check current playlist manager status to determine whether the playlist is being saved
     */
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * onCreate()
     * Service is being created
     */
    @Override
    public void onCreate(){
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    /**
     * onHandleIntent()
     * The service is starting, due to a call to startService()
     */
    @Override
    protected void onHandleIntent(Intent intent){
        if(intent !=null) {
            final String action = intent.getAction();
            // load the playlist
            if (ACTION_ASYNC_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request that is
                // rejected right away passes through this state.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to ONE_DAY when the extra is absent; intents from createLoadIntent
                // carry 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                // Get the playlist for specified filename
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read. The expander field keeps the last expander this
                    // instance used, so its cancel state also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcast that the playlist was loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            // broadcast that the playlist was not loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from the status: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast error
                    broadcastError(filename, null);
                }
                // expand the playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared field, so a concurrent setCurrentPlaylist cannot swap
                // the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                Resources resources = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding = false;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException, so callers must
                    // supply all four ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test and can set saveAfterExpanding;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before expansion starts stops the request here without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast error
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so onStartCommand can
                            // cancel this expander mid-way.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if(expander !=null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the playlist settings to the expander
                                expander.shuffle = sourcePlaylist.shuffle;
                                expander.continuous = sourcePlaylist.continuous;
                                expander.repeat = sourcePlaylist.repeat;
                                expander.startIndex = sourcePlaylist.startIndex;
                                // expand the playlist with the resource arrays
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The status is EXPANDED before the broadcast; with saveAfterExpanding
                            // it then moves on to SAVING and then SAVED or ERROR_SAVING, with a
                            // second broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, which currentPlaylist
                            // becomes below.
                            AudioService.onPlaylistExpanded(playlist);
                            // broadcast that the playlist was expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);

                            if(saveAfterExpanding){
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // broadcast error
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no source playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, null);
                }
                // save the playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist sets SAVING again and reports a
                // missing playlist or filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }

    }

    /**
     * onStartCommand()
     * Cancels the current playlist operation when a cancel action arrives
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread before super queues the intent, so a cancel takes effect at once
        // instead of waiting behind the running request. The cancel intent is still queued and
        // later reaches onHandleIntent, where it does nothing.
        if(intent !=null ) {
            // cancel playlist operation
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Queues the intent for the worker thread, which applies to cancel requests as well.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        // cancel loading when service ends and save isn't being performed
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // cancel expanding when service ends
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * savePlaylist()
     * Saves the playlist to file system
     */
    private void savePlaylist(Playlist playlist, String filename){
        // Both the playlist and a non-empty filename are required; otherwise the request fails as
        // ERROR_SAVING with an error broadcast.
        if(playlist !=null && filename !=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader replaces the loader field, so a later cancel
            // acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader !=null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }else{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError()
     * broadcasts a message that there was an error
     */
    private void broadcastError(String filename, String playlistId){
        // The status extra lets receivers tell a cancel from a failure, for example
        // CANCELLED_LOADING versus ERROR_LOADING.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers must allow for either
        // extra being absent.
        if(filename !=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId !=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastSaved()
     * Broadcasts the message that the playlist was saved.
     */
    private void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match the save to the file name only, since no playlist id is sent.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * putStatus()
     * Put the status value into preferences
     */
    private void putStatus(final String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // commit() writes synchronously, so the new status is visible to getStatus as soon as
            // setStatus returns.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components build filters or compare names against the shared action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
