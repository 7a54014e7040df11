/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A static current playlist is the state shared
 * between requests and the rest of the app: a load sets it, an expand reads it and replaces it
 * with the expanded one, and a save writes it to a file. Each step's status is kept in a volatile
 * field and in SharedPreferences, so other components can query it through the static readers. A
 * cancel intent is handled on the main thread in onStartCommand, where it sets flags that the
 * running job checks.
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
 * A {@link IntentService} subclass for loading or expanding or saving playlists in a background thread.
 */
public class Radio257844_PlaylistManager extends IntentService {

    /**
     * Each action selects one branch of onHandleIntent. CANCEL is also acted on in onStartCommand,
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.braralio.radio.Radio257844.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.braralio.radio.Radio257844.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.braralio.radio.Radio257844.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.braralio.radio.Radio257844.PlaylistManager.action.CANCEL";

    /**
     * These keys are used both for incoming request extras and for outgoing broadcasts. FILENAME,
     * PLAYLIST_ID and STATUS go out in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.braralio.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.braralio.radio.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * setStatus also copies it to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker thread assigns these, and the main thread reads them in onStartCommand and
     * onDestroy to cancel a running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after a cancel it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance between requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Creates an intent for this service to perform action Load Playlist with the given parameters.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257844_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
        // any age is accepted. The one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Preferences file holding the last status, so status can be read without reaching the
     * service.
     */
    private static final String PREFS_NAME="com.braralio.radio.Radio257844.PlaylistManager";

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return status;
	}

	/**
	 * Reads the persisted status, so it reports the last value written even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING ||
				st == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING ||
				st == PlaylistStatus.EXPANDING);
	}

	public Radio257844_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio257844_PlaylistManager");
    }

    @Override
	public void onCreate() {
    	super.onCreate();
    	// Created here so it exists before any onHandleIntent call sends a broadcast.
    	broadcastManager = LocalBroadcastManager.getInstance(Radio257844_PlaylistManager.this);
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While a save is in progress its loader is left running so the file is written. In every
		// other state a pending or running loader is marked cancelled. A pending or running
		// expander is cancelled in all cases.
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

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel can reach a job the worker is busy with. The
		// cancel intent is still passed to super, which queues it, and its onHandleIntent branch
		// does nothing.
		final String action;
		if (intent != null) {
			action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * IntentService automatically starts a Thread to perform actions which the Intent Service
     * Handles, and stops self when the duration of its work in onHandleIntent(Intent) ends
     * stopSelf();
     * @param intent Identifies the Action to Perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the caller gave no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast,
                // without trying to load.
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loadPlaylist returns. A cancelled load therefore ends in
                // CANCELLED_LOADING, even though loadPlaylist left the status at LOADING.
                if (cancelled 
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())
                		) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                } else if (pl != null) {
                	if (pl != null) {
                		Intent bcast = new Intent();
		            	bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// The current playlist is set before the broadcast, so receivers that call
		            	// getCurrentPlaylist get the new one.
		            	currentPlaylist = pl;
		            	bcast.putExtra(EXTRA_FILENAME, fileName);
		            	bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		            	broadcastManager.sendBroadcast(bcast);
                	}
                } else {
                	Intent bcast = new Intent();
	            	bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
	            	bcast.putExtra(EXTRA_STATUS, status.name());
	            	bcast.putExtra(EXTRA_FILENAME, fileName);
	            	broadcastManager.sendBroadcast(bcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);

            	final String playlistId;

            	// Snapshot of the static field, so a replacement made elsewhere during expansion
            	// does not change which playlist is expanded.
            	final Playlist srcPlaylist = currentPlaylist;
            	Playlist newPlaylist = null;
            	if (srcPlaylist != null) {
            		playlistId = srcPlaylist.id;
	                // Callers must pass valid string-array ids. A missing extra gives 0, and
	                // getStringArray(0) throws Resources.NotFoundException.
	                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	                String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // A null file name passes the empty check. If the flag is true, savePlaylist
	                // is then called with null, rejects it, and broadcasts ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(fileName) 
	                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, srcPlaylist.id);
	                	return;
	                } else if (srcPlaylist != null) {
	                	Resources res = getResources();
	                	if (res != null) {
				        	expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
				        	if (expander != null) {
				        		final String[] playlistFiles = res.getStringArray(playlistFilesResId);
					            final String[] playlistTitles = res.getStringArray(playlistTitlesResId);
					            final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
					            final String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);
					            // The expander starts from the source playlist's track arrays, and
					            // expand then adds the tracks listed in the resource arrays.
					            expander.trackSources = srcPlaylist.trackSources;
					            expander.trackNames = srcPlaylist.trackNames;
					            expander.trackDescriptions = srcPlaylist.trackDescriptions;
					            expander.trackTypes = srcPlaylist.trackTypes;
					            final Playlist.PlaylistExpander pl = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes);
					            newPlaylist = pl.build();
				        	}
	                	}
	                }
	                
	    			// A cancel that arrives during expand is detected here and reported with the
	    			// source playlist id.
	    			if (expander != null && expander.isCancelled()) 
	    			{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	    			} else if (newPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);

	                	// AudioService is given the source playlist, before the current playlist
	                	// is replaced just below.
	                	AudioService.onPlaylistExpanded(srcPlaylist);

	                	if (newPlaylist != null) {
            				Intent bcast = new Intent();
			            	bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = newPlaylist;
			            	bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			            	broadcastManager.sendBroadcast(bcast);
	                	}
	                    // Saving happens after the EXPANDED broadcast, so the status then moves on
	                    // to SAVING and ends as SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                		savePlaylist(newPlaylist, fileName);
	                	}
	    			} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	    			}
            	} else {
                	// Without a current playlist there is nothing to expand, so the error carries
                	// neither a file name nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current. If it is null, savePlaylist reports
            	// ERROR_SAVING.
            	final Playlist srcPlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(srcPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do Nothing
            }
        }
    }
    
	/**
	 * Only a successful save returns early, after the SAVED broadcast. A null playlist, a null or
	 * empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onDestroy finds a loader while the status is SAVING
			// and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	        try {
	        	loader.save(this, fileName);
	        	setStatus(PlaylistStatus.SAVED);
	        	
	        	Intent bcast = new Intent();
            	bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            	bcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            	bcast.putExtra(EXTRA_FILENAME, fileName);
            	broadcastManager.sendBroadcast(bcast);
            	return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}

	/**
	 * Returns null on every failure, with the status set to the reason: ERROR_LOADING, STALE or
	 * NOT_FOUND. A cancelled load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist pl = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	    		// Taken before load, so the age is measured from the moment loading started.
	    		long now = System.currentTimeMillis();
				loader.load(Radio257844_PlaylistManager.this, playlistFileName);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			return null;
	    		}

    			long age = now - loader.timestamp;
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
				// age is 90000000, which is over the limit, so the playlist is STALE. A timestamp
				// later than now gives a negative age and is treated as stale too.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		        	setStatus(PlaylistStatus.STALE);
		        	return null;
				}
				pl = loader.getPlaylist(Radio257844_PlaylistManager.this);
	        	// Алгоритм загрузил и распарсил плейлист
	            setStatus(PlaylistStatus.FRESH);
	        	// AudioService is told about the new playlist before the caller broadcasts
	        	// PLAYLIST_LOADED.
	        	AudioService.onPlaylistLoaded(pl);
	            return pl;
	        } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return pl;
	}

	private void setStatus(final PlaylistStatus st) {
		status = st;
		// commit writes synchronously, so readStatus in another component sees the new status as
		// soon as this returns.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		    	editor.putString("STATUS", st.name());
		    	editor.commit();
		    }
        }
	}
    
	private void broadcastError(String fileName, String playlistId) {
		
		Intent bcast = new Intent();
    	bcast.setAction(getActionPrefix() + "broadcast.ERROR");
    	bcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the current status name so receivers can tell which step failed. The file name
    	// and id are added only when non-null.
    	bcast.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		bcast.putExtra(EXTRA_FILENAME, fileName);
    	}
        if (playlistId != null) {
        	bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(bcast);
		
	}

	public static String getActionPrefix() {
		// Every broadcast action is this prefix plus "broadcast." and an event name, so receivers
		// must register for the full string.
		return "com.braralio.radio.Radio257844.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * Lets other code supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
