/*
 * Binds songs to item_card cells (title, artist, image) and reports taps to an ItemClickListener.
 * The click listener is set once per holder, at creation. On a tap it reads the holder's current
 * binding position, so a recycled holder reports the song it shows now, not the one it was first
 * made for.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.listener.ItemClickListener;
import app.model.Song;

/**
 * Horizontal song cards (Home and Search): title and artist; a tap reports the card's position.
 */
public class SongAdapter extends RecyclerView.Adapter<ItemHolder> {

    private final Context context;
    private final ArrayList<Song> songs;
    private final ItemClickListener listener;

    public SongAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false keeps the layout's params, and
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_card, parent, false);
        final ItemHolder holder = new ItemHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes when the holder no longer maps to an item, such as one being
                // removed; such taps are dropped.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Song song = songs.get(position);
        holder.bind(song.getTitle(), song.getArtist(), song.getImage());
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }
}
