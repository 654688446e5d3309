package app.core.adapters;

import android.content.Context;

import java.util.ArrayList;

import app.adapter.GridAdapter;
import app.adapter.ItemHolder;
import app.model.Album;

/**
 * Grid of albums (name and artist). Online, the pages still to come are announced by a last
 * loader row until hideLoader(); device albums never show one.
 */
public class AlbumAdapter extends GridAdapter<Album> {

    public AlbumAdapter(Context context, ArrayList<Album> albums, boolean online) {
        // Only online grids are paged, so only they end with a loader row.
        super(context, albums, online);
    }

    /**
     * True only for the trailing loader row, never while filtered.
     */
    public boolean isLoaderPosition(int position) {
        return isLoaderRow(position);
    }

    public void hideLoader() {
        stopLoading();
    }

    @Override
    protected boolean matches(Album album, String query) {
        return contains(album.getName(), query);
    }

    @Override
    protected void bind(ItemHolder holder, Album album) {
        holder.bind(album.getName(), album.getArtist(), album.getThumb());
    }
}
