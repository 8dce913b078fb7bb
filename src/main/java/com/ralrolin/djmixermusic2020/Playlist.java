/*
 * Holds a playlist's fields and tracks, and two helpers that build one. PlaylistLoader reads or
 * writes the playlist in a binary file; PlaylistExpander assembles it from parallel arrays. Both
 * use the CancelState values in volatile fields, check for a cancel between tracks, and never
 * overwrite CANCELLED with FINISHED. A loader is used once: readHeader and then, for a valid
 * header, readPlaylist; or writePlaylist on its own. The loader has no cancel method, so a cancel
 * is made by setting its package-private state.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its fields and its tracks.
 */
public class Playlist {

    String id;
    String title;
    String description;
    String author;
    String imageUrl;
    String genre;
    String link;
    /**
     * Final, so it is filled in place; PlaylistExpander.build adds its tracks to this list.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, an app-private file: a magic header and the time
     * it was written, then the playlist's fields and its tracks.
     */
    static final class PlaylistLoader {

        enum CancelState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Compared byte for byte with the start of each file. Any difference, or a file shorter
         * than these bytes, marks the file invalid.
         */
        private static final byte[] MAGIC = {'P', 'L', 'S', '1'};

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loop that is
         * reading.
         */
        volatile CancelState state = CancelState.PENDING;
        /**
         * Milliseconds as written by writePlaylist; set only when the header is valid.
         */
        long timestamp;
        private boolean invalid;
        /**
         * Used only by writePlaylist; the no-argument constructor leaves it null, which is enough
         * for reading.
         */
        private final Playlist playlist;
        private DataInputStream in;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == CancelState.PENDING;
        }

        boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        boolean isInvalid() {
            return invalid;
        }

        /**
         * Marks FINISHED unless a cancel already happened, so CANCELLED always wins.
         */
        private void finish() throws IOException {
            in.close();
            if (!isCancelled()) {
                state = CancelState.FINISHED;
            }
        }

        /**
         * Opens the file and reads its header; a file of another format is invalid.
         */
        void readHeader(Context context, String name) throws IOException {
            // When already cancelled, no file is opened and in stays null, so readPlaylist must
            // not be called next.
            if (isCancelled()) {
                return;
            }
            state = CancelState.RUNNING;
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
            byte[] magic = new byte[MAGIC.length];
            try {
                // A file too short for the header, or with valid MAGIC but fewer than eight
                // timestamp bytes, ends in EOFException. That counts as invalid instead of being
                // thrown.
                in.readFully(magic);
                invalid = !Arrays.equals(magic, MAGIC);
                if (!invalid) {
                    timestamp = in.readLong();
                }
            } catch (EOFException e) {
                invalid = true;
            }
            // An invalid file is closed at once and its state becomes FINISHED; check isInvalid
            // before calling readPlaylist.
            if (invalid) {
                finish();
            }
        }

        /**
         * Reads the playlist after its header; null when cancelled.
         */
        Playlist readPlaylist(Context context) throws IOException {
            // Precondition: readHeader opened the file and found it valid. The fields are read
            // back in the order writePlaylist wrote them.
            Playlist read = new Playlist();
            read.id = readString();
            read.title = readString();
            read.description = readString();
            read.author = readString();
            read.imageUrl = readString();
            read.genre = readString();
            read.link = readString();
            // A cancel stops after the current track, and finish closes the stream with the rest
            // unread. A count of 0 or below adds no tracks.
            for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                // Java evaluates arguments left to right, so the four reads take title, url,
                // description and type in the order they were written.
                read.tracks.add(new AudioItem(readString(), readString(), readString(), readString()));
            }
            finish();
            // A cancel during the read drops the partly built playlist and gives null.
            return isCancelled() ? null : read;
        }

        void writePlaylist(Context context, String name) throws IOException {
            // MODE_PRIVATE replaces any existing file of that name.
            state = CancelState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                out.write(MAGIC);
                out.writeLong(System.currentTimeMillis());
                // The format has no field names, so this order must match readPlaylist's reads
                // exactly.
                for (String field : new String[] {playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.imageUrl, playlist.genre, playlist.link}) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.title);
                    writeString(out, track.url);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            }
            // Reached only when the stream has closed without an exception.
            state = CancelState.FINISHED;
        }

        private String readString() throws IOException {
            // The flag byte tells null apart from a string, including the empty string.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // Each value is a boolean flag, followed for a non-null value by the writeUTF form:
            // two length bytes and the modified UTF-8 text. null takes 1 byte; ab takes 5 (1 + 2 +
            // 2). writeUTF throws UTFDataFormatException for text over 65535 encoded bytes.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    static final class PlaylistExpander {

        String title;
        String description;
        String author;
        String imageUrl;
        String genre;
        String link;
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.CancelState state = PlaylistLoader.CancelState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, which sets the
         * track count. A cancel before expand adds nothing and stays CANCELLED; a cancel midway
         * keeps the tracks added so far. Returns this for chaining into build.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.CancelState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.CancelState.FINISHED;
            }
            return this;
        }

        /**
         * Copies the collected tracks into a new Playlist, so two builds give separate lists
         * holding the same AudioItem objects. It builds from whatever was expanded, cancelled or
         * not.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.genre = genre;
            playlist.link = link;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Takes effect at expand's next loop check, and expand never replaces CANCELLED.
         */
        void cancel() {
            state = PlaylistLoader.CancelState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.CancelState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.CancelState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.CancelState.PENDING;
        }
    }
}
