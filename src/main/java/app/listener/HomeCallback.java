/*
 * HomeLoader calls onStart, then onResult with a status of "1", "0" or "-2", its message and four
 * lists.
 */
package app.listener;

import java.util.ArrayList;

import app.model.Album;
import app.model.Artist;
import app.model.Banner;
import app.model.Song;

public interface HomeCallback {
    void onStart();

    void onResult(String status, String message, ArrayList<Banner> banners, ArrayList<Album> albums,
                  ArrayList<Artist> artists, ArrayList<Song> songs);
}
