/*
 * Stand-in for SpaceItem of SpaceNavigationView (com.irfaan008.irbottomnavigation), which no
 * registry reachable here serves: one item of the bottom bar, a title and an icon.
 */
package com.irfaan008.irbottomnavigation;

public class SpaceItem {

    private final String itemName;
    private final int itemIcon;

    public SpaceItem(String itemName, int itemIcon) {
        this.itemName = itemName;
        this.itemIcon = itemIcon;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemIcon() {
        return itemIcon;
    }
}
