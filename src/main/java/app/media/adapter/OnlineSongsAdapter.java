package app.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.nativead.NativeAd;
import com.melvario.music.R;

import java.util.ArrayList;

import app.adapter.FilteredListAdapter;
import app.adapter.ItemHolder;
import app.listener.ItemClickListener;
import app.model.Song;

/**
 * Vertical song rows (title and artist) of a server list; a tap reports the song's position in
 * the caller's list (the queue the screens build), filtered or not. Once native ads are handed
 * in, an ad row follows every AD_INTERVAL songs; ad rows are empty placeholders.
 */
public class OnlineSongsAdapter extends FilteredListAdapter<Song> {

    private static final int TYPE_SONG = 0, TYPE_AD = 1;
    /**
     * An ad row follows every 10 songs, so positions 10, 21, 32 and so on are ads.
     */
    private static final int AD_INTERVAL = 10;

    private final Context context;
    private final ItemClickListener listener;
    private final ArrayList<NativeAd> nativeAds = new ArrayList<>();
    private NativeAdsManager adsManager;

    /**
     * type names the kind of list ("online"); every kind shows the same rows.
     */
    public OnlineSongsAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener, String type) {
        super(songs);
        this.context = context;
        this.listener = listener;
    }

    public void addNativeAd(NativeAd ad) {
        nativeAds.add(ad);
        // Each ad held may allow one more ad row, which shifts song positions.
        notifyDataSetChanged();
    }

    /**
     * A manager whose ads have loaded serves an ad for every slot.
     */
    public void setNativeAdsManager(NativeAdsManager manager) {
        adsManager = manager;
        notifyDataSetChanged();
    }

    /**
     * Ad rows shown: one per AD_INTERVAL songs, as far as ads are at hand.
     */
    private int adRows() {
        // Only full runs of songs earn a slot: 25 songs give 2 slots, and 9 give none.
        int slots = shown.size() / AD_INTERVAL;
        // With a manager every slot gets a row; otherwise there is one row per ad held.
        return adsManager != null ? slots : Math.min(slots, nativeAds.size());
    }

    private boolean isAdPosition(int position) {
        // Every 11th position, up to adRows(); past that every row is a song. E.g. with 2 ad rows,
        // 10 and 21 are ads and 32 is a song.
        return (position + 1) % (AD_INTERVAL + 1) == 0 && (position + 1) / (AD_INTERVAL + 1) <= adRows();
    }

    /**
     * The index in the shown songs of the song row at an adapter position.
     */
    private int songIndex(int position) {
        // Subtracts the ad rows before this position, capped at adRows(). E.g. position 23 with 2
        // ad rows: 23 - 2 = song 21.
        return position - Math.min(position / (AD_INTERVAL + 1), adRows());
    }

    @Override
    protected boolean matches(Song song, String query) {
        return contains(song.getTitle(), query) || contains(song.getArtist(), query);
    }

    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? TYPE_AD : TYPE_SONG;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            // An empty frame, full width, with no fixed height.
            FrameLayout placeholder = new FrameLayout(context);
            placeholder.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(placeholder) {
            };
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_row, parent, false);
        final ItemHolder holder = new ItemHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                // A position that is now an ad row has no song behind it.
                if (position != RecyclerView.NO_POSITION && !isAdPosition(position)) {
                    // Maps to the shown song, then to its place in the caller's list.
                    listener.onItemClick(sourceIndex(shown.get(songIndex(position))));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            Song song = shown.get(songIndex(position));
            ((ItemHolder) holder).bind(song.getTitle(), song.getArtist(), song.getImage());
        }
    }

    @Override
    public int getItemCount() {
        return shown.size() + adRows();
    }
}
