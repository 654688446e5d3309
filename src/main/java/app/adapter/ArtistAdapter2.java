/*
 * Binds each artist of the given list to an item_card cell showing only the name, with its thumb
 * as art. The adapter keeps the caller's list itself, not a copy, so after changing that list the
 * caller must call a notify method before the RecyclerView lays out again.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.model.Artist;

/**
 * Horizontal artist cards (Home and Search): the name. Taps are caught by a
 * RecyclerItemClickListener on the list.
 */
public class ArtistAdapter2 extends RecyclerView.Adapter<ItemHolder> {

    private final ArrayList<Artist> artists;

    public ArtistAdapter2(ArrayList<Artist> artists) {
        this.artists = artists;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Artist artist = artists.get(position);
        // A null subtitle makes ItemHolder hide the second line, so artist cards show the name
        // alone.
        holder.bind(artist.getName(), null, artist.getThumb());
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }
}
