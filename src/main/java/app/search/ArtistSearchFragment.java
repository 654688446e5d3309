/*
 * Searches the server for artists matching the shared query text and lists them in a three-column
 * grid that loads further pages as the user scrolls. Tapping an artist pushes an
 * ArtistAlbumsFragment, which receives that artist as an argument, onto the parent fragment
 * manager's back stack. The toolbar search's submit handler resets paging and fetches again.
 * searchArtists requests the current page, and its callback appends the results and calls
 * showResults, or records an error for updateEmptyView. The fields page, noResults, reload and
 * loading are shared by the scroll listener, the submit handler and the fetch callback.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.MainActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.EndlessScrollListener;
import com.melvario.utils.RecyclerItemClickListener;

import app.adapter.ArtistAdapter;
import app.music.callback.ArtistsCallback;
import app.listener.ItemClickListener2;
import app.model.Artist;
import app.music.task.ArtistListTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class ArtistSearchFragment extends Fragment {

    /**
     * Accumulates the artists of every fetched page for the current query. The tap handler indexes
     * it directly by grid position.
     */
    private ArrayList<Artist> artists;
    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private AppHelper helper;
    private String errorMessage;
    /**
     * Page to request next. It advances only after a page that contains artists, so failures and
     * empty pages leave it unchanged for a retry.
     */
    private int page = 1;
    /**
     * noResults ends scroll paging after an empty page; reload switches showResults from creating
     * an adapter to refreshing it; loading blocks overlapping scroll-triggered fetches.
     */
    private Boolean noResults = false, reload = false, loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        // Builds the albums screen for the tapped artist and adds it on top of this search screen.
        helper = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int pos, String type) {

                // go to artist albums
                Fragment fragment = new ArtistAlbumsFragment();
                Bundle bundle = new Bundle();
                // The cast requires Artist to implement Serializable; the artist travels in the
                // bundle under the key "item".
                bundle.putSerializable("item", (Serializable) artists.get(pos));
                fragment.setArguments(bundle);
                // Uses the manager that holds this fragment, so the new screen shares its
                // container and back stack.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                // open transition
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment at index getBackStackEntryCount() in the manager's list before adding the new one
                // on top. This relies on that index pointing at the current search fragment.
                transaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                // The albums fragment is added into the R.id.fragment container rather than
                // replacing the search screen, so the hidden search keeps its list and scroll
                // position.
                transaction.add(R.id.fragment, fragment, getString(R.string.albums));
                // Pressing back pops this entry, which removes the albums fragment and undoes the
                // hide.
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();

                // toolbar fancy stuff
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));


            }
        });

        // toolbar fancy stuff
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_artist));

        artists = new ArrayList<>();

        emptyContainer = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.pb_cat);
        recyclerView = view.findViewById(R.id.rv_cat);

        //grid
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // endless scroll listener
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's own page number is ignored; the page field is used instead.
                // Scrolling does nothing after an empty page or while a fetch is pending.
                if (!noResults && !loading) {
                    loading = true;
                    // The fetch is posted with zero delay so it runs after the scroll callback
                    // finishes; loading is already set, so events in between are skipped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Tells showResults that this page extends the current list.
                            reload = true;
                            searchArtists();
                        }
                    }, 0);
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The type argument is unused by the listener given to AppHelper.
                helper.handleItemClick(position, "");
            }
        }));
        searchArtists();

        // Required for onCreateOptionsMenu to run and add the search action.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes menu items contributed elsewhere before inflating the search menu.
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
                // Starts the new query from page 1 with a new adapter. noResults from a previous
                // empty search is cleared and no longer blocks paging.
                page = 1;
                reload = false;
                noResults = false;
                // Only spaces are encoded, as %20; for example "da punk" is stored as "da%20punk"
                // in the shared setting that buildRequest reads.
                AppSettings.searchText = query.replace(" ", "%20");
                // An empty list makes onStart show the full-screen spinner for the new query's
                // first page.
                artists.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                searchArtists();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // false leaves text changes to the SearchView; only a submit starts a search.
            return false;
        }
    };

    /**
     * Fires an ArtistListTask for the current page and query text. Without a network it shows the
     * internet panel directly and clears loading.
     */
    private void searchArtists() {
        if (helper.isNetworkAvailable()) {
            new ArtistListTask(new ArtistsCallback() {
                @Override
                public void onEnd(String status, String code, String message, ArrayList<Artist> data) {

                    // If the fragment has been detached, getActivity() is null and the whole
                    // result is dropped, so progressBar and loading keep their current values.
                    if (getActivity() != null) {
                        if (status.equals("1")) {
                            // Code "-1" opens an unauthorized-access dialog; the list and page
                            // stay as they were.
                            if (code.equals("-1")) {
                                helper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (data.size() != 0) {
                                    // For example, after page 1 returns artists, page becomes 2
                                    // for the next scroll.
                                    page = page + 1;
                                    artists.addAll(data);
                                    showResults();
                                } else {
                                    // Stops paging until the next submitted query clears
                                    // noResults. If earlier pages exist, the grid stays visible.
                                    noResults = true;
                                    errorMessage = getString(R.string.err_no_artist_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Reached on every branch while the fragment is attached, so the spinner
                        // hides and scrolling can fetch again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // Only a first page shows the spinner in place of the grid; later pages load
                    // while the grid stays visible.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, helper.buildRequest("song_search", page, "", "", AppSettings.searchText, "artist", "", "", "", "", "", "", "", "", "", AppSettings.currentUser.getId(), "", null)).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyView();
        }
    }

    private void showResults() {
        // For a first page, a new ArtistAdapter is bound to the grid. Later pages only notify the
        // existing adapter.
        if (!reload) {
            adapter = new ArtistAdapter(getActivity(), artists);
            recyclerView.setAdapter(adapter);
            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid when there are artists. Otherwise it inflates an error panel chosen by
     * matching errorMessage against three known error strings, so errorMessage must hold one of
     * them on the empty path.
     */
    public void updateEmptyView() {
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clears any earlier panel so only one is shown at a time.
            emptyContainer.removeAllViews();
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View v = null;

            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                v = vi.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                v = vi.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                v = vi.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // The retry button repeats the fetch with the unchanged page and query.
            v.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchArtists();
                }
            });
            // Opens the downloads screen as an offline alternative.
            v.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            // Opens the local music library as an offline alternative.
            v.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            // Inserts the wired panel into the now-empty container.
            emptyContainer.addView(v);
        }
    }
}
