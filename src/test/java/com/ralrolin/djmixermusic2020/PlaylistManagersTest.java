/*
 * Tests the three playlist manager IntentServices through their intents and broadcasts. Each
 * player has one Manager record that holds the names its manager uses and accessors for its static
 * current playlist and saved status. Each batch of intents runs on one new service instance, and
 * run reduces the outcome to the last broadcast's suffix and STATUS extra. The single test takes
 * each manager through a missing file, an unreadable file, expanding with and without a current
 * playlist, saving, reloading, a stale load and a load cancelled in advance.
 */
package com.ralrolin.djmixermusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One manager's names, as its player uses them.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final String extras;
        final String player;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Supplier<PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String domain, String player, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Supplier<PlaylistStatus> status) {
            this.type = type;
            // Actions and broadcasts include the player name, as in
            // domain.player.PlaylistManager.action.LOAD, while the extras share one prefix per
            // domain.
            this.prefix = domain + "." + player + ".PlaylistManager.";
            this.extras = domain + ".PlaylistManager.extra.";
            this.player = player;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
        }
    }

    private List<Manager> managers() {
        // The first manager uses a different domain and getStatus. The second sets and gets a
        // loaded playlist rather than a current one. The record hides these differences from the
        // test.
        return List.of(
                new Manager(Audioplayer_1589855491_c1225fb134_PlaylistManager.class, "example.sampledev.djmixermusic2020",
                        "Audioplayer_1589855491_c1225fb134", Audioplayer_1589855491_c1225fb134_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1589855491_c1225fb134_PlaylistManager::getCurrentPlaylist,
                        () -> Audioplayer_1589855491_c1225fb134_PlaylistManager.getStatus(app)),
                new Manager(Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.class, "com.ralrolin.djmixermusic2020",
                        "Audioplayer_1589857738_0dd2b3bee0", Audioplayer_1589857738_0dd2b3bee0_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1589857738_0dd2b3bee0_PlaylistManager::getLoadedPlaylist,
                        () -> Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.readStatus(app)),
                new Manager(Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.class, "com.ralrolin.djmixermusic2020",
                        "Audioplayer_1589859225_fbbc4d8b34", Audioplayer_1589859225_fbbc4d8b34_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1589859225_fbbc4d8b34_PlaylistManager::getCurrentPlaylist,
                        () -> Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.readStatus(app)));
    }

    private Intent intent(Manager m, String action, String fileName) {
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
        // A null file name leaves FILENAME out, and LOAD answers that with an ERROR broadcast.
        return fileName == null ? intent : intent.putExtra(m.extras + "FILENAME", fileName);
    }

    /**
     * Points the manager at the player's four resource arrays and asks it to save the expanded
     * playlist under fileName.
     */
    private Intent expand(Manager m, String fileName) {
        return intent(m, "EXPAND", fileName)
                .putExtra(m.extras + "FILES_RES_ID", id(m, "files"))
                .putExtra(m.extras + "TITLES_RES_ID", id(m, "titles"))
                .putExtra(m.extras + "DESCRIPTIONS_RES_ID", id(m, "descriptions"))
                .putExtra(m.extras + "TRACK_TYPES_RES_ID", id(m, "track_types"))
                .putExtra(m.extras + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The array is looked up by name, for example player + "_files"; getIdentifier gives 0 when no
     * such array exists.
     */
    private int id(Manager m, String array) {
        return app.getResources().getIdentifier(m.player + "_" + array, "array", app.getPackageName());
    }

    /**
     * Runs the intents on one manager instance and returns the last broadcast's name and status.
     */
    private String run(Manager m, List<Intent> broadcasts, Intent... intents) throws Exception {
        broadcasts.clear();
        // All intents are queued on this one instance before its worker runs, so a CANCEL placed
        // ahead of a LOAD is handled first.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        shadowOf(Host.workerLooper(controller.get())).idle();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The list was cleared above, so the last entry belongs to this batch; if no broadcast
        // arrives, the index is -1 and get throws.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND"; a missing STATUS prints as null.
        return last.getAction().substring((m.prefix + "broadcast.").length()) + " "
                + last.getStringExtra(m.extras + "STATUS");
    }

    /**
     * Joins every field of the playlist and of its tracks into one string, so a reloaded playlist
     * can be compared with the saved one without relying on equals.
     */
    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|" + p.author + "|"
                + p.imageUrl + "|" + p.genre + "|" + p.link);
        for (AudioItem track : p.tracks) {
            text.append("|").append(track.title).append(",").append(track.url).append(",")
                    .append(track.description).append(",").append(track.type);
        }
        return text.toString();
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        for (Manager m : managers()) {
            String file = m.player + ".playlist";
            // A new listener for each manager; run clears it before each batch.
            List<Intent> broadcasts = Host.listen(m.prefix + "broadcast.PLAYLIST_LOADED", m.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED", m.prefix + "broadcast.ERROR");

            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(m, broadcasts, intent(m, "LOAD", file)));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.get());
            // A file whose bytes the loader cannot read gives ERROR_LOADING rather than NOT_FOUND.
            Files.write(app.getFileStreamPath(file).toPath(), "not a playlist".getBytes());
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(m, broadcasts, intent(m, "LOAD", file)));
            assertEquals("ERROR ERROR_LOADING", run(m, broadcasts, intent(m, "LOAD", null)));

            m.setCurrent.accept(null);
            // Expanding needs a current playlist; without one the manager answers ERROR_EXPANDING.
            assertEquals("ERROR ERROR_EXPANDING", run(m, broadcasts, expand(m, file)));

            Playlist own = new Playlist();
            own.id = m.player;
            own.title = "Mixes";
            own.description = "The player's own";
            m.setCurrent.accept(own);
            // With a current playlist, expanding sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED
            // last, and the saved broadcast carries no STATUS.
            assertEquals("PLAYLIST_SAVED null", run(m, broadcasts, expand(m, file)));
            assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(PlaylistStatus.SAVED, m.status.get());
            Playlist expanded = m.current.get();
            // AudioService's static playlist field is read by reflection to check that the manager
            // gave it the same expanded object.
            Field heard = AudioService.class.getDeclaredField("playlist");
            heard.setAccessible(true);
            assertSame(expanded, heard.get(null));
            // The expanded playlist must hold three tracks, and the third takes its URL from index
            // 2 of the player's files array.
            assertEquals(3, expanded.tracks.size());
            assertEquals(app.getResources().getStringArray(id(m, "files"))[2], expanded.tracks.get(2).url);

            m.setCurrent.accept(null);
            // After the current playlist is cleared, loading the saved file must give back the
            // same fields and tracks, with status FRESH.
            assertEquals("PLAYLIST_LOADED null", run(m, broadcasts, intent(m, "LOAD", file)));
            assertEquals(describe(expanded), describe(m.current.get()));
            assertEquals(PlaylistStatus.FRESH, m.status.get());

            // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE given below, so that
            // load is refused as STALE.
            Thread.sleep(5);
            assertEquals("PLAYLIST_NOT_LOADED STALE",
                    run(m, broadcasts, intent(m, "LOAD", file).putExtra(m.extras + "MAX_AGE_MILLISECS", 1L)));

            // CANCEL is queued ahead of LOAD on the same instance, so the load that follows ends
            // in ERROR with CANCELLED_LOADING.
            assertEquals("ERROR CANCELLED_LOADING", run(m, broadcasts, intent(m, "CANCEL", null), intent(m, "LOAD", file)));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.get());
        }
    }
}
