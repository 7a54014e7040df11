/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Load reads a file, rejects it if
 * its save timestamp is too old, and stores the result in the static currentPlaylist; expand and
 * save both start from whatever currentPlaylist holds, so they depend on an earlier load or
 * setCurrentPlaylist. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, and the static isLoading, isExpanding and isSaving helpers read the stored
 * copy. Cancel intents are caught in onStartCommand on the main thread, where they flag the active
 * loader and expander and stop the service.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio257956_PlaylistManager extends IntentService {
	
	/** Actions that PlaylistManager service handles */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Broadcasts that PlaylistManager service sends */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /** Extra parameter names of the intents to this service */
    private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";
    
    /**
     * 1000 × 3600 × 24 = 86,400,000 ms; used as the load age limit when the request carries no
     * max-age extra.
     */
    public static final long MILLISECONDS_PER_DAY = 1000L * 3600L * 24L;

    /** Playlist to be expanded, saved, played etc. Set when a playlist is loaded or expanded. */
    private static Playlist currentPlaylist;
    
    /** Objects that are loading and expanding tasks.
     *  Kept as fields for correct cancelling. */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, so volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to SharedPreferences by setStatus; error and not-loaded
     * broadcasts send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /** {@inheritDoc} */
	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends goes through this manager, so only receivers in the
        // same process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Radio257956_PlaylistManager() {
        super("Radio257956_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0, so a file with any saved timestamp is accepted; an intent without this extra would get
     * the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Radio257956_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }

    /** {@inheritDoc}
     *  Handles load, expand and save requests and reports their results through local broadcasts. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                Playlist result = null;
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	result = loadPlaylist(filename, maxAge);
                	// The expander field may still refer to one left by an earlier expand request;
                	// if anything is cancelled, the loaded playlist is dropped and currentPlaylist
                	// stays unchanged.
                	if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                			((expander != null) && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                if (result != null) {
                	// Send broadcast that the playlist is loaded
                	if (result != null) {
                    	final Intent broadcast = new Intent();
    					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					// The current playlist is replaced before sending, so a receiver that
    					// calls getCurrentPlaylist sees the new one.
    					setCurrentPlaylist(result);
    					broadcast.putExtra(EXTRA_FILENAME, filename);
    					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
    					broadcastManager.sendBroadcast(broadcast);
                	}
                } else {
                	// Send broadcast
                	Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status gives the reason set in loadPlaylist, such as STALE, NOT_FOUND or
                	// ERROR_LOADING.
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcast);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes one snapshot, so a setCurrentPlaylist call made during the expansion does
            	// not change which playlist is expanded.
            	final Playlist originalPlaylist = currentPlaylist;
            	Playlist result = null;
            	String playlistId = null;
            	if (originalPlaylist != null) {
            		playlistId = originalPlaylist.id;
            		// A missing extra gives 0, which is not a valid resource id, and
            		// getStringArray throws Resources.NotFoundException for it; callers have to
            		// supply all four array ids.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	
                	// A null filename passes this check. Example: filename null with
                	// SAVE_AFTER_EXPANDING true gives true here, and savePlaylist then rejects the
                	// null name and reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, originalPlaylist.id);
                		return;
                	} else if (originalPlaylist != null) {
            			final Resources resources = getResources();
            	    	if (resources != null) {
            	    		// Stored in the field, not a local, so onStartCommand and onDestroy
            	    		// can cancel it while expand runs.
            	    		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            	    		if (expander != null) {
            	    			String[] files = resources.getStringArray(filesResId);
            	    			String[] titles = resources.getStringArray(titlesResId);
            	        		String[] descriptions = resources.getStringArray(descriptionsResId);
            	        		String[] trackTypes = resources.getStringArray(trackTypesResId);
            	        		// The original's track arrays go on the expander before expand
            	        		// receives the resource arrays.
            	        		expander.trackSources = originalPlaylist.trackSources;
            	        		expander.trackNames = originalPlaylist.trackNames;
            	        		expander.trackDescriptions = originalPlaylist.trackDescriptions;
            	        		expander.trackTypes = originalPlaylist.trackTypes;
            	        		// expand receives the four resource arrays after the original's
            	        		// tracks are copied in, and build produces a new Playlist;
            	        		// originalPlaylist is not replaced here.
            	        		result = expander.expand(files, titles, descriptions, trackTypes).build();
            	    		}
	            		}
                	}
                	// Checked after expand returns, so a cancellation during expansion discards
                	// the result even if one was built.
                	if ((expander != null) && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	if (result == null) {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is given the original, unexpanded playlist, and this happens
                	// before currentPlaylist is replaced by the expanded result.
                	AudioService.onPlaylistExpanded(originalPlaylist);
                	// Send broadcast that the playlist is expanded
                	if (result != null) {
                    	final Intent broadcast = new Intent();
    					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					setCurrentPlaylist(result);
    					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
    					broadcastManager.sendBroadcast(broadcast);
                	}
                	
                	if (saveAfterExpanding) {
                		// Saving runs on the same worker thread after the EXPANDED broadcast and
                		// sends its own SAVED or ERROR broadcast.
                		savePlaylist(result, filename);
                	}
            	} else {
            		// Reached when nothing has been loaded or set yet; the error broadcast carries
            		// neither a filename nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// If currentPlaylist is null, savePlaylist makes no attempt and reports
            	// ERROR_SAVING.
            	Playlist playlistToSave = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
		}
	}
	
	/** Returns action prefix used to create all actions for this class */
	public static String getActionPrefix() {
		// Every action and broadcast name above starts with this string, and the cancel check in
		// onStartCommand repeats the full action name as a literal, so both must change together.
		return "com.braralio.radio.Radio257956.PlaylistManager.";
	}
	
	/** Reads the status last saved into SharedPreferences by this service. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// The preferences file name and the "STATUS" key must match those written in setStatus.
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		// constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences
				("com.braralio.radio.Radio257956.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/** Returns true if the saved status shows that a playlist is being loaded or expanded. */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/** Returns true if the saved status shows that a playlist is being expanded. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the saved status shows that a playlist is being saved or expanded. */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving here as well, because an expand request may save its result
		// right after expanding.
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/** Sets current status of playlist manager executing actions asynchronously.
	    Also saves this value into SharedPreferences. */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError call made straight after reads the new
		// status; commit writes synchronously, so readStatus sees the value once this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.braralio.radio.Radio257956.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The reason is the current status name, e.g. CANCELLED_EXPANDING; the filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		// Static, so it is shared with every caller of getCurrentPlaylist, not held per service
		// instance.
		currentPlaylist = value;
	}
	
	/** Loads playlist from file. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// A new loader for each load replaces the field, so a cancel affects only the latest one.
		this.playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so time spent reading the file is not counted
				// toward the file's age.
				final long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader was cancelled, result stays null and status stays LOADING;
				// onHandleIntent then sees the cancellation and reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long saveTimeDiff = timeNow - playlistFile.timestamp;
					// Example: with maxAge 86,400,000 and a file saved 30 hours ago, saveTimeDiff
					// is 108,000,000, which is larger than maxAge, so the playlist is STALE; a
					// timestamp later than timeNow gives a negative difference and is stale too.
					if (maxAge > 0L && (saveTimeDiff < 0L || saveTimeDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it; otherwise a missing
				// file would be reported as ERROR_LOADING instead of NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/** Saves playlist to file. */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean saved = false;
    	// A null playlist or a null or empty filename skips the save and falls through to the
    	// ERROR_SAVING branch.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing playlistFile means a cancel intent arriving during the save marks this
    		// save loader, not an earlier load.
    		playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch(IOException e) {
					// After a failed save, saved stays false, so the error broadcast below reports
					// ERROR_SAVING.
					e.printStackTrace();
				}
			}
    	}
    	if (saved) {
    		Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(broadcast);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename , null);
    	}
    }

    /** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The literal equals ACTION_CANCEL. This runs on the main thread before the intent is
		// queued, so it can cancel work the worker thread is already doing; the intent is still
		// passed to super and queued, and onHandleIntent ignores it.
		if (intent != null && "com.braralio.radio.Radio257956.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even if other requests are still
			// queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed; running or pending load loaders and expanders
		// are cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
