/*
 * Robolectric tests of the three player screens reached from the dashboard. Each test opens a
 * screen by clicking its grid item and building the activity that click starts. Host then runs the
 * services the screen starts, including FileDownloader and the AudioCacheService bound in setUp.
 * The tests check that each player lists its own track titles from resources or from a saved
 * playlist, that a track is downloaded into the cache and deleted again, and what the info dialog
 * shows for tagged, untagged and failing tracks.
 */
package com.ralrolin.djmixermusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Player activity class names in dashboard order. Each name also prefixes that player's
     * resource arrays and its .playlist and .cache files.
     */
    private static final String[] PLAYERS = {"Audioplayer_1589855491_c1225fb134",
            "Audioplayer_1589857738_0dd2b3bee0", "Audioplayer_1589859225_fbbc4d8b34"};

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        // Bound before any screen opens, so the screens' bindService reaches this shared instance;
        // Host.reset in tearDown destroys it.
        Host.bindable(AudioCacheService.class);
        // The managers hold the current playlist statically, so it is cleared here to keep one
        // test's playlist out of the next.
        Audioplayer_1589855491_c1225fb134_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        Host.reset();
        server.close();
    }

    /**
     * Runs every started service, then advances the main looper by 100 ms so that work posted with
     * a short delay also runs.
     */
    private static void settle() {
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Taps the dashboard's item and starts the screen that it opens.
     */
    private AudioPlayerActivity open(int position) throws Exception {
        RecyclerView grid = DashboardTest.launch().findViewById(R.id.dashboard_grid);
        grid.getChildAt(position).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // getShortClassName begins with a dot for a class inside the app's package, hence
        // substring(1).
        assertEquals(PLAYERS[position], intent.getComponent().getShortClassName().substring(1));
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return (AudioPlayerActivity) screen;
    }

    private static View row(AudioPlayerActivity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> titles(AudioPlayerActivity screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.track_title));
        }
        return titles;
    }

    /**
     * A saved playlist for the player, with tracks on the loopback server.
     */
    private void savePlaylist(int player, String... paths) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = PLAYERS[player];
        playlist.title = "Loopback";
        for (String path : paths) {
            // Each track's title is its path without the leading slash (for example, /song.mp3
            // becomes song.mp3), and its URL points at the loopback server.
            playlist.tracks.add(new AudioItem(path.substring(1), server.url(path), "", "audio/mpeg"));
        }
        // The playlist is written under the same file name the screen uses, so open loads it
        // instead of building the list from resources.
        new Playlist.PlaylistLoader(playlist).writePlaylist(app, PLAYERS[player] + ".playlist");
    }

    @Test
    public void eachPlayerListsItsTracksBuiltThenLoaded() throws Exception {
        // For each player, the first open builds the list from its resource arrays and saves the
        // .playlist file. After the current playlist is cleared, the second open must load that
        // file and send exactly one PLAYLIST_LOADED broadcast.
        for (int i = 0; i < PLAYERS.length; i++) {
            List<String> own = Arrays.asList(app.getResources().getStringArray(
                    app.getResources().getIdentifier(PLAYERS[i] + "_titles", "array", app.getPackageName())));
            AudioPlayerActivity screen = open(i);
            assertEquals(own, titles(screen));
            assertTrue(app.getFileStreamPath(PLAYERS[i] + ".playlist").exists());

            // The listener is registered after the first open, so it counts only the second load.
            List<Intent> loaded = Host.listen(screen.getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            screen.setCurrentPlaylist(null);
            assertEquals(own, titles(open(i)));
            assertEquals(1, loaded.size());
        }
    }

    @Test
    public void trackIsDownloadedToTheCacheAndDeleted() throws Exception {
        server.serve("/song.mp3", 200, "audio/mpeg", "song".getBytes());
        savePlaylist(0, "/song.mp3");
        AudioPlayerActivity screen = open(0);
        row(screen, 0).findViewById(R.id.track_download).performClick();
        // peek leaves the intent queued, so settle can still take it and run the download.
        Intent download = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The download intent uses AudioCacheService's extra name for the source URI.
        assertEquals(server.url("/song.mp3"), download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        settle();
        assertEquals(app.getString(R.string.status_cached), text(row(screen, 0), R.id.track_status));
        // The player's .cache file exists once a track has been cached.
        assertTrue(app.getFileStreamPath(PLAYERS[0] + ".cache").exists());

        row(screen, 0).findViewById(R.id.track_delete).performClick();
        settle();
        // After the cached copy is deleted, the status text is empty again.
        assertEquals("", text(row(screen, 0), R.id.track_status));
    }

    @Test
    public void trackInfoShowsTagsAddressOrError() throws Exception {
        server.serve("/tagged.mp3", 200, "audio/mpeg", "tagged".getBytes());
        server.serve("/page.mp3", 200, "text/html", "<html></html>".getBytes());
        server.serve("/gone.mp3", 404, "text/plain", new byte[0]);
        String tagged = server.url("/tagged.mp3");
        // These tags are registered only for this exact URL; the other two tracks have none.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Loop");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Back");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        // What players 1 and 2 show for the tagged track: player 1 lists Genre and leaves out
        // Year, player 2 lists Year and leaves out Genre, and both end with the address.
        String[] shown = {"Artist: DJ Loop\nAlbum: Back\nGenre: House\nAddress: " + tagged,
                "Artist: DJ Loop\nAlbum: Back\nYear: 2020\nAddress: " + tagged};
        for (int player = 1; player <= 2; player++) {
            savePlaylist(player, "/tagged.mp3", "/page.mp3", "/gone.mp3");
            AudioPlayerActivity screen = open(player);

            row(screen, 0).findViewById(R.id.track_info).performClick();
            settle();
            assertEquals("tagged.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(shown[player - 1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // The second track has no registered tags, so its message holds only the address.
            row(screen, 1).findViewById(R.id.track_info).performClick();
            settle();
            assertEquals("Address: " + server.url("/page.mp3"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // For the 404 track, the progress dialog stays the latest dialog, no dialog with id 3
            // is created, and the failure is reported in a toast.
            row(screen, 2).findViewById(R.id.track_info).performClick();
            settle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
