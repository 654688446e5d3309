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
import app.music.model.Category;

/**
 * Grid of server categories, showing each name, with a last full-width loader row while more
 * pages may come (until hideLoadMore()).
 */
public class CategoryAdapter extends FilteredListAdapter<Category> {

    private static final int TYPE_CATEGORY = 0, TYPE_LOADER = 1;

    private final Context context;
    private boolean moreToLoad = true;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        super(categories);
        this.context = context;
    }

    public Category getItem(int position) {
        return shown.get(position);
    }

    private boolean showsLoader() {
        return moreToLoad && !isFiltered() && !shown.isEmpty();
    }

    public boolean isFullWidth(int position) {
        return showsLoader() && position == shown.size();
    }

    /**
     * Removes the loader row once the server has no more pages; later calls change nothing.
     */
    public void hideLoadMore() {
        if (moreToLoad) {
            moreToLoad = false;
            notifyDataSetChanged();
        }
    }

    @Override
    protected boolean matches(Category category, String query) {
        return contains(category.getName(), query);
    }

    @Override
    public int getItemViewType(int position) {
        return isFullWidth(position) ? TYPE_LOADER : TYPE_CATEGORY;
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
            Category category = shown.get(position);
            ((ItemHolder) holder).bind(category.getName(), null, category.getImage());
        }
    }

    @Override
    public int getItemCount() {
        return shown.size() + (showsLoader() ? 1 : 0);
    }
}
