/*
 * onStart comes first, then onEnd with a status and lists of songs, artists and albums.
 */
package app.listener;

import java.util.ArrayList;

import app.model.Album;
import app.model.Artist;
import app.model.Song;

public interface SearchCallback {
    void onStart();

    void onEnd(String status, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums);
}
