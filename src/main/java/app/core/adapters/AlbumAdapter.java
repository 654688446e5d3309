package app.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

import app.adapter.FilteredListAdapter;
import app.adapter.ItemHolder;
import app.model.Album;

/**
 * Grid of albums (name and artist). Online, the pages still to come are announced by a last
 * loader row until hideLoader(); device albums never show one.
 */
public class AlbumAdapter extends FilteredListAdapter<Album> {

    private static final int TYPE_ALBUM = 0, TYPE_LOADER = 1;

    private final Context context;
    private boolean moreToLoad;

    public AlbumAdapter(Context context, ArrayList<Album> albums, boolean online) {
        super(albums);
        this.context = context;
        this.moreToLoad = online;
    }

    public Album getItem(int position) {
        return shown.get(position);
    }

    /**
     * The loader row follows the albums while more pages may come; a filtered grid has none.
     */
    private boolean showsLoader() {
        return moreToLoad && !isFiltered() && !shown.isEmpty();
    }

    public boolean isLoaderPosition(int position) {
        return showsLoader() && position == shown.size();
    }

    /**
     * Called once the server has no more pages: removes the loader row.
     */
    public void hideLoader() {
        if (moreToLoad) {
            moreToLoad = false;
            notifyDataSetChanged();
        }
    }

    @Override
    protected boolean matches(Album album, String query) {
        return contains(album.getName(), query);
    }

    @Override
    public int getItemViewType(int position) {
        return isLoaderPosition(position) ? TYPE_LOADER : TYPE_ALBUM;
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
            Album album = shown.get(position);
            ((ItemHolder) holder).bind(album.getName(), album.getArtist(), album.getThumb());
        }
    }

    @Override
    public int getItemCount() {
        return shown.size() + (showsLoader() ? 1 : 0);
    }
}
