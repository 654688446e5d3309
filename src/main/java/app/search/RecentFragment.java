/*
 * Shows a SongListController keyed "recent" with the songs DownloadedSongStore returns for
 * getRecentSongs(true, "50").
 */
package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvario.music.R;
import com.melvario.music.SongListController;
import com.melvario.utils.DownloadedSongStore;

/**
 * The dashboard's Recent tab: the songs played lately, newest first; a tap plays the list.
 */
public class RecentFragment extends Fragment {

    public RecentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        // The store is read once, when the view is built, so songs played while this view exists
        // only show after it is created again.
        new SongListController(getActivity(), rootView, "recent", true)
                .showSongs(new DownloadedSongStore(getActivity()).getRecentSongs(true, "50"));
        return rootView;
    }
}
