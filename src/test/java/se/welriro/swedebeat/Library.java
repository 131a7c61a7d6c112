/*
 * Test helpers that create songs as real files in the external Music folder and store them in the
 * shared PlaylistsDatabase, and playlists built from such songs.
 */
package se.welriro.swedebeat;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;

/** Songs and playlists that a test puts in the app's database. */
public final class Library {

    /** A song whose file lies in the device's music folder, so that the app's import keeps it. */
    public static Song song(String name, int bpm, int seconds) {
        // Spaces become underscores, so "Keep One" is stored as Music/Keep_One.mp3.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name.replace(' ', '_') + ".mp3");
        file.getParentFile().mkdirs();
        try {
            // Every song gets a copy of the same untagged MP3, overwriting an earlier file of the
            // same name. An IOException from the copy is rethrown unchecked.
            Files.copy(Paths.get("src/test/resources/music/untagged.mp3"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Song song = new Song(name, file.getPath(), bpm);
        song.artist = "Test Artist";
        song.length = seconds;
        PlaylistsDatabase.getInstance().addSong(song);
        return song;
    }

    public static Playlist playlist(String name, Song... songs) {
        Playlist playlist = new Playlist(name, null, null, null, null);
        for (Song song : songs) {
            playlist.getPlaylistItems().add(new PlaylistItem(song));
        }
        PlaylistsDatabase.getInstance().addPlaylist(playlist);
        // Returns the playlist as read back from the database, not the object built here.
        return PlaylistsDatabase.getInstance().getPlaylist(name);
    }
}
