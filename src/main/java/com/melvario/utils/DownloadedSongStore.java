package com.melvario.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.model.Playlist;
import app.model.Song;

/**
 * The songs and playlists kept on the device: recently played songs, downloaded songs, and
 * playlists (online ones hold server songs, offline ones device files) with their songs.
 */
public class DownloadedSongStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "music.db";
    /**
     * onCreate runs only on a fresh database. On installs that already exist, a higher version
     * runs onUpgrade instead, and that method changes nothing.
     */
    private static final int DB_VERSION = 1;

    private static final String SONG_COLUMNS = "song_id TEXT, title TEXT, artist TEXT, image TEXT, url TEXT, file_path TEXT";
    /**
     * Readers take these columns by index, 0 to 5, so the order must stay that of SONG_COLUMNS and
     * of readSongs.
     */
    private static final String[] SONG_FIELDS = {"song_id", "title", "artist", "image", "url", "file_path"};

    public DownloadedSongStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only recent and playlists carry online. Downloads and playlist songs have no such
        // column.
        db.execSQL("CREATE TABLE recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, online INTEGER, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, online INTEGER)");
        // playlist_id holds a playlists._id, but no foreign key ties them. Rows are matched only
        // by the query in loadPlaylists.
        db.execSQL("CREATE TABLE playlist_songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, " + SONG_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    /**
     * The recently played songs of one kind, newest first, at most limit of them.
     */
    public ArrayList<Song> getRecentSongs(boolean online, String limit) {
        // limit is passed as SQL text, for example "10", and null means no limit. The bound
        // "1"/"0" compares as a number because the column has INTEGER affinity.
        Cursor cursor = getReadableDatabase().query("recent", SONG_FIELDS, "online = ?",
                new String[]{flag(online)}, null, null, "_id DESC", limit);
        return readSongs(cursor);
    }

    /**
     * Records a played song at the top of the recent list; an earlier entry of it is dropped.
     */
    public void addRecentSong(Song song, boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first gives the song a new, higher _id, so it comes first in _id DESC order.
        // The same song_id of the other kind is kept.
        db.delete("recent", "song_id = ? AND online = ?", new String[]{song.getId(), flag(online)});
        ContentValues values = songValues(song);
        values.put("online", online ? 1 : 0);
        // Added apart from songValues because the other song tables lack this column.
        db.insert("recent", null, values);
    }

    public ArrayList<Song> getDownloadedSongs() {
        Cursor cursor = getReadableDatabase().query("downloads", SONG_FIELDS, null, null, null, null, "_id DESC");
        return readSongs(cursor);
    }

    /**
     * Stores a new playlist and returns every playlist of that kind.
     */
    public ArrayList<Playlist> addPlaylist(String name, boolean online) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("online", online ? 1 : 0);
        // Nothing but _id is unique, so a repeated name adds a second playlist.
        getWritableDatabase().insert("playlists", null, values);
        return loadPlaylists(online);
    }

    /**
     * Every playlist of one kind, oldest first, each with its songs.
     */
    public ArrayList<Playlist> loadPlaylists(boolean online) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = db.query("playlists", new String[]{"_id", "name"}, "online = ?",
                new String[]{flag(online)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Read as text so it can be bound in selectionArgs and given to Playlist.
                String id = cursor.getString(0);
                // One query per playlist; readSongs closes each inner cursor.
                ArrayList<Song> songs = readSongs(db.query("playlist_songs", SONG_FIELDS, "playlist_id = ?",
                        new String[]{id}, null, null, "_id"));
                playlists.add(new Playlist(id, cursor.getString(1), songs));
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    private static String flag(boolean online) {
        // Text because selectionArgs takes strings only.
        return online ? "1" : "0";
    }

    private static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("song_id", song.getId());
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("image", song.getImage());
        values.put("url", song.getUrl());
        values.put("file_path", song.getFilePath());
        return values;
    }

    /** Reads the SONG_FIELDS columns of every row, then closes the cursor. */
    private static ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // The first five fields go to the constructor in SONG_FIELDS order. A NULL column
                // reads as null.
                Song song = new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4));
                song.setFilePath(cursor.getString(5));
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
