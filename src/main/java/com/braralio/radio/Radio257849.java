/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, controls playback through an
 * audio service and downloads through a cache service, both bound in onStart and unbound in
 * onStop, and updates its controls from local broadcasts sent by the audio service and the
 * playlist manager. The playlist is either built here from track resource arrays or loaded or
 * expanded by the playlist manager, and each new playlist is reconciled with the one the audio
 * service holds so a playing track keeps its place. audioService stays null until the service
 * connects. Ringtone requests and track-info fetches span several callbacks and keep their
 * progress in fields.
 */
package com.braralio.radio;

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
 * Handles clicks on the player control buttons itself, and receives row clicks and row
 * context-menu requests from PlaylistAdapter, which gets this activity as both listeners in
 * refreshAdapter.
 */
public class Radio257849
   extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean enabled = true;

   /**
    * A separate class for checking if the activity is reachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * The broadcast manager.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * The toolbar color as given by the toolbar swatch.
    */
   private int toolbarColor;

   /**
    * The currently displayed status text. This is just so we can restore it
    * if the track title view isn't available at a certain point when we're
    * ready to restore it.
    */
   private String statusText;

   /**
    * The audio service.
    */
   private AudioService audioService;

   /**
    * The broadcast receiver that receives broadcast messages from the audio service.
    */
   private AudioServiceReceiver audioReceiver;

   /**
    * A flag that tells whether or not the audio cache service is bound.
    */
   private boolean cacheBound;

   /**
    * The audio cache service.
    */
   private AudioCacheService cacheService;

   /**
    * The broadcast receiver that receives broadcast messages from the
    * set ringtone service.
    */
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Keeps a reference to the playlist manager receiver.
    */
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The task that syncs the cache states with the playlist.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * The track info dialog view.
    */
   private View dialogView;

   /**
    * The track info dialog scroll position. Saved to and restored
    * from the bundle.
    */
   int trackInfoScrollY;

   /**
    * Texts for the track info dialog: showTrackInfo fills them, onPrepareDialog(2) shows each
    * non-empty one, and onSaveInstanceState and onCreate carry them across recreation of the
    * activity.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose track info is being fetched.
    */
   AudioItem pendingItem;

   /**
    * Used when getting the track info.
    */
   TrackInfoTask trackInfoTask;

   /**
    * The last stream address whose info could not be fetched.
    */
   volatile String lastBadHtml;

   /**
    * True if this playlist can be expanded.
    */
   private boolean playlistExpandable;

   /**
    * True if the first track should be played once the playlist is ready.
    */
   private boolean autoPlayFirst;

   /**
    * This is set to 'true' if the activity is being recreated due to a configuration
    * change.
    */
   private boolean retainingConfig;

   /**
    * The recycler view.
    */
   protected RecyclerView recyclerView;

   /**
    * The layout manager for a linear layout.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * The refresh action is only set if onCreateOptionsMenu
    * is called.
    */
   private MenuItem refreshItem;

   /**
    * Set to true when the refresh progress should be started as soon as the
    * refresh action has been created.
    */
   private boolean refreshProgressPending;

   /**
    * When this is set to true then the refresh action is shown.
    */
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is showing.
    */
   boolean showingTrackInfo;

   /**
    * The current playlist.
    */
   private Playlist playlist;

   private CacheTask cacheTask;

   /**
    * The currently visible seek bar.
    */
   private SeekBar seekBar;

   /**
    * Displays the current position in the song.
    */
   private TextView timeCurrent;

   /**
    * Displays what's now playing.
    */
   private TextView trackTitleView;

   /**
    * The play button.
    */
   private ImageButton playButton;

   /**
    * The pause button.
    */
   private ImageButton pauseButton;

   /**
    * The stop button.
    */
   private ImageButton stopButton;

   /**
    * The id of the current station.
    */
   int stationId = -1;

   /**
    * The permission request type of the ringtone being set. This is reset to -1 when the
    * ringtone has been handled.
    */
   private int pendingRingtoneType = -1;

   /**
    * The index of the track that will be set as a ringtone.
    * This is reset to -1 when the ringtone has been handled.
    */
   private int pendingTrackIndex = -1;

   /**
    * The current player type.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * The toast used to display messages.
    */
   private Toast toast = null;

   /**
    * The primary color.
    */
   private int primaryColor = 0xdfffffff;

   /**
    * The accent color.
    */
   private int accentColor = 0xdfffffff;

   /**
    * A flag that tells whether or not the audio service is bound.
    */
   private boolean serviceBound = false;

   /**
    * A flag that tells whether or not we've already requested that
    * the audio service be bound.
    */
   private boolean bindRequested = false;

   /**
    * True if ring tones can be set for this playlist.
    */
   private boolean ringtoneAllowed = false;

   /**
    * True if notification sounds can be set for this playlist.
    */
   private boolean notificationAllowed = false;

   /**
    * True if alarm sounds can be set for this playlist.
    */
   private boolean alarmAllowed = false;

   /**
    * True if sharing is allowed for this playlist.
    */
   private boolean shareAllowed = true;

   /**
    * True if the share action is shown.
    */
   private boolean shareActionVisible = true;

   /**
    * A boolean that keeps track of the time blink visibility.
    */
   private boolean blinkOn = false;

   /**
    * The handler used to post work to the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * The rotation we're currently in.
    */
   private int lastRotation = -1;

   /**
    * The track that is to be autoplayed when the playlist is loaded.
    */
   private int autoPlayTrack = -1;

   /**
    * Context menu group ids. The group tells onContextItemSelected which action was chosen, while
    * the item id of each entry carries the list position, as onCreateItemContextMenu adds them.
    */
   final static int MENU_GROUP_SET_RINGTONE = 1;
   final static int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
   final static int MENU_GROUP_SET_ALARM_SOUND = 3;
   final static int MENU_GROUP_SHARE = 4;
   final static int MENU_GROUP_TRACK_INFO = 6;
   final static int MENU_GROUP_PLAY_FROM_CACHE = 11;
   final static int MENU_GROUP_CACHE_DOWNLOAD = 12;
   final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
   final static int MENU_GROUP_PLAY = 14;
   final static int MENU_GROUP_PLAY_LOCAL = 15;
   final static int MENU_GROUP_PAUSE = 16;
   final static int MENU_GROUP_STOP = 17;
   final static int MENU_GROUP_RESET = 18;
   final static int MENU_GROUP_CACHE_DELETE = 19;

   /**
    * Defines callbacks for binding the audio service.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Runs when the bind from onStart or playItem completes. It stores the service, refreshes
      // the controls, then settles which playlist object both sides use and performs any autoplay
      // that was waiting for the service.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder hands the service over through serviceRef; audioService may still come out
         // null here, which the checks below allow for.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // This should take care of updating the UI.
         updatePlayerUi();

         // If the service was left paused on this playlist, the time text starts blinking right
         // away instead of waiting for a Paused broadcast.
         if (audioService != null && isCurrentPlaylist() &&
             audioService.getState() == AudioService.PlayerState.Paused)
         {
            if (blinkTimer != null)
            {
               // Start the blink timer.
               blinkTimer.start();
            }
         }

         // Update the playlist if we've managed to load one.
         if (playlist != null && audioService != null)
         {
            // Either adopt the service's playlist or give it ours. If the service already holds a
            // non-empty playlist that matches ours, this activity switches to the service's
            // instance so the current index and player state it carries are kept; a non-empty
            // playlist that does not match is left alone. An empty or missing one is replaced by
            // this activity's playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.matches(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // autoPlayTrack wins over autoPlayFirst, and both are cleared so the track starts only
            // once. For example an intent with AutoPlayTrack 4 plays row 4 here when the playlist
            // was ready before the service connected; otherwise refreshAdapter plays it when the
            // playlist arrives.
            if (autoPlayTrack >= 0)
            {
               playItem(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
               return;
            }
            if (autoPlayFirst)
            {
               playItem(0);
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
         // code that checks audioService alone still sees it.
         serviceBound = false;
      }
   };

   /**
    * Defines callbacks for binding the audio cache service.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // changeCache is called before mergeAndDelete, so the per-activity cache file name is
         // passed to a service that already has audio_cache.dat selected.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.changeCache("audio_cache.dat");
         cacheService.mergeAndDelete("Radio257849_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // cacheService itself is not cleared here; onStop does that when it unbinds.
         cacheBound = false;
         cacheTask = null;
      }
   };

   /**
    * The timer that blinks the time text view while paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      // Each tick flips the time view between visible and invisible. blinkOn starts false, so the
      // first tick hides the text, the second shows it, and so on; the Preparing, Stopped and
      // Playing broadcasts stop the timer and force the view visible so it does not stay hidden.
      @Override
      public final void run()
      {
         if (timeCurrent != null)
         {
            if (blinkOn)
            {
               timeCurrent.setVisibility(View.VISIBLE);
            }
            else
            {
               timeCurrent.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * The progress updater. Reposts itself every second while playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         // With no service the updater ends and is not posted again.
         if (audioService != null)
         {
            // With a seek bar, both it and the time text are updated and the next run is posted on
            // the seek bar; a position of -1 shows 0:00. Reposting happens only while the service
            // reports playing, so the loop ends by itself: once isPlaying turns false, the current
            // run updates the views one last time and posts nothing more.
            if (seekBar != null)
            {
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
               return;
            }

            // Without a seek bar only the time text is updated; setTimeText has looked up
            // timeCurrent by now, and the next run is posted through that view.
            int pos = audioService.getPosition();
            if (pos != -1)
            {
               setTimeText(TimeFormatter.format(pos));
            }
            else
            {
               setTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               timeCurrent.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Gets a "now playing" string based on the song title, artist,
    * album and subtitle of the given item.
    * 
    * @param item The audio item containing all the text.
    * @return The now playing string.
    */
   private String nowPlayingText(AudioItem item)
   {
      // The text starts empty and stays empty for a null item; the result always goes through the
      // listening_to format string.
      String s = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            // The year serves as the subtitle part.
            String subtitle = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
            // Parts are added in the order artist, album, year, separated by a comma and a space.
            // Examples: title Song with artist A and year 1999 gives Song (A, 1999); with album B
            // only it gives Song (B); with artist A, album B and year 1999 it gives Song (A, B,
            // 1999); with none of the three it stays Song.
            if (hasArtist || hasAlbum || hasSubtitle)
            {
               String text = title + " (";
               if (hasArtist)
               {
                  text += artist;
                  if (hasAlbum)
                  {
                     text += ", " + album;
                  }
                  if (hasSubtitle)
                  {
                     text += ", " + subtitle;
                  }
               }
               else if (!hasAlbum)
               {
                  if (hasSubtitle)
                  {
                     text += subtitle;
                  }
               }
               else
               {
                  text += album;
                  if (hasSubtitle)
                  {
                     text += ", " + subtitle;
                  }
               }
               title = text + ")";
            }
            // A shareable uri is appended after one space, so Song (A) becomes Song (A) followed
            // by a space and the uri; otherwise only the title is used.
            s = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
         else
         {
            // With no title the uri stands alone; with neither title nor uri the empty string is
            // formatted.
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
               s = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, s);
   }

   /**
    * Sets a track as a ringtone, notification or alarm sound, asking for the
    * storage permission first if needed.
    * 
    * @param type The request type: 1 ringtone, 2 notification sound, 3 alarm sound.
    * @param index Index of the audio track.
    */
   private void requestRingtone(int type, int index)
   {
      // The pending fields are set first because the permission paths finish later in
      // onRequestPermissionsResult, which reads pendingTrackIndex. The type doubles as the
      // permission request code, so 1, 2 and 3 come back there as the matching case.
      this.pendingRingtoneType = type;
      this.pendingTrackIndex = index;
      if (ContextCompat.checkSelfPermission(this,
             android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system says a rationale should be shown, the explanation dialog comes first
         // and only its OK button requests the permission; Cancel, any other button, or cancelling
         // the dialog drops the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           pendingRingtoneType = -1;
                           pendingTrackIndex = -1;
                           return;
                        }

                        // The pending fields stay set so the permission result can use them.
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           ActivityCompat.requestPermissions(Radio257849.this,
                                 new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingRingtoneType);
                           return;
                        }

                        default:
                        {
                           pendingRingtoneType = -1;
                           pendingTrackIndex = -1;
                           return;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                  }
               });
            return;
         }
         // Without a rationale the permission is requested directly; the method returns and the
         // ringtone is set later from the result callback.
         ActivityCompat.requestPermissions(this,
               new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         return;
      }

      // Permission is already granted, so the request type is mapped to its RingtoneManager type
      // and set at once; a type outside 1 to 3 does nothing. Either way the pending request is
      // cleared.
      switch (type)
      {
         case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager to load the saved playlist.
    * 
    * @param maxAgeMillis The maximum age of the saved playlist.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
      // PlaylistManagerReceiver, and the latter makes it expand the playlist from resources
      // instead. The same file name is used by savePlaylistFile, expandPlaylist and the load
      // intent built for PLAY_FROM_CACHE, so all of them refer to one saved list.
      Intent intent = new Intent("com.braralio.radio.Radio257849.PlaylistManager.action.LOAD", null,
            this, Radio257849_PlaylistManager.class);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257849_playlist.json");
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Fills in the track info fields and shows the track info dialog.
    * 
    * @param item The audio item.
    * @param info The stream metadata, if any.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // Clearing the task and pending item first means a later onSaveInstanceState no longer
      // stores the item as still being fetched.
      trackInfoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         // The dialog work is posted to the handler, which was created with the activity on the UI
         // thread, so this method may be reached from a background task's callback.
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The progress dialog, id 3, is removed rather than dismissed, so the next
               // showDialog(3) builds a new one through onCreateDialog.
               removeDialog(3);

               String shoutcastText;
               // ShoutcastInfo.empty() is compared by reference, so only that exact placeholder
               // object counts as no data. With data, the song title from the stream goes under
               // the item title after a blank line, and the status text lists online state,
               // current and unique listeners, peak, maximum and bitrate, one per line.
               if (info != null && info != ShoutcastInfo.empty())
               {
                  String newline = System.getProperty("line.separator");
                  trackInfoTitle = info.getSongTitle().length() > 0
                        ? item.title + newline + newline + info.getSongTitle() : item.title;
                  shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  shoutcastText = "";
               }
               trackInfoShoutcast = shoutcastText;
               // Artist, album and year are cleared so onPrepareDialog hides those sections; only
               // title, stream status and description can show from this path.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // The scroll position is reset so a newly shown dialog starts at the top;
               // showDialog(2) then runs onPrepareDialog, which reads the fields just set.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sets the current shuffle mode of the playlists and saves it
    * to the preferences.
    * 
    * @param mode The new shuffle mode.
    * @param message The message to show, if any.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      // The mode is written to both this activity's playlist and the service's, since they can be
      // different objects when the service plays another list, then saved under PLAYLIST_MODE,
      // which currentShuffleMode reads first. commit writes synchronously, so the value is stored
      // before the toast appears.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Sets the current repeat mode of the audio service and the playlist and
    * saves it to the preferences.
    * 
    * @param mode The repeat mode.
    * @param message The message to show, if any.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // The service gets the mode through setRepeatMode, this activity's playlist gets it
      // directly, and the choice is stored under REPEAT_MODE; a null or empty message, as the
      // options menu items pass, shows no toast.
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Shows a message dialog with the given listeners.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one click listener, which tells them apart by the which argument,
      // BUTTON_POSITIVE or BUTTON_NEGATIVE; cancelling the dialog goes to the cancel listener
      // instead.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Shows the play or pause button depending on the player state.
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      // The pause button shows only when the service is playing this activity's playlist;
      // otherwise the play button shows, so when both exist exactly one is visible, and playback
      // of another list still shows play here. The buttons are looked up lazily because the
      // controls come from a ViewStub inflated in onCreate.
      boolean showPause = (isPlaying && isCurrentPlaylist());
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Checks whether the cached file for the given path exists.
    */
   private boolean isCachedFileAvailable(String path)
   {
      // Needs a bound cache service and a non-empty name; the service turns the cache file name
      // into a path, and the file's existence on disk decides the result.
      return cacheService != null && path != null && path.length() > 0 &&
             new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * Checks whether the given address differs from the last one whose
    * info could not be fetched.
    */
   private boolean isNewHtml(String url)
   {
      // A null address counts as not new. lastBadHtml is compared with equals, so a stream whose
      // address equals the remembered one is treated as already failed and its info is not fetched
      // again.
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Asks the user to allow writing the system settings before setting a ringtone.
    * 
    * @param type The request type: 1 ringtone, 2 notification sound, 3 alarm sound.
    * @param index Index of the audio track.
    */
   private void requestWriteSettings(int type, int index)
   {
      // Explains the need first. On OK it opens the system screen for this package's
      // write-settings permission with request code 50, and onActivityResult then retries
      // requestRingtone with the pending type and index; Cancel or cancelling the dialog clears
      // the pending request.
      this.pendingRingtoneType = type;
      this.pendingTrackIndex = index;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                     return;
                  }

                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.braralio.radio"));
                     startActivityForResult(intent, 50);
                     return;
                  }

                  default:
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                     return;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * Makes the given playlist take over the current track and player state of
    * the audio service's playlist and hands it to the audio service.
    * 
    * @param newPlaylist The new playlist.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing unless the service is known and a playlist is given. When the service holds
      // no playlist, the new one is simply handed over.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // If the service already holds this activity's current playlist object, no index
            // mapping is needed; otherwise the service's list must match the new one, or the
            // service keeps its own and nothing is handed over.
            if (servicePlaylist != playlist)
            {
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }
               // The service's current index is trusted only if its item matches the item the
               // service is actually playing; otherwise the playing item is looked up in the new
               // list, first as an item and then by uri. For example, if the service sits at index
               // 2 but is playing a track now found at position 5 of the new list, the new list
               // becomes current at 5.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !servicePlaylist.getItem(index).matches(audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's current index as it was.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's player state is copied onto the new list before it is handed over;
            // playerType is set to 3 right after each setPlaylist call in this class.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Shows a message in the shared toast.
    */
   private void showToast(String message)
   {
      // One Toast is created lazily and reused, with only its text changed for each message; null
      // or empty messages are ignored.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Applies the given toolbar color to the player controls.
    * 
    * @param color The color, or -1 to take it from the toolbar theme.
    */
   private void applyColors(int color)
   {
      // -1 means take the title text colour of the toolbar theme; if the theme attribute is
      // missing, primaryColor keeps its previous value, starting from the field default.
      if (color == -1)
      {
         int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (id != 0)
         {
            color = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, id));
            this.primaryColor = color;
         }
      }
      else
      {
         this.primaryColor = color;
      }

      // The accent colour defaults to the primary colour and becomes the theme's tint for it when
      // the toolbar theme exists.
      this.accentColor = this.primaryColor;
      int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (id != 0)
      {
         this.accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, id), this.primaryColor);
      }

      // The play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and
      // replaces their colour, and the title and time texts take the same colour; views missing
      // from the layout are skipped.
      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null)
      {
         iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(this.primaryColor);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(this.primaryColor);
      }
      iv = (ImageView) findViewById(R.id.stop);
      if (iv != null)
      {
         iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the audio as a ringtone, notification or alarm sound.
    * 
    * @param index Index of the audio track.
    * @param type The RingtoneManager type.
    */
   private void setRingtone(int index, int type)
   {
      // Checks run in a fixed order, each failing one ending with a long toast: external storage
      // mounted, a playlist, a valid index, not a live stream, and for the ringtone type a device
      // that can make calls. Only then does SetRingtoneService get the item, the playlist folder
      // and the type; its outcome comes back as a broadcast to SetRingtoneReceiver.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }

               // Notification and alarm sounds are still allowed on devices without telephony;
               // only ringtones are refused.
               if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
   }

   /**
    * Sets the text of the time view.
    * 
    * @param time The time to display, formatted as a string.
    */
   private void setTimeText(String time)
   {
      // The view is found once and cached; onStop does not clear this reference, unlike
      // trackTitleView and seekBar.
      if (timeCurrent == null)
      {
         timeCurrent = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrent != null)
      {
         timeCurrent.setText(time);
      }
   }

   /**
    * Plays the audio item at the given position in the playlist.
    * 
    * @param position The audio item position.
    */
   private void playItem(int position)
   {
      // The playlist's current index is moved before the service gets the playlist, so the list
      // and the PLAY intent agree on the track. Nothing is sent unless the adapter has an item at
      // that position and the service is connected.
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         // The PLAY action name comes from the service itself, and the row travels as TRACK_INDEX.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
         startService(intent);

         // Forces an update of the track title when the player UI is refreshed.
         trackTitleView = null;

         // If the service is not bound yet, the same intent is used to bind it and
         // onServiceConnected refreshes the UI; bindRequested stops onStart from binding a second
         // time.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerUi();
      }
   }

   /**
    * Sets the text of the track title view.
    */
   private void setTrackTitle(String text)
   {
      // statusText is kept even when the view is missing, so onSaveInstanceState and the Stopped
      // and now-playing handlers still see the last text.
      statusText = text;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Gets the text string for the given ringtone type.
    * 
    * @param type The ringtone type.
    * @return The ringtone string.
    */
   private String ringtoneTypeName(int type)
   {
      // Only the three RingtoneManager types used by setRingtone have names; any other value
      // throws IllegalArgumentException, so callers must pass one of them.
      int id;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
   }

   private static String eventName()
   {
      // Returns radio_event: the literal is lower-cased and the suffix appended.
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Expands the current playlist from the track resources.
    */
   private void expandPlaylist()
   {
      // A playlist built from the expander without adding tracks, carrying the folder, shuffle
      // mode, repeat off and owner class, is registered with the manager first; the manager then
      // gets the resource ids of the track arrays, with SAVE_AFTER_EXPANDING set. The outcome
      // arrives as PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING, and both stop
      // the refresh progress started here.
      Intent intent = new Intent("com.braralio.radio.Radio257849.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio257849_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio257849/radio_playlist_974051_650123_257849";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      // currentShuffleMode runs while playlist still holds the old list, so that list's mode
      // carries over when no preference is saved.
      expander.shuffleMode = currentShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio257849_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257849_track_files);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257849_track_titles);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257849_track_descriptions);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257849_track_types);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257849_playlist.json");
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Show the running progress icon.
      startRefreshProgress();
   }

   /**
    * Refreshes the list adapter with the current playlist and autoplays
    * a track if one is pending.
    */
   private void refreshAdapter()
   {
      // The adapter is created once, with this activity as its click and context-menu listener;
      // later calls only give it the new playlist.
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257849));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      // Scrolls to the first fully visible row that savePlaybackState stored under listIndex in
      // this activity's own preferences, 0 by default.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Autoplay needs both a playlist and a connected service; without the service the flags stay
      // set and onServiceConnected acts on them.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean playlistMatches = playlist.matches(audioService.getPlaylist());
            // Because && binds tighter than ||, a track is started when the service is stopped, or
            // when it is paused on another playlist; a service that is playing, or paused on this
            // list, is left alone. autoPlayTrack is cleared whether or not it played.
            if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
            {
               playItem(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // With no autoplay requested the method ends here; autoPlayFirst is already false in
            // that case.
            if (!autoPlayFirst)
            {
               return;
            }
            boolean playlistMatches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
            {
               playItem(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   /**
    * Gets the shared preferences.
    * 
    * @return The shared preferences.
    */
   private SharedPreferences getPrefs()
   {
      // A named preferences file, separate from the activity-private getPreferences file that
      // refreshAdapter and savePlaybackState use for the list position.
      return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Gets the current shuffle mode.
    * 
    * @return The shuffle mode.
    */
   private Playlist.ShuffleMode currentShuffleMode()
   {
      // Priority: the saved PLAYLIST_MODE preference, then this activity's playlist, then the
      // service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
      // valueOf throw IllegalArgumentException, so only enum names may be stored under that key,
      // as setShuffleMode does.
      SharedPreferences prefs = getPrefs();
      String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
      if (mode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Saves the list position and the playlist state to the preferences.
    */
   private void savePlaybackState()
   {
      // Nothing is saved before the layout manager exists. The first completely visible row is
      // stored, or 0 when no row is fully visible, and the playlist's player state name and
      // current index go into the same commit.
      if (layoutManager != null)
      {
         int curItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (curItem == RecyclerView.NO_POSITION)
         {
            curItem = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt("listIndex", curItem);
               if (playlist != null)
               {
                  prefsEditor.putString("playerState", playlist.playerState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Checks whether the audio service is playing this activity's playlist.
    */
   private boolean isCurrentPlaylist()
   {
      // True only when the service is known, a playlist is loaded, and the two match by
      // Playlist.matches rather than by identity; broadcasts and controls use it to ignore a
      // service busy with another list.
      return audioService != null &&
             playlist != null &&
             playlist.matches(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // From API 23 writing system settings needs a separate user grant, checked here; below that
      // no grant is needed, so the answer is true.
      if (Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Checks if the phone is capable of making calls.
    */
   private boolean isPhoneCapable()
   {
      // A missing TelephonyManager is treated as capable; otherwise any phone type other than
      // PHONE_TYPE_NONE counts.
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Starts the refresh progress, or marks it pending until the refresh action exists.
    */
   private void startRefreshProgress()
   {
      boolean pending;
      // The refresh item exists only after onCreateOptionsMenu; until then the request is
      // remembered in refreshProgressPending, which onCreateOptionsMenu checks and
      // onSaveInstanceState keeps across recreation.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      }
      else
      {
         pending = true;
      }
      refreshProgressPending = pending;
   }

   private void stopRefreshProgress()
   {
      // Collapses the refresh action view if the menu exists and clears any pending start, so a
      // later menu creation does not restart the progress.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshProgressPending = false;
   }

   /**
    * Updates all UI components associated with the media player.
    */
   private void updatePlayerUi()
   {
      // Does nothing unless the service holds this activity's playlist. The title is written only
      // when trackTitleView has not been looked up yet, so repeated calls keep the text set by
      // broadcasts; playItem and onStop clear that reference to force a rewrite.
      if (audioService != null && isCurrentPlaylist())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            // The time shows 0:00 for position -1 or when there is no track, and the once-a-second
            // progress updater is posted while playing.
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrent != null)
            {
               timeCurrent.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setTimeText("0:00");
         }
         updatePlayButtons(audioService.isPlaying());
      }
   }

   /**
    * Asks the playlist manager to save the current playlist.
    */
   private void savePlaylistFile()
   {
      // The playlist is registered with the manager through setCurrentPlaylist before the SAVE
      // intent is sent, under the same file name loadPlaylist reads.
      Intent intent = new Intent("com.braralio.radio.Radio257849.PlaylistManager.action.SAVE", null,
            this, Radio257849_PlaylistManager.class);
      intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257849_playlist.json");
      Radio257849_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Handles the click of a list row.
    */
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is
      // played.
      if (position < 0)
      {
         return;
      }
      playItem(position);
      eventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Adds the items for a context menu for the selected list item.
    * 
    * @param menu The context menu.
    * @param pos The position of the list item.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int pos)
   {
      // Positions outside the playlist get no entries. Each entry's item id is the row position,
      // which onContextItemSelected reads back, and the group id selects the action.
      if (playlist != null && playlist.isValidIndex(pos))
      {
         AudioItem item = playlist.getItem(pos);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone entries are offered only on devices that can make calls, matching the check in
         // setRingtone.
         if (ringtoneAllowed && isPhoneCapable())
         {
            menu.add(MENU_GROUP_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed)
         {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio257849_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * The parent class names come from the activity_000_classes string array.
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
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
      // now allowed, the pending ringtone request is replayed, which may go on to ask for the
      // storage permission; if not, the request is dropped. The base class still receives every
      // result.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Re-request the ring tone
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
            {
               requestRingtone(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         // Play hands this activity's playlist to the service and plays its current index, or 0
         // when there is no playlist, so the row that prev and next moved to is the one that
         // starts.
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
               eventName();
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
            // When the service is on this list, the service steps to the previous track; otherwise
            // only the list's current index moves back and the rows are redrawn, without starting
            // playback.
            if (isCurrentPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            // Same as previous, stepping forward with a MANUAL advance reason.
            if (isCurrentPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggle the shuffle mode
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               // Reached only from SEQUENTIAL; any other mode takes the else branch and becomes
               // SEQUENTIAL, and setShuffleMode shows the matching toast.
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycle through the repeat mode
            Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
            switch (rm)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }

               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id holds the list position; an id of -1 goes to the base class.
      int pos = item.getItemId();
      if (pos == -1)
      {
         return super.onContextItemSelected(item);
      }

      // Most cases return true themselves; only the PLAY cases and the break inside
      // PLAY_FROM_CACHE reach the end of the method.
      switch (item.getGroupId())
      {
         case MENU_GROUP_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem newItem = playlist.getItem(pos);
               if (newItem != null)
               {
                  newItem.type.isLiveStream();
                  // The item is remembered and showDialog(3) opens the progress dialog, whose
                  // onPrepareDialog starts the fetch for pendingItem.
                  pendingItem = newItem;
                  showDialog(3);
               }
            }
            return true;
         }

         case MENU_GROUP_SET_RINGTONE:
         {
            if (ringtoneAllowed)
            {
               // Write-settings permission is secured first, then requestRingtone handles the
               // storage permission; 1, 2 and 3 are the request types that requestRingtone and the
               // permission callback map to RingtoneManager types.
               if (canWriteSettings())
               {
                  requestRingtone(1, pos);
               }
               else
               {
                  requestWriteSettings(1, pos);
               }
            }
            return true;
         }

         case MENU_GROUP_SET_NOTIFICATION_SOUND:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
               {
                  requestRingtone(2, pos);
               }
               else
               {
                  requestWriteSettings(2, pos);
               }
            }
            return true;
         }

         case MENU_GROUP_SET_ALARM_SOUND:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
               {
                  requestRingtone(3, pos);
               }
               else
               {
                  requestWriteSettings(3, pos);
               }
            }
            return true;
         }

         case MENU_GROUP_SHARE:
         {
            if (shareAllowed)
            {
               Intent sendIntent = null;
               if (playlist != null)
               {
                  AudioItem newItem = playlist.getItem(pos);
                  if (newItem != null)
                  {
                     // Shares the row's now-playing text as plain text, falling back to the
                     // station name for stationId when that text comes out empty.
                     String text = nowPlayingText(newItem);
                     String shareText = text.length() == 0
                           ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
               if (sendIntent != null)
               {
                  startActivity(sendIntent);
               }
            }
            return true;
         }

         case MENU_GROUP_PLAY_FROM_CACHE:
         {
            if (playlist != null)
            {
               AudioItem newItem = playlist.getItem(pos);
               if (newItem != null && newItem.isCacheable() && !newItem.type.isLiveStream())
               {
                  // requestId comes from IdGenerator and the load intent gets another id, so each
                  // PendingIntent has its own request code and is not merged with one from an
                  // earlier request.
                  int requestId = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = newItem.title;

                  // The PLAY intent carries the row index, player type 3, the playlist id, the
                  // manager prefix, the title when there is one, and a PendingIntent that loads
                  // the saved playlist file.
                  Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                        this, AudioService.class);
                  playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", pos);
                  playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null)
                  {
                     playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257849_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                  }
                  Intent playlistIntent = Radio257849_PlaylistManager.buildLoadIntent(this, "Radio257849_playlist.json");
                  playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                  PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                  if (autoplayPendingIntent == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // Enqueue this item for download and auto play in the pending intent.
                  if (cacheService != null)
                  {
                     // A bound cache service is called directly; otherwise a DOWNLOAD intent
                     // starts it with AUTOPLAY true and the same PendingIntent.
                     cacheService.download(newItem.uri, false, true, autoplayPendingIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", newItem.uri);
                     downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                     startService(downloadIntent);
                  }
                  break;
               }
            }
            return true;
         }

         case MENU_GROUP_CACHE_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem newItem = playlist.getItem(pos);
               if (newItem != null && newItem.isCacheable() && !newItem.type.isLiveStream())
               {
                  // Live streams and non-cacheable items are skipped. A bound service queues the
                  // download directly; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                  if (cacheService != null)
                  {
                     cacheService.queueDownload(newItem.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", newItem.uri);
                  downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            return true;
         }

         case MENU_GROUP_CANCEL_DOWNLOAD:
         {
            // Cancelling needs a bound cache service; without one the choice is ignored.
            if (playlist != null && cacheService != null)
            {
               AudioItem newItem = playlist.getItem(pos);
               if (newItem != null)
               {
                  cacheService.cancelDownload(newItem.uri);
               }
            }
            return true;
         }

         case MENU_GROUP_PLAY:
         case MENU_GROUP_PLAY_LOCAL:
         {
            // Both play entries play the row and then fall through to the shared end of the
            // method.
            playItem(pos);
            break;
         }

         case MENU_GROUP_PAUSE:
         {
            // Pause and stop act only when the chosen row is the current track of a service
            // playing this list.
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(pos))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
         }

         case MENU_GROUP_STOP:
         {
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(pos))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
         }

         case MENU_GROUP_RESET:
         {
            // If the row is the service's current track, the service is reset and, with a bound
            // cache, the row's progress is set to 0; for other rows only the cache progress is
            // reset, which needs a bound cache. Rows are redrawn only if something changed.
            if (audioService != null && playlist != null)
            {
               boolean changed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.reset();
                  if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(pos), 0);
                  }
                  changed = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUri(pos), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         }

         case MENU_GROUP_CACHE_DELETE:
         {
            if (playlist != null)
            {
               AudioItem newItem = playlist.getItem(pos);
               if (newItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteCache(newItem.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", newItem.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            return true;
         }

         default:
            return super.onContextItemSelected(item);
      }

      eventName();
      getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio257849_activity_title);

      // The control bar comes from a ViewStub filled with radio_controls; setInflatedId(NO_ID)
      // lets the inflated layout keep its own id, and a failed inflate hides the stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Each control button is looked up once and gets this activity as its click listener; a
      // missing button is skipped.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
      // contents.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // Create a layout manager with default values.
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // stationId starts at -1 and takes the default station id here; the share actions use it as
      // their fallback text.
      if (stationId == -1)
      {
         stationId = StationNames.getDefaultId(this);
      }

      boolean trackInfoPending;
      // On recreation the dialog and progress state are restored from the keys written by
      // onSaveInstanceState. A saved GettingTrackInfo item means a fetch was running, which counts
      // like a showing dialog when choosing the playlist's maximum age below.
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved status text is shown again at once; setTrackTitle also stores it back in
         // statusText.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         // Restore the progress state if it was saved.
         refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      // AutoPlayTrack is read only on a fresh start, so recreating the activity, as on rotation,
      // does not play the track again.
      if (intent != null && savedInstanceState == null)
      {
         // Read in the track index passed in the extras.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;
      // When the manager is idle the playlist is produced here: expandable lists are loaded from
      // the saved file, others are built synchronously from the resource arrays and shown at once.
      if (!Radio257849_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The playlist manager is not doing anything so we have to load or expand the list.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio257849_track_types, R.array.Radio257849_track_files);
         if (playlistExpandable)
         {
            // Show the refresh button whenever we'll load or expand the playlist
            needRefreshAction = true;
            // The maximum age is 86400000 ms, 24 hours, on a normal start and 0 while the track
            // info dialog is showing or being fetched.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // The playlist is not expandable so we'll just build the playlist here.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio257849/radio_playlist_974051_650123_257849";
            Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio257849_track_files,
                  R.array.Radio257849_track_titles,
                  R.array.Radio257849_track_descriptions,
                  R.array.Radio257849_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = currentShuffleMode();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            tracks.ownerClassName = getClass().getName();
            // Built in place with the shuffle mode from currentShuffleMode and repeat off, then
            // shown by refreshAdapter; any autoplay waits for onServiceConnected if the service is
            // not connected yet.
            playlist = tracks.build();

            refreshAdapter();
         }
      }
      else
      {
         // While the manager is busy, its broadcast will deliver the playlist; only the flags are
         // set, on a fresh start, and a running expansion shows the refresh progress.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio257849_track_types, R.array.Radio257849_track_files);
         }

         if (Radio257849_PlaylistManager.isExpanding(this))
         {
            // The progress is stopped when the expanding is complete.
            startRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
      applyColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         // Dialog 2 is the track info dialog; dialogView is kept so onPrepareDialog and
         // onSaveInstanceState can reach its fields and scroll view. OK and cancel both clear
         // showingTrackInfo.
         case 2:
         {
            dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(dialogView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         }

         case 3:
         {
            // Dialog 3 is an indeterminate progress dialog shown while info is fetched. Cancelling
            // it cancels the running task and removes the dialog so the next request builds a
            // fresh one; with no task running the dialog just closes.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progress;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The share action is pinned to the toolbar when shareActionVisible is set, and removed
      // otherwise.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareActionVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when needRefreshAction is set; a progress start requested
      // before the menu existed is applied now.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshProgressPending)
         {
            startRefreshProgress();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      // The content ad is loaded into contentAdLayout again after the base class handles the
      // delayed load.
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // Cancels a running info fetch and the blink timer and drops the service reference;
      // unbinding happens in onStop.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      if (blinkTimer != null)
      {
         blinkTimer.stop();
      }
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean success;

      switch (item.getItemId())
      {
         // The item only shows the no_current_track toast.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;
         }

         case R.id.refresh:
         {
            // The list position is saved before expanding, so refreshAdapter can restore it when
            // the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            success = true;
            break;
         }

         // The repeat items need a loaded playlist; without one they fall through to the base
         // class.
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               success = true;
               break;
            }
            success = false;
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               success = true;
               break;
            }
            success = false;
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               success = true;
               break;
            }
            success = false;
            break;
         }

         case R.id.share:
         {
            String nowPlayingText = "";
            // Share text prefers the service: its now-playing text unless that is the no_track
            // string, plus the current item's uri after a space when shareable. Otherwise the
            // playlist's current item is described by nowPlayingText, and an empty result falls
            // back to the station name.
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUri())
               {
                  if (nowPlayingText.length() > 0)
                  {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               nowPlayingText = nowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlayingText.length() == 0
                  ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : nowPlayingText;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            success = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            success = false;
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            success = false;
            break;
         }

         // Stop sends the service's stop action when connected and counts as handled either way.
         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            success = true;
            break;
         }

         default:
         {
            success = false;
            break;
         }
      }

      if (success)
      {
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause()
   {
      // The list position and playlist state are saved each time the activity leaves the
      // foreground.
      super.onPause();
      savePlaybackState();
      retainingConfig = false;
   }

   /**
    * Prepares the track info dialogs before being shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // For dialog 2 the stored texts are copied into dialogView; nothing is filled unless the
      // track info is meant to be showing.
      if (id == 2)
      {
         if (!showingTrackInfo || dialogView == null)
         {
            return;
         }

         TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
         if (titleText != null)
         {
            // An empty or null title shows the track_has_no_title string instead.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
         }

         // Display the artist.
         View artistHeading = dialogView.findViewById(R.id.artist_heading);
         View artistLine = dialogView.findViewById(R.id.artist_line);
         TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
         // Each section's heading, divider and text share one visibility: all shown with a
         // non-empty value, all gone otherwise. The album, year, stream and description blocks
         // below follow the same rule.
         if (trackInfoArtist != null && trackInfoArtist.length() > 0)
         {
            if (artistHeading != null)
            {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null)
            {
               artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
               artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
               artistText.setVisibility(View.GONE);
            }
         }

         // Display the album.
         View albumHeading = dialogView.findViewById(R.id.album_heading);
         View albumLine = dialogView.findViewById(R.id.album_line);
         TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
         {
            if (albumHeading != null)
            {
               albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
               albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumHeading != null)
            {
               albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
               albumLine.setVisibility(View.GONE);
            }
            if (albumText != null)
            {
               albumText.setVisibility(View.GONE);
            }
         }

         // Display the year.
         View yearHeading = dialogView.findViewById(R.id.year_heading);
         View yearLine = dialogView.findViewById(R.id.year_line);
         TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0)
         {
            if (yearHeading != null)
            {
               yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
               yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (yearHeading != null)
            {
               yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
               yearLine.setVisibility(View.GONE);
            }
            if (yearText != null)
            {
               yearText.setVisibility(View.GONE);
            }
         }

         // Display the shoutcast info.
         View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
         {
            if (shoutcastHeading != null)
            {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (shoutcastHeading != null)
            {
               shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
               shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null)
            {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         // Display the description.
         View descriptionHeading = dialogView.findViewById(R.id.description_heading);
         View descriptionLine = dialogView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0)
         {
            if (descriptionHeading != null)
            {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);

               // Scroll to the portion we were at before.
               final ScrollView sv = (ScrollView) dialogView.findViewById(R.id.scrollview);
               // The scroll is posted so it runs after the new text has been laid out, restoring
               // the offset saved in trackInfoScrollY.
               if (sv != null)
               {
                  sv.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        sv.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else
         {
            if (descriptionHeading != null)
            {
               descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
               descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null)
            {
               descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Dialog 3 starts the fetch for pendingItem. Live streams use StreamInfoTask unless their
         // address equals lastBadHtml, in which case the dialog is filled at once without stream
         // data; other items use AssetInfoTask for bundled assets and RemoteInfoTask otherwise.
         // Each task is kept in trackInfoTask so the progress dialog's cancel and onDestroy can
         // stop it.
         AudioItem item = this.pendingItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               if (isNewHtml(item.uri))
               {
                  this.pendingItem = item;
                  StreamInfoTask.ResultListener shoutcastCallback = new Radio257849StreamInfoListener(this, item);
                  StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastCallback);
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.uri});
                  return;
               }
               // Don't load the same page again.
               showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoCallback assetCallback = new Radio257849TrackInfoCallback(this, item);
            if (item.isAsset())
            {
               AssetInfoTask assetInfoTask = new AssetInfoTask(assetCallback);
               trackInfoTask = assetInfoTask;
               try
               {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // The asset path is the playlist folder, a slash and the uri, or the uri alone
                  // when there is no folder; for example folder music and uri a.mp3 give
                  // music/a.mp3.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, the fetch is abandoned and a fallback runnable
                  // is posted to the UI thread.
                  e.printStackTrace();
                  trackInfoTask = null;
                  this.pendingItem = null;
                  if (handler != null)
                  {
                     handler.post(new Radio257849TrackInfoFallback(this, item));
                  }
                  return;
               }
            }
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetCallback);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
            return;
         }
         // With no item there is nothing to fetch, so the posted runnable closes the progress
         // dialog and tells so with a toast.
         if (handler != null)
         {
            handler.post(new Radio257849TrackInfoErrorToast(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults)
   {
      // Codes 1 to 3 are the storage requests made by requestRingtone; an empty result array
      // counts as denied. The pending request is cleared afterwards for every code, including
      // those passed to the base class.
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only expandable playlists are checked again. The status read from the manager decides:
      // EXPANDED expands again from resources, SAVED reloads with a 24-hour maximum age, and any
      // other status changes nothing.
      if (playlistExpandable)
      {
         AdHelper.refresh();

         PlaylistStatus status = Radio257849_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change; onPause clears the
      // flag.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // pendingItem is stored only while a fetch is running; onCreate reads it back from
      // GettingTrackInfo.
      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it shows; otherwise no
      // TrackInfoScrollY key is written and onCreate falls back to 0.
      if (showingTrackInfo && dialogView != null)
      {
         View sv = dialogView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // The refresh flags are kept so a recreated activity restores the refresh action and
      // progress even while the manager is still busy.
      outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type preference is read on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service that will control playing the media.
      if (!serviceBound && !bindRequested)
      {
         // Binding uses a START intent with player type 3; bindRequested prevents a second bind
         // while the first is still connecting, and onStop resets it.
         bindRequested = true;
         Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound beside the audio service; cacheConnection takes it from there.
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when absent, so a repeated start cannot
      // register it twice; onStop unregisters and clears them. All go through
      // LocalBroadcastManager, so only broadcasts sent within this app arrive.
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
         IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.braralio.radio.Radio257849.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // This should take care of updating the UI.
      updatePlayerUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is saved on every stop unless the manager is already saving or
      // expanding.
      if (playlistExpandable && !Radio257849_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylistFile();
      }

      // A running cache sync is cancelled here; its loops check isCancelled on each row and stop
      // early.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both bind flags are reset so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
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

      // Cached view references are cleared so the next updatePlayerUi rewrites the title and
      // seekBar is looked up again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int primaryColor, int toolbarColor)
   {
      // The first argument, when not -1, becomes the music control bar's background; the second is
      // passed to applyColors, where -1 means the toolbar theme's colour.
      if (primaryColor != -1)
      {
         this.toolbarColor = primaryColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyColors(toolbarColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // The screen uses the audio_main layout.
      setContentView(R.layout.audio_main);
   }

   /**
    * Receives broadcast messages from the set ringtone service.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Receives broadcast messages from the playlist manager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // updateService is computed before playlist is replaced, so it compares the service
         // against the old list: the new one is pushed to the service when the service had none or
         // held the old one.
         if ("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Keep the same shuffle mode; a loaded playlist starts with repeat off.
            boolean updateService = (audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().matches(playlist)));

            Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode sm = currentShuffleMode();

            // The loaded list takes repeat off and the current shuffle mode, then is reconciled
            // with the service, shown, and saved back through the manager.
            Playlist newPlaylist = Radio257849_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = rm;
               playlist.shuffleMode = sm;
               syncWithServicePlaylist(playlist);
               refreshAdapter();
               savePlaylistFile();
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               // The controls are refreshed and, when the service holds this list paused, the time
               // starts blinking.
               updatePlayerUi();
               if (audioService != null && isCurrentPlaylist() &&
                   audioService.getState() == AudioService.PlayerState.Paused)
               {
                  if (blinkTimer != null)
                  {
                     // Start the blink timer
                     blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // The playlist just needs to be expanded.
            expandPlaylist();
         }
         else if ("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as PLAYLIST_LOADED without saving, since the expansion was requested with
            // SAVE_AFTER_EXPANDING; the progress stops even when no playlist came back.
            boolean updateService = (audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().matches(playlist)));

            Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode sm = currentShuffleMode();

            Playlist newPlaylist = Radio257849_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = rm;
               playlist.shuffleMode = sm;
               syncWithServicePlaylist(playlist);
               refreshAdapter();
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshProgress();
         }
         else if ("com.braralio.radio.Radio257849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // don't need to do anything here
         }
         else if ("com.braralio.radio.Radio257849.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise; only
            // ERROR_EXPANDING needs action, stopping the progress, while save and load errors are
            // ignored.
            String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }

                  case ERROR_EXPANDING:
                  {
                     // Just turn off the progress icon.
                     stopRefreshProgress();
                     break;
                  }

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Receives broadcast messages from the audio cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Receives broadcast messages from the audio service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Every action is dropped unless the service is on this activity's playlist, so another
         // list's playback never changes these controls.
         String action = intent.getAction();

         if (!isCurrentPlaylist())
         {
            // The broadcast is not about the current playlist.
            return;
         }

         if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
         {
            // The STATE extra must name an AudioService.PlayerState constant for valueOf.
            String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
            intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlayerState.valueOf(stateString))
            {
               // Preparing shows the now-playing text and the pause button, stops the blinking and
               // resets the position to 0:00.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayButtons(true);

                  if (blinkTimer != null && timeCurrent != null)
                  {
                     // Stop the blink timer.
                     blinkTimer.stop();
                     timeCurrent.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               }

               // Stopped resets seek bar and time, shows play, stops the blinking, and blanks the
               // title unless it already reads no_track.
               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");

                  updatePlayButtons(false);

                  if (blinkTimer != null && timeCurrent != null)
                  {
                     // Stop the blink timer.
                     blinkTimer.stop();
                     timeCurrent.setVisibility(View.VISIBLE);
                  }

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }

               // Playing lets updatePlayerUi restart the progress updater, and the blinking ends
               // with the time left visible.
               case Playing:
               {
                  updatePlayerUi();
                  updatePlayButtons(true);
                  if (blinkTimer != null && timeCurrent != null)
                  {
                     // Stop the blink timer.
                     blinkTimer.stop();
                     timeCurrent.setVisibility(View.VISIBLE);
                  }
                  break;
               }

               // Paused shows play and blinks the time until another state arrives.
               case Paused:
               {
                  updatePlayButtons(false);
                  if (blinkTimer != null)
                  {
                     // Start the blink timer
                     blinkTimer.start();
                  }
                  break;
               }

               default:
                  break;
            }
            // Rows are redrawn after every state change so each row shows the new player state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position extra defaults to 0 and updates the seek bar, when one exists, and the
            // time text.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text becomes no_track. A non-empty text arriving while stopped is blanked when
            // the title shows something other than no_track; for example with Song X shown after a
            // stop, a new text Song Y leaves the title empty.
            String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            setTrackTitle(text);
         }
         else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
         {
            // We don't need to do anything here.
         }
         else if ("com.braralio.radio.broadcast.ERROR".equals(action))
         {
            // Error messages replace the title; a missing message leaves it unchanged.
            String errorString = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
            if (errorString != null)
            {
               setTrackTitle(errorString);
            }
         }
      }
   }

   /**
    * Syncs the cache states of the playlist items with the audio cache
    * service and the audio service.
    */
   final class CacheSyncTask extends AsyncTask
   {
      @Override
      protected final Object doInBackground(Object[] params)
      {
         // Runs off the UI thread over the rows of playlist and returns whether any cache entry
         // changed. With a connected service it also marks the playing row's cache state; without
         // one it only reconciles the downloaded flags with the files on disk.
         Playlist current = playlist;
         boolean changed = false;
         if (current != null && cacheService != null)
         {
            // storageAvailable is the cache-enabled setting and downloadAllowed the auto-download
            // setting; with caching off every downloaded entry is treated as missing.
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null)
            {
               boolean isCurrent = playlist.matches(audioService.getPlaylist());
               // When the service is on another list, the playing item is the AudioItem.empty()
               // placeholder, and each row is compared against that.
               AudioItem playingItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               // isCancelled is checked before each row, so a cancel from onStop ends the loop
               // early.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem track = playlist.getItem(i);
                  if (track != null)
                  {
                     String url = track.uri;
                     boolean isPlayingItem = track.matches(playingItem);
                     if (cacheService.containsItem(url))
                     {
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        // A downloaded flag whose file is gone, or with caching disabled, is
                        // cleared; a DOWNLOADED state without the flag gets the flag when the file
                        // exists and falls back to NONE when it does not.
                        if (cacheItem.downloaded)
                        {
                           if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                           {
                              cacheService.setDownloaded(url, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                           {
                              cacheService.setDownloaded(url, true);
                           }
                           else
                           {
                              cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued entries are queued again when auto download is allowed and the
                        // track can be cached; a PLAYING or STREAMING entry that is not the
                        // service's current item is set to STOPPED.
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                        {
                           if (track.isCacheable() && !track.type.isLiveStream())
                           {
                              cacheService.queueDownload(track.uri);
                           }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                 (!isCurrent || !isPlayingItem))
                        {
                           cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while playing and
                     // PAUSED while paused; any other state leaves it untouched through continue.
                     if (isCurrent && isPlayingItem)
                     {
                        CacheItem.CacheState newStatus;
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              newStatus = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              newStatus = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (!audioService.isPaused())
                           {
                              continue;
                           }
                           newStatus = CacheItem.CacheState.PAUSED;
                        }
                        cacheService.setStatus(url, newStatus);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without the service only the downloaded flags are reconciled; entries already
               // consistent are skipped with continue and the rest count as changed.
               int count = playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem track = playlist.getItem(i);
                  if (track != null)
                  {
                     String url = track.uri;
                     if (cacheService.containsItem(url))
                     {
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        if (cacheItem.downloaded)
                        {
                           if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                           {
                              continue;
                           }
                           cacheService.setDownloaded(url, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                           {
                              cacheService.setDownloaded(url, true);
                           }
                           else
                           {
                              cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (playlist != null)
         {
            AudioCacheService service = cacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Rows are redrawn on the UI thread only when something changed and the task was not
         // cancelled.
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && recyclerView != null)
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
