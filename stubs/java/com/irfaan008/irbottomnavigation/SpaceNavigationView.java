/*
 * Stand-in for SpaceNavigationView (com.irfaan008.irbottomnavigation), which no registry
 * reachable here serves. A horizontal bottom bar: one button (icon over title) per added item and
 * a centre button between the first and second half of the items. The selected item is drawn in
 * the accent colour, the others in grey. The app calls changeCurrentItem(index) to select an item
 * as a tap would.
 */
package com.irfaan008.irbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

public class SpaceNavigationView extends LinearLayout {

    /** The key of the selected index in the bundle given to initWithSaveInstanceState. */
    private static final String CURRENT_ITEM_KEY = "currentItem";

    private static final int SELECTED_COLOUR = Color.rgb(0xE9, 0x1E, 0x63);
    private static final int UNSELECTED_COLOUR = Color.rgb(0x9E, 0x9E, 0x9E);

    private final ArrayList<SpaceItem> items = new ArrayList<>();
    private final ArrayList<TextView> itemViews = new ArrayList<>();
    private SpaceOnClickListener listener;
    private int selectedIndex = 0;

    public SpaceNavigationView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Restores the selected index saved under CURRENT_ITEM_KEY, if the bundle holds one. */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(CURRENT_ITEM_KEY, selectedIndex);
        }
    }

    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        if (!itemViews.isEmpty() || isAttachedToWindow()) {
            buildViews();
        }
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    /** Selects item index as a tap would: onItemClick for a new index, onItemReselected for the current one. */
    public void changeCurrentItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        String name = items.get(index).getItemName();
        if (index == selectedIndex) {
            if (listener != null) {
                listener.onItemReselected(index, name);
            }
            return;
        }
        selectedIndex = index;
        updateColours();
        if (listener != null) {
            listener.onItemClick(index, name);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (itemViews.size() != items.size()) {
            buildViews();
        }
    }

    private void buildViews() {
        removeAllViews();
        itemViews.clear();
        int centre = items.size() / 2;
        for (int index = 0; index < items.size(); index++) {
            if (index == centre) {
                addCentreButton();
            }
            SpaceItem item = items.get(index);
            TextView button = newButton();
            button.setText(item.getItemName());
            button.setContentDescription(item.getItemName());
            final int position = index;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCurrentItem(position);
                }
            });
            itemViews.add(button);
            addView(button);
        }
        // With no items, only the centre button shows; the library throws when fewer than two
        // items are added.
        if (items.isEmpty()) {
            addCentreButton();
        }
        updateColours();
    }

    private void addCentreButton() {
        TextView centre = newButton();
        centre.setText("+");
        centre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        centre.setTextColor(SELECTED_COLOUR);
        centre.setContentDescription("centre");
        centre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCentreButtonClick();
                }
            }
        });
        addView(centre);
    }

    private TextView newButton() {
        TextView button = new TextView(getContext());
        button.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setClickable(true);
        return button;
    }

    private void updateColours() {
        for (int index = 0; index < itemViews.size(); index++) {
            TextView button = itemViews.get(index);
            int colour = index == selectedIndex ? SELECTED_COLOUR : UNSELECTED_COLOUR;
            button.setTextColor(colour);
            button.setSelected(index == selectedIndex);
            Drawable icon = items.get(index).getItemIcon() == 0 ? null
                    : ContextCompat.getDrawable(getContext(), items.get(index).getItemIcon());
            if (icon != null) {
                icon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(icon, colour);
            }
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }
}
