package com.melvario.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled close to its end. It asks once per list
 * size: the next request comes only after the list grew.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /** How many items before the end the next page is asked for. */
    private static final int THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    private int page = 1;
    private int lastItemCount = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        // A list that shrank (filtered or reloaded) starts counting again.
        if (itemCount < lastItemCount) {
            lastItemCount = itemCount;
            page = 1;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (itemCount > lastItemCount && lastVisible != RecyclerView.NO_POSITION
                && lastVisible + THRESHOLD >= itemCount - 1) {
            lastItemCount = itemCount;
            page++;
            onLoadMore(page, itemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
