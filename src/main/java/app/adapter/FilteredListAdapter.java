package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An adapter over the caller's list that can show a filtered copy of it. While no query is set the
 * caller's list itself is shown, so pages the caller appends appear after notifyDataSetChanged().
 * Positions refer to the shown list; sourceIndex() gives an item's place in the caller's list.
 */
public abstract class FilteredListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {

    /**
     * The caller's list; this class never replaces it and only reads it.
     */
    private final ArrayList<T> source;
    /**
     * Same object as source while unfiltered, which isFiltered() relies on; a new list while a
     * query is set.
     */
    protected ArrayList<T> shown;
    private Filter filter;

    protected FilteredListAdapter(ArrayList<T> source) {
        this.source = source;
        this.shown = source;
    }

    /**
     * Whether item matches query, which is lower case, trimmed and never empty.
     */
    protected abstract boolean matches(T item, String query);

    protected boolean isFiltered() {
        return shown != source;
    }

    /**
     * The position of a shown item in the caller's list, which a filtered list's positions are not.
     */
    protected int sourceIndex(T item) {
        // Compares with equals(), so with duplicate items the first match wins; gives -1 if the
        // caller has removed the item.
        return source.indexOf(item);
    }

    protected static boolean contains(String text, String query) {
        // Null text never matches; Locale.ROOT folds case the same way in every locale, as the
        // query is folded.
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * A row holding only a progress bar, for the paged grids.
     */
    protected static RecyclerView.ViewHolder createLoaderHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);
        // Empty anonymous subclass, because ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Filters by the adapter's matches(), case-insensitive; an empty query shows the whole list.
     * One Filter is kept, so a newer query replaces a pending older one.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                    if (query.isEmpty()) {
                        // Leaves values null, so publishResults falls back to the caller's list
                        // itself.
                        return results;
                    }
                    ArrayList<T> matched = new ArrayList<>();
                    // This runs on the filter's own thread: toArray takes a copy, as the caller may
                    // append a page on the main thread meanwhile.
                    for (Object o : source.toArray()) {
                        @SuppressWarnings("unchecked")
                        T item = (T) o;
                        // Null items are skipped, so matches() never receives one.
                        if (item != null && matches(item, query)) {
                            matched.add(item);
                        }
                    }
                    results.values = matched;
                    results.count = matched.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Null values means an empty query: the source is shown again and isFiltered()
                    // becomes false.
                    shown = results.values == null ? source : (ArrayList<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
