/*
 * Tests AudioCacheService's download, skip, delete, save, load and merge jobs, and the album
 * screen's cache sync, against a JDK HttpServer on a free port of 127.0.0.1. Setup makes AsyncTask
 * work run at once, serves an audio body and an HTML page, clears the static cache registrations,
 * and records each cache broadcast by its last name part. It then points the service at the
 * default cache file, as a screen does. Requests go as intents through startService and
 * Host.runStartedServices, the way screens send them when not bound. Tests check files on disk,
 * item states, broadcasts and the server's hit count.
 */
package com.miritix.mercymutsvene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache jobs, through AudioCacheService as the album screens drive it, against a media
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Prefix of the action and extra names the cache service uses here.
     */
    private static final String P = "com.example.player.";
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is stored
            // as "DOWNLOADED".
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    /**
     * Volatile because the server's handler threads write these while the test thread reads them.
     */
    private volatile int hits;
    private volatile String accept;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, for code that checks the storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background tasks (file deletes, the screens' cache sync) run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 uses
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 zero bytes typed as audio, the size the download test checks.
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", new byte[20000]));
        // The path ends in .mp3 but the content type is HTML, so only the type can tell the
        // service to refuse it.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        server.start();
        // a new process: nothing registered yet
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio546752_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Every category on an intent must appear in the filter for it to match, so the filter
        // needs the default category the broadcasts carry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        // The same instance the screens bind to through Host, so direct calls and started intents
        // change one map.
        cache = Host.service(AudioCacheService.class);
        // what an album screen does when the cache service connects
        cache.switchToFile("audio_cache.dat");
        Host.runStartedServices();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Host created this instance outside any controller, so its teardown is called here
        // directly.
        cache.onDestroy();
        server.stop(0);
    }

    private void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Counts requests so a test can prove that no fetch happened.
        hits++;
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sending the exact length sets Content-Length before the body is written.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service with an intent as the screens do when it isn't bound, and runs what follows. */
    private void request(String action, String url, PendingIntent autoplay) {
        // An explicit intent to the service class with the prefixed action, as a screen builds it.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        // Autoplay needs both the flag and the PendingIntent the service fires when the file is
        // ready.
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
        Host.runStartedServices();
    }

    @Test
    public void downloadLandsInTheCacheAndIsSaved() throws Exception {
        String url = url("/song.mp3");
        // After the download the service must send this broadcast, which is checked as the first
        // broadcast intent below.
        request("DOWNLOAD", url, PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0));

        // The cached file must lie in the map's folder and hold all 20000 bytes, and the request
        // must have asked for audio.
        File file = new File(cache.getItemPath(url));
        assertEquals(new File(cache.cacheMap.getFolder()), file.getParentFile());
        assertEquals(20000, file.length());
        assertEquals("audio/*", accept);
        assertTrue(cache.isItemInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(events.contains("DOWNLOADED"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(events.contains("SAVED"));
        // Reading the saved file back from disk proves the SAVED event wrote it.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isInCache(url));
    }

    @Test
    public void htmlIsRefusedAndACancelledDownloadIsNotFetched() {
        String page = url("/page.mp3");
        // The HTML reply must end in ERROR, with no cache entry and no file left behind.
        request("DOWNLOAD", page, null);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(cache.isItemInCache(page));
        assertFalse(new File(cache.getItemPath(page)).exists());

        String song = url("/song.mp3");
        // Both calls start FileDownloader; the test takes their intents itself, in order, instead
        // of letting Host run them.
        cache.queueDownload(song);
        cache.cancelDownload(song);
        ShadowApplication shadowApp = shadowOf(app);
        Intent download = shadowApp.getNextStartedService();
        Intent cancel = shadowApp.getNextStartedService();
        // one downloader gets both: the cancel arrives while the download waits in its queue
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand takes the cancel first, then onHandleIntent gets the download, and the
        // unchanged hit count shows no request went out.
        downloader.onStartCommand(cancel, 0, 1);
        int served = hits;
        downloader.onHandleIntent(download);
        // Runs results posted to the main thread before the state is checked.
        Host.idle();
        assertEquals(served, hits);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(song).state);
        assertFalse(cache.isItemInCache(song));
    }

    @Test
    public void cachedUrlIsNotDownloadedAgain() {
        String url = url("/song.mp3");
        request("DOWNLOAD", url, null);
        // Clears the first run's events so only the second request's events are checked.
        events.clear();
        int served = hits;

        request("DOWNLOAD", url, null);
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(served, hits);
        // The second request finds the file, so the item is READY instead of DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        // no download runs, so no "Downloading" notification is left up
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/song.mp3");
        request("DOWNLOAD", url, null);
        // The path is read before the delete, since the entry is removed by it.
        File file = new File(cache.getItemPath(url));

        request("DELETE", url, null);
        assertFalse(file.exists());
        assertFalse(cache.isItemInCache(url));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void savedMapLoadsBackAndMergedFilesKeepTheirItems() {
        String first = url("/song.mp3");
        request("DOWNLOAD", first, null);
        String path = cache.getItemPath(first);
        // SAVE_CACHE writes the map; clearing the cached flag changes only memory, so after
        // LOAD_CACHE the item is back with the same path.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.runStartedServices();
        cache.setItemCached(first, false);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.runStartedServices();
        assertTrue(events.contains("LOADED"));
        assertTrue(cache.isItemInCache(first));
        assertEquals(path, cache.getItemPath(first));

        // an item downloaded into an album's own cache file comes back when that file is merged
        cache.switchToFile("Audio546752_cache.dat");
        Host.runStartedServices();
        String second = url("/song.mp3?copy=2");
        request("DOWNLOAD", second, null);
        // Back on the default file, the merge brings in the album's item and removes the album's
        // file.
        cache.switchToFile("audio_cache.dat");
        Host.runStartedServices();
        cache.loadAndMerge("Audio546752_cache.dat");
        Host.runStartedServices();
        assertTrue(cache.isItemInCache(first));
        assertTrue(cache.isItemInCache(second));
        assertFalse(app.getFileStreamPath("Audio546752_cache.dat").exists());
    }

    @Test
    public void albumScreenSyncUnmarksAnItemWhoseFileHasGone() {
        // Binds both services before the screen is created, so its bindService calls connect.
        Host.bind(AudioService.class, "com.example.musicplayer.audio.action.START");
        Host.bind(AudioCacheService.class, null);
        // The entry points at a file that does not exist but is marked cached and DOWNLOADED; the
        // screen's sync, run at once by the executor override, must unmark it.
        cache.cacheMap.setPath("track1.ogg", new File(cache.cacheMap.getFolder(), "gone.ogg").getAbsolutePath());
        cache.setItemCached("track1.ogg", true);
        cache.setItemStatus("track1.ogg", CacheItem.CacheState.DOWNLOADED);

        Robolectric.buildActivity(Audio546753.class).setup();
        Host.runStartedServices();
        assertFalse(cache.isItemInCache("track1.ogg"));
    }

    @Test
    public void onAFreshStartTheScreenSyncsOnceTheSavedMapIsLoaded() {
        // The map is saved with the entry pointing at a missing file, then a new process is played
        // out.
        cache.cacheMap.setPath("track1.ogg", new File(cache.cacheMap.getFolder(), "gone.ogg").getAbsolutePath());
        cache.setItemCached("track1.ogg", true);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.runStartedServices();
        // the process ends, and the next one starts with no map registered
        cache.onDestroy();
        // A null registration clears the static state, as a new process starts with none.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.bind(AudioService.class, "com.example.musicplayer.audio.action.START");
        Host.bind(AudioCacheService.class, null);
        // Host still holds the destroyed instance, so the binding set just above is pointed at
        // this new one instead.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        Robolectric.buildActivity(Audio546753.class).setup();
        Host.runStartedServices();
        // LOADED shows the screen had the saved map loaded before its sync unmarked the item.
        assertTrue(events.contains("LOADED"));
        assertFalse(cache.isItemInCache("track1.ogg"));
    }
}
