package com.melvario.music;

import android.os.Bundle;

import app.model.Playlist;

/**
 * The songs of one of my playlists (kept on the device, of online songs), the extra "item".
 */
public class SongByMyPlaylistActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra "item" is required; the songs come from it, not from the server.
        Playlist playlist = (Playlist) getIntent().getSerializableExtra("item");
        setScreen(R.layout.activity_song_by_cat, playlist.getName());
        // The "myplaylist" prefix keeps this list apart from offline playlists with the same id.
        new SongListController(this, findViewById(R.id.screen_frame), "myplaylist" + playlist.getId(), true)
                .showSongs(playlist.getSongs());
    }
}
