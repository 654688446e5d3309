package app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.adapter.FilteredListAdapter;
import app.adapter.ItemHolder;
import app.core.listener.DownloadItemListener;
import app.model.Song;

/**
 * Rows of downloaded songs (title and artist); a tap reports the song's position in the whole
 * list, the one the caller plays, also while a search shows fewer rows.
 */
public class DownloadsAdapter extends FilteredListAdapter<Song> {

    private final Context context;
    private final DownloadItemListener listener;

    /**
     * type names the kind of list ("downloads"); it does not change the rows.
     */
    public DownloadsAdapter(Context context, ArrayList<Song> songs, DownloadItemListener listener, String type) {
        super(songs);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected boolean matches(Song song, String query) {
        return contains(song.getTitle(), query) || contains(song.getArtist(), query);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows, not cards: item_row, which ItemHolder also serves.
        View view = LayoutInflater.from(context).inflate(R.layout.item_row, parent, false);
        final ItemHolder holder = new ItemHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                // Drops clicks while the row has no position, for example during removal.
                if (position != RecyclerView.NO_POSITION) {
                    // While filtered, shown positions differ from the caller's, so the song is
                    // looked up in the whole list; this gives -1 if it is gone from it.
                    listener.onItemClick(sourceIndex(shown.get(position)));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions index the shown list, filtered or not.
        Song song = shown.get(position);
        ((ItemHolder) holder).bind(song.getTitle(), song.getArtist(), song.getImage());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
