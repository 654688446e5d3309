package app.media.listener;

import java.util.ArrayList;

import app.model.Song;

public interface SongsResponseListener {
    void onStart();

    /**
     * With no server answer, status is "0" and code and message are empty.
     */
    void onResult(String status, String code, String message, ArrayList<Song> songs);
}
