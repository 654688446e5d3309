package app.music.adapter;

import android.content.Context;

import java.util.ArrayList;

import app.adapter.GridAdapter;
import app.adapter.ItemHolder;
import app.music.model.Category;

/**
 * Grid of server categories, showing each name, with a last full-width loader row while more
 * pages may come (until hideLoadMore()).
 */
public class CategoryAdapter extends GridAdapter<Category> {

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        super(context, categories, true);
    }

    /**
     * For the layout manager's span lookup: only the loader row takes the full width, and every
     * category takes one cell.
     */
    public boolean isFullWidth(int position) {
        return isLoaderRow(position);
    }

    /**
     * Call once no more pages will come, so the loader row goes.
     */
    public void hideLoadMore() {
        stopLoading();
    }

    @Override
    protected boolean matches(Category category, String query) {
        // A search looks at the name only.
        return contains(category.getName(), query);
    }

    @Override
    protected void bind(ItemHolder holder, Category category) {
        // A category has no second line of text, so null is passed for it.
        holder.bind(category.getName(), null, category.getImage());
    }
}
