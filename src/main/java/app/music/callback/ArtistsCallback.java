/*
 * ArtistListTask calls onStart before its request and onEnd with the result.
 */
package app.music.callback;

import java.util.ArrayList;

import app.model.Artist;

public interface ArtistsCallback {
    void onStart();

    void onEnd(String status, String code, String message, ArrayList<Artist> artists);
}
