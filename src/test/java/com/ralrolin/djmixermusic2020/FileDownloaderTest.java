/*
 * Robolectric tests of the FileDownloader service, driven through intents. Each test serves bytes
 * from a LoopbackServer, starts the service with a source URI, a target path and a list of refused
 * MIME types, and runs it through Host. It then reads the written file and the local broadcasts
 * recorded by Host.listen. Broadcasts are checked in order by the suffix after the class prefix,
 * and their extras carry the URI, path, byte total and error message. The cancel tests hold the
 * server's response so that cancel intents arrive while the download is still running.
 */
package com.ralrolin.djmixermusic2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Both prefixes are joined directly to action or extra names, so they must keep their trailing
     * dot.
     */
    private static final String PREFIX = "com.ralrolin.djmixermusic2020.FileDownloader.";
    private static final String EXTRA = "com.ralrolin.djmixermusic2020.extra.";
    /**
     * Any bytes will do; the tests only compare them back and use their length as the expected
     * total.
     */
    private static final byte[] TRACK = "ID3 not really an mp3, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private List<Intent> broadcasts;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        server.serve("/track.mp3", 200, "audio/mpeg", TRACK);
        // The listener is registered once per test, so broadcasts builds up across every service
        // run in that test; tests read its last entry or clear it between phases.
        broadcasts = Host.listen(PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.PROGRESS",
                PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.CANCELLED", PREFIX + "broadcast.ERROR");
        folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a start intent. A null target leaves TO_PATH out, which the service answers with an
     * invalid-parameters error. Listing text/html as unacceptable makes the service refuse a page
     * served with that type.
     */
    private Intent download(String uri, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        if (to != null) {
            intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        }
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        return intent;
    }

    /**
     * Idles the main looper first so queued broadcasts are delivered, then strips PREFIX plus
     * "broadcast." from each action; for example PREFIX + "broadcast.PROGRESS" becomes PROGRESS.
     */
    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return actions;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        File to = new File(folder, "a.mp3");
        app.startService(download(server.url("/track.mp3"), to));
        Host.runServices();

        assertArrayEquals(TRACK, Files.readAllBytes(to.toPath()));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(server.url("/track.mp3"), last().getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(to.getAbsolutePath(), last().getStringExtra(EXTRA + "TO_PATH"));
        // Index 1 is the PROGRESS broadcast, and its total must equal the served length.
        assertEquals(TRACK.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void folderGetsGuessedNameAndExistingFileIsKept() throws Exception {
        // With a folder as the target, the service names the file after the URI's last segment,
        // here track.mp3.
        Host.run(download(server.url("/track.mp3"), folder));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(folder, "track.mp3").toPath()));

        File existing = new File(folder, "kept.mp3");
        Files.write(existing.toPath(), new byte[] {1});
        // With OVERWRITE false and the file already present, the service must still end with
        // DOWNLOADED but not contact the server: the request count stays at 1 from the first
        // download, and the file keeps its single byte.
        Intent keep = download(server.url("/track.mp3"), existing).putExtra(EXTRA + "OVERWRITE", false);
        Host.run(keep);
        assertEquals(1, server.requests.get());
        assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
        assertEquals(1, existing.length());
    }

    @Test
    public void errorsAreBroadcastWithMessageAndLeaveNoFile() {
        server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        // The served type carries a charset parameter, yet it must still be refused as text/html.
        server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // Both a 404 and a refused type must end in ERROR with a message naming the path, and
        // neither may leave a partial file.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            File to = new File(folder, "error.mp3");
            Host.run(download(server.url(path), to));
            assertEquals("ERROR", actions().get(actions().size() - 1));
            assertTrue(last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path));
            assertFalse(to.exists());
        }

        Host.run(download(server.url("/track.mp3"), null));
        assertEquals("ERROR", actions().get(actions().size() - 1));
        assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * Starts a download of a held response with TIMESTAMP 1000 and delivers the cancel intents to
     * the same instance while the request waits. The returned file shows whether the download
     * completed.
     */
    private File downloadWhileCancelling(String path, Intent... cancels) throws Exception {
        LoopbackServer.Held held = server.serveHeld(path, TRACK);
        File to = new File(folder, "slow.mp3");
        Host.runDuring(held, download(server.url(path), to).putExtra(EXTRA + "TIMESTAMP", 1000L), cancels);
        return to;
    }

    private Intent cancel(String uri, long timestamp) {
        Intent intent = new Intent(PREFIX + "action.CANCEL", null, app, FileDownloader.class);
        return intent.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        // A cancel for another URI, and a cancel for this URI with an older timestamp (900 <
        // 1000), must both be ignored.
        File to = downloadWhileCancelling("/slow.mp3", cancel(server.url("/other.mp3"), 1000L), cancel(server.url("/slow.mp3"), 900L));
        assertTrue(to.exists());
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());

        broadcasts.clear();
        to.delete();
        // With a matching URI and timestamp the download is cancelled: two CANCELLED broadcasts
        // follow DOWNLOADING, and no PROGRESS is sent.
        to = downloadWhileCancelling("/slow2.mp3", cancel(server.url("/slow2.mp3"), 1000L));
        assertFalse(to.exists());
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED"), actions());

        broadcasts.clear();
        // A cancel with no URI and timestamp 0 still stops the running download.
        to = downloadWhileCancelling("/slow3.mp3", cancel(null, 0));
        assertFalse(to.exists());
        assertEquals("CANCELLED", actions().get(actions().size() - 1));
    }
}
