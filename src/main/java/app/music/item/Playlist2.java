/*
 * Serializable value of a server playlist's id, name and image; PlaylistFetchTask builds one from
 * each "playlists" item, and PlaylistAdapter2 shows its name and image.
 */
package app.music.item;

import java.io.Serializable;

/**
 * A playlist kept on the server.
 */
public class Playlist2 implements Serializable {

    private String id, name, image;

    public Playlist2(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
