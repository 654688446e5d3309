package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import app.model.Artist;

/**
 * Grid of artists (server or device), showing each name. No screen ever ends a loader row for
 * artists, so this grid shows none.
 */
public class ArtistAdapter extends GridAdapter<Artist> {

    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        super(context, artists, false);
    }

    /**
     * Always false here: the constructor passes paged as false, so no loader row ever exists.
     */
    public boolean isFullWidth(int position) {
        return isLoaderRow(position);
    }

    @Override
    protected boolean matches(Artist artist, String query) {
        return contains(artist.getName(), query);
    }

    @Override
    protected void bind(ItemHolder holder, Artist artist) {
        // A null subtitle hides the second line, so only the name shows.
        holder.bind(artist.getName(), null, artist.getThumb());
    }
}
