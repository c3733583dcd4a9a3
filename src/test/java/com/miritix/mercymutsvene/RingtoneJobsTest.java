/*
 * Sets album rows as the ringtone, notification sound or alarm sound through their context menus,
 * and checks the results that follow. Before each test, a local HTTP server serves the remote
 * track and a three-row playlist (asset, remote file, live stream) is saved where Audio546752
 * loads it. SetRingtoneService broadcasts land in outcomes. Each test opens the album, picks a
 * menu entry with choose, and checks the system default URI, the MediaStore row and the copied
 * bytes. It also covers the write-settings and storage permission prompts and the refusal toasts.
 */
package com.miritix.mercymutsvene;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a row of an album screen as ringtone, notification sound or alarm sound through its
 * context menu, as a user does. The album's saved list holds an asset, a remote file served by
 * this test and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {

    private static final String OUT = "com.example.musicplayer.SetRingtoneService.";
    /**
     * Group ids of the context menu entries. entry finds an entry by group id alone.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * The bytes the server sends for remote.ogg, which the downloaded alarm file must match
     * exactly.
     */
    private static final byte[] REMOTE = "remote audio".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions with the OUT prefix removed, such as "RINGTONE_SET" or "ERROR", in arrival
     * order.
     */
    private final List<String> outcomes = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts with storage mounted and write permission granted, and individual tests
        // take these away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.ogg", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REMOTE);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist saved = new Playlist.PlaylistExpander(Audio546752.class.getName(),
                "Audio546752/playlist_988966_861315_546752").addTracks(
                new String[] {"track1.ogg", base + "remote.ogg", base + "live"},
                new String[] {"Asset", "Remote", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "file", "stream"}).build();
        // Saved under the name the album loads, so its rows are Asset, Remote and Live in that
        // order. Tests pick row 2 as the live stream.
        new Playlist.PlaylistLoader(saved).save(app, "Audio546752_playlist.json");
        IntentFilter filter = new IntentFilter(OUT + "RINGTONE_SET");
        filter.addAction(OUT + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction().substring(OUT.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Audio546752 openAlbum() {
        Host.bind(AudioService.class, Host.PLAYBACK_BIND_ACTION);
        Host.bind(AudioCacheService.class, null);
        Audio546752 album = Robolectric.buildActivity(Audio546752.class).setup().get();
        Host.runStartedServices();
        View root = album.getWindow().getDecorView();
        // The screen is laid out at 480 by 800 so the rows get view holders for their context
        // menus.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return album;
    }

    /** The row's context menu entry of this group, or null when the menu lacks it. */
    private static MenuItem entry(Audio546752 album, int row, int group) {
        RecyclerView list = (RecyclerView) album.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(album);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Audio546752 album, int row, int group) {
        // Passes the entry to the activity as a long-press selection would, then runs the services
        // it started.
        album.onContextItemSelected(entry(album, row, group));
        Host.runStartedServices();
    }

    /** What the system write-settings screen switches. */
    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package. MODE_ERRORED counts as
        // not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog, then idles so the work it posts runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Answers the screen's storage permission request as the system's dialog does. */
    private static void answerStorageRequest(Audio546752 album, int result) {
        // Robolectric shows the permission request as an activity started for a result. The
        // request must name only the storage permission. A grant is applied before the result
        // arrives so the screen's later check sees it.
        Intent asked = shadowOf(album).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, names);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(album).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        Host.runStartedServices();
    }

    /** The audio lies in the type's public folder, MediaStore holds it as that type, and it is the default. */
    private void assertSetAs(int type, String folder, byte[] audio, String flag) throws Exception {
        // The last broadcast must be a success. The URI comes from the system's default for the
        // type.
        assertEquals("RINGTONE_SET", outcomes.get(outcomes.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC};
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH ends with a slash, so a ringtone lies under "Ringtones/".
            assertEquals(folder + "/", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(folder, file.getParentFile().getName());
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            // Only the flag column for the requested type is 1, and all the others, IS_MUSIC
            // included, must be 0.
            for (String column : flags) {
                assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndex(column)));
            }
        }
    }

    private byte[] asset(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(path)) {
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        Audio546752 album = openAlbum();
        choose(album, 0, RINGTONE);
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                asset("Audio546752/track1.ogg"), MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void setsNotificationAndAlarmSoundsFromAnAssetAndADownload() throws Exception {
        Audio546752 album = openAlbum();
        choose(album, 0, NOTIFICATION);
        assertSetAs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                asset("Audio546752/track1.ogg"), MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(album, 1, ALARM);
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, REMOTE,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void asksForWriteSettingsThenStorageAndADenialSetsNothing() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Audio546752 album = openAlbum();
        // With write settings blocked, the first choice shows a dialog. Confirming it opens
        // ACTION_MANAGE_WRITE_SETTINGS for this package.
        choose(album, 0, RINGTONE);
        confirm();
        Intent settings = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op allowed moves on to the storage request. Denying it
        // leaves no broadcast and no default ringtone.
        shadowOf(album).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorageRequest(album, PackageManager.PERMISSION_DENIED);
        assertTrue(outcomes.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Asked again after a denial, the rationale comes first; granting then sets the ringtone.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(album, 0, RINGTONE);
        confirm();
        answerStorageRequest(album, PackageManager.PERMISSION_GRANTED);
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                asset("Audio546752/track1.ogg"), MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void refusesLiveStreamsUnmountedStorageAndRingtonesWithoutTelephony() {
        Audio546752 album = openAlbum();
        // The live stream row is refused with a toast, and so is any choice while storage is
        // unmounted. Neither reaches the service.
        choose(album, 2, RINGTONE);
        assertEquals(album.getString(R.string.unable_to_set_live_stream, album.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(album, 0, NOTIFICATION);
        assertEquals(album.getString(R.string.unable_to_set_no_external_storage,
                album.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(outcomes.isEmpty());

        assertNotNull(entry(album, 0, RINGTONE));
        // Without a phone type, the ringtone entry disappears from the menu, while the
        // notification and alarm entries stay.
        shadowOf((TelephonyManager) album.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(album, 0, RINGTONE));
        assertNotNull(entry(album, 0, NOTIFICATION));
        assertNotNull(entry(album, 0, ALARM));
    }
}
