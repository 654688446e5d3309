/*
 * Binds each album of the given list to an item_card cell, showing name and artist through
 * ItemHolder.bind. The adapter keeps the caller's list itself, not a copy, so after changing that
 * list the caller must call a notify method before the RecyclerView lays out again.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.model.Album;

/**
 * Horizontal album cards (Home and Search): name and artist. Taps are caught by a
 * RecyclerItemClickListener on the list.
 */
public class AlbumAdapter2 extends RecyclerView.Adapter<ItemHolder> {

    private final ArrayList<Album> albums;

    public AlbumAdapter2(ArrayList<Album> albums) {
        this.albums = albums;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Album album = albums.get(position);
        holder.bind(album.getName(), album.getArtist(), album.getThumb());
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
