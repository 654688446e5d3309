package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.model.Artist;

/**
 * Grid of artists (server or device), showing each name.
 */
public class ArtistAdapter extends FilteredListAdapter<Artist> {

    private final Context context;

    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        super(artists);
        this.context = context;
    }

    public Artist getItem(int position) {
        return shown.get(position);
    }

    /**
     * Every cell takes one column: no screen ever ends a loader row for artists, so this grid
     * shows none and has no full-width row.
     */
    public boolean isFullWidth(int position) {
        return false;
    }

    @Override
    protected boolean matches(Artist artist, String query) {
        return contains(artist.getName(), query);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Artist artist = shown.get(position);
        ((ItemHolder) holder).bind(artist.getName(), null, artist.getThumb());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
