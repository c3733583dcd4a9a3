/*
 * onHandleIntent reads the item, folder and type extras and hands them to setSound. setSound picks
 * the target folder, opens the source through openAudio, replaces any earlier MediaStore row at
 * the same place, copies the bytes and sets the new uri as the default. Every failure, whether
 * thrown or a null insert, ends as the ERROR broadcast.
 */
package com.miritix.mercymutsvene;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound, one intent at a time
 * on the IntentService worker thread. The track's audio is copied to the public Ringtones,
 * Notifications or Alarms folder, added to MediaStore as that type and made the default. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR. The album screens have already obtained
 * the write-settings and storage permissions.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.example.musicplayer.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.example.musicplayer.SetRingtoneService.AUDIO_FOLDER");
        // An intent without a type extra sets the phone ringtone.
        int type = intent.getIntExtra("com.example.musicplayer.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Stays false for a missing item or a live stream, so both of those end in the error
        // broadcast.
        boolean set = false;
        // A live stream has no file to copy.
        if (item != null && !item.kind.isLive()) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                set = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "com.example.musicplayer.SetRingtoneService.RINGTONE_SET"
                : "com.example.musicplayer.SetRingtoneService.ERROR"));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including the ringtone default, goes to the
        // Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // The copy is named after the url's last path segment, e.g. "sounds/bell.mp3" gives
        // "bell.mp3", so the same track always maps to the same name, which the delete below
        // relies on.
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three standard types exactly one of these flags is true; any other type marks
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String where;
        String[] whereArgs;
        File file = null;
        // From Android 10 the row is keyed by relative path and display name, and the output
        // stream comes from the resolver; before that, the file is written directly at the DATA
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore makes the file in the public folder and opens it for writing.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            whereArgs = new String[] { directory + "/", name };
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            where = MediaStore.MediaColumns.DATA + "=?";
            whereArgs = new String[] { file.getAbsolutePath() };
        }

        // The source is opened before MediaStore is touched, so a missing asset or a failed
        // download fails without deleting or inserting any row.
        InputStream in = openAudio(item, folder);
        try {
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A row left from an earlier copy is replaced. One this app may not delete stays, and
            // the new copy gets a name of its own.
            try {
                resolver.delete(table, where, whereArgs);
            } catch (SecurityException e) {
                // Left as it is.
            }
            // insert returns null when the provider gives no row; the method then reports failure
            // without writing anything.
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                return false;
            }
            // Before Android 10, file was set above and the bytes go straight to that path;
            // otherwise the resolver opens the file MediaStore made for uri.
            OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // Reached only after the copy completed and its stream was closed, so the default is
            // set only for a fully written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // The source stream is closed on every way out, including a null insert and a failed
            // copy.
            in.close();
        }
    }

    /**
     * An asset is read from assets/<folder>/<url>, or assets/<url> for a null or empty folder. A
     * remote track is read from its cached file when the cache holds one, else downloaded.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        }
        // Looks the cache up by its file name. A null cache, a url the cache doesn't know, or a
        // cached file that no longer exists all fall through to a fresh download.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache != null && cache.isInCache(item.url)) {
            File cached = new File(cache.getPath(item.url));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.url).openStream();
    }
}
