/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks downloads. Service
 * connections and three local broadcast receivers are set up in onStart and torn down in onStop,
 * so the screen only reacts to service state while it is started. The playlist either comes from
 * resource arrays built in onCreate or is loaded and expanded by the Radio257815_PlaylistManager
 * service, which answers with broadcasts that replace the shared playlist field and push it to the
 * audio service. Row taps and context-menu entries (row index as item id, action as group id)
 * start playback, sharing, cache downloads, ringtone setting through a permission flow, or a
 * track-info fetch. The fetch starts when the progress dialog is prepared, and its result reaches
 * showTrackInfo, which opens the info dialog.
 */
package com.braralio.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements both the button click listener and the two PlaylistAdapter callbacks, so
 * refreshTrackList passes this activity to the adapter three times and row taps and row context
 * menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Radio257815
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
   private static boolean controlsEnabled = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it about the "material" style.
    */
   private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
   
   /**
    * Created lazily by showToast and then reused, so each new message is set on the same Toast
    * object instead of making a new one.
    */
   private Toast toast = null;
   /**
    * Reported as the analytics activity type, and lower-cased to build the event key: "Radio"
    * becomes "radio_event" in getEventKey.
    */
   private static final String EVENT_KEY = "Radio";
   
   // The audio service
   private boolean audioBound = false;
   private AudioService audioService;
   /**
    * Set just before bindService so onStart does not bind a second time while the connection
    * callback is still pending; onStop clears it together with audioBound.
    */
   private boolean bindRequested = false;
   
   // The audio caching service
   private boolean cacheBound = false;
   /**
    * Set in cacheConnection.onServiceConnected and set back to null in onStop after unbinding, so
    * every use must allow for null.
    */
   private AudioCacheService cacheService;
   private CacheTask pendingLoader;
   /**
    * If set, onStop cancels it with interruption and drops the reference, so a sync never outlives
    * the bound services it reads.
    */
   private CacheSyncTask cacheSyncTask;
   
   // These interact with the audio cache service
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The activity whose playlist and services the task reads; doInBackground dereferences it
       * without a check, so it must be set before execute.
       */
      Radio257815 activity;
      
      /**
       * Reconciles the cache service's records with the files on disk for every playlist row, off
       * the main thread, and returns a Boolean telling onPostExecute whether the list needs
       * redrawing. Without an audio service it only repairs download flags; with one it also
       * queues auto-downloads and moves the playing or streaming mark onto the service's current
       * item.
       */
      @Override
      protected final Object doInBackground(Object... params)
      {
         Playlist playlist = activity.playlist;
         boolean changed = false;
         // With no playlist or no cache service there is nothing to compare, so the result is
         // false and no redraw happens.
         if (playlist == null || activity.cacheService == null)
         {
            if (activity.playlist != null)
            {
               AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
         }
         // Both settings are read once per run, so a change made mid-run takes effect on the next
         // sync.
         boolean cachingEnabled = CacheSettings.isCacheEnabled();
         boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
         // No bound audio service: only the downloaded flag and the DOWNLOADED state are checked
         // against the files.
         if (activity.audioService == null)
         {
            int n = activity.playlist.size();
            for (int i = 0; i < n; ++i)
            {
               // Checked for every row so onStop's cancel(true) ends a long list early; the rows
               // already handled keep their updated state.
               if (isCancelled())
               {
                  break;
               }
               AudioItem audioItem = activity.playlist.getItem(i);
               if (audioItem == null)
               {
                  continue;
               }
               String fromUri = audioItem.uri;
               // Rows the cache has never recorded are skipped here; the cache service is not
               // asked to create entries for them.
               if (activity.cacheService.containsItem(fromUri))
               {
                  CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                  if (cacheItem.downloaded)
                  {
                     // A row marked downloaded stays so only while caching is on and its file name
                     // is non-empty and names an existing file; for example, with caching turned
                     // off every downloaded flag is cleared.
                     boolean fileOk = cachingEnabled &&
                        activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (!fileOk)
                     {
                        activity.cacheService.setDownloaded(fromUri, false);
                        changed = true;
                     }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                     boolean fileOk = cachingEnabled &&
                        activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (fileOk)
                     {
                        activity.cacheService.setDownloaded(fromUri, true);
                     }
                     else
                     {
                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                     }
                     changed = true;
                  }
               }
            }
         }
         else
         {
            // The service's current item only counts when the service is playing this same list;
            // otherwise a placeholder from AudioItem.empty() is compared against the rows.
            boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int n = activity.playlist.size();
            for (int i = 0; i < n; ++i)
            {
               if (isCancelled())
               {
                  break;
               }
               AudioItem listItem = activity.playlist.getItem(i);
               if (listItem == null)
               {
                  continue;
               }
               String fromUri = listItem.uri;
               if (activity.cacheService.containsItem(fromUri))
               {
                  CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                  if (cacheItem.downloaded)
                  {
                     boolean fileOk = cachingEnabled &&
                        activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (!fileOk)
                     {
                        activity.cacheService.setDownloaded(fromUri, false);
                        changed = true;
                     }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                     boolean fileOk = cachingEnabled &&
                        activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                     if (fileOk)
                     {
                        activity.cacheService.setDownloaded(fromUri, true);
                     }
                     else
                     {
                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                     }
                     changed = true;
                  }
                  // Read from the CacheItem fetched before the repairs above, so a state reset by
                  // setStatus in this pass is not seen until the next sync.
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // With auto-download on, queued rows are handed to the download queue, except
                  // items that are not cacheable and live streams.
                  if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                  {
                     // Download queued items if auto-download is turned on
                     if (listItem.isCacheable() && !listItem.type.isLiveStream())
                     {
                        activity.cacheService.queueDownload(listItem.uri);
                     }
                  }
                  else if ((cacheState == CacheItem.CacheState.PLAYING ||
                     cacheState == CacheItem.CacheState.STREAMING) &&
                     (!samePlaylist || !listItem.matches(audioItem)))
                  {
                     // Only the current item may be marked as playing
                     activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                     changed = true;
                  }
               }
               // The row the service is on gets its mark from the live player state; this runs
               // even when the cache has no record of that row.
               if (samePlaylist && listItem.matches(audioItem))
               {
                  // Playing splits into STREAMING or PLAYING by the service's streaming flag;
                  // paused maps to PAUSED; other player states leave the status untouched.
                  if (activity.audioService.isPlaying())
                  {
                     if (activity.audioService.isStreaming())
                     {
                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                     }
                     else
                     {
                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                     }
                     changed = true;
                  }
                  else if (activity.audioService.isPaused())
                  {
                     activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                     changed = true;
                  }
               }
            }
         }
         return new Boolean(changed);
      }
      
      @Override
      protected final void onPostExecute(Object result)
      {
         // Runs on the main thread; the adapter is redrawn only when the background pass changed
         // something and the task was not cancelled meanwhile.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
      
      @Override
      protected final void onCancelled()
      {
      }
   }
   
   // This communicates with the audio cache service
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // The broadcast manager
   private LocalBroadcastManager broadcastManager;

   // This communicates with the audio service
   private AudioServiceReceiver audioReceiver;
   
   // Now Playing text
   private String statusText;
   
   // Track information
   int appNameId = -1;
   
   /**
    * Inflated in onCreateDialog for dialog 2 and then read by onPrepareDialog and
    * onSaveInstanceState, so it is null until the info dialog has been created once.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's description, saved in onSaveInstanceState and reapplied by
    * a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are filled by showTrackInfo, written to and read from the saved state,
    * and rendered by onPrepareDialog; an empty or null one hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched; a non-null value restored in onCreate marks that a
    * fetch was under way and makes the playlist load ask for age 0.
    */
   AudioItem trackInfoItem;
   /**
    * The running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
    * it; showTrackInfo clears it when a result arrives.
    */
   TrackInfoTask pendingInfoTask;
   /**
    * Compared with a stream uri in isNewHtml; a match skips the metadata fetch and shows the info
    * dialog with empty stream data. It is saved and restored under "LastBad7Html".
    */
   volatile String lastBadHtml;
   
   /**
    * Decides in onCreate and onRestart whether the list comes from the playlist manager (load or
    * expand) or is built directly from resources; it is saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * A request to start the first track once service and playlist are both ready; onCreate sets it
    * false and the connection callback and refreshTrackList consume it.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance; // Is the activity "dying" to be resurrected in a moment?
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   /**
    * Null when the menu has not been created yet or the refresh action was removed from it.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
    * through updateRefreshMenuItem.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh action stays in the menu; true only when the playlist can be expanded.
    */
   private boolean needRefreshAction;
   
   // This communicates with the PlaylistManager
   private PlaylistManagerReceiver playlistReceiver;
   
   // This communicates with the SetRingtoneService
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
    * playlist and, when appropriate, the service's; a missing saved list triggers an expansion;
    * errors from expanding stop the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old one: the new list goes to the service only if the service had no list
            // or was playing this one.
            boolean switchPlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            
            // A loaded list always starts with repeat off, and its shuffle mode comes from the
            // saved preference or its fallbacks in getShuffleMode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio257815.this.getShuffleMode();
            Playlist newlist = Radio257815_PlaylistManager.getCurrentPlaylist();
            if (newlist != null)
            {
               playlist = newlist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Syncing first carries the service's current index and player state into the new
               // list before the rows are redrawn.
               syncPlaylistWithService(playlist);
               refreshTrackList();
               // Writes the freshly loaded list back through the manager; the expanded branch
               // below does not save, because expandPlaylist already asks the manager to save
               // after expanding.
               savePlaylist();
               if (switchPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlayingUi();
               if (audioService != null)
               {
                  // If the service is paused on this list, the time readout resumes blinking, as
                  // it does on connection.
                  if (isPlaylistPlaying())
                  {
                     if (audioService.getState() == AudioService.PlayerState.Paused)
                     {
                        if (blinker != null)
                        {
                           blinker.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved list, so the list is rebuilt from the resource arrays by the
            // manager, which later answers with PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean switchPlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio257815.this.getShuffleMode();
            Playlist newlist = Radio257815_PlaylistManager.getCurrentPlaylist();
            if (newlist != null)
            {
               playlist = newlist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshTrackList();
               if (switchPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner is hidden even when the manager has no current playlist, so a failed
            // expansion does not leave it running.
            hideRefreshMenuItem();
         }
         else if ("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.braralio.radio.Radio257815.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws IllegalArgumentException if the extra is not the name of a
               // PlaylistStatus constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     // Only an expansion error ends the spinner, since only expandPlaylist starts
                     // it.
                     hideRefreshMenuItem();
                     break;
                  default:
                     break;
               }
            }
         }
      }  
   }
   
   /**
    * True while the info dialog (id 2) is up; the dialog's OK and cancel listeners clear it, and
    * onPrepareDialog fills nothing when it is false.
    */
   boolean showingTrackInfo;
   
   // Ringtone request that waits for a permission grant
   private int pendingRingtoneType = -1;
   private int pendingRingtoneItem = -1;

   // This receives state change broadcasts from AudioService, telling us to update the UI.
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // Only react if our current playlist is the one the audio service is playing.
         if (!isPlaylistPlaying())
         {
            return;
         }
         
         // Actually handle the action.
         if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
         {
            String stateText = intent.getStringExtra("com.braralio.radio.extra.STATE");
            int playerType = intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
            // A STATE extra that is missing or not a PlayerState name makes valueOf throw, so the
            // service must send one.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
            switch (state)
            {
               case Stopped:
                  // The seek bar is looked up again here because onStop clears the cached
                  // reference.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  // Stopping the blinker can leave the readout hidden mid-blink, so visibility is
                  // restored explicitly; the same applies in Preparing and Playing.
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // A title of no_track was already set by the title broadcast; any other leftover
                  // title is blanked when playback stops.
                  if (statusText == null || statusText.equals(getString(R.string.no_track)))
                  {
                     // already handled by name change broadcast
                  }
                  else
                  {
                     setTrackTitle("");
                  }
                  break;
               case Preparing:
                  if (audioService != null)
                  {
                     // While preparing, the buttons already show pause and the readout is reset to
                     // 0:00, so the user sees the new track starting.
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // Pausing shows the play button and starts the blink that marks the frozen time.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null)
                  {
                     blinker.start();
                  }
                  break;
               case Playing:
                  // Playing refreshes title and position and schedules the per-second progress
                  // updater through updateNowPlayingUi.
                  updateNowPlayingUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               default:
                  break;
            }
            // Every state change redraws the rows so their play and pause marks follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position extra is in the same units the seek bar and TimeFormatter.format use; a
            // missing extra counts as 0.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
            // An empty title becomes the no_track text; a non-empty title arriving while stopped
            // is blanked unless the last shown title was no_track.
            if (nowPlaying == null || nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.no_track);
            }
            else if (audioService != null &&
               audioService.getState() == AudioService.PlayerState.Stopped)
            {
               if (statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  // This means it was intentional
               }
               else
               {
                  nowPlaying = "";
               }
            }
            setTrackTitle(nowPlaying);
         }
         else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.braralio.radio.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title; a broadcast without a message leaves the title
            // as it was.
            String message = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.braralio.radio.SetRingtoneService.ERROR".equals(action);
         }
      }  
   }
   
   // The audio service connection
   private ServiceConnection audioConnection = new ServiceConnection() {
      
      // Only clears the bound flag; the audioService reference stays set until onDestroy nulls it.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         audioBound = false;
      }
      
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The service is reached through the reference held by its ServiceBinder; the checks
         // below cover that reference yielding null.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         audioBound = true;
         // Refreshes title, time and buttons as soon as the service is reachable, before the
         // playlists are reconciled.
         updateNowPlayingUi();
         if (audioService != null)
         {
            if (isPlaylistPlaying())
            {
               if (audioService.getState() == AudioService.PlayerState.Paused)
               {
                  if (blinker != null)
                  {
                     blinker.start();
                  }
               }
            }
         }
         // Reconciles the two playlists: an empty service gets this list; a service already on a
         // matching list keeps its own instance, which then becomes this activity's list and the
         // adapter's, so both share one current index and player state.
         if (playlist != null && audioService != null)
         {
            Playlist servPl = audioService.getPlaylist();
            if (servPl == null || servPl.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else
            {
               if (playlist.matches(servPl))
               {
                  playlist = servPl;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Radio257815.this.recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servPl);
                  }
               }
            }
            // A track requested through the AutoPlayTrack extra wins over the generic auto-play
            // flag; for example, an extra of 2 plays row 2 and then resets the index to -1 so it
            // is not replayed.
            if (autoPlayIndex >= 0)
            {
               playTrackAt(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection() {
      
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Forgets any pending loader along with the bound flag; cacheService itself keeps its
         // reference until onStop clears it.
         cacheBound = false;
         pendingLoader = null;
      }
      
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         // The cache file is switched first and then the per-activity file name is passed to
         // mergeAndDelete; both calls run on every connection.
         cacheService.changeCache("audio_cache.dat");
         cacheService.mergeAndDelete("Radio257815_cache.dat");
      }
   };
   
   private int controlsBackgroundColor;
   private int controlColor = 0xdfffffff;
   private int accentColor = 0xdfffffff;
   /**
    * Picks the foreground colour for the control bar and tints the play, pause and stop images and
    * the title and time text with it. Because 0xffffffff is -1 as an int, the call from onCreate
    * with -1 and a swatch with foreground -1 both take the colour from the toolbar theme; if the
    * theme attribute is missing, the previous controlColor is kept.
    */
   private void applyThemeColor(int newColor)
   {
      if (newColor == 0xffffffff)
      {
         int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeRes != 0)
         {
            controlColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeRes));
         }
      }
      else
      {
         controlColor = newColor;
      }
      accentColor = controlColor;
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
         // The accent is derived from the theme's tint with controlColor as the fallback passed to
         // getTintColor, so it starts equal to controlColor.
         accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeRes), controlColor);
      }
      ImageView iv;
      iv = (ImageView)findViewById(R.id.play);
      if (iv != null)
      {
         iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv;
      tv = (TextView)findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(controlColor);
      }
      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(controlColor);
      }
      iv = (ImageView)findViewById(R.id.stop);
      if (iv != null)
      {
         iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * A background of -1 leaves the control bar's background as it is; the foreground is passed on
    * unchanged, so -1 there selects the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
   {
      if (backgroundColor != -1)
      {
         controlsBackgroundColor = backgroundColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(controlsBackgroundColor);
         }
      }
      applyThemeColor(foregroundColor);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio257815_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return EVENT_KEY;
   }
   
   /**
    * Parent screens are listed in a string array resource rather than in code.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the static shared checker with the "material" style name.
      return parentReachability.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   /**
    * These views are looked up lazily and re-found when null; onStop and playTrackAt clear some
    * references so they are fetched again.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   
   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private PlayerType playbackType = PlayerType.STREAM;

   /**
    * Feature switches for the row context menu: ringtone, notification and alarm are off, so those
    * entries are not offered and their handlers do nothing even if a group id arrives.
    */
   private boolean showShareAction = true;
   private boolean supportsShare = true;
   private boolean supportsRingtone = false;
   private boolean supportsNotification = false;
   private boolean supportsAlarm = false;
   
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;
   
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * The list shown and controlled here; it can be replaced by the service's matching instance on
    * connection or by a playlist manager broadcast, so code holding an older reference may see a
    * different list.
    */
   private Playlist playlist;
   
   /**
    * Resolution order: a saved PLAYLIST_MODE name, then the current playlist's mode, then the
    * service's, then SEQUENTIAL. A saved value that is not a ShuffleMode name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode result = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
      if (result == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return result;
   }
   
   /**
    * A private preferences file for the audio settings, separate from the activity's own
    * getPreferences file used for list position.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
   }
   
   /**
    * Applies the mode to both this list and the service's list (they can be different objects),
    * persists it so getShuffleMode picks it up, and shows the message if one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servPl;
      if (audioService != null)
      {
         servPl = audioService.getPlaylist();
      }
      else
      {
         servPl = null;
      }
      if (servPl != null)
      {
         servPl.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the new mode is on disk before the toast shows.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }
   
   /**
    * Unlike shuffle, repeat is set on the service through setRepeatMode rather than on its
    * playlist object, then on this list, then persisted under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }
   
   /**
    * Saves the current list index and player state to the preferences.
    */
   private void savePlaybackState()
   {
      // Nothing to save before onCreate has created the layout manager.
      if (layoutManager == null)
      {
         return;
      }
      // For example, if rows 5 to 9 are fully visible, 5 is stored and refreshTrackList scrolls
      // back to it; with no fully visible row it falls back to 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
         index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs == null)
      {
         return;
      }
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null)
      {
         return;
      }
      editor.putInt("listIndex", index);
      if (playlist != null)
      {
         // The player state is saved by its enum name and the current track by index; the current
         // index may be -1.
         editor.putString("playerState", playlist.playerState.name());
         int current = playlist.getCurrentIndex();
         editor.putInt("currentTrack", current);
      }
      editor.commit();
   }
   
   /**
    * -1 means no pending request; onCreate sets it from the AutoPlayTrack extra only on a fresh
    * start.
    */
   private int autoPlayIndex = -1;   // Index to play when the service starts
   
   /**
    * Asks the manager service to read the saved playlist file; the answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. The age limit is sent
    * along as MAX_AGE_MILLISECS.
    */
   private void loadPlaylist(long ageMilliseconds)
   {
      Intent intent = new Intent(
         "com.braralio.radio.Radio257815.PlaylistManager.action.LOAD",
         null, this, Radio257815_PlaylistManager.class);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257815_playlist.json");
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
      startService(intent);
   }
   
   private boolean isPlaylistPlaying()
   {
      // True when the service is bound and its playlist matches this one; most service controls
      // and broadcasts are gated on it.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }
   
   private boolean canWriteSettings()
   {
      // From API 23 the write-settings grant is checked at run time; below that it is taken as
      // granted.
      if (android.os.Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }
   
   /**
    * Returns early unless the service plays this list. Otherwise it sets the title only if the
    * title view reference was cleared (as playTrackAt does), writes the position or 0:00 when the
    * service reports -1, schedules progressUpdater one second out while playing, and syncs the
    * buttons.
    */
   private void updateNowPlayingUi()
   {
      if (audioService == null || !isPlaylistPlaying())
      {
         return;
      }
      if (audioService.hasTrack())
      {
         if (trackTitleView == null)
         {
            setTrackTitle(audioService.getNowPlayingText());
         }
         int position = audioService.getPosition();
         String text;
         if (position != -1)
         {
            text = TimeFormatter.format(position);
         }
         else
         {
            text = "0:00";
         }
         setCurrentTimeText(text);
         if (audioService.isPlaying())
         {
            if (currentTimeView != null)
            {
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
      else
      {
         // Nothing playing, so none of this matters...
         setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
   }
   
   private void updatePlayPauseButtons(boolean playing)
   {
      // The pause button shows only while playing this list; exactly one of play and pause is
      // visible.
      boolean showPause = playing && isPlaylistPlaying();
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }
   
   /**
    * Toggled on each blinker tick to alternate the time readout between visible and invisible.
    */
   private boolean blinkVisible = false;
   
   // Blinks the current time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      // Each tick flips the readout's visibility; stopping the blinker can leave it invisible,
      // which is why callers set it VISIBLE after stop.
      @Override
      public void run()
      {
         if (currentTimeView == null)
         {
            return;
         }
         if (blinkVisible)
         {
            currentTimeView.setVisibility(View.VISIBLE);
         }
         else
         {
            currentTimeView.setVisibility(View.INVISIBLE);
         }
         blinkVisible = !blinkVisible;
      }
   });
   
   /**
    * Created with the no-argument constructor during construction on the main thread, so posted
    * runnables run on the main looper.
    */
   private final Handler handler = new Handler();
   
   /**
    * Marks the row current in the playlist, then reads the item from the adapter; without an item
    * or a bound service it returns with only the index changed. Otherwise the service gets this
    * list and a play intent with the index, and the title view reference is cleared so
    * updateNowPlayingUi refreshes the title.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = (plAdapter != null) ? ((AudioItem)plAdapter.getItem(index)) : null;
      if (audioItem == null || audioService == null)
      {
         return;
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      // If the service is not bound yet, the play intent is also used to bind, and the connection
      // callback refreshes the UI instead.
      if (!audioBound)
      {
         bindRequested = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         updateNowPlayingUi();
      }
   }
   
   /**
    * Refreshes the seek bar and time once, then reposts itself one second later while the service
    * is playing, so the loop ends by itself on pause or stop. The repost goes to the seek bar if
    * present, otherwise to the time view.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
      {
         if (audioService == null)
         {
            return;
         }
         if (seekBar != null)
         {
            int position = audioService.getPosition();
            // A position of -1 is passed to the seek bar unchanged but shown as 0:00.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            int position = audioService.getPosition();
            if (position != -1)
            {
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };
   
   /**
    * Looks the view up lazily so calls before or after view recreation still reach it; if no view
    * exists the text is dropped.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }
   
   /**
    * statusText is kept even when no view exists yet; it is saved across recreation and compared
    * against no_track by the broadcast receiver.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }
   
   // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm
   private void setSoundWithPermission(int ringtoneType, int index)
   {
      // Stored first because the permission result arrives later in onRequestPermissionsResult,
      // which reads these fields instead of the arguments.
      pendingRingtoneType = ringtoneType;
      pendingRingtoneItem = index;
      if (ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system advises showing a reason, the request waits for the user's OK;
         // cancelling clears the pending values.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Radio257815.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingRingtoneType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRingtoneType = -1;
                           pendingRingtoneItem = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRingtoneType = -1;
                     pendingRingtoneItem = -1;
                  }
               });
         }
         else
         {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               ringtoneType);
         }
      }
      else
      {
         // Permission already held: the group number maps to the RingtoneManager type and the
         // pending request is cleared at once.
         switch (ringtoneType)
         {
            case 1:
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRingtoneType = -1;
         pendingRingtoneItem = -1;
      }
   }
   
   /**
    * Request codes 1 to 3 are the ringtone groups passed to requestPermissions. Whatever the
    * outcome, the pending values are cleared afterwards, so a denied request must be started again
    * from the menu.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRingtoneType = -1;
      pendingRingtoneItem = -1;
   }
   
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   /**
    * Checks in order: external storage mounted, a valid row, not a live stream, and telephony for
    * a ringtone; each failure shows a long toast and stops. On success the item, the playlist's
    * asset folder and the type go to SetRingtoneService, whose result comes back as a broadcast.
    */
   private void setAsSound(int index, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist != null)
      {
         AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
         if (audioItem != null)
         {
            if (audioItem.type.isLiveStream())
            {
               Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream,
                  getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
   }

   /**
    * Maps a RingtoneManager type to its display name; any other value throws
    * IllegalArgumentException, so callers pass only the three types handled.
    */
   private String getSoundTypeName(int ringtoneType)
   {
      int resID = 0;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resID = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resID = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resID = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: "+ringtoneType);
      }
      return getString(resID);
   }
   
   private static String getEventKey()
   {
      // For example "Radio" gives "radio_event"; toLowerCase uses the default locale.
      String event = EVENT_KEY.toLowerCase() + "_event";
      return event;
   }
   
   /**
    * Builds the controls and list, restores saved fields, then picks where the playlist comes
    * from: a load or expansion already running in the manager, a load from the saved file, or a
    * list built from resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio257815_activity_title);
      boolean intentRestore = false;
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated layout keeps the id it declares instead of taking the stub's
         // id.
         viewStub.setInflatedId(View.NO_ID);
         View view = viewStub.inflate();
         if (view == null)
         {
            viewStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Station id used for the fallback share text.
      if (appNameId == -1)
      {
         appNameId = StationNames.getDefaultId(this);
      }
      
      // Initialize activity UI.
      if (savedInstanceState != null)
      {
         // Restores the fields written by onSaveInstanceState, including the info dialog's
         // contents and scroll, the title text and the refresh spinner flags.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
         {
            intentRestore = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // Get the intent, if any
      Intent intent = getIntent();
      // The AutoPlayTrack extra is honoured only on a fresh start; after recreation the intent is
      // the same, and reusing it would restart a track on rotation.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      
      autoPlayPending = false;
      
      // If the manager is still loading or expanding, no new load is started; its broadcast will
      // deliver the list, and an expansion restarts the spinner.
      if (Radio257815_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The expandable flag is recomputed only on a fresh start; after recreation the saved
         // value is kept.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio257815_track_types, R.array.Radio257815_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio257815_PlaylistManager.isExpanding(this))
         {
            updateRefreshMenuItem();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio257815_track_types, R.array.Radio257815_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Restoring track info asks for age 0, otherwise 86400000 ms, which is 24 hours, is
            // the allowed age of the saved list.
            loadPlaylist((showingTrackInfo || intentRestore) ? 0 : 86400000L);
         }
         else
         {
            // Load the static data
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            // Asset folder of the tracks; onPrepareDialog prefixes it to asset uris and setAsSound
            // passes it to the ringtone service.
            expander.folder = "Radio257815/radio_playlist_974051_650123_257815";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, 
               R.array.Radio257815_track_files,
               R.array.Radio257815_track_titles,
               R.array.Radio257815_track_descriptions,
               R.array.Radio257815_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            // A static list needs no manager round trip, so the rows are shown right away.
            playlist = resourceExpander.build();
            refreshTrackList();
         }
      }
      
      // Routes the hardware volume keys to the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adLayout);
      
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
      
      // -1 is 0xffffffff, so the controls take the toolbar theme's colour until a swatch arrives.
      applyThemeColor(-1);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // Forces share into the toolbar with its icon; with sharing off the entry is removed from
      // the menu.
      if (showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // The refresh entry exists only for expandable lists; a spinner requested before the menu
      // existed is started now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            updateRefreshMenuItem();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      // The base class overload takes the inflater and a false flag.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   /**
    * Shows the refresh progress by expanding the menu item's action view; if the menu is not built
    * yet the request is remembered for onCreateOptionsMenu.
    */
   private void updateRefreshMenuItem() {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }
   
   /**
    * Collapses the progress view if the item exists and drops any remembered request.
    */
   private void hideRefreshMenuItem() {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Unhandled items fall through to the base class; the two shuffle cases change the mode but
      // still leave handled false.
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.refresh:
            savePlaybackState(); // save before loading, or the list position isn't restored
            // Go reload the albums list!
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         // Share text priority: the service's title (unless it is no_track) followed by the item
         // uri if shareable; else the playlist's current row through buildNowPlayingText; else
         // "listening to" the station name. For example, a title "Song" with a shareable uri gives
         // the listening_to text for "Song" plus a space and the uri.
         case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null)
               {
                  if (audioItem.hasShareableUri())
                  {
                     if (text.length() > 0)
                     {
                        text += " ";
                     }
                     text += audioItem.uri;
                  }
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, StationNames.getName(Radio257815.this, appNameId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null)
            {
               // Stop goes to the service as an intent; with no service bound the item is still
               // reported handled.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
            
         default:
            break;
      }
      return handled ? true : super.onOptionsItemSelected(item);
   }
   
   @Override
   public void onClick(View view)
   {
      // The play button hands this list to the service and starts the current row, or row 0 when
      // there is no playlist.
      if (view == null)
      {
         return;
      }
      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventKey();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         // If the service plays this list, the service moves to the previous track; otherwise only
         // the local current index moves and the rows are redrawn, without starting playback.
         if (isPlaylistPlaying())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         // Same split as previous: the service advances when it plays this list, else the local
         // list advances as a manual step.
         if (isPlaylistPlaying())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles between sequential and shuffle, with a toast saying which is now active.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
         }
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   /**
    * Builds the share text for one item: the title, then artist, album and year present in
    * parentheses, then the uri if shareable. For example title "Song", artist "A", year "1999"
    * gives "Song (A, 1999)". Without a title the uri alone is used, and the result is wrapped in
    * the listening_to string.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String nowPlaying = "";
      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            nowPlaying = title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear)
            {
               nowPlaying += " (";
               if (haveArtist)
               {
                  nowPlaying += artist;
                  if (haveAlbum)
                  {
                     nowPlaying += ", "+album;
                  }
                  if (haveYear)
                  {
                     nowPlaying += ", "+year;
                  }
               }
               else if (haveAlbum)
               {
                  nowPlaying += album;
                  if (haveYear)
                  {
                     nowPlaying += ", "+year;
                  }
               }
               else if (haveYear)
               {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            }
            if (audioItem.hasShareableUri())
            {
               // A space separates the uri only when there is text before it.
               nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + audioItem.uri;
            }
         }
         else
         {
            String url = audioItem.uri;
            if (url != null && url.length() > 0)
            {
               nowPlaying = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }
      
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only manager-backed lists are refreshed when returning from the background: an expanded
      // list is expanded again and a saved one reloaded if at most a day old.
      if (playlistExpandable)
      {
         AdHelper.refresh();
         PlaylistStatus status = Radio257815_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adLayout);
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }
   
   /**
    * The info dialog's scroll is read from its view only while the dialog is showing; otherwise
    * the stored offset is kept as it is.
    */
   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);
      if (trackInfoItem != null)
      {
         state.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause resets the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   protected void onPause()
   {
      super.onPause();
      // Saving on every pause keeps the list position and current track available for the next
      // refreshTrackList.
      savePlaybackState();
      retainingInstance = false;
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
      // Binding happens here and unbinding in onStop, so the services are held only while the
      // screen is started.
      playbackType = PodcastPreferences.getPlayerType(this); 
      // The bind intent carries the START action and the player type; the connection callback then
      // reconciles playlists and any auto-play request.
      if (!audioBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound beside the audio service; cacheConnection takes it from there.
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created once per start and unregistered in onStop, which also resets its
      // field to null.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
         filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
         filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
         filter.addAction("com.braralio.radio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.braralio.radio.Radio257815.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      updateNowPlayingUi();
   }
   
   @Override
   protected void onStop()
   {
      super.onStop();
      // The list is saved through the manager unless the manager is already saving or expanding,
      // which would write it anyway.
      if (playlistExpandable && !Radio257815_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      if (cacheSyncTask != null)
      {
         // The sync task is cancelled before the services it reads are unbound.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (audioBound)
      {
         unbindService(audioConnection);
         audioBound = false;
         bindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         // Dropping the cache reference makes context-menu actions fall back to sending intents to
         // the cache service.
         cacheService = null;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Views and spinner references are dropped so they are looked up again after restart.
      trackTitleView = null;
      seekBar = null;
      hideRefreshMenuItem();
   }
   
   @Override
   protected void onDestroy()
   {
      // The info task is cancelled here rather than in onStop, so a fetch can finish while the
      // screen is only stopped.
      if (pendingInfoTask != null)
      {
         pendingInfoTask.cancel(true);
         pendingInfoTask = null;
      }
      trackInfoItem = null;
      if (blinker != null)
      {
         blinker.stop();
      }
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint()
   {
      // called when the user hits the home button
   }
   
   /**
    * Creates the adapter on first use and afterwards swaps in the current playlist, scrolls to the
    * saved list position, then handles pending auto-play. A request plays only when the service is
    * stopped, or paused while on a different list, so a paused track on this list is not
    * restarted; the index is reset either way.
    */
   private void refreshTrackList()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257815));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
      if (playlist != null && audioService != null)
      {
         if (autoPlayIndex >= 0)
         {
            boolean switchPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !switchPlaylist))
            {
               int autoPlayIndex = this.autoPlayIndex;
               playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
         }
         else if (autoPlayPending)
         {
            boolean switchPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !switchPlaylist))
            {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }
   
   // Carries the service's current track and player state over to a newly loaded playlist
   private void syncPlaylistWithService(Playlist newList)
   {
      // Returns without touching the service when either side is missing.
      if (audioService == null || newList == null)
      {
         return;
      }
      Playlist servPl = audioService.getPlaylist();
      if (servPl != null)
      {
         // When the service holds a different but matching list object, its current track is
         // carried over: the service's index if that row matches the current item, else the
         // current item looked up in the new list by item and then by uri.
         if (servPl != playlist)
         {
            if (!servPl.matches(newList))
            {
               return;
            }
            int index = servPl.getCurrentIndex();
            if (index == -1 || !servPl.getItem(index).matches(audioService.getCurrentItem()))
            {
               AudioItem current = audioService.getCurrentItem();
               if (current != null)
               {
                  index = newList.indexOf(current);
                  if (index == -1)
                  {
                     index = newList.indexOfUri(current.uri);
                  }
               }
               else
               {
                  index = -1;
               }
            }
            // An index of -1 or one past the new list's end leaves the new list's current index as
            // it was.
            if (newList.isValidIndex(index))
            {
               newList.setCurrentIndex(index);
            }
         }
         // The service's player state is copied into the new list even when the service already
         // held this activity's list object.
         newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
   }
   
   /**
    * Saves the playlist asynchronously through the playlist manager service
    */
   private void savePlaylist() {
      Intent intent = new Intent(
         "com.braralio.radio.Radio257815.PlaylistManager.action.SAVE",
         null, this, Radio257815_PlaylistManager.class);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257815_playlist.json");
      Radio257815_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /**
    * Seeds the manager with an empty list carrying the folder, source, modes and owner, then sends
    * the resource array ids to expand from and asks it to save when done. The spinner starts at
    * once and is stopped by the EXPANDED or expand-error broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
         "com.braralio.radio.Radio257815.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Radio257815_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio257815/radio_playlist_974051_650123_257815";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio257815_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257815_track_files);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257815_track_titles);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257815_track_descriptions);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257815_track_types);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257815_playlist.json");
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenuItem();
   }
   
   /*
    * Context menu operations
    */
   
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int itemID = menuItem.getItemId();
      if (itemID == View.NO_ID)
      {
         return super.onContextItemSelected(menuItem);
      }
      int groupID = menuItem.getGroupId();
      switch (groupID)
      {
         // Ringtone, notification and alarm each need the write-settings grant first; without it
         // the request is parked and the settings screen is offered.
         case 1: // Ringtone
            if (supportsRingtone)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(1, itemID);
               }
               else
               {
                  requestWriteSettingsPermission(1, itemID);
               }
            }
            break;

         case 2: // Notification sound
            if (supportsNotification)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(2, itemID);
               }
               else
               {
                  requestWriteSettingsPermission(2, itemID);
               }
            }
            break;

         case 3: // Alarm sound
            if (supportsAlarm)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(3, itemID);
               }
               else
               {
                  requestWriteSettingsPermission(3, itemID);
               }
            }
            break;

         // Shares the chosen row's text; a missing row or playlist shows an error toast and sends
         // nothing.
         case 4: // Share
         {
            if (!supportsShare)
            {
               break;
            }
            Intent share = null;
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemID);
               if (audioItem != null)
               {
                  String nowPlaying = buildNowPlayingText(audioItem);
                  if (nowPlaying.length() == 0)
                  {
                     nowPlaying = getString(R.string.listening_to, StationNames.getName(Radio257815.this, appNameId));
                  }
                  share = new Intent();
                  share.setAction(Intent.ACTION_SEND);
                  share.setType("text/plain");
                  share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
               }
               else
               {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (share != null)
            {
               startActivity(share);
            }
            break;
         }
         
         // Stores the row and shows the progress dialog; preparing that dialog is what starts the
         // info fetch.
         case 6: // Track info
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemID);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  trackInfoItem = audioItem;
                  showDialog(3);
               }
            }
            break;
            
         // Queues a download and supplies a PendingIntent that plays the row afterwards, carrying
         // the playlist's owner, the manager's action prefix, the title and a nested PendingIntent
         // that reloads the saved playlist. Live streams and rows that are not cacheable are
         // skipped.
         case 11: // Download, then play
         {
            if (playlist == null)
            {
               break;
            }
            AudioItem audioItem = playlist.getItem(itemID);
            if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
            {
               break;
            }
            // Each PendingIntent gets its own request code so the system does not hand back an
            // existing PendingIntent for an equal intent.
            int requestCode = IdGenerator.next();
            Playlist playlst = playlist;
            String title = audioItem.title;

            Intent playTrack = new Intent("com.braralio.radio.audio.action.PLAY",
               null, Radio257815.this, AudioService.class);
            playTrack.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemID);
            playTrack.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            if (playlst != null)
            {
               playTrack.putExtra("com.braralio.radio.extra.PLAYLIST_ID", playlst.ownerClassName);
            }
            playTrack.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
               Radio257815_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
               playTrack.putExtra("com.braralio.radio.extra.TITLE", title);
            }
            Intent loadIntent = Radio257815_PlaylistManager.buildLoadIntent(this, "Radio257815_playlist.json");
            playTrack.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
               PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent =
               PendingIntent.getService(this, requestCode, playTrack, 0);
            if (pendingIntent == null)
            {
               Toast.makeText(Radio257815.this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
               break;
            }
            // A bound cache service is called directly; otherwise the same request is sent as a
            // DOWNLOAD intent with autoplay on.
            if (cacheService != null)
            {
               cacheService.download(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
               Intent downloadIntent = new Intent(
                  "com.braralio.radio.AudioCache.action.DOWNLOAD",
                  null, Radio257815.this.getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
               downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
               downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
               Radio257815.this.startService(downloadIntent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
            break;
         }
            
         case 12: // Queue download
         {
            if (playlist == null)
            {
               break;
            }
            AudioItem audioItem = playlist.getItem(itemID);
            // Only cacheable rows that are not live streams are queued; unbound, the request goes
            // as a DOWNLOAD intent with autoplay off.
            if (audioItem != null && audioItem.isCacheable() &&
               !audioItem.type.isLiveStream())
            {
               if (cacheService != null)
               {
                  cacheService.queueDownload(audioItem.uri);
               }
               else
               {
                  Intent downloadIntent = new Intent(
                     "com.braralio.radio.AudioCache.action.DOWNLOAD",
                     null, Radio257815.this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                  Radio257815.this.startService(downloadIntent);
               }
            }
            break;
         }
            
         case 13: // Cancel download
         {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist == null || cacheService == null)
            {
               break;
            }
            AudioItem audioItem = playlist.getItem(itemID);
            if (audioItem != null)
            {
               cacheService.cancelDownload(audioItem.uri);
            }
            break;
         }
            
         // Groups 14 and 15 both play the row, like a tap on it.
         case 14:
         case 15: // Play
            playTrackAt(itemID);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
            
         case 16: // Pause
         {
            if (audioService == null || playlist == null)
            {
               break;
            }
            // Pause acts only when the row is the current one of the list the service is playing;
            // other rows are ignored.
            boolean same = playlist.matches(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(itemID);
            if (same)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
            
         case 17: // Stop
         {
            if (audioService == null || playlist == null)
            {
               break;
            }
            // Stop uses the same current-row check as pause.
            boolean same = playlist.matches(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(itemID);
            if (same)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
            
         case 18: // Clear cache state
         {
            if (audioService == null || playlist == null)
            {
               break;
            }
            boolean changedCache = false;
            boolean same = playlist.matches(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(itemID);
            // The playing track is rewound before its cached progress is reset to 0. Other rows
            // only need the cache service.
            if (same)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               audioService.reset();
               if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUri(itemID), 0);
               }
               changedCache = true;
            }
            else if (cacheService != null)
            {
               cacheService.setProgress(playlist.getUri(itemID), 0);
               changedCache = true;
            }
            if (changedCache)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            break;
         }
            
         // Deletes the row's cached file directly when bound, otherwise through a DELETE intent to
         // the cache service.
         case 19: // Delete cached file
         {
            if (playlist == null)
            {
               break;
            }
            AudioItem audioItem = playlist.getItem(itemID);
            if (audioItem != null)
            {
               if (cacheService != null)
               {
                  cacheService.deleteCache(audioItem.uri);
               }
               else
               {
                  Intent deleteIntent = new Intent(
                     "com.braralio.radio.AudioCache.action.DELETE",
                     null, Radio257815.this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                  Radio257815.this.startService(deleteIntent);
               }
            }
            break;
         }
            
         default:
            return super.onContextItemSelected(menuItem);
      }
      // Every handled group reports true, including those whose feature switch is off.
      return true;
   }

   private void showToast(String msg)
   {
      // Empty or null messages are ignored.
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }
   
   private boolean isNewHtml(String newHtml)
   {
      // True for a non-null uri that differs from the last one recorded as bad, so a null uri
      // never starts a fetch.
      return newHtml != null && !newHtml.equals(lastBadHtml);
   }
   
   /**
    * Receives a finished info fetch. The task and requested item are cleared at once, and the UI
    * work is posted to the main thread: the progress dialog is removed, title and stream status
    * text are built, the other fields reset, and the info dialog shown.
    */
   void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
      pendingInfoTask = null;
      trackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable() {
            
            @Override
            public void run()
            {
               removeDialog(3);
               String shouter;
               // A non-empty stream result adds the stream's song title under the item title,
               // separated by two line breaks, and a status block of online state, listeners,
               // peak, maximum and bitrate; the empty placeholder is recognised by reference.
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
               {
                  String nl = System.getProperty("line.separator");
                  if (shoutcastInfo.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = audioItem.title+nl+nl+shoutcastInfo.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = audioItem.title;
                  }
                  shouter =
                     ((shoutcastInfo.status != 0) ?
                           getString(R.string.metadata_status_online) :
                              getString(R.string.metadata_status_offline)) +
                     nl + getString(R.string.metadata_current_listeners,
                           shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                     nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                     nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                     nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
               }
               else
               {
                  trackInfoTitle = audioItem.title;
                  shouter = "";
               }
               trackInfoShoutcast = shouter;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               // The scroll is reset so a new result opens at the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(audioItem.uri);
            }
         });
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      boolean canWriteSettings = false;
      // Request 50 is the return from the write-settings screen; the result code is not used, so
      // the grant is checked again and a parked ringtone request is resumed or dropped.
      switch (requestCode) {
         case 50:
            canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
               if (pendingRingtoneType != -1 && pendingRingtoneItem != -1)
               {
                  setSoundWithPermission(pendingRingtoneType, pendingRingtoneItem);
               }
            }
            else
            {
               pendingRingtoneType = -1;
               pendingRingtoneItem = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Parks the request, then after the user's OK opens the system write-settings page for this
    * package, returning to onActivityResult with code 50; cancel or negative drops the parked
    * request.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
      pendingRingtoneType = ringtoneType;
      pendingRingtoneItem = index;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:" + "com.braralio.radio"));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRingtoneType = -1;
                     pendingRingtoneItem = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingRingtoneItem = -1;
            }
         });
   }
   
   /**
    * Creates the managed dialogs: 2 is the info dialog built around the inflated trackInfoView, 3
    * the indeterminate progress dialog. Content is filled in onPrepareDialog, which runs on each
    * show.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            return dialog;
            
         case 3:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, forgets the requested item
            // and removes the dialog so the next show creates it again.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingInfoTask != null)
                  {
                     pendingInfoTask.cancel(true);
                     pendingInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = pd;
            return dialog;
         }
      }
      return super.onCreateDialog(id);
   }
   
   /**
    * The same click listener serves both buttons and tells them apart by the which argument; back
    * or outside taps go to the cancel listener.
    */
   private void showConfirmDialog(
      String status,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
      dialogBuilder.setMessage(status);
      dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
      dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
      dialogBuilder.setOnCancelListener(cancelListener);
      dialogBuilder.create().show();
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Fills the info dialog: the title falls back to track_has_no_title, and each of artist,
      // album, year, stream status and description shows its heading, line and text only when
      // non-empty.
      if (id == 2)
      {
         if (!showingTrackInfo || trackInfoView == null)
         {
            return;
         }
         TextView tvTitleLabel = (TextView)trackInfoView.
            findViewById(R.id.title_text);
         if (tvTitleLabel != null)
         {
            tvTitleLabel.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
               ? trackInfoTitle : getString(R.string.track_has_no_title));
         }

         // Artist
         View vArtistSep = trackInfoView.
            findViewById(R.id.artist_heading);
         View vArtistLine = trackInfoView.
            findViewById(R.id.artist_line);
         TextView tvArtistLabel = (TextView)trackInfoView.
            findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0)
         {
            if (vArtistSep != null) { vArtistSep.setVisibility(View.VISIBLE); }
            if (vArtistLine != null) { vArtistLine.setVisibility(View.VISIBLE); }
            if (tvArtistLabel != null)
            {
               tvArtistLabel.setText(trackInfoArtist);
               tvArtistLabel.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (vArtistSep != null) { vArtistSep.setVisibility(View.GONE); }
            if (vArtistLine != null) { vArtistLine.setVisibility(View.GONE); }
            if (tvArtistLabel != null)
            {
               tvArtistLabel.setVisibility(View.GONE);
            }
         }

         // Album
         View vAlbumSep = trackInfoView.
            findViewById(R.id.album_heading);
         View vAlbumLine = trackInfoView.
            findViewById(R.id.album_line);
         TextView tvAlbumLabel = (TextView)trackInfoView.
            findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
         {
            if (vAlbumSep != null) { vAlbumSep.setVisibility(View.VISIBLE); }
            if (vAlbumLine != null) { vAlbumLine.setVisibility(View.VISIBLE); }
            if (tvAlbumLabel != null)
            {
               tvAlbumLabel.setText(trackInfoAlbum);
               tvAlbumLabel.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (vAlbumSep != null) { vAlbumSep.setVisibility(View.GONE); }
            if (vAlbumLine != null) { vAlbumLine.setVisibility(View.GONE); }
            if (tvAlbumLabel != null)
            {
               tvAlbumLabel.setVisibility(View.GONE);
            }
         }

         // Year
         View vYearSep = trackInfoView.
            findViewById(R.id.year_heading);
         View vYearLine = trackInfoView.
            findViewById(R.id.year_line);
         TextView tvYearLabel = (TextView)trackInfoView.
            findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0)
         {
            if (vYearSep != null) { vYearSep.setVisibility(View.VISIBLE); }
            if (vYearLine != null) { vYearLine.setVisibility(View.VISIBLE); }
            if (tvYearLabel != null)
            {
               tvYearLabel.setText(trackInfoYear);
               tvYearLabel.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (vYearSep != null) { vYearSep.setVisibility(View.GONE); }
            if (vYearLine != null) { vYearLine.setVisibility(View.GONE); }
            if (tvYearLabel != null)
            {
               tvYearLabel.setVisibility(View.GONE);
            }
         }

         // Shoutcast Info
         View vShoutcastSep = trackInfoView.
            findViewById(R.id.shoutcast_heading);
         View vShoutcastLine = trackInfoView.
            findViewById(R.id.shoutcast_line);
         TextView tvShoutcastLabel = (TextView)trackInfoView.
            findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
         {
            if (vShoutcastSep != null) { vShoutcastSep.setVisibility(View.VISIBLE); }
            if (vShoutcastLine != null) { vShoutcastLine.setVisibility(View.VISIBLE); }
            if (tvShoutcastLabel != null)
            {
               tvShoutcastLabel.setText(trackInfoShoutcast);
               tvShoutcastLabel.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (vShoutcastSep != null) { vShoutcastSep.setVisibility(View.GONE); }
            if (vShoutcastLine != null) { vShoutcastLine.setVisibility(View.GONE); }
            if (tvShoutcastLabel != null)
            {
               tvShoutcastLabel.setVisibility(View.GONE);
            }
         }

         // Description
         View vDescriptionSep = trackInfoView.
            findViewById(R.id.description_heading);
         View vDescriptionLine = trackInfoView.
            findViewById(R.id.description_line);
         TextView tvDescriptionLabel = (TextView)trackInfoView.
            findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0)
         {
            if (vDescriptionSep != null) { vDescriptionSep.setVisibility(View.VISIBLE); }
            if (vDescriptionLine != null) { vDescriptionLine.setVisibility(View.VISIBLE); }
            if (tvDescriptionLabel != null)
            {
               tvDescriptionLabel.setText(trackInfoDescription);
               tvDescriptionLabel.setVisibility(View.VISIBLE);
               final ScrollView scrollView = (ScrollView)trackInfoView.
                  findViewById(R.id.scrollview);
               if (scrollView != null)
               {
                  // The scroll is posted so it runs after the dialog has laid out its text.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else
         {
            if (vDescriptionSep != null) { vDescriptionSep.setVisibility(View.GONE); }
            if (vDescriptionLine != null) { vDescriptionLine.setVisibility(View.GONE); }
            if (tvDescriptionLabel != null)
            {
               tvDescriptionLabel.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Starts the fetch for the requested item. Live streams get a metadata task unless their
         // uri is the recorded bad one, in which case the dialog opens with an empty result; other
         // items read tags from a packaged asset or from the remote uri.
         final AudioItem requestedItem = trackInfoItem;
         if (requestedItem != null)
         {
            if (requestedItem.type.isLiveStream())
            {
               if (isNewHtml(requestedItem.uri))
               {
                  // Kick off a background task to get shoutcast metadata
                  trackInfoItem = requestedItem;
                  StreamInfoTask.ResultListener listener = new Radio257815StreamInfoListener(this, requestedItem);
                  StreamInfoTask streamTask = new StreamInfoTask(listener);
                  pendingInfoTask = streamTask;
                  streamTask.execute(new String[] { requestedItem.uri });
               }
               else
               {
                  showTrackInfo(requestedItem, ShoutcastInfo.empty());
               }
               return;
            }
            trackInfoItem = requestedItem;
            TrackInfoCallback listener = new Radio257815TrackInfoCallback(this, requestedItem);
            if (requestedItem.isAsset())
            {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               pendingInfoTask = assetTask;
               try
               {
                  String path = requestedItem.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Asset uris are relative to the playlist's folder, so folder "F" and uri
                  // "a.mp3" open "F/a.mp3".
                  if (folder != null && !"".equals(folder))
                  {
                     path = folder + "/" + path;
                  }
                  assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, the fetch state is cleared and a fallback
                  // runnable is posted instead of leaving the progress dialog waiting.
                  e.printStackTrace();
                  pendingInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null)
                  {
                     handler.post(new Radio257815TrackInfoFallback(this, requestedItem));
                  }
               }
            }
            else
            {
               RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
               pendingInfoTask = remoteTask;
               remoteTask.execute(new String[] { requestedItem.uri });
            }
         }
         else
         {
            // With no requested item the progress dialog is removed and the failure is reported in
            // a toast.
            if (handler != null)
            {
               handler.post(new Radio257815TrackInfoErrorToast(this));
            }
         }
      }
   }
      
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public void onItemClick(int index)
   {
      // Negative indices from the adapter are ignored.
      if (index < 0)
      {
         return;
      }
      playTrackAt(index);
      getEventKey();
      getActivityTitleForAnalytics();
   }
   
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      // Adds entries only for a valid row, using the row index as item id and the group numbers
      // that onContextItemSelected switches on; the ringtone entry also needs telephony.
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (supportsRingtone && hasTelephony())
         {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (supportsNotification)
         {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (supportsAlarm)
         {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (supportsShare)
         {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
}
