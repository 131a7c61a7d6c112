package se.welriro.swedebeat;

import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;

/** Songs and playlists that a test puts in the app's database. */
public final class Library {

    public static Song song(String name, int bpm, int seconds) {
        Song song = new Song(name, "/music/" + name.replace(' ', '_') + ".mp3", bpm);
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
        return PlaylistsDatabase.getInstance().getPlaylist(name);
    }
}
