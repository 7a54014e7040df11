/*
 * Runs the playlist screen for one radio station set. It builds or loads the playlist, binds
 * AudioService and AudioCacheService in onStart and unbinds them in onStop, and mirrors playback
 * through local broadcasts from the service. Loads, saves and expansions go through
 * Radio257857_PlaylistManager, which passes the playlist in a static slot and answers with
 * PLAYLIST_* broadcasts. Track info uses managed dialogs: a context-menu choice sets
 * pendingTrackItem, dialog 3 starts a background lookup in onPrepareDialog, and the result fills
 * the trackInfo* fields that dialog 2 shows. Setting a track as a sound goes through the
 * write-settings and storage permission steps, with the request carried in pendingSoundType and
 * pendingItemIndex.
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
 * Radio playlist screen. It binds AudioService for playback and the controls, and keeps its
 * playlist in step with Radio257857_PlaylistManager through local broadcasts. Per track it offers
 * info, sharing, and setting the track as ringtone, notification or alarm sound.
 */
public class Radio257857 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//////////////////////////////////////////////////////////////////////
	// General
	//////////////////////////////////////////////////////////////////////
	private static boolean onStartDone = true;
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	//////////////////////////////////////////////////////////////////////
	// Data
	//////////////////////////////////////////////////////////////////////	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Receives STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
	 * broadcasts from the audio service while the screen is started.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog. It stays null until that dialog
	 * is first created, and every reader checks for that.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info sheet. It is sampled in onSaveInstanceState, restored in
	 * onCreate, and reapplied after layout by onPrepareDialog. Every new sheet resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are what dialog 2 shows. showTrackInfo and the track-info callbacks
	 * write them, onSaveInstanceState keeps them across recreation, and a null or empty value
	 * hides its section of the sheet.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is requested or running. Non-null tells onPrepareDialog(3) what to
	 * look up, and it is saved under GettingTrackInfo so a recreated activity reloads the
	 * playlist.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * Declared volatile so a write made on another thread is visible to the UI thread, which reads
	 * it in hasNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Radio257857_PlaylistManager rather than being built
	 * directly in onCreate. It gates the refresh in onRestart and the save in onStop, and is saved
	 * as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playback from row 0 once both the playlist and the service are ready.
	 * refreshPlaylistView and onServiceConnected consume it and reset it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance = false;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu, or null when the menu is not built or was built
	 * without a refresh item. showRefreshAction expands it to show progress, and
	 * hideRefreshProgress collapses it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can apply it. It is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable playlists
	 * and saved as NeedRefreshAction.
	 */
	private boolean refreshActionReady;
	/**
	 * True while dialog 2 should be showing. The dialog's OK button and cancel reset it,
	 * onPrepareDialog fills the sheet only when it is set, and onCreate uses it to force a fresh
	 * playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. Once the service connects with matching contents, this
	 * becomes the very instance the service holds, so index and state changes made here also
	 * affect playback.
	 */
	private Playlist playlist;
	/**
	 * Station id used for the share text when nothing better is available. It is -1 until onCreate
	 * takes the default from StationNames.
	 */
	int shareSourceId = -1;

	//////////////////////////////////////////////////////////////////////
	// Pending Audio Action
	//////////////////////////////////////////////////////////////////////
	private int pendingSoundType = -1;
	/**
	 * This and pendingSoundType hold a set-as-sound request across the permission steps.
	 * pendingSoundType is 1, 2 or 3 for ringtone, notification or alarm, and this field is the
	 * playlist row. -1 in either field means no request is pending.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused for every message.
	 */
	private Toast toast = null;
	/**
	 * Color for the control icons and the title and time text. applyThemeColor sets it.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint that the toolbar theme derives from primaryColor in applyThemeColor. It equals
	 * primaryColor when there is no theme.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background that onToolbarSwatchReady gives to the controls bar.
	 */
	private int toolbarColor;
	/**
	 * The bound playback service, taken from the binder in onServiceConnected and cleared in
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	//////////////////////////////////////////////////////////////////////
	// Defaults
	//////////////////////////////////////////////////////////////////////
	private boolean ringtoneAllowed = false;
	/**
	 * Together with ringtoneAllowed above and alarmAllowed and shareAllowed below, this flag both
	 * decides whether the context menu offers the entry and is checked again in
	 * onContextItemSelected before acting. Ringtone, notification and alarm start off, and share
	 * starts on.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareVisible = true;

	//////////////////////////////////////////////////////////////////////
	// Cache service
	//////////////////////////////////////////////////////////////////////
	private CacheTask playlistLoader;
	/**
	 * The bound cache service or null. Cache actions in onContextItemSelected fall back to start
	 * intents with the same request when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Cancelled and cleared by onStop, so a sync never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;

	//////////////////////////////////////////////////////////////////////
	// Progress
	//////////////////////////////////////////////////////////////////////
	private String statusText;
	/**
	 * Looked up lazily and dropped in onStop. Progress updates skip it while it is null and only
	 * set the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * The visibility that the next blink tick applies to the time view. It flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * The cached title view. Null forces a fresh lookup, and refreshPlaybackUi also treats null as
	 * its cue to reload the now-playing text from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private final Handler uiHandler = new Handler();
	
	//////////////////////////////////////////////////////////////////////
	// Misc.
	//////////////////////////////////////////////////////////////////////
	private int lastRotation = -1;
	
	//////////////////////////////////////////////////////////////////////
	// Auto play / external command
	//////////////////////////////////////////////////////////////////////
	private int autoPlayTrackIndex = -1;

    //////////////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////////////
    
	private String buildTrackTitle(AudioItem item)
	{
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With
		// only an album "B" it gives "Song (B)". When shouldShareUri is true, the URI is appended
		// after a space. An item without a title uses its URI alone, and a null item leaves the
		// title empty. The result is always wrapped in the listening_to string.
		String trackTitle = "";

		// A null item skips all of this, so the result is the listening_to text around an empty
		// title.
		if (item != null)
		{
			String trackName = item.title;
			if ((trackName != null) && (trackName.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle = trackName + " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
							trackTitle += ", " + album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasYear)
						trackTitle += year;

					trackTitle += ")";
				}
				else
					trackTitle = trackName;

				// The URI is appended only when the item says it may be shared. For example, "Song
				// (A)" gets a space and then the item's URI.
				boolean hasShoutcastInfo = item.hasShareableUri();
				if (hasShoutcastInfo)
				{
					String description = item.uri;
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += description;
				}
			}
			else
			{
				// A titleless item with a null or empty URI also leaves the title empty.
				String stationUrl = item.uri;
				if ((stationUrl != null) && (stationUrl.length() > 0))
					trackTitle = item.uri;
			}
		}

		String statusText = getString(R.string.listening_to, trackTitle);
		return statusText;
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//////////////////////////////////////////////////////////////////////
	// Override: Andromo-specific
	//////////////////////////////////////////////////////////////////////

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257857_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

    public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isParentReachable()
	{
		String flavor = "material";
		return parentChecker.isReachable(this, flavor);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected void onToolbarSwatchReady(int background, int text)
	{
		// -1 means no color; the controls bar then keeps its own background.
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// The text color goes to applyThemeColor whether or not a background was supplied, and -1
		// there likewise means the theme default.
		applyThemeColor(text);
	}

	/**
	 * Overrides without calling the superclass, so any handling there is skipped when the user
	 * leaves the screen.
	 */
	protected void onUserLeaveHint()
	{
	}

	/**
	 * onCreate expects the music_controls stub and the recycler to exist in this layout. The
	 * recycler in particular is used without a null check.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////
	private void requestRingtonePermission(int soundType, int itemIndex)
	{
		// Stored first so the rationale dialog, the permission callback and the write-settings
		// round trip can all recover the request. A value of -1 in either field means nothing is
		// pending.
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;
		// Only the storage permission is checked here. Both callers checked write-settings access
		// before calling.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system reports that an explanation is
			// due. Otherwise the request goes straight out, with the sound type as the request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The sound type (1, 2 or 3) doubles as the permission request code.
							// onRequestPermissionsResult switches on it to choose ringtone,
							// notification or alarm.
							ActivityCompat.requestPermissions(Radio257857.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};
				
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else
		{
			// With storage permission already held, the sound is set at once. An unknown type sets
			// nothing but still clears the pending pair below.
			switch (soundType)
			{
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// The manager's result is picked up by PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.braralio.radio.Radio257857.PlaylistManager.action.LOAD", null, this, Radio257857_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257857_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Cleared up front so a later state save does not restart the lookup.
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			// uiHandler belongs to the thread that built the activity, so the dialog calls run
			// there whichever thread delivers the result.
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					// Stays empty in the plain-title case, which hides the stream section of
					// dialog 2.
					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by reference with ==, as the marker for "no
					// metadata".
					if ((info == null) || (info == ShoutcastInfo.empty()))
						trackInfoTitle = item.title;
					else
					{
						// The platform line separator both builds the blank line between station
						// and song and separates the rows of stream figures.
						String lineBreak = System.getProperty("line.separator");

						String title = info.getSongTitle();
						// For example, item title "Station" and song "Song" give "Station", a
						// blank line, then "Song".
						if (title.length() > 0)
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						shoutcast = "";
						// Any non-zero status counts as online.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// For example, status 1 with 5 current and 3 unique listeners, 9 peak, 100
						// max and bitrate 128 gives five lines: the online text, then the current,
						// peak and max listener lines and the bitrate line, each in its metadata_*
						// format.
						shoutcast += lineBreak + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
						shoutcast += lineBreak + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
						shoutcast += lineBreak + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
						shoutcast += lineBreak + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}

					trackInfoShoutcast = shoutcast;
					// Stream metadata has no artist, album or year, so those rows are blanked and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new sheet always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					Radio257857.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies to this playlist and the service's playlist, and persists PLAYLIST_MODE. commit
	 * writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// A null or empty message skips the toast, which is how the options-menu paths set the
		// mode without feedback.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Applies to the service and this playlist, and persists REPEAT_MODE. commit writes
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Callers pass one listener for both buttons and tell them apart by which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		// A back press or an outside touch calls cancelListener instead of clickListener, so both
		// listeners must clear any pending state.
		builder.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while the service plays this activity's playlist. For any other
		// playlist, Play stays visible so it can hand this playlist to the service.
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		// The buttons live in the inflated controls stub, so they are looked up lazily and cached.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean hasNewHtml(String uri)
	{
		// True for any non-null URI other than lastBadHtml. A null URI always gives false.
		boolean ret = ((uri != null) && !uri.equals(lastBadHtml));
		return ret;
	}

	/**
	 * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, and
	 * a phone radio for ringtones. Each failure shows a toast. On success the item goes to
	 * SetRingtoneService, whose outcome arrives on SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range index leaves item null and ends in the could-not-get-item toast.
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// soundType is always one of the three RingtoneManager types mapped by the
						// callers, so getSoundTypeName does not throw here.
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Reached only for a track that is not a live stream, and for ringtones
						// only on a device with a phone radio.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text instead of queueing a new toast each
	 * time.
	 */
	private void showToast(String text)
	{
		if (text != null)
		{
			int len = text.length();
			if (len > 0)
			{
				// The toast is built once with empty text and given the real text on every call.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sends the user to the system write-settings screen with request code 50. onActivityResult
	 * picks up the pending pair when they come back.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemIndex)
	{
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must match this app's package for the screen to open on
						// its own entry.
						intent.setData(Uri.parse("package:com.braralio.radio"));
						startActivityForResult(intent, 50);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, positiveListener, cancelListener);
	}

	// Hands the new playlist to the service, keeping the current track and player state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			// When the service has no playlist yet, none of the index recovery or state copying
			// runs, and the new list is handed over as it is.
			if (oldPlaylist != null)
			{
				// If the service already holds this activity's playlist instance, no index
				// recovery is needed. If it holds a different playlist, it is left alone: the
				// method returns before setPlaylist.
				if (oldPlaylist != playlist)
				{
					if (!oldPlaylist.matches(newPlaylist))
						return;

					// Suppose the old list reports index 2 and its item there is the service's
					// current item: index 2 carries over. Otherwise the service's current item is
					// looked up in the new list, first by item and then by URI. A result of -1
					// leaves the new list's index unchanged.
					int currentTrackIndex = oldPlaylist.getCurrentIndex();
					if ((currentTrackIndex == -1) || !oldPlaylist.getItem(currentTrackIndex).matches(audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							String url = audioItem.uri;
							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri(url);
						}
						else
							currentTrackIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentTrackIndex))
						newPlaylist.setCurrentIndex(currentTrackIndex);
				}

				// The player state is copied whenever the service had a playlist, so the new list
				// reports the same state as the old one.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, held this activity's own instance, or held
			// a list that matches the new one. In each case the new list replaces it.
			audioService.setPlaylist(newPlaylist);
			// Player type 3 is set at every hand-over in this class, and the same value goes out
			// as the PLAYER_TYPE extra.
			audioService.playerType = 3;
		}
	}

	/**
	 * False until the service is bound, and whenever the service holds a different playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isSamePlaylist = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return isSamePlaylist;
	}

	private void setTitleText(String text)
	{
		// Kept so the text survives recreation through onSaveInstanceState under "StatusText".
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void applyThemeColor(int colorFromLuminosity)
	{
		// -1 means "take the toolbar theme's text color". Without a toolbar theme, primaryColor
		// keeps its previous value.
		if (colorFromLuminosity == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				android.content.res.TypedArray style = ThemeUtils.obtainStyle(this, theme);
				colorFromLuminosity = ThemeUtils.getTitleTextColor(style);
				primaryColor = colorFromLuminosity;
			}
		}
		else
			primaryColor = colorFromLuminosity;

		// The secondary color starts equal to the primary one, and the toolbar theme's tint
		// replaces it when a theme exists.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			android.content.res.TypedArray style = ThemeUtils.obtainStyle(this, theme);
			secondaryColor = ThemeUtils.getTintColor(style, primaryColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its color with primaryColor.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Moves this playlist's selection even when nothing can play. Playback starts only with a
	 * connected service and an adapter item at the position.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item is read from the adapter rather than the playlist, so a row the adapter cannot
		// resolve starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null))
		{
			// This playlist is handed over before the play intent, so TRACK_INDEX refers to rows
			// of this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes refreshPlaybackUi look it up again and reload the
			// now-playing text. That method only sets the title when this field is null.
			trackTitleView = null;
			// Started before binding, so the service keeps running after onStop unbinds. The bind
			// happens only when no connection exists, and onServiceConnected then refreshes the
			// UI.
			if (!serviceBound)
			{
				serviceBinding = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. For example, TYPE_ALARM gives the
	 * alarm_sound string.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are valid.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String soundTypeName = getString(resId);
		return soundTypeName;
	}

	//////////////////////////////////////////////////////////////////////
	// Override: ItemClickListener
	//////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		// A tap plays the row at once through playTrack, which also moves the playlist's current
		// index.
		playTrack(position);

		String eventName = getEventName();
		String eventParam = getActivityTitleForAnalytics();
	}

	//////////////////////////////////////////////////////////////////////
	// Override: ContextMenuListener
	//////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Entries carry the action in the group id and the row position in the item id, and
		// onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
		// alarm and 4 share.
		if (playlist == null)
			return;

		// For an invalid position, the menu gets no header and no entries.
		if (playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone is offered only on devices with a phone radio, matching the check in
			// setAsSound.
			if (ringtoneAllowed && hasCellularPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Override: Activity
	//////////////////////////////////////////////////////////////////////

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. The result code is
		// not consulted: canWriteSettings is checked again, and only then does the storage
		// permission step follow.
		if (requestCode == 50)
		{
			// The request is retried only while both pending values are still set. A cleared pair
			// means the request was dropped in the meantime.
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if ((pendingSoundType != -1) && (pendingItemIndex != -1))
					requestRingtonePermission(pendingSoundType, pendingItemIndex);
			}
			else
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}
		// Called for every request code, including 50, so the superclass still sees each result.
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop reach the service as start
	 * intents built from the service's own action strings.
	 */
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play always hands this activity's playlist to the service, replacing whatever it
				// held. It resumes at the playlist's current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
					// The intent carries the same player type that was set on the service just
					// above.
					intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventName = getEventName();
					String eventParam = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, it moves the track itself. Otherwise only
				// the local selection moves and the list is redrawn. isPlayingCurrentPlaylist also
				// guarantees audioService is non-null here.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, starting from the stored mode that
				// getPlaybackMode returns, and toasts the new state.
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu. -1 sends the item to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// onPrepareDialog(3) reads pendingTrackItem to choose the lookup, so the field has to
			// be set before showDialog.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						boolean isLive = audioItem.type.isLiveStream();
						if (isLive)
						{
							pendingTrackItem = audioItem;
							showDialog(3);
						}
						else
						{
							pendingTrackItem = audioItem;

							showDialog(3);
						}
					}
				}
				break;
			case 1:
				// The menu entry was added only when the flag was set, and the flag is checked
				// again here before any permission step starts.
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first. The storage permission step follows
					// in requestRingtonePermission, and when both are granted the sound is set at
					// once.
					boolean canWrite = canWriteSettings();
					if (canWrite)
						requestRingtonePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
						requestRingtonePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
						requestRingtonePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// For example, an item titled "Song" by "A" from 1999 gives the
							// listening_to text around "Song (A, 1999)".
							String statusText = buildTrackTitle(audioItem);
							// Falls back to the station chosen by shareSourceId when the text is
							// empty.
							if (statusText.length() == 0)
									statusText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));

							// A plain-text ACTION_SEND lets any app that accepts shared text
							// receive it. It is started directly, without a chooser.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded. Any other
					// item falls through to the common return true.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per call keeps this PendingIntent apart from
						// earlier ones for other rows. With flags 0, a matching earlier
						// PendingIntent would be reused with its old TRACK_INDEX extra.
						int requestCode = IdGenerator.next();

						Playlist pl = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
						if (pl != null)
							playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", pl.id);
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257857_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
						Intent playlistLoadIntent = Radio257857_PlaylistManager.createLoadIntent(this, "Radio257857_playlist.json");
						// Gets its own fresh request code for the same reason.
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
						// This is the autoplay intent handed to the cache service. It starts
						// AudioService on this position of this playlist, and carries the
						// PendingIntent that loads this screen's playlist file.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null)
						{
							// A connected cache service is called directly. Otherwise the same
							// request goes out as a start intent.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							else
							{
								Context context = getApplicationContext();
								Intent service = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								service.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
								service.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(service);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Returns early after the toast.
							return true;
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Queues the download without auto-play. The start-intent fallback asks
						// for the same thing by sending AUTOPLAY false.
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.uri);
						else
						{
							Context context = getApplicationContext();
							Intent service = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							service.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
							startService(service);
						}
						return true;
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service. Without it, the case falls through to
				// the common return true with nothing done.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				break;

			case 16:
				if ((audioService != null) && (playlist != null))
				{
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					// Pause, stop and reset act only on the row that is the current track of the
					// playlist the service holds.
					boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null))
				{
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;

			case 18:
				if (audioService != null)
				{
					// Records whether any progress was reset. Only then is the list redrawn and
					// true returned early.
					boolean nuked = false;
					if (playlist != null)
					{
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
						if (isPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// The track being played also drops its buffer. In both branches the
							// stored progress for the URI goes back to 0 and the list is redrawn.
							audioService.reset();
							if (audioCacheService != null)
								audioCacheService.setProgress(this.playlist.getUri(position), 0);
							nuked = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(this.playlist.getUri(position), 0);
							nuked = true;
						}
					}

					if (nuked)
					{
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;

			// Deletes the cached copy, either directly or through a DELETE start intent when the
			// cache service is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);
						else
						{
							Context context = getApplicationContext();
							Intent service = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, context, AudioCacheService.class);
							service.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
							startService(service);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);

		// Every handled case that breaks out of the switch ends here and reports the item as
		// consumed.
		String eventName = getEventName();
		String eventParam = getActivityTitleForAnalytics();
		return true;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio257857_activity_title);

		// The controls bar is a ViewStub filled with radio_controls. -1 (View.NO_ID) leaves the
		// inflated root with its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// From here on this view is assumed present: playTrack, onClick and the receivers use
		// playlistRecycler without a null check.
		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip remeasuring itself when the adapter's contents
		// change.
		playlistRecycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		// -1 means no station chosen yet, so the default one is used.
		if (shareSourceId == -1)
			shareSourceId = StationNames.getDefaultId(this);
		
		boolean needFreshPlaylist = false;
		// Restores what onSaveInstanceState wrote, so each key must match its writer exactly.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info lookup that was running at save time forces a fresh playlist load, with
			// max age 0 below.
			needFreshPlaylist = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			// These two flags bring the refresh item and its progress state back the way the
			// options menu last had them.
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreated activity does not replay an
		// auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			// An AutoPlayTrack index ≥ 0 is played once, when both the playlist and the service
			// are ready, and is then reset to -1.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);		
		}

		autoPlayPending = false;
		// A load or expand already under way will broadcast its result, so none is started here.
		// The expandable flag is recomputed only on a fresh start, because otherwise it was
		// restored above.
		if (Radio257857_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				playlistExpandable = refreshActionReady = Playlist.isExpandable(this, R.array.Radio257857_track_types, R.array.Radio257857_track_files);

			if (Radio257857_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		else
		{
			boolean isExpandable = Playlist.isExpandable(this, R.array.Radio257857_track_types, R.array.Radio257857_track_files);
			playlistExpandable = isExpandable;
			if (isExpandable)
			{
				refreshActionReady = true;
				// 0 when track info was showing or being fetched at save time. Otherwise 86400000
				// ms = 24 × 60 × 60 × 1000, one day.
				long maxAgeInMilliseconds = (showingTrackInfo || needFreshPlaylist) ? 0L : 86400000L;
				loadPlaylist(maxAgeInMilliseconds);
			}
			else
			{
				// Non-expandable playlists are built synchronously from resources, with no round
				// trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This folder must match the one startPlaylistExpand uses, because onPrepareDialog
				// builds asset paths from playlist.folder.
				expander.folder = "Radio257857/radio_playlist_974051_650123_257857";
				expander = expander.addTracks(this, R.array.Radio257857_track_files, R.array.Radio257857_track_titles, R.array.Radio257857_track_descriptions, R.array.Radio257857_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// Theme default until onToolbarSwatchReady supplies a color.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info sheet and 3 the "getting track info" progress. Each is
	 * created once and filled again in onPrepareDialog every time it is shown.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
	                showingTrackInfo = false;
				}
			};
			
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{

				public void onCancel(DialogInterface dialog)
				{
	                showingTrackInfo = false;
				}
			};
			
			// Only OK and cancel are wired. Both clear showingTrackInfo, so a later state save
			// records the sheet as closed.
			builder.setPositiveButton(android.R.string.ok, clickListener);
			builder.setOnCancelListener(cancelListener);
			
			dialog = builder.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(Radio257857.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, since the lookup reports no progress.
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// With no task yet, cancelling only dismisses the dialog, and pendingTrackItem
				// stays set.
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog abandons the lookup and clears the pending
					// item, so a later state save will not resume it.
					if (pendingTrackTask != null)
					{
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackItem = null;
						
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is visible, the item is asked to sit in the action bar when there is room,
		// and it gets the share icon.
		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (refreshActionReady)
		{
			// The refresh item is kept so progress can be shown on it later. A progress request
			// made before the menu existed is applied here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean ret = super.onCreateOptionsMenu(inflater, menu, false);

		return ret;
	}
	
	/**
	 * Loads the content ad again after the superclass's delayed load.
	 */
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(Radio257857.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the running lookup keeps its result from being delivered after the activity is
	 * gone.
	 */
	protected void onDestroy()
	{
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		pendingTrackItem = null;
		// Stopped so its blink runnable no longer runs for this activity.
		if (progressTicker != null)
		{
			progressTicker.stop();
		}
		audioService = null;
		super.onDestroy();
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			// This menu entry always shows the no_current_track toast.
			String text = getString(R.string.no_current_track);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();

			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Scroll position and player state are saved before the playlist is rebuilt.
			savePlaylistState();
			startPlaylistExpand();

			String eventName = getEventName();
			String eventParam = getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.share)
		{
			// Share text prefers what the service is playing, plus its URI when that should be
			// shared. Next comes this playlist's current item, and last the station name.
			String statusText = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				// The no_track placeholder counts as no title.
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					statusText = getString(R.string.listening_to, title);

				// Here the URI follows the title after a space, as in buildTrackTitle.
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri())
				{
					if (statusText.length() > 0)
						statusText += " ";
					String description = audioItem.uri;
					statusText += description;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				AudioItem track = playlist.getCurrentItem();
				statusText = buildTrackTitle(track);
			}

			if (statusText.length() == 0)
					statusText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(intent);

			handled = true;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat choices apply only once a playlist exists. Otherwise handled stays false and
			// the superclass gets the item.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// Shuffle choices leave handled false, so the superclass also sees them, and its
			// answer decides the return value.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		
		if (!handled)
		if (!super.onOptionsItemSelected(item))
			return false;
		
		return true;
	}

	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position, player state and current index on every pause.
		savePlaylistState();
		// Cleared on each pause. onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each section below shows its heading, divider and text only when its value is
			// non-empty, and hides all three otherwise.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to track_has_no_title, so the title row is never
					// hidden.
					String title = trackInfoTitle;
					if ((title == null) || (title.length() <= 0))
						title = getString(R.string.track_has_no_title);

					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
							scroll.post(new Runnable()
							{
								public void run()
								{
									// Posted so the restored offset is applied after the text has
									// been laid out.
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the lookup that fits the item: stream metadata for live streams, a
			// remote read for URLs, an asset read for bundled files. When nothing is pending, it
			// only removes this dialog.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// When hasNewHtml is false for the stream URI, no request is made and the
					// sheet shows the plain title only.
					if (hasNewHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoTask.ResultListener listener = new Radio257857StreamInfoListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTrackTask = task;
						String uri = item.uri;
						task.execute(new String[]
							{
								uri
							});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoCallback listener = new Radio257857TrackInfoCallback(this, item);
					// Non-asset items are read from their URI by a background task. Assets are
					// opened here on the UI thread, and the descriptor is handed to the task.
					if (!item.isAsset())
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTrackTask = task; 
						String uri = item.uri;
						task.execute(new String [] {uri});
					}
					else
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTrackTask = task;
						try
						{
							String filename = item.uri;
							// Asset names are relative to the playlist's audioFolder when it is
							// set. For example, folder "x" and name "a.mp3" open "x/a.mp3".
							String path = (playlist != null) ? playlist.folder : null;
							if ((path != null) && !"".equals(path))
								filename = path + "/" + filename;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor, for example when it is stored
							// compressed.
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]
								{
									fd
								});
						}
						catch (IOException e)
						{
							// A missing asset still shows the sheet, with only the playlist title
							// and description.
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (uiHandler != null)
								uiHandler.post(new Radio257857TrackInfoFallback(this, item));
						}
					}
				}
			}
			else if (uiHandler != null)
			{
				// Nothing is pending, for instance after a restore without a saved item, so the
				// progress dialog is closed and a toast says the track info is unavailable.
				uiHandler.post(new Radio257857TrackInfoErrorToast(this));
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean ret = super.onPrepareOptionsMenu(menu);
		
		return ret;
	}

	/**
	 * Before API 23 (M), WRITE_SETTINGS is granted at install, so no runtime check is needed.
	 */
	private boolean canWriteSettings()
	{
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.M)
		{
			boolean ret = Settings.System.canWrite(this);
			return ret;
		}

		return true;
	}

	/**
	 * Request codes 1 to 3 are the sound types passed to requestPermissions. The pending pair is
	 * cleared on every path, so a denial drops the request.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions [], int [] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// An empty grantResults, as when the request is interrupted, counts as a denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	protected void onRestart()
	{
		super.onRestart();

		// Only manager-driven playlists are refreshed. An EXPANDED status runs expansion again,
		// and SAVED reloads the file with the one-day max age.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			// Any other status starts nothing here.
			PlaylistStatus status = Radio257857_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				startPlaylistExpand();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}
	
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change. onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a lookup is pending. onCreate treats its presence as a reason to
		// reload the playlist.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		String lastBad7 = lastBadHtml;
		// The key "LastBad7Html" must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBad7);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is sampled only while the sheet is showing. Otherwise it is left out
		// and restores as 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The info strings are written even while the sheet is closed, so onCreate always gets the
		// last values.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", refreshActionReady);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
	
		// The two flags keep onStart from binding again while a bind is still in flight. playTrack
		// sets the same flag.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// This intent is only bound, not started, and BIND_AUTO_CREATE creates the service if
			// needed. It carries the START action and player type 3.
			Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the audio service; cacheConnection takes it from there.
		if (!audioCacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver field doubles as its registration flag: non-null means registered. onStop
		// unregisters the receiver and sets the field back to null.
		if (audioServiceReceiver == null)
		{
			String action = "com.braralio.radio.broadcast.STATE_CHANGED";

			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.braralio.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			String action = "com.braralio.radio.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(action);
			action = "com.braralio.radio.SetRingtoneService.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			String action = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(action);
			action = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "com.braralio.radio.Radio257857.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Picks up state that changed while stopped, when the service is already connected.
		refreshPlaybackUi();
	}

	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Skipped while the manager is already saving or expanding. An expansion started by
			// startPlaylistExpand saves to the same file.
			if (!Radio257857_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any pending progress request, so a restart does
		// not bring the spinner back by itself.
		hideRefreshProgress();
	}
	
	//////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////
	
	private boolean hasCellularPhone()
	{
		// True when the telephony service reports any phone type other than NONE.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			boolean hasCellularPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
			return hasCellularPhone;
		}

		// Without a TelephonyManager, the device is assumed to have a phone.
		return true;
	}

	/**
	 * If the menu is not built yet, the request is remembered in refreshProgressVisible and
	 * applied by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressVisible = false;
		}
		else
			refreshProgressVisible = true;
	}

	/**
	 * Collapses the refresh item's action view when the menu exists, and always clears the pending
	 * progress flag.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressVisible = false;
	}

	private void refreshPlaybackUi()
	{
		// Runs only while the service plays this playlist. A position of -1 shows "0:00", and
		// while playing, progressUpdater is scheduled to run after 1 s.
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			boolean loaded = audioService.hasTrack();
			if (loaded)
			{
				// The title is taken from the service only when the view has not been looked up
				// yet; playTrack and onStop force this by clearing it.
				if (trackTitleView == null)
				{
					statusText = audioService.getNowPlayingText();
					setTitleText(statusText);
				}

				int position = audioService.getPosition();
				String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setTimeText(text);

				if (audioService.isPlaying())
				{
					// The tick chain starts only when the time view exists, because
					// progressUpdater is posted through a view.
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void startPlaylistExpand()
	{
		// The new playlist is handed over through the manager's static setCurrentPlaylist before
		// the service starts. The result comes back as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING
		// has the file written as well.
		Intent intent = new Intent("com.braralio.radio.Radio257857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257857_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio257857/radio_playlist_974051_650123_257857";
		Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.AUTOMATIC;
		expander.source = playlistSource;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = repeatMode;
		String classNameForUniqueId = getClass().getName();
		expander.ownerClassName = classNameForUniqueId;
		// The built playlist goes into the manager's static slot. The EXPAND extras point at the
		// same resource arrays that onCreate uses.
		Playlist newPlaylist = expander.build();
		Radio257857_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257857_track_files);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257857_track_titles);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257857_track_descriptions);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257857_track_types);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257857_playlist.json");
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Shows the current playlist in the list, scrolls back to the saved row, and runs any pending
	 * auto-play once the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (playlistRecycler == null)
			return;
		if (playlistRecycler.getAdapter() == null)
		{
			// The adapter is created once. Later refreshes only swap its playlist.
			playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257857));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
	
		// getPreferences(0) is this activity's private preferences store, the same one
		// savePlaylistState writes.
		SharedPreferences sp = getPreferences(0);
		if (sp != null)
		{
			// Restores the first fully visible row stored by savePlaylistState.
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			boolean playNow = false;
			boolean isSamePlaylist = false;

			// Auto-play only happens when the service is stopped, or paused on another playlist.
			// For example, when the service is paused on this same playlist, the request is
			// dropped and the index reset to -1.
			if (autoPlayTrackIndex >= 0)
			{
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				playNow = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (playNow)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				autoPlayPending = false;

				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				playNow = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (playNow)
				{
					playTrack(0);
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this shared file, while the list position and player
		// state use this activity's own getPreferences store.
		SharedPreferences sp = getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
		return sp;
	}

	private Playlist.ShuffleMode getPlaybackMode()
	{
		// The stored PLAYLIST_MODE wins. Without it, the mode comes from this playlist, then from
		// the service, and otherwise defaults to SEQUENTIAL. valueOf throws if the stored text is
		// not a ShuffleMode name.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getPrefs();
		String savedMode = (sp != null) ? sp.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (-1), meaning no row is fully visible, is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences sp = getPreferences(0);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null)
					{
						AudioService.PlayerState playerState = playlist.playerState;
						// playerState must be non-null here, as name() is called on it.
						String playerStateAsString = playerState.name();
						editor.putString("playerState", playerStateAsString);
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}

					// commit writes synchronously on the calling thread, so onPause waits for the
					// write.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.braralio.radio.Radio257857.PlaylistManager.action.SAVE", null, this, Radio257857_PlaylistManager.class);
		intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257857_playlist.json");
		// The manager takes the playlist from a static slot, so it has to be set before the
		// service starts.
		Radio257857_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    //////////////////////////////////////////////////////////////////////
    // Events: ServiceConnection
    //////////////////////////////////////////////////////////////////////
    
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The null checks below allow for serviceRef yielding no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Set before the UI refresh, so a later onStart does not bind again.
			serviceBound = true;

			refreshPlaybackUi();

			// A paused track starts the time blinking right after binding.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				AudioService.PlayerState playerState = audioService.getState();
				if (playerState == AudioService.PlayerState.Paused)
				{
					if (progressTicker != null)
						progressTicker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist, and a matching one is adopted. Any other
				// playlist in the service is left as it is.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(currentPlaylist))
				{
					// When the contents match, the service's own instance is adopted, so index and
					// state changes made by either side are seen by both.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}

				// Pending auto-play is handled here too, because the playlist may have been ready
				// before the service was.
				if (autoPlayTrackIndex >= 0)
				{
					// playTrack hands this playlist to the service and starts the chosen row.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Called when the service connection is lost. Only serviceBound is cleared here.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

    //////////////////////////////////////////////////////////////////////
    // Events: ServiceConnection
    //////////////////////////////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Radio257857.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
	
			Radio257857.this.audioCacheService.changeCache("audio_cache.dat");
			Radio257857.this.audioCacheService.mergeAndDelete("Radio257857_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			playlistLoader = null;
		}

	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			// Each tick flips visibility. Paths that stop the ticker set the view VISIBLE so the
			// time is not left hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    //////////////////////////////////////////////////////////////////////
    // Events: BroadcastReceiver
    //////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every branch runs on the main thread, as LocalBroadcastManager delivers there.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// These broadcasts concern the service's playlist, so they are ignored unless it is
			// this screen's.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
			{
				action = intent.getStringExtra("com.braralio.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

				// STATE must be a PlayerState name; valueOf throws on null or unknown text.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(action);
				switch (playerState)
				{
				// Paused starts the blink. Playing, Preparing and Stopped stop it.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressTicker != null)
						progressTicker.start();
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if ((progressTicker != null) && (currentTimeView != null))
					{
						progressTicker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Preparing shows the new track's text at once, keeps the pause button up, and
				// resets the seek bar and time to zero.
				case Preparing:
					if (audioService != null)
						setTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if ((progressTicker != null) && (currentTimeView != null))
					{
						progressTicker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					// onStop may have dropped the seek bar, so it is looked up again before being
					// zeroed.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((progressTicker != null) && (currentTimeView != null))
					{
						progressTicker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped player clears the title, except when it already shows the no_track
					// placeholder.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTitleText("");
					break;
				default:
					break;
				}

				// Every state change redraws the list, so the row indicators follow the player.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar moves only once it has been looked up, while the time text is set
				// either way.
				if (seekBar != null)
				{
					int time = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					String text = TimeFormatter.format(time);
					setTimeText(text);
				}
				else 
				{
					int time = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(time);
					setTimeText(text);
				}
			}
			else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while stopped is blanked unless the
				// placeholder is shown.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					text = "";

				setTitleText(text);
			}
			else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.braralio.radio.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
				if (msg != null)
					setTitleText(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the manager's results. A loaded or expanded list replaces playlist, takes the
		 * stored shuffle mode with repeat OFF, and is synced to the service.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, because it compares the service's
				// playlist with the list being superseded. Only when the service holds nothing or
				// that old list is the service switched to the new one below.
				boolean playlistUnused = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				// The manager returns the list through its static slot, not in the broadcast
				// intent.
				Playlist newPlaylist = Radio257857_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Repeat is reset to OFF on every load, while shuffle comes from the stored
					// preference.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Saved right after loading.
					savePlaylist();

					if (playlistUnused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Paused)
						{
							if (progressTicker != null)
								progressTicker.start();
						}
					}
				}
			}
			else if ("com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading fails, the playlist is rebuilt from resources.
				startPlaylistExpand();
			}
			else if ("com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// As in the loaded case, this has to be evaluated against the old playlist, before
				// the assignment below.
				boolean playlistUnused = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio257857_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (playlistUnused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist was delivered.
				hideRefreshProgress();
			}
			else if ("com.braralio.radio.Radio257857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.braralio.radio.Radio257857.PlaylistManager.broadcast.ERROR".equals(action))
			{
				action = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
				if (action != null)
				{
					// STATUS must be a PlaylistStatus name. Only an expand error needs UI work:
					// the refresh progress is stopped.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(action);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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
	 * Reconciles the cache record of each playlist item with the files on disk and the service's
	 * playback. It returns whether anything changed, so onPostExecute redraws only then. Loops
	 * stop early once cancelled, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, as doInBackground reads it without a null check.
		 */
		Radio257857 activity;

		final protected Object doInBackground(Object [] params)
		{
			boolean modified = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				boolean storageAllowed = CacheSettings.isCacheEnabled();
				boolean playbackEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// Each row is checked against the cache record for its URI. A row with no
					// record only takes part in the current-track update below.
					for (int i = 0; !isCancelled() && (i < n); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							// A record marked downloaded is marked not downloaded when its file is
							// missing or storage is not allowed.
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A file counts as present only when caching is enabled, the
									// record names a file, and that path exists on disk.
									boolean exists = false;
									if (storageAllowed && (activity.audioCacheService != null))
									{
										String fileName = cacheItem.fileName;
										if ((fileName != null) && (fileName.length() > 0))
										{
											String path = activity.audioCacheService.getFilePath(fileName);
											if (new File(path).exists())
												exists = true;
										}
									}
									if (!exists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								else 
								{
									// Status DOWNLOADED without the flag: the flag is set if the
									// file exists, otherwise the status goes back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = false;
										if (storageAllowed && (activity.audioCacheService != null))
										{
											String fileName = cacheItem.fileName;
											if ((fileName != null) && (fileName.length() > 0))
											{
												String path = activity.audioCacheService.getFilePath(fileName);
												if (new File(path).exists())
													exists = true;
											}
										}

										if (exists)
											activity.audioCacheService.setDownloaded(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										modified = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are queued again only when cached playback is
								// enabled and the item is cacheable and not live.
								if (playbackEnabled && (status == CacheItem.CacheState.QUEUED))
								{
									boolean downloadable = false;
									if (item != null)
										if (item.isCacheable())
											if (!item.type.isLiveStream())
												downloadable = true;

									if (downloadable)
										activity.audioCacheService.queueDownload(uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark left on a track that is not the
									// current one becomes STOPPED.
									if (!isCurrentPlaylist || !isCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							if (isCurrentPlaylist)
							{
								if (isCurrent)
								{
									// The current track's record mirrors the service: STREAMING or
									// PLAYING while playing, PAUSED while paused. In any other
									// state the record is left as it is.
									CacheItem.CacheState status = CacheItem.CacheState.NONE;
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
											status = CacheItem.CacheState.STREAMING;
										else
											status = CacheItem.CacheState.PLAYING;
									}
									else if (activity.audioService.isPaused())
										status = CacheItem.CacheState.PAUSED;
									else
										continue;
									activity.audioCacheService.setStatus(uri, status);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the disk checks run.
					int n = activity.playlist.size();
					for (int i = 0; !isCancelled() && (i < n); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									boolean exists = false;
									if (storageAllowed && (activity.audioCacheService != null))
									{
										String fileName = cacheItem.fileName;
										if ((fileName != null) && (fileName.length() > 0))
										{
											String path = activity.audioCacheService.getFilePath(fileName);
											if (new File(path).exists())
												exists = true;
										}
									}
									if (!exists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								else 
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = false;
										if (storageAllowed && (activity.audioCacheService != null))
										{
											String fileName = cacheItem.fileName;
											if ((fileName != null) && (fileName.length() > 0))
											{
												String path = activity.audioCacheService.getFilePath(fileName);
												if (new File(path).exists())
													exists = true;
											}
										}

										if (exists)
											activity.audioCacheService.setDownloaded(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed so onPostExecute can read it back through the untyped AsyncTask signature.
			Boolean result = new Boolean(modified);
			return result;
		}

		protected final void onCancelled()
		{
		}

		final protected void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled())
			{
				if (modified && (activity.playlistRecycler != null))
				{
					RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms while the service is playing and stops once it is not.
		// A position of -1 shows "0:00".
		public void run()
		{
			// Does nothing once the service is gone, which ends the chain.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String text = TimeFormatter.format(currentPosition);
						setTimeText(text);
					}	
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						String text = TimeFormatter.format(currentPosition);
						setTimeText(text);
					}
					else
						setTimeText("0:00");

					// Without a seek bar, the next tick is posted through the time view.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
