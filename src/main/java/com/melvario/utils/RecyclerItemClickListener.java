package com.melvario.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView item with the item's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(View view, int position);
    }

    private final ItemClickCallback callback;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, ItemClickCallback callback) {
        this.callback = callback;
        // Only the up event of a single tap returns true, because onDown stays false. Scrolls,
        // flings and presses never report.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The child is looked up at each event, so the tap's up event decides the item.
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            // NO_POSITION comes for an item being removed, or one not yet bound after a data
            // change; such taps are dropped.
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) callback.onItemClick(child, position);
        }
        // The tap still reaches the item's own views.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Never called: onInterceptTouchEvent keeps no gesture for itself.
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Taps are only watched, so a child's request changes nothing.
    }
}
