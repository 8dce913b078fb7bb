/*
 * Tests AudioCacheService under Robolectric against a LoopbackServer that serves fixed bytes. Host
 * binds the service, runs started service work on demand and collects the six result broadcasts.
 * Each test drives the service with action intents or direct calls, then runs the queued work and
 * checks cache state, files and the last broadcast. tearDown resets Host and closes the server, so
 * each test starts with a new service and an empty broadcast list.
 */
package com.ralrolin.djmixermusic2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final byte[] TRACK = "a track's bytes".getBytes();
    /**
     * The prefix of every result action; lastBroadcast strips it to get DOWNLOADED, SAVED and so
     * on.
     */
    private static final String BROADCAST = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        // Every test relies on this path returning 200 with audio/mpeg and TRACK as its body.
        server.serve("/a.mp3", 200, "audio/mpeg", TRACK);
        url = server.url("/a.mp3");
        service = Host.bindable(AudioCacheService.class);
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            actions.add(BROADCAST + name);
        }
        // The returned list grows as matching broadcasts arrive, so its last element is the most
        // recent result.
        broadcasts = Host.listen(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        Host.reset();
        server.close();
    }

    private void start(String action, String uri) {
        app.startService(new Intent("com.ralrolin.djmixermusic2020.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // Running the services right away makes each start synchronous, so the assertions that
        // follow see its result.
        Host.runServices();
    }

    private String lastBroadcast() {
        // Throws when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(BROADCAST.length());
    }

    @Test
    public void downloadIsCachedThenAlreadyInCacheThenDeleted() throws Exception {
        start("DOWNLOAD", url);
        // The first download fetches the track and writes its exact bytes under the cache
        // directory.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        String path = service.getCachePath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(TRACK, Files.readAllBytes(Paths.get(path)));
        assertEquals("DOWNLOADED", lastBroadcast());

        start("DOWNLOAD", url);
        assertEquals("ALREADY_IN_CACHE", lastBroadcast());
        // One request in total shows that the second DOWNLOAD was answered from the cache without
        // fetching again, and it posted no foreground notification.
        assertEquals(1, server.requests.get());
        assertNull(shadowOf(service).getLastForegroundNotification());

        start("DELETE", url);
        assertEquals("DELETED", lastBroadcast());
        assertFalse(new File(path).exists());
        // After DELETE both the file and the cached entry are gone.
        assertFalse(service.isCached(url));
    }

    @Test
    public void offlineRefusesAndCancelEndsQueuedDownload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, download returns false at once and posts no foreground
        // notification. The network is restored before the second half.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url, false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        String slow = server.url("/slow.mp3");
        // The held response keeps the transfer open, so the cancel can arrive while the download
        // is only queued.
        LoopbackServer.Held held = server.serveHeld("/slow.mp3", TRACK);
        assertTrue(service.download(slow, false, false, null));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(slow).status);
        // The queued download's intent is taken before the cancel; the second
        // getNextStartedService, evaluated after cancelDownload, takes the intent the cancel
        // started.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(slow);
        Host.runDuring(held, download, shadowOf(app).getNextStartedService());
        // The cancelled download ends as CANCELLED with no file left at its cache path.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(new File(service.getCachePath(slow)).exists());
    }

    @Test
    public void cacheFilesAreSavedLoadedUpdatedAndMerged() throws Exception {
        service.setCacheFile("first.cache");
        start("DOWNLOAD", url);
        // SAVE_CACHE writes the current map to first.cache and answers SAVED.
        start("SAVE_CACHE", null);
        assertEquals("SAVED", lastBroadcast());

        // A download that ends after the switch is recorded in the file it was made for.
        String second = server.url("/b.mp3");
        server.serve("/b.mp3", 200, "audio/mpeg", TRACK);
        service.download(second, false, false, null);
        service.setCacheFile("second.cache");
        Host.runServices();
        // The switch to second.cache happened before the download ran, so the current map lacks it
        // while first.cache on disk holds it.
        assertFalse(service.isCached(second));
        assertTrue(AudioCacheLoader.load(app, "first.cache").contains(second));

        // A new process loads the first file back.
        Host.reset();
        AudioCacheService.registerCache("first.cache", null);
        service = Host.bindable(AudioCacheService.class);
        service.setCacheFile("first.cache");
        Host.runServices();
        assertEquals("LOADED", lastBroadcast());
        assertTrue(service.isCached(url));
        assertTrue(service.isCached(second));

        // first.cache is merged into second.cache, then the service moves to third.cache before
        // another map is merged.
        service.mergeCache("second.cache");
        Host.runServices();
        service.setCacheFile("third.cache");
        Host.runServices();
        AudioCacheMap other = new AudioCacheMap(10, null);
        // A map saved straight to disk, holding one track marked as downloaded.
        other.setDownloaded("http://other/track.mp3", true);
        AudioCacheSaver.save(app, "other.cache", other);
        service.mergeCache("other.cache");
        Host.runServices();
        assertTrue(service.isCached("http://other/track.mp3"));
        // Merging brings the track into the current cache and deletes the merged file.
        assertFalse(app.getFileStreamPath("other.cache").exists());
        service.mergeCache("other.cache");
        // With other.cache gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void oldestTrackIsDeletedPastTheCacheSize() throws Exception {
        start("DOWNLOAD", url);
        String path = service.getCachePath(url);
        // One downloaded track plus getDefaultCacheSize more entries is one past the limit. With a
        // size of N, N + 1 entries push out the oldest, which is the downloaded url.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("http://track/" + i, CacheItem.Status.READY);
        }
        Host.runServices();
        assertFalse(new File(path).exists());
        Intent deleted = broadcasts.get(broadcasts.size() - 1);
        assertEquals("DELETED", lastBroadcast());
        assertEquals(url, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Eviction deletes the file, broadcasts DELETED with the url in EXTRA_FROM_URI, and
        // removes the item from the map.
        assertFalse(service.hasItem(url));
    }
}
