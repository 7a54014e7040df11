/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader and accepts it only if it is recent enough. An expand builds a new
 * playlist from the current one plus string-array resources through Playlist.PlaylistExpander, and
 * can then save it. A save writes the current playlist to a file. The current playlist sits in a
 * static field that outlives service instances, and each status change is written to
 * SharedPreferences so other components can poll it through loadStatus and the is* helpers.
 */
package com.braralio.radio;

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
 * {@link IntentService} subclass for handling asynchronous task 
 * requests in a service on a separate handler thread.
 * <p>
 * @see IntentService
 */
public class Radio257840_PlaylistManager extends IntentService
{
	// --- ACTIONS ---
	private static final String ACTION_PREFIX = "com.braralio.radio.Radio257840.PlaylistManager.";
	/**
	 * Request actions handled in onHandleIntent; CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// --- BROADCASTS ---
	private static final String BROADCAST_RESULT_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Result actions sent through broadcastManager; they also begin with ACTION_PREFIX, so
	 * getActionPrefix covers requests and results alike.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_RESULT_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_RESULT_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_RESULT_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_RESULT_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_RESULT_PREFIX + "ERROR";
	
	// --- EXTRAS ---
	private static final String EXTRA_PREFIX = "com.braralio.radio.PlaylistManager.extra.";
	/**
	 * Keys shared by request intents and result broadcasts; their prefix lacks the Radio257840
	 * segment that the action prefix has.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// --- OTHER CONSTANTS ---
	private static final String PREFS_NAME = "com.braralio.radio.Radio257840.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * 24 * 3600 * 1000 = 86,400,000, which fits in int before widening to long; used as the load
	 * age limit when a request carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 3600 * 1000;
	
	
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives each service instance; it changes only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist sharedPlaylist;
    
    
	
    
    public Radio257840_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio257840_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// All results go through LocalBroadcastManager, so only receivers registered in this
    	// process get them.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent is delivered, so a cancel reaches
            // a load or expand that is still running on the worker thread instead of waiting
            // behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so any later load or expand handled by this same instance also ends
                // as cancelled.
                cancelled = true;
                // do stuff as necessary to interrupt loading and expanding tasks
                if (loader != null)
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                	expander.cancel();
                stopSelf();
            }
    	}
    	
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Only cancels a loader or expander that is still running or pending; finished ones are left
     * as they are.
     */
    @Override
    public void onDestroy() {
        // don't interrupt the loader while saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		// ask the loader to stop
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // interrupt building the playlist
        if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
        }
    	
    	super.onDestroy();
    }
    
    
    /**
     * Called on the worker thread once per queued intent; intents never overlap, so status, loader
     * and expander describe one request at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a value of zero or less accepts a
                // playlist of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                	Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation wins over any result: the flag, the loader, or an expander left
                    // from an earlier expand in this instance can each turn the outcome into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                    }
                    else if (newPlaylist != null) {
                    	// return the playlist to be immediately used by whoever is requesting it
                    	if (newPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            sharedPlaylist = newPlaylist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                    	}
                    }
                    else {
                    	// there was a problem, but it is already recorded in status so just report it back
                        Intent responseIntent = new Intent();
                        // Sent when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader returned while running or pending.
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                
            }
            
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
        		// Expanding works on the current shared playlist; with none set it ends as
        		// ERROR_EXPANDING, and the broadcast has no filename or id.
        		Playlist oldPlaylist = sharedPlaylist;
        		if (oldPlaylist != null) {
            		String playlistId = oldPlaylist.id;
            		
            		// Callers must supply all four array resource ids; a missing extra becomes 0,
            		// and getStringArray throws Resources.NotFoundException for an id that names
            		// no resource.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test, and savePlaylist then rejects it with
            		// ERROR_SAVING.
            		boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
            		
            		Playlist newPlaylist = null;
                    // The flag is checked only before building; a cancel that arrives during
                    // expand is seen through expander.isCancelled below.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylist.id);
                    	return;
                    }
                    else if (oldPlaylist != null) {
                    	Resources res = getResources();
                    	if (res != null) {
                    		// build the expanded playlist from the resource arrays
                    		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    		if (expander != null) {
                    			String[] files = res.getStringArray(filesResId);
                    			String[] titles = res.getStringArray(titlesResId);
                    			String[] descriptions = res.getStringArray(descriptionsResId);
                    			String[] trackTypes = res.getStringArray(trackTypesResId);
                    			
                    			// The track arrays are copied from the old playlist before expand
                    			// receives the resource arrays.
                    			expander.trackSources = oldPlaylist.trackSources;
                    			expander.trackNames = oldPlaylist.trackNames;
                    			expander.trackDescriptions = oldPlaylist.trackDescriptions;
                    			expander.trackTypes = oldPlaylist.trackTypes;
                    			// A null result here is reported below as ERROR_EXPANDING.
                    			newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                    	}
                    }

            		// Checked before the result, so a cancelled expander yields
            		// CANCELLED_EXPANDING and the shared playlist stays unchanged.
            		if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
            		}
                    else if (newPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService receives the old playlist, and it is notified before
                    	// sharedPlaylist switches to the new one.
                    	AudioService.onPlaylistExpanded(oldPlaylist);
                    	
                    	// return the playlist to be immediately used by whoever is requesting it
                    	if (newPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                    	}
                    	
                    	// The save runs within the same intent, so status moves from EXPANDED to
                    	// SAVING and then to SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding)
                        	savePlaylist(newPlaylist, filename);
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
        		else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
        		}
                
            }
            
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
        		// Saves whatever playlist is current; a null playlist or an empty filename ends as
        		// ERROR_SAVING.
        		Playlist playlist = sharedPlaylist;
        		
                String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
            	savePlaylist(playlist, filename);
            }
            
            else if (ACTION_CANCEL.equals(action)) {
            	// this option has already been handled in onStartCommand()
            }
        }
    }
    
	/**
	 * Returns the loaded playlist only when it is recent enough, recording the outcome in status;
	 * null means failure, staleness or an early stop. Example: with maxAgeMillisecs 86,400,000 and
	 * a file stamped two days ago, age is 172,800,000, so the result is null and status becomes
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		PlaylistStatus newStatus;

    	// Kept in the field so onStartCommand and onDestroy can cancel it from the main thread.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
                // The age is measured against the moment before loading began, so the time spent
                // reading is not counted.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                if (loader.isCancelled() || (loader.isRunning() || loader.isPending())) {
					// loading was stopped
					// don't report this as an error or change the status
					return result;
				}
				else {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the limit is zero or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    	// Only a playlist accepted as FRESH is passed to AudioService.
                    	AudioService.onPlaylistLoaded(result);
                    }
                    else {
                    	result = null;
                    	setStatus(PlaylistStatus.STALE);
                    }
                    return result;
				}
			} catch (FileNotFoundException e) {
				// This catch must come first: FileNotFoundException is a subclass of IOException,
				// and Java rejects a catch for a subclass placed after its superclass.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only through an exception; every other path returns earlier.
			setStatus(newStatus);
		}
		
		return result;
	}
    
	/**
	 * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED; a null
	 * playlist, a null or empty filename, or an IOException from the write ends as ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) { 
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// Replaces the loader field, so onDestroy sees this loader and, while status is
	    	// SAVING, leaves it alone.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
	    		return;
    		try {
				loader.save(this, filename);
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		}
		else {
			success = false;
		}

		if (success) {
	    	setStatus(PlaylistStatus.SAVED);
	    	
            Intent responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(responseIntent);
		}
		else {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}
    
    // saves state in sharedPreferences
    private void setStatus(PlaylistStatus newState)
    {
    	// The field is set first so a broadcast built right after reads the new value; commit
    	// writes synchronously, so loadStatus in other components sees it once this returns.
    	status = newState;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREFS_KEY_STATUS, status.name()).commit();
    		}
    	}
    }
    


	/**
	 * Reports a failure with the status current at call time; filename and id are added only when
	 * known, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	responseIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(responseIntent);
	}
    

    
    
	/**
	 * Reads the status last written by any instance of the service, or UNKNOWN when nothing is
	 * stored; setStatus stores enum names, so valueOf maps them back.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
        		result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	


	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		// Includes EXPANDING, matching the save that an expand runs when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	


	public static String getActionPrefix()
	{
		// Request actions and result broadcasts both begin with this prefix, so callers can match
		// either by it.
		return ACTION_PREFIX;
	}



	static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service, to be passed to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a stored playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	
	static Playlist getCurrentPlaylist()
	{
		// Read without locking; after a LOADED or EXPANDED broadcast it returns the new playlist,
		// since the field is set before sending.
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that the next EXPAND or SAVE request acts on.
		sharedPlaylist = playlist;
	}
}
