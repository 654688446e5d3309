package app.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.R;

/**
 * Holds the three views every item layout (item_card, item_grid, item_row) shares: a picture, a
 * title and a subtitle.
 */
public class ItemHolder extends RecyclerView.ViewHolder {

    public final ImageView image;
    public final TextView title, subtitle;

    public ItemHolder(View itemView) {
        super(itemView);
        // Every layout this holder serves needs these three ids, or the fields are null.
        image = itemView.findViewById(R.id.iv_item_image);
        title = itemView.findViewById(R.id.tv_item_title);
        subtitle = itemView.findViewById(R.id.tv_item_subtitle);
    }

    /**
     * Shows the texts and the picture; an empty subtitle hides its line.
     */
    public void bind(String titleText, String subtitleText, String imageText) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        // GONE rather than INVISIBLE, so no blank line is left.
        subtitle.setVisibility(subtitleText == null || subtitleText.isEmpty() ? View.GONE : View.VISIBLE);
        showArt(image, imageText);
    }

    /**
     * Images are never fetched from the network: a local album-art uri ("content://...") is shown,
     * anything else leaves the view empty so its solid placeholder background shows. Art that
     * cannot be read also leaves the placeholder.
     */
    public static void showArt(ImageView view, String image) {
        // Cleared first, so a recycled view never keeps the art of the item it showed before.
        view.setImageDrawable(null);
        if (image != null && image.startsWith("content://")) {
            try {
                view.setImageURI(Uri.parse(image));
            } catch (RuntimeException e) {
                view.setImageDrawable(null);
            }
        }
    }
}
