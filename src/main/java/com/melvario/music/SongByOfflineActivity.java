/*
 * Lists the device's songs for one album or artist. onCreate picks a MediaStore column from the
 * "type" extra, and loadSongs queries the external audio table for rows whose column equals the
 * "id" extra. The resulting songs go to a SongListController under a key built from "offline",
 * type and id, with false as its last argument.
 */
package com.melvario.music;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melvario.utils.AppHelper;

import java.util.ArrayList;

import app.model.Song;

/**
 * The device's songs (MediaStore) of one album or artist: extras "type" (getString of albums or
 * artist), "id" and "name". A tap plays the song's file.
 */
public class SongByOfflineActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        setScreen(R.layout.activity_song_by_cat, getIntent().getStringExtra("name"));

        // Only the artist string selects ARTIST_ID; any other type, including albums or a missing
        // extra, selects ALBUM_ID. For example, type artist with id 7 matches rows whose ARTIST_ID
        // is 7.
        String column = getString(R.string.artist).equals(type)
                ? MediaStore.Audio.Media.ARTIST_ID : MediaStore.Audio.Media.ALBUM_ID;
        new SongListController(this, findViewById(R.id.screen_frame), "offline" + type + id, false)
                .showSongs(loadSongs(column, id));
    }

    /**
     * The device's songs whose column holds the id, each with its file path and album art.
     */
    private ArrayList<Song> loadSongs(String column, String id) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA};
        // The id is bound to the ? placeholder instead of being pasted into the selection, and
        // rows come back sorted by title.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                column + " = ?", new String[]{id}, MediaStore.Audio.Media.TITLE);
        // The resolver can return null, for instance when the query cannot run; the screen then
        // shows an empty list.
        if (cursor == null) return songs;
        // One helper serves every row, so it is not rebuilt inside the loop.
        AppHelper helper = new AppHelper(this);
        while (cursor.moveToNext()) {
            // Each song's image is the album-art Uri derived from its ALBUM_ID, stored as a
            // string.
            String art = helper.getAlbumArtUri(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))).toString();
            // The url is left empty because these songs play from the file path set just below,
            // never from a stream.
            Song song = new Song(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)), art, "");
            song.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
            songs.add(song);
        }
        // Closed after the last row so the query's resources are released before the list is
        // returned.
        cursor.close();
        return songs;
    }
}
