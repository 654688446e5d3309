/*
 * Builds the song list view, then asks a SongListController keyed "all" to load the server's
 * "all_songs" pages. The options menu swaps in a search box whose submitted text is passed to the
 * same controller's filter. That makes the filter depend on onCreateView having run first.
 */
package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.melvario.music.R;
import com.melvario.music.SongListController;

/**
 * Every song of the server in catalogue order, a page at a time; a submitted search filters what
 * is loaded and a tap plays the list.
 */
public class AllSongsFragment extends Fragment {

    private SongListController songList;

    public AllSongsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        // Without this, the fragment's onCreateOptionsMenu would not be called and no search box
        // would appear.
        setHasOptionsMenu(true);
        songList = new SongListController(getActivity(), rootView, "all", true);
        // No id, search text or type is passed for this method; the controller is built and
        // loading starts before the menu can use it.
        songList.loadFromServer("all_songs", "", "", "");
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu so this screen shows only its search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The filter applies only to the songs already loaded when the query is submitted.
                songList.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default behaviour; the list only
                // changes on submit.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
}
