package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.listener.ItemClickListener;
import app.model.Playlist;

/**
 * The device's own playlists: each cell shows the name, the number of songs and the first song's
 * local art; a tap reports the position in the shown list.
 */
public class PlaylistAdapter extends GridAdapter<Playlist> {

    private final ItemClickListener listener;

    /**
     * online tells which kind of stored playlists the list holds; both look the same.
     */
    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, ItemClickListener listener, boolean online) {
        super(context, playlists, false);
        this.listener = listener;
    }

    @Override
    protected boolean matches(Playlist playlist, String query) {
        return contains(playlist.getName(), query);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // The listener is set once per holder; the position is read at click time because it may
        // have changed since binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                // NO_POSITION while the item is being removed or the data is changing; such clicks
                // are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    protected void bind(ItemHolder holder, Playlist playlist) {
        // A null song list counts as zero songs, and then no art is taken.
        int count = playlist.getSongs() == null ? 0 : playlist.getSongs().size();
        String image = count > 0 ? playlist.getSongs().get(0).getImage() : null;
        holder.bind(playlist.getName(), context.getResources().getQuantityString(R.plurals.song_count, count, count), image);
    }
}
