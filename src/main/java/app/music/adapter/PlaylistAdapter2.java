package app.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.adapter.FilteredListAdapter;
import app.adapter.ItemHolder;
import app.music.item.Playlist2;

/**
 * Grid of server playlists, showing each name, with a last full-width loader row while more
 * pages may come (until finishLoading()).
 */
public class PlaylistAdapter2 extends FilteredListAdapter<Playlist2> {

    private static final int TYPE_PLAYLIST = 0, TYPE_LOADER = 1;

    private final Context context;
    private boolean moreToLoad = true;

    public PlaylistAdapter2(Context context, ArrayList<Playlist2> playlists) {
        super(playlists);
        this.context = context;
    }

    public Playlist2 getItem(int position) {
        return shown.get(position);
    }

    private boolean showsLoader() {
        return moreToLoad && !isFiltered() && !shown.isEmpty();
    }

    public boolean isFullSpan(int position) {
        return showsLoader() && position == shown.size();
    }

    /**
     * Removes the loader row once the server has no more pages; later calls change nothing.
     */
    public void finishLoading() {
        if (moreToLoad) {
            moreToLoad = false;
            notifyDataSetChanged();
        }
    }

    @Override
    protected boolean matches(Playlist2 playlist, String query) {
        return contains(playlist.getName(), query);
    }

    @Override
    public int getItemViewType(int position) {
        return isFullSpan(position) ? TYPE_LOADER : TYPE_PLAYLIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADER) {
            return createLoaderHolder(parent);
        }
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            Playlist2 playlist = shown.get(position);
            ((ItemHolder) holder).bind(playlist.getName(), null, playlist.getImage());
        }
    }

    @Override
    public int getItemCount() {
        return shown.size() + (showsLoader() ? 1 : 0);
    }
}
