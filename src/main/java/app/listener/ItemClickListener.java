/*
 * SongAdapter, PlaylistAdapter and OnlineSongsAdapter report taps through onItemClick.
 */
package app.listener;

public interface ItemClickListener {
    void onItemClick(int position);

    void onDataChanged();
}
