/*
 * Value of a device playlist, read back from the "item" extra by SongByMyPlaylistActivity and
 * SongByOFFPlaylistActivity.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist kept on the device, holding its songs.
 */
public class Playlist implements Serializable {

    private String id, name;
    /**
     * The constructor stores the list it is given, and getSongs returns that same object, so a
     * change made through either reference shows in both.
     */
    private ArrayList<Song> songs;

    public Playlist(String id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
