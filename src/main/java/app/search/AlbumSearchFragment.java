/*
 * Searches the server for albums matching the shared query text and shows them in a two-column
 * grid that loads further pages as the user scrolls. onCreateView sets up the grid, the
 * endless-scroll listener and item taps, then starts the first fetch. The toolbar search's submit
 * handler resets paging state and fetches again with the new text. searchAlbums sends a request
 * for the current page, and its callback either appends the results and calls showResults, or
 * stores an error message for updateEmptyView. The fields page, noResults, reload and loading are
 * shared by the scroll listener, the submit handler and the fetch callback.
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.MainActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.music.SongByCatActivity;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.EndlessScrollListener;
import com.melvario.utils.RecyclerItemClickListener;

import app.core.adapters.AlbumAdapter;
import app.core.listeners.AlbumFetchCallback;
import app.listener.ItemClickListener2;
import app.model.Album;
import app.core.tasks.AlbumFetchTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumSearchFragment extends Fragment {

    /**
     * Holds every page fetched for the current query, in arrival order; it is emptied only when a
     * new query is submitted.
     */
    private ArrayList<Album> albums;
    private AlbumAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private AppHelper helper;
    private String errorMessage;
    /**
     * Next page number to request. It starts at 1 and grows only when a non-empty page arrives, so
     * a failed or empty fetch asks for the same page again on retry.
     */
    private int page = 1;
    /**
     * noResults stops scroll paging after an empty page; reload makes showResults refresh the
     * existing adapter instead of building one; loading keeps the scroll listener from starting a
     * second fetch while one is pending.
     */
    private Boolean noResults = false, reload = false, loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_albums, container, false);

        // Opens the song list for the tapped album, reading its id and name from the adapter by
        // position. This needs an adapter to be set, which happens only after a first non-empty
        // page.
        helper = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int pos, String type) {
                // open songs
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", adapter.getItem(pos).getId());
                intent.putExtra("name", adapter.getItem(pos).getName());
                startActivity(intent);
            }
        });

        // toolbar fancy stuff
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));

        albums = new ArrayList<>();

        emptyContainer = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.pb_albums);
        recyclerView = view.findViewById(R.id.rv_albums);

        //grid
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // endless scroll listener
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page passed in by the listener is not used; the fragment's own page field
                // decides what is requested. No fetch starts after an empty page or while another
                // is pending.
                if (!noResults && !loading) {
                    loading = true;
                    // A zero delay posts the fetch to run after the current scroll callback
                    // returns. loading is set first, so scroll events in between do not queue more
                    // fetches.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks this as a follow-up page, so showResults appends to the
                            // current adapter rather than replacing it.
                            reload = true;
                            searchAlbums();
                        }
                    }, 0);
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The listener given to AppHelper does not read its type argument, so an empty
                // string is passed.
                helper.handleItemClick(position, "");
            }
        }));
        // First fetch uses whatever AppSettings.searchText already holds, since the query is
        // shared static state.
        searchAlbums();

        // Without this, onCreateOptionsMenu is not called and the search action never appears.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by the activity or by other fragments, so only the search menu is
        // shown.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (helper.isNetworkAvailable()) {
                // A new query restarts at page 1 and clears reload, so showResults creates a new
                // adapter for the first page. noResults is reset too, so no earlier empty
                // result still blocks paging for the new query.
                page = 1;
                reload = false;
                noResults = false;
                // Spaces are encoded before the text is stored in the shared setting that
                // buildRequest reads. For example, "new age" becomes "new%20age"; other characters
                // are stored as typed.
                AppSettings.searchText = query.replace(" ", "%20");
                // Emptying the list first lets onStart treat the fetch as a first page and show
                // the full-screen progress bar.
                albums.clear();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
                searchAlbums();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView itself; a search runs only on
            // submit.
            return false;
        }
    };

    /**
     * Starts an AlbumFetchTask for the current page and query. With no network it shows the
     * internet error panel at once and clears loading, so a later scroll can try again.
     */
    private void searchAlbums() {
        if (helper.isNetworkAvailable()) {
            new AlbumFetchTask(new AlbumFetchCallback() {
                @Override
                public void onEnd(String status, String code, String message, ArrayList<Album> data) {
                    // The callback can arrive after the fragment is detached, and getActivity() is then
                    // null. In that case the result is dropped and progressBar and loading are
                    // left as they were.
                    if (getActivity() != null) {
                        // A status other than "1" is shown as a server error. Code "-1" under
                        // status "1" opens an unauthorized-access dialog and leaves the list
                        // unchanged.
                        if (status.equals("1")) {
                            if (code.equals("-1")) {
                                helper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (data.size() != 0) {
                                    // After page 1 returns albums, page becomes 2, so the next
                                    // scroll asks for the following page.
                                    page = page + 1;
                                    albums.addAll(data);
                                    showResults();
                                } else {
                                    // An empty page ends paging for this query; only a new submit
                                    // clears noResults.
                                    noResults = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // If hideLoader throws, for example when no adapter exists yet
                                    // because the first page was empty, the exception is printed
                                    // and the empty view is still updated.
                                    try {
                                        adapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // On an empty later page the list still holds earlier albums,
                                    // so the grid stays visible.
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Runs after every branch while the fragment is attached, including the
                        // unauthorized dialog, so the spinner hides and scrolling can fetch again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The full-screen spinner and hidden grid apply only to a first page; later
                    // pages load with the grid still showing.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, helper.buildRequest("song_search", page, "", "", AppSettings.searchText, "album", "", "", "", "", "", "", "", "", "", AppSettings.currentUser.getId(), "", null)).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyView();
        }
    }

    private void showResults() {
        // For a first page, a new adapter is created and bound to the grid. For later pages, the
        // existing adapter is told the list grew.
        if (!reload) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            recyclerView.setAdapter(adapter);
            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches between the grid and an error panel. The panel layout is chosen by matching
     * errorMessage against the three known error strings, so errorMessage must hold one of them
     * whenever the list is empty here.
     */
    public void updateEmptyView() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old panels are removed so repeated errors do not stack views inside the container.
            emptyContainer.removeAllViews();
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View v = null;

            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                v = vi.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                v = vi.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                v = vi.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // The retry button calls searchAlbums again with the same page and the same stored
            // query.
            v.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchAlbums();
                }
            });
            // Offers the download list as an offline alternative.
            v.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            // Offers the local music library as an offline alternative.
            v.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            // The panel is added after its buttons are wired, replacing the panel that was removed
            // above.
            emptyContainer.addView(v);
        }
    }



}
