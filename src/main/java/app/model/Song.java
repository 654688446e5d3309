package app.model;

import java.io.Serializable;

/**
 * A song from the server or the device: audio url for streaming, file path once it is on disk.
 */
public class Song implements Serializable {

    private String id, title, artist, image, url, filePath;

    /**
     * filePath starts null and only setFilePath fills it; device songs pass "" as the url.
     */
    public Song(String id, String title, String artist, String image, String url) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.image = image;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Needed before playing offline, since PlayerService then plays this path instead of the url.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
