/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, the asset
 * folder and the type from extras, checks that external storage is mounted, and copies the audio
 * into the public folder for that type. It then registers the copy in MediaStore, flagged for that
 * type, and makes the new row the default sound of that type. Every failure, from a missing item
 * to a rejected insert, arrives as an IOException or RuntimeException and becomes a local ERROR
 * broadcast with its message; success sends RINGTONE_SET with the copy's absolute path.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it from
 * the audio cache, the app's assets or a download into the matching public folder, adds it to
 * MediaStore and makes it the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extras read below: AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are appended to
     * it.
     */
    private static final String EXTRA = "com.braralio.radio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        String folder = intent.getStringExtra(EXTRA + "AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE. Any type other than alarm or
        // notification gets the ringtone label and folder.
        int type = intent.getIntExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The label is worked out before the try so that the no-storage message can name it.
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            if (item == null) throw new IOException(getString(R.string.error_could_not_get_selected_item));
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName));
            }
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is ignored. A folder that can't be made surfaces later as an
            // IOException when the copy opens its output file.
            directory.mkdirs();
            // The name is guessed from the item's URI with audio/mpeg as the MIME hint. Items
            // whose URIs give the same name therefore land on the same path.
            File file = new File(directory, URLUtil.guessFileName(item.uri, null, "audio/mpeg"));
            copy(item, folder, file);

            ContentValues values = new ContentValues();
            // MediaStore finds the copy by this absolute path. The MIME type is always audio/mpeg,
            // whatever the source was.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Each flag is true only when the type equals its constant, so types 1, 2 and 4 each
            // set exactly one flag.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the provider did not accept the row. It is reported with the copy's
            // path.
            if (uri == null) throw new IOException(getString(R.string.error_invalid_track_path, file.getPath()));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent set = new Intent("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            set.putExtra("com.braralio.radio.extra.TO_PATH", file.getAbsolutePath());
            broadcast(set);
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent("com.braralio.radio.SetRingtoneService.ERROR");
            error.putExtra("com.braralio.radio.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(error);
        }
    }

    /** From the cached copy if there is one, else from the assets (a relative path) or the network. */
    private void copy(AudioItem item, String folder, File to) throws IOException {
        // A cached copy is used only if the map exists, knows the URI and its file is still on
        // disk. For example, a non-network URI "a.mp3" with folder "tracks" opens the asset
        // "tracks/a.mp3", and with no folder opens "a.mp3".
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            try (InputStream in = new FileInputStream(cacheMap.getPath(item.uri))) {
                write(in, to);
            }
        } else if (!URLUtil.isNetworkUrl(item.uri)) {
            try (InputStream in = getAssets().open(folder == null ? item.uri : folder + "/" + item.uri)) {
                write(in, to);
            }
        } else {
            HttpURLConnection connection = HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000);
            // The callback asks for a 64 KiB buffer, ignores the total size and always answers
            // false to onProgress.
            HttpDownloader.downloadToFile(connection, to, new HttpDownloader.ProgressCallback() {
                @Override
                public int getBufferSize() {
                    return 64 * 1024;
                }

                @Override
                public boolean onProgress(long bytes) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
        }
    }

    private static void write(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            // Copies in 64 KiB chunks until read returns -1. The output is closed here and the
            // input by the caller's try block.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT. Sent through LocalBroadcastManager, the intent reaches only receivers
        // in this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
