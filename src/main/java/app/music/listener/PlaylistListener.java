/*
 * PlaylistFetchTask calls onStart before its request and onResult with the parsed page.
 */
package app.music.listener;

import java.util.ArrayList;

import app.music.item.Playlist2;

public interface PlaylistListener {
    void onStart();

    void onResult(String status, String code, String message, ArrayList<Playlist2> playlists);
}
