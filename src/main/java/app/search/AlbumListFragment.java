/*
 * Shows a two-column grid of albums that are fetched from the server one page at a time through
 * AlbumFetchTask, with a search box in the options menu. onCreateView wires the grid and its click
 * and scroll listeners, then calls loadAlbums for the first page; EndlessScrollListener requests
 * each later page through the same method. The fields page, loading, reloading, endReached,
 * errorMessage and albums are state shared by the scroll listener, the fetch callback,
 * updateAdapter and updateEmptyState. When no album is loaded, updateEmptyState shows a
 * placeholder chosen by errorMessage, and its retry button calls loadAlbums again.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.music.SongByCatActivity;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.EndlessScrollListener;
import com.melvario.utils.RecyclerItemClickListener;

import app.core.adapters.AlbumAdapter;
import app.model.Album;
import app.core.listeners.AlbumFetchCallback;
import app.listener.ItemClickListener2;
import app.core.tasks.AlbumFetchTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumListFragment extends Fragment {

    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ArrayList<Album> albums;
    private AlbumAdapter adapter;
    /**
     * The next page to request. It starts at 1 and rises only when a reply carries at least one
     * album, so a failed or empty reply leaves it unchanged and a retry asks for the same page.
     */
    private int page = 1;
    /**
     * Holds one of three strings: err_no_albums_found, err_internet_not_conn or err_server.
     * updateEmptyState compares it with them to pick the placeholder layout, so it must be set
     * before the list can be shown empty.
     */
    private String errorMessage;
    /**
     * endReached stops scroll loads after an empty page. loading blocks a second fetch between
     * onLoadMore and the reply. reloading is set by a scroll load and never cleared in this class,
     * so from then on every successful reply only refreshes the existing adapter.
     */
    private Boolean endReached = false, reloading = false, loading = false;

    private AppHelper mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // Setup View
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        // Starts SongByCatActivity for the album at the given adapter position, with the albums
        // label as type plus that album's id and name; the action argument is not read here.
        mediaController = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String action) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                i.putExtra("type", getString(R.string.albums));
                i.putExtra("id", adapter.getItem(position).getId());
                i.putExtra("name", adapter.getItem(position).getName());
              startActivity(i);
            }
        });
        albums = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_albums);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loader row takes the value returned by getSpanCount() as its span so it can fill a
                // row; each album takes one of the two columns. This runs only once an adapter is
                // set.
                return adapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                mediaController.handleItemClick(position, "");
            }
        }));

        // The fetched page comes from this fragment's page field, not from the listener's page
        // argument. loading is set before the post, so further scroll callbacks during the same
        // fetch do nothing.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount) {
                if (!endReached && !loading) {
                    loading = true;
                    // Even with a zero delay the work goes onto the handler's queue, so loadAlbums
                    // runs after the current scroll callback returns, not inside it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the fetch as a follow-on page, so updateAdapter calls notifyDataSetChanged() on
                            // the existing adapter instead of building a new one and losing the
                            // scroll position.
                            reloading = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        // Add Content to RecyclerView
        loadAlbums();
        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadAlbums() {
        if (mediaController.isNetworkAvailable()) {
            // The request asks for album_list at the current page, and the same page also goes to
            // execute as a string, for example "2" on the second page.
            new AlbumFetchTask(new AlbumFetchCallback() {
                @Override
                public void onEnd(String status, String error_code, String message, ArrayList<Album> message_items) {
                    // getActivity() is null once the fragment is detached, and the views and string lookups
                    // below would then fail, so a late reply is dropped. loading then stays true.
                    if (getActivity() != null) {
                        // Any status other than "1" is handled as a server failure. With
                        // error_code "-1" an unauthorised-access dialog shows the reply message
                        // and the album list is left as it is.
                        if (status.equals("1")) {
                            if (error_code.equals("-1")) {

                               mediaController.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {

                                // An empty page ends paging. Example: with 40 albums loaded, an
                                // empty page 3 sets endReached and hides the loader, and
                                // updateEmptyState keeps the grid visible because albums is not
                                // empty. On page 1 the same reply shows the no-data placeholder
                                // instead.
                                if (message_items.size() == 0) {
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // If the first page is empty no adapter exists yet, so the
                                    // call throws; the catch lets the callback go on to the empty
                                    // state and hide the progress bar.
                                    try {
                                        adapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState();
                                } else {
                                    page += 1;
                                    albums.addAll(message_items);
                                    updateAdapter();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }

                }

                @Override
                public void onStart() {
                    // The full-screen progress bar appears only while nothing is loaded, so later
                    // pages load under the visible grid.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, mediaController.buildRequest("album_list", page, "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            // Without a network no request is sent, so loading is cleared here for a later scroll.
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyState();
        }
    }

    /**
     * The first successful reply, with reloading still false, builds the adapter over albums and
     * attaches it. Later replies append to albums and only notify the existing adapter.
     */
    private void updateAdapter() {
        if (!reloading) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid when at least one album is loaded. Otherwise it empties the placeholder
     * container and inflates the layout that matches errorMessage, with the message text and three
     * buttons: retry, downloads and the offline music library. Retry keeps the current page and
     * flags, so after a failed first page it requests page 1 again.
     */
    public void updateEmptyState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View infView = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                infView = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                infView = layoutInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                infView = layoutInflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) infView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            infView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
                }
            });
            infView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), DownloadActivity.class);
                   startActivity(i);
                }
            });
            infView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(i);
                }
            });

            emptyContainer.addView(infView);
        }
    }

    /* ------------------- START: Search -------------------  */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves typing to the SearchView's own handling; only a submit acts.
            return false;
        }
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Only spaces are encoded before the query is stored in the static
            // AppSettings.searchText, for example "blue moon" becomes "blue%20moon".
            AppSettings.searchText = s.replace(" ", "%20");
            // Navigate to Search Result Page
            AlbumSearchFragment frag = new AlbumSearchFragment();
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at index getBackStackEntryCount() in the list returned by getFragments(), then adds the results
            // fragment over it; the back stack entry brings it back on Back.
            ft.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
            // Add new fragment
            ft.add(R.id.fragment, frag, getString(R.string.search_albums));
            ft.addToBackStack(getString(R.string.search_albums));
            ft.commit();
            return true;
        }
    };

    /**
     * Clearing first removes items added earlier, so only the search item inflated here remains.
     * Its action view collapses to an icon and shows in the bar when there is room.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear any previous menu
        menu.clear();
        // Inflate Menu
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }
    /* ------------------- END: Search -------------------  */
}
