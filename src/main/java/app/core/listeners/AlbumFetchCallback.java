/*
 * AlbumFetchTask calls onStart before the fetch, then onEnd with the albums that were read.
 */
package app.core.listeners;

import java.util.ArrayList;

import app.model.Album;

public interface AlbumFetchCallback {
    void onStart();

    void onEnd(String status, String code, String message, ArrayList<Album> albums);
}
