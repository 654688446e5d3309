package com.melvario.music;

import android.os.Bundle;

import app.model.Playlist;

/**
 * The songs of an offline playlist, the extra "item"; a tap plays the song's file.
 */
public class SongByOFFPlaylistActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = (Playlist) getIntent().getSerializableExtra("item");
        setScreen(R.layout.activity_song_by_cat, playlist.getName());
        // Passes false, unlike the screen for my playlists of online songs; the "offplaylist"
        // prefix keeps the two lists apart.
        new SongListController(this, findViewById(R.id.screen_frame), "offplaylist" + playlist.getId(), false)
                .showSongs(playlist.getSongs());
    }
}
