/*
 * Titles the action bar for song search and has a SongListController load the "song_search" method
 * for AppSettings.searchText, with type "song".
 */
package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvario.music.R;
import com.melvario.music.SongListController;
import com.melvario.utils.AppSettings;

/**
 * The songs matching the last submitted search (AppSettings.searchText), a page at a time; a tap
 * plays the list.
 */
public class SongSearchFragment extends Fragment {

    public SongSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_songs));
        // The search text is read once here and also goes into the controller's key, so each query
        // gets its own key; a later search shows only when this view is built again.
        new SongListController(getActivity(), rootView, "search" + AppSettings.searchText, true)
                .loadFromServer("song_search", "", AppSettings.searchText, "song");
        return rootView;
    }
}
