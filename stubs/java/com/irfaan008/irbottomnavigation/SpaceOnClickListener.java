/*
 * Stand-in for SpaceOnClickListener of SpaceNavigationView (com.irfaan008.irbottomnavigation),
 * which no registry reachable here serves: what a tap on the bottom bar reports.
 */
package com.irfaan008.irbottomnavigation;

public interface SpaceOnClickListener {

    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
