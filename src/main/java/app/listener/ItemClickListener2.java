package app.listener;

/**
 * Receives a click on a list item, with the kind of item that was clicked.
 */
public interface ItemClickListener2 {
    void onClick(int position, String type);
}
