package com.melvario.music;

import android.os.Bundle;

/**
 * The songs of a category, album, artist or banner from the server, named by the extras "type"
 * (getString of categories, albums, artist or banner), "id" and "name".
 */
public class SongByCatActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        setScreen(R.layout.activity_song_by_cat, getIntent().getStringExtra("name"));

        String method;
        // Any other type, a missing one included, asks for the category's songs.
        if (getString(R.string.albums).equals(type)) {
            method = "album_songs";
        } else if (getString(R.string.artist).equals(type)) {
            method = "artist_songs";
        } else if (getString(R.string.banner).equals(type)) {
            method = "banner_songs";
        } else {
            method = "cat_songs";
        }
        // The key joins type and id so each list has its own; a missing type reads as "null" in
        // it.
        new SongListController(this, findViewById(R.id.screen_frame), "cat" + type + id, true)
                .loadFromServer(method, id, "", "");
    }
}
