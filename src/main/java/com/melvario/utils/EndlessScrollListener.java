package com.melvario.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page whenever the list is scrolled close to its end; the callers keep their
 * own flags so that one page is asked for at a time and none after the last.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /** How many items before the end the next page is asked for. */
    private static final int THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    /**
     * The page to ask for next. It becomes 2 the first time items appear. With 10 items loaded,
     * the next call asks for page 2.
     */
    private int page = 1;
    private int lastItemCount = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        if (itemCount != lastItemCount) {
            // A grown list holds the next page; one that shrank (filtered or reloaded) starts again.
            page = itemCount > lastItemCount ? page + 1 : 1;
            lastItemCount = itemCount;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // With 10 items and the item at index 7 last visible, 7 + 2 >= 9 asks for more. This
        // repeats on every scroll event while near the end.
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible + THRESHOLD >= itemCount - 1) {
            onLoadMore(page, itemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
