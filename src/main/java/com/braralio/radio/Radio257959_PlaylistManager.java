/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request's action picks a branch in
 * onHandleIntent. A playlist that loads or expands successfully becomes the static current
 * playlist, which later expand and save requests read. Progress is held in a volatile field and
 * also written to private shared preferences, so other components can poll it through isLoading,
 * isExpanding and isSaving. A cancel request is handled in onStartCommand, on the main thread, so
 * it can flag a loader or expander that the worker thread is still running.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.braralio.radio.Playlist.PlaylistExpander;
import com.braralio.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257959_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
        private volatile PlaylistExpander playlistExpander;

        /**
         * Static, so it outlives each service instance between requests. A successful load or
         * expand sets it, expand uses it as its source, and save writes it out.
         */
        private static Playlist currentPlaylist;
        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }
        static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
            currentPlaylist = newCurrentPlaylist;
        }
	private LocalBroadcastManager broadcaster;
        /**
         * Set only by a cancel request in onStartCommand and never reset in this class, so it
         * affects every request this instance handles afterwards.
         */
        private volatile boolean cancelled;

        /**
         * setStatus keeps this field and the stored STATUS preference in step; broadcastError
         * reports this field, so the error status must be set before an error is broadcast.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Names both the preferences file that holds STATUS and, through getActionPrefix, the
         * prefix of every action and broadcast name, so changing it changes what callers and
         * receivers must match.
         */
        private static final String PRIVATE_APP_SETTINGS = "com.braralio.radio.Radio257959.PlaylistManager";
        /**
         * EXPANDING counts as both loading and saving, so a caller checking either one sees an
         * expansion as busy.
         */
        static boolean isLoading(ContextWrapper contextWrapper) {
            PlaylistStatus status = readStatus(contextWrapper);
            return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
        static boolean isExpanding(ContextWrapper contextWrapper) {
            return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }
        static boolean isSaving(ContextWrapper contextWrapper) {
            PlaylistStatus status = readStatus(contextWrapper);
            return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
	/**
	 * Returns UNKNOWN until setStatus has stored a STATUS key. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences appSettings = contextWrapper.getSharedPreferences(
                        PRIVATE_APP_SETTINGS
                        , MODE_PRIVATE);
                if (appSettings != null) {
                    if (appSettings.contains("STATUS")) {
                        status = PlaylistStatus.valueOf(appSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                    }
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the stored value is in place before the next step of the
	 * request runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences appSettings = getSharedPreferences(
                        PRIVATE_APP_SETTINGS
				, MODE_PRIVATE);
		if (appSettings != null) {
			SharedPreferences.Editor editor = appSettings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Radio257959_PlaylistManager() {
                super("Radio257959_PlaylistManager");
	}

        public static String getActionPrefix() {
            return PRIVATE_APP_SETTINGS + ".";
        }

        /**
         * Action and broadcast names carry the station-specific prefix, while the extras below
         * share one prefix without it.
         */
        private static final String PACKAGE_PREFIX =  getActionPrefix();
	private static final String ACTION_LOAD =             PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =           PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =             PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =           PACKAGE_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ERROR =           PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =  PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Extras use a prefix without the station number
	private static final String EXTRA_PREFIX =            "com.braralio.radio.PlaylistManager.";
	private static final String EXTRA_FILENAME =          EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =      EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =     EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =          EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Stores a max age of 0, which loadPlaylist treats as no limit because its staleness test
	 * needs 0 < maxAgeMillis. The 86400000 ms default in onHandleIntent applies only when this
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio257959_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. If the loader reports
	 * cancel, the status stays at whatever the caller set; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		playlistLoader = new PlaylistLoader();
		if (null != playlistLoader) {
			Playlist playlist = null;
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A failed load leaves ERROR_LOADING and returns null, because the next test skips
				// both failed and cancelled loads.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = nowMillis - playlistLoader.timestamp;
					// With a limit of 86400000 and a file stamped 90000000 ms earlier, the age
					// exceeds the limit, so the result is STALE and null. A timestamp later than
					// now gives a negative age and is also stale; a limit of 0 skips the test.
					if (0 < maxAgeMillis && (0 > playlistAge || maxAgeMillis < playlistAge)) {
						playlist = null;
                                                setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                                                // AudioService hears only about fresh playlists,
                                                // before onHandleIntent publishes the playlist as
                                                // current.
                                                AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file yields NOT_FOUND, which the PLAYLIST_NOT_LOADED broadcast then
				// carries.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else {
			return null;
		}
	}

        /**
         * A null playlist or a null or empty filename goes straight to the error path. On success
         * it sends PLAYLIST_SAVED with the filename. On IOException the catch falls through to the
         * same error path.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                playlistLoader = new PlaylistLoader(playlist);
                if (null == playlistLoader) {
                    return;
                }
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from reaching the error code below
                    // the try.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Set before broadcastError because that method reports the current status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        /**
         * Error broadcasts carry the status name, which is how receivers tell errors from cancels.
         * Filename and playlist id are added only when non-null, so a receiver must allow either
         * to be absent.
         */
        private void broadcastError(String filename, String playlistId) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

            broadcaster.sendBroadcast(broadcastIntent);
        }
	@Override
	public void onCreate() {
		super.onCreate();

                // onCreate runs before any intent is handled, so broadcaster is ready for the
                // first broadcast.
                broadcaster = LocalBroadcastManager.getInstance(this);
        }
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so it can finish writing. An
		// unfinished load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                                final Playlist playlist;
				if (filename != null && !"".equals(filename)) {
                                    playlist = loadPlaylist(filename, maxAgeMillis);
                                    // Checked after loadPlaylist, so a cancel that arrived during
                                    // the load overrides any status it set, even FRESH, and no
                                    // loaded broadcast is sent.
                                    if (cancelled
                                            || (playlistLoader != null && playlistLoader.isCancelled())
                                            || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
                                if (playlist != null) {
                                     if (playlist != null) {
                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            // Published as the shared playlist before the
                                            // broadcast, so receivers can read it through
                                            // getCurrentPlaylist.
                                            currentPlaylist = playlist;

                                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                            broadcaster.sendBroadcast(broadcastIntent);
                                    }
                                } else {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                        // Carries the status that loadPlaylist left, such as STALE
                                        // or NOT_FOUND, so receivers can tell why nothing loaded.
                                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                        broadcaster.sendBroadcast(broadcastIntent);
                                }
			} else {
				// A missing or empty filename is reported as an error broadcast, not as a
				// not-loaded result.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
                        }
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with four string arrays whose resource ids arrive
				// as extras. A missing extra gives id 0, and getStringArray throws
				// Resources.NotFoundException for that.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist sourcePlaylist = currentPlaylist;

                                String playlistId = null;
				if (sourcePlaylist != null) {
                                    playlistId = sourcePlaylist.id;
					final int filesResId =      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =     intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =     intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test, so saving may still be asked
					// for; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that came before expansion began stops here, before any resources
					// are read.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != playlistExpander) {
								final String[] sourceFilenames   = resources.getStringArray(filesResId);
								final String[] titles            = resources.getStringArray(titlesResId);
								final String[] descriptions      = resources.getStringArray(descriptionsResId);
								final String[] trackTypes        = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the track arrays from the
								// source.
								playlistExpander.trackSources = sourcePlaylist.trackSources;
								playlistExpander.trackNames = sourcePlaylist.trackNames;
								playlistExpander.trackDescriptions = sourcePlaylist.trackDescriptions;
                                                                playlistExpander.trackTypes = sourcePlaylist.trackTypes;
								// The result replaces currentPlaylist only after the cancel and
								// null checks below.
								playlist = playlistExpander
										.expand(sourceFilenames, titles, descriptions, trackTypes)
										.build();
							}
						}						
					}
                                        // Checked after expand returns, so a cancel during
                                        // expansion discards even a non-null result and
                                        // currentPlaylist keeps the source.
                                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                            broadcastError(null, playlistId);
                                            return;
					}
					if (playlist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService receives the source playlist, not the
                                                // expanded one, and is told before currentPlaylist
                                                // is replaced.
                                                AudioService.onPlaylistExpanded(sourcePlaylist);
                                                if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                currentPlaylist = playlist;

  						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                                broadcaster.sendBroadcast(broadcastIntent);
                                                }
						
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before any save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
                                        } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                                        }

                                } else {
                                    // With no current playlist, playlistId stays null, so the
                                    // error broadcast carries neither a filename nor an id.
                                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, playlistId);
                                }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist; if none has been set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread as each start request arrives, so a cancel reaches work
			// that the worker thread is busy with. The intent is still passed to super, so it
			// later reaches the empty CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, the same way
					// onDestroy does.
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// When onDestroy runs after this, it repeats the cancellation of anything still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
