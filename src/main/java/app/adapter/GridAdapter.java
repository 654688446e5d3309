package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;

/**
 * A grid of item_grid cells over the caller's list. A paged grid ends with a full-width loader row
 * while more pages may come, until stopLoading(); a filtered grid has none.
 */
public abstract class GridAdapter<T> extends FilteredListAdapter<T> {

    private static final int TYPE_ITEM = 0, TYPE_LOADER = 1;

    protected final Context context;
    private boolean moreToLoad;

    protected GridAdapter(Context context, ArrayList<T> items, boolean paged) {
        super(items);
        this.context = context;
        this.moreToLoad = paged;
    }

    public T getItem(int position) {
        return shown.get(position);
    }

    protected boolean isLoaderRow(int position) {
        // Only the slot just past the last item, while pages may come, unfiltered and non-empty.
        // E.g. with 20 items, position 20 is the loader.
        return moreToLoad && !isFiltered() && !shown.isEmpty() && position == shown.size();
    }

    /**
     * Called once the server has no more pages: removes the loader row.
     */
    protected void stopLoading() {
        if (moreToLoad) {
            moreToLoad = false;
            // The item count drops by one, so the list must be told.
            notifyDataSetChanged();
        }
    }

    protected abstract void bind(ItemHolder holder, T item);

    @Override
    public int getItemViewType(int position) {
        return isLoaderRow(position) ? TYPE_LOADER : TYPE_ITEM;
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
            // The loader holder binds nothing; its position is past the end of shown.
            bind((ItemHolder) holder, shown.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Asks about position shown.size(), the only place the loader row can be.
        return shown.size() + (isLoaderRow(shown.size()) ? 1 : 0);
    }
}
