/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand catches the cancel action on
 * the calling thread and marks the active loader or expander; onHandleIntent checks those marks
 * after its blocking work. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so readStatus and the isLoading, isExpanding and isSaving helpers
 * work without a service instance. The loaded or expanded playlist is kept in a static field that
 * expand and save read, so a load or setCurrentPlaylist has to come before them.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257843_PlaylistManager extends IntentService
{
    private static final String INTENT_ACTION_PREFIX;

    private static final String INTENT_ACTION_BROADCAST_PREFIX;
    public static final String INTENT_ACTION_BROADCAST_ERROR;
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED;
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED;
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED;

    static final String INTENT_ACTION_LOAD_PLAYLIST;
    static final String INTENT_ACTION_EXPAND_PLAYLIST;
    static final String INTENT_ACTION_SAVE_PLAYLIST;
    static final String INTENT_ACTION_CANCEL_PROCESSING;
    public static final String PREFERENCES_NAME;
    public static final String PREF_PLAYLIST_STATUS;
    public static final String INTENT_EXTRA_FILENAME;
    private static final String INTENT_EXTRA_PLAYLIST_ID;
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS;
    static final String INTENT_EXTRA_FILES_RES_ID;
    static final String INTENT_EXTRA_TITLES_RES_ID;
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID;
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID;
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING;
    public static final String INTENT_EXTRA_STATUS;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. It is set by a successful load or expand and read by the expand and save
     * actions.
     */
    static private Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by the cancel action in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this service instance. Every later load or expand handled by the same
     * instance then reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to saveStatus. broadcastError and the not-loaded broadcast read
     * it, so the status must be saved before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand, on the main thread, marks it cancelled while the worker
     * thread uses it. savePlaylist replaces it with a saving loader, so it refers to whichever
     * load or save ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;

    static
    {
        INTENT_ACTION_PREFIX = "com.braralio.radio.Radio257843.PlaylistManager.action.";
        INTENT_ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "LOAD";
        INTENT_ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "EXPAND";
        INTENT_ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "SAVE";
        INTENT_ACTION_CANCEL_PROCESSING = INTENT_ACTION_PREFIX + "CANCEL";

        INTENT_ACTION_BROADCAST_PREFIX = "com.braralio.radio.Radio257843.PlaylistManager.broadcast.";
        INTENT_ACTION_BROADCAST_ERROR = INTENT_ACTION_BROADCAST_PREFIX + "ERROR";
        INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
        INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
        INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

        // Extra keys use a shorter prefix than the actions, one without the Radio257843 segment.
        // Senders and receivers must use these constants, not the action prefix.
        INTENT_EXTRA_FILENAME = "com.braralio.radio.PlaylistManager" + ".extra.FILENAME";
        INTENT_EXTRA_PLAYLIST_ID = "com.braralio.radio.PlaylistManager" + ".extra.PLAYLIST_ID";
        INTENT_EXTRA_MAX_AGE_MILLISECS = "com.braralio.radio.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
        INTENT_EXTRA_FILES_RES_ID = "com.braralio.radio.PlaylistManager" + ".extra.FILES_RES_ID";
        INTENT_EXTRA_TITLES_RES_ID = "com.braralio.radio.PlaylistManager" + ".extra.TITLES_RES_ID";
        INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.braralio.radio.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
        INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.braralio.radio.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
        INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.braralio.radio.PlaylistManager"
            + ".extra.SAVE_AFTER_EXPANDING";
        INTENT_EXTRA_STATUS = "com.braralio.radio.PlaylistManager" + ".extra.STATUS";

        String appName = "Radio257843";
        // The preferences file name includes appName, unlike the extra keys. readStatus and
        // saveStatus both use it with the key PREF_PLAYLIST_STATUS.
        PREFERENCES_NAME = "com.braralio.radio." + appName + "" + ".PlaylistManager";
        PREF_PLAYLIST_STATUS = "" + "STATUS";
    }

    /**
     * Builds a load request with a max age of 0. loadPlaylist treats 0 as no age limit, because
     * tooOld also requires cacheMaxAge > 0. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
            new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context,
                Radio257843_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the part that INTENT_ACTION_PREFIX and INTENT_ACTION_BROADCAST_PREFIX share, so a
     * caller can match request and broadcast actions alike.
     */
    public static String getActionPrefix()
    {
        return "com.braralio.radio.Radio257843.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that expand and save will use, replacing whatever a
     * load or expand stored.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the status that saveStatus last committed, or UNKNOWN when nothing is stored. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio257843_PlaylistManager.PREFERENCES_NAME,
            MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio257843_PlaylistManager.PREF_PLAYLIST_STATUS))
        {
            String statusName =
                prefs.getString(Radio257843_PlaylistManager.PREF_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving. An expand request can end
     * in savePlaylist when its save flag is set.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio257843_PlaylistManager()
    {
        super("Radio257843_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still blocked in a load or expand. The cancel intent is still passed to
     * super and queued, and onHandleIntent does nothing with it. stopSelf asks the service to
     * stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        if (intent != null && Radio257843_PlaylistManager.INTENT_ACTION_CANCEL_PROCESSING
            .equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                // The loader field is volatile, so the worker thread sees this state change.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is cancelled unless the status is SAVING. In that case the
        // loader is the one savePlaylist created, and it is left untouched. The expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @param intent Должен содержать действие {@value #INTENT_ACTION_LOAD_PLAYLIST} или
     *            {@value #INTENT_ACTION_EXPAND_PLAYLIST} или
     *            {@value #INTENT_ACTION_SAVE_PLAYLIST} или
     *            {@value #INTENT_ACTION_CANCEL_PROCESSING}.
     *            <ul>
     *            <li><b>Для {@value #INTENT_ACTION_LOAD_PLAYLIST}:</b>
     *            <ul>
     *            <li>{@value #INTENT_EXTRA_FILENAME} - имя файла с плейлистом
     *            <li>{@value #INTENT_EXTRA_MAX_AGE_MILLISECS} - если значение больше нуля и
     *            прочитанный кэш старее его, плейлист считается устаревшим
     *            </ul>
     *            <li><b>Для {@value #INTENT_ACTION_EXPAND_PLAYLIST}:</b>
     *            <ul>
     *            <li>{@value #INTENT_EXTRA_FILES_RES_ID} - идентификатор ресурса - строкового
     *            массива с именами файлов
     *            <li>{@value #INTENT_EXTRA_TITLES_RES_ID} - идентификатор ресурса - строкового
     *            массива соответствующих заголовков
     *            <li>{@value #INTENT_EXTRA_DESCRIPTIONS_RES_ID} - идентификатор ресурса - строкового
     *            массива соответствующих описаний
     *            <li>{@value #INTENT_EXTRA_TRACK_TYPES_RES_ID} - идентификатор ресурса - строкового
     *            массива соответствующих типов
     *            <li>{@value #INTENT_EXTRA_SAVE_AFTER_EXPANDING} - если true, то после
     *            расширения плейлист сохраняется в файл, имя которого задается значением
     *            {@value #INTENT_EXTRA_FILENAME}
     *            </ul>
     *            <li><b>Для {@value #INTENT_ACTION_SAVE_PLAYLIST}:</b>
     *            <ul>
     *            <li>{@value #INTENT_EXTRA_FILENAME} - имя файла, в который сохраняется текущий
     *            плейлист
     *            </ul>
     *            </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored, and no status is written for it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (Radio257843_PlaylistManager.INTENT_ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is written first, so isLoading reports true during the blocking load.
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                // Грузится
                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast. That broadcast carries the filename only when it is non-null, so ""
                // is sent but null is not.
                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAge);
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three cancel marks wins over the result, even over a playlist that loaded
                // fully. The marks are the service flag, the loader state, and an expander left
                // over from an earlier expand request.
                if ( !this.cancelled
                        && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled()))
                {

                    if (playlist != null)
                    {

                        if (playlist != null)
                        {
                            // Интент широковещания
                            Intent broadcastIntent =
                                new Intent(Radio257843_PlaylistManager.INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Сохраняем загруженный плейлист
                            Radio257843_PlaylistManager.currentPlaylist = playlist;

                            // Receivers get only the file name and the playlist id; the playlist
                            // itself is reached through getCurrentPlaylist.
                            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename); // файл
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id); // ИД
                            this.broadcastManager.sendBroadcast(broadcastIntent); // широковещание
                        }
                    }
                    else
                    {
                        // loadPlaylist leaves the reason in status: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled. The
                        // receiver gets it as the status extra.
                        Intent broadcastIntent =
                            new Intent(
                                Radio257843_PlaylistManager.INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Статус приёмнику
                        broadcastIntent.putExtra(Radio257843_PlaylistManager.INTENT_EXTRA_STATUS,
                            this.status.name());
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename); // файл
                        this.broadcastManager.sendBroadcast(broadcastIntent); // широковещание
                    }
                }
                else
                {
                    // Reached on cancel even when loadPlaylist returned a playlist. The status
                    // becomes CANCELLED_LOADING before broadcastError reads it.
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Radio257843_PlaylistManager.INTENT_ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // EXPANDING makes both isLoading and isSaving report true until a final status is
                // written.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio257843_PlaylistManager.currentPlaylist;
                if (playlist == null)
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts sent later about this playlist.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // Each resource id defaults to 0 when its extra is missing.
                int filesResId =
                    intent.getIntExtra(Radio257843_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(Radio257843_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(
                        Radio257843_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(
                        Radio257843_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A null filename passes this test, so with the flag set savePlaylist is still
                // called and ends in ERROR_SAVING. Only an empty string turns saving off.
                boolean saveAfterExpanding =
                    !"".equals(filename)
                            && intent.getBooleanExtra(
                                Radio257843_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                // Расширение плейлиста
                if (this.cancelled)
                {
                    // A cancel that arrived before this point stops the request before any
                    // expander is created.
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Отмена
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = this.getResources();
                    if (res != null)
                    {

                        // Storing the expander in the field lets onStartCommand reach it, so a
                        // cancel during the expand can stop it.
                        this.expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Настройки исходного плейлиста переносятся в новый:
                            this.expander.trackSources = playlist.trackSources;
                            this.expander.trackNames = playlist.trackNames;
                            this.expander.trackDescriptions = playlist.trackDescriptions;
                            this.expander.trackTypes = playlist.trackTypes;
                            expandedPlaylist =
                                this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion throws away the built
                // playlist, and currentPlaylist stays the unexpanded one.
                if (this.expander != null && this.expander.isCancelled())
                {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // EXPANDED is written before the broadcast and before any save. A save then
                    // moves the status on to SAVING, and then to SAVED or ERROR_SAVING.
                    saveStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the source playlist, not the expanded one, and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist); // исходный плейлист

                    if (expandedPlaylist != null)
                    {
                        // Интент широковещания
                        Intent broadcastIntent =
                            new Intent(
                                Radio257843_PlaylistManager.INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here on, expand and save requests use the expanded playlist.
                        Radio257843_PlaylistManager.currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id); // ИД
                        this.broadcastManager.sendBroadcast(broadcastIntent); // широковещание
                    }

                    // Сохранение
                    if (saveAfterExpanding)
                    {
                        this.savePlaylist(expandedPlaylist, filename);
                    }

                }
                else
                {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } // if expand
            else if (Radio257843_PlaylistManager.INTENT_ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist writes SAVING again, or ERROR_SAVING when the current playlist or
                // the filename is missing.
                saveStatus(PlaylistStatus.SAVING);

                Playlist playlist = Radio257843_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } // if save
            else if (Radio257843_PlaylistManager.INTENT_ACTION_CANCEL_PROCESSING.equals(action))
            {
                // Отмена обрабатывается в onStartCommand
            }
        } // if (intent != null)
    }

    /**
     * Updates the field before writing to preferences. commit writes synchronously on this worker
     * thread, so readStatus sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale or throws. Status then says which,
     * except that a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long cacheMaxAge)
    {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // now is taken before the load, so time spent loading does not add to the age.
                // Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms before now
                // gives age > max, so the result is STALE. A timestamp in the future gives age < 0
                // and is stale too.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.hasFailed())
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancel leaves the status at LOADING, and onHandleIntent then turns it into
                // CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
                {
                    return null;
                }

                long ts = this.playlistLoader.timestamp;
                long age = now - ts;
                // With cacheMaxAge at 0 or below, the age is never checked.
                boolean tooOld = (age < 0 || age > cacheMaxAge) && cacheMaxAge > 0;

                if (tooOld)
                {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = this.playlistLoader.getPlaylist(this);

                saveStatus(PlaylistStatus.FRESH);

                // AudioService is notified before the cancel check in onHandleIntent, so it can
                // hear of a load that is then reported as cancelled.
                AudioService.onPlaylistLoaded(result);

            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {

        // A missing playlist or filename fails before any loader is created, so playlistLoader
        // keeps its previous value.
        if (playlist == null || filename == null || "".equals(filename))
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);
        // Once playlistLoader is replaced, a cancel marks this saving loader, and onDestroy skips
        // it while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        {
            try
            {
                this.playlistLoader.save(this, filename);
                // SAVED is written before the broadcast, so receivers that call readStatus already
                // see it.
                saveStatus(PlaylistStatus.SAVED);

                // Интент широковещания
                Intent broadcastIntent = new Intent(Radio257843_PlaylistManager.INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename); // файл
                this.broadcastManager.sendBroadcast(broadcastIntent); // широковещание

            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status comes from the field, so callers run saveStatus first. The file and the playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String file, String playlistId)
    {
        Intent broadcastIntent = new Intent(INTENT_ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name()); // статус (error/canceled)
        if (file != null)
        {
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, file); // файл задачи
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent); // широковещание
    }

}
