package app.music.adapter;

import android.content.Context;

import java.util.ArrayList;

import app.adapter.GridAdapter;
import app.adapter.ItemHolder;
import app.music.item.Playlist2;

/**
 * Grid of server playlists, showing each name, with a last full-width loader row while more
 * pages may come (until finishLoading()).
 */
public class PlaylistAdapter2 extends GridAdapter<Playlist2> {

    public PlaylistAdapter2(Context context, ArrayList<Playlist2> playlists) {
        super(context, playlists, true);
    }

    /**
     * For the layout manager's span lookup: only the loader row takes the full width, and every
     * playlist takes one cell.
     */
    public boolean isFullSpan(int position) {
        return isLoaderRow(position);
    }

    /**
     * Call once no more pages will come, so the loader row goes.
     */
    public void finishLoading() {
        stopLoading();
    }

    @Override
    protected boolean matches(Playlist2 playlist, String query) {
        // A search looks at the name only.
        return contains(playlist.getName(), query);
    }

    @Override
    protected void bind(ItemHolder holder, Playlist2 playlist) {
        // A playlist has no second line of text, so null is passed for it.
        holder.bind(playlist.getName(), null, playlist.getImage());
    }
}
