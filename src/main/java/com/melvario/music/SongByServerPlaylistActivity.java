/*
 * Shows the songs of the playlist passed in the intent under its name, paging them from the
 * server's playlist_songs method into a streaming list.
 */
package com.melvario.music;

import android.os.Bundle;

import app.music.item.Playlist2;

/**
 * The songs of a server playlist, the extra "item", from the server.
 */
public class SongByServerPlaylistActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist2 playlist = (Playlist2) getIntent().getSerializableExtra("item");
        setScreen(R.layout.activity_song_by_cat, playlist.getName());
        // The source "playlist" plus the id keeps each playlist's queue apart from every other
        // list's.
        new SongListController(this, findViewById(R.id.screen_frame), "playlist" + playlist.getId(), true)
                .loadFromServer("playlist_songs", playlist.getId(), "", "");
    }
}
