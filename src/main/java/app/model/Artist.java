/*
 * Holds an artist's id, name, image and thumb, set once by the constructor and only read
 * afterwards; being Serializable, an instance can be written into a Bundle or Intent extra.
 */
package app.model;

import java.io.Serializable;

public class Artist implements Serializable {

    private String id, name, image, thumb;

    public Artist(String id, String name, String image, String thumb) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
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

    public String getThumb() {
        return thumb;
    }
}
