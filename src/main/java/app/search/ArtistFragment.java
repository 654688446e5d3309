/*
 * Shows the server's artists in a three-column grid, one page at a time, and opens an artist's
 * albums screen when a cell is tapped. onCreateView builds the grid and requests the first page.
 * The endless-scroll listener asks for later pages, and the loading and noMoreData flags keep it
 * to one request at a time and stop it after an empty page. Each task result either grows the grid
 * or leads to updateEmptyState, which picks an error layout by comparing errorMessage with string
 * resources. Submitting a search query stacks an artist search screen over this one.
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

public class ArtistFragment extends Fragment {
    private RecyclerView list;
    private ArtistAdapter adapter;
    private ArrayList<Artist> artists;
    private GridLayoutManager layoutManager;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private AppHelper helper;
    /**
     * Next page number to request. It starts at 1 and goes up only after a non-empty page is
     * appended, so a retry after a failed or empty response asks for the same page again.
     */
    private int page = 1;
    private String errorMessage;
    /**
     * Set once the server returns an empty page. After that, reaching the end of the grid starts
     * no more requests.
     */
    private Boolean noMoreData = false;
    /**
     * Stays false until the scroll listener first asks for more. refreshList uses it to choose
     * between building a new adapter and notifying the current one.
     */
    private Boolean refreshing = false;
    /**
     * True while a scroll-triggered request is pending. It is cleared when the task's onEnd runs
     * with the fragment attached, or at once when there is no network.
     */
    private Boolean loading = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        // This listener is given to the helper at construction, and grid taps reach the helper
        // through handleItemClick.
        helper = new AppHelper(getActivity(), new ItemClickListener2(){

            @Override
            public void onClick(int position, String action) {
                Fragment fragment;
                Bundle bundle;

                fragment = new ArtistAlbumsFragment();
                bundle = new Bundle();
                // The position indexes this fragment's artists list. Artist is cast to
                // Serializable, so it must implement it or the cast throws ClassCastException.
                bundle.putSerializable("item", (Serializable) artists.get(position));
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // hide the fragment currently on top before adding the albums screen
                fragmentTransaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.albums));
                // The back stack entry lets the back button pop the albums screen and show the
                // hidden screen again.
                fragmentTransaction.addToBackStack(getString(R.string.albums));
                fragmentTransaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });

        artists = new ArrayList<>();
        progressBar = v.findViewById(R.id.pb_cat);
        emptyContainer = v.findViewById(R.id.fl_empty);
        list = v.findViewById(R.id.rv_cat);
        layoutManager =  new GridLayoutManager(getActivity(), 3);
        // A cell the adapter reports as full width takes all 3 spans, and every other cell takes
        // 1, so three artists sit in each row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int p) {
                return (adapter.isFullWidth(p) ? layoutManager.getSpanCount() : 1);
            }

        });
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int p) {
                helper.handleItemClick(p, "");
            }
        }));
        // The page argument passed to onLoadMore is ignored; the fragment's own page counter is
        // what gets sent.
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int total) {
                // Scroll events keep arriving while a request is pending, so both flags are
                // checked to stop a second request for the same page.
                if (!noMoreData && !loading) {
                    // The flag is set before posting, so events that arrive before the runnable
                    // runs are already turned away.
                    loading = true;
                    final Handler handler = new Handler();
                    // A zero delay still moves the load out of the scroll callback and onto a
                    // later pass of the main thread's message queue.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Setting refreshing makes refreshList notify the existing adapter
                            // instead of swapping in a new one, so the grid keeps its scroll
                            // position.
                            refreshing = true;
                            loadArtists();
                        }
                    }, 0);
                }
            }
            
        });
        loadArtists();
        setHasOptionsMenu(true);
        return v;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items from other screens don't stay next to the search
        // item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            Fragment fragment;

            // Only spaces are encoded before the query is stored in the shared
            // AppSettings.searchText; for example "the band" becomes "the%20band". Other
            // characters are stored as typed.
            AppSettings.searchText = s.replace(" ", "%20");
            fragment = new ArtistSearchFragment();
            FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.search_artist));
            fragmentTransaction.addToBackStack(getString(R.string.search_artist));
            fragmentTransaction.commit();
            // Returning true marks the submit as handled, so SearchView takes no default action.
            return true;
        }
    };

    /**
     * When the network is up, this runs an ArtistListTask for the current page. The callback
     * updates the list and views. Without a network it shows the no-connection state.
     */
    private void loadArtists() {
        if (helper.isNetworkAvailable()) {
            new ArtistListTask(new ArtistsCallback() {
                @Override
                public void onEnd(String success, String reason, String msg, ArrayList<Artist> artists) {
                    // onEnd can run after the fragment has left its activity. Then getActivity()
                    // is null and all UI work is skipped.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            if (reason.equals("-1")) {
                                // A success of "1" together with a reason of "-1" shows the
                                // unauthorized-access dialog with the server's message, and
                                // nothing is added to the list.
                                helper.showErrorDialog(getString(R.string.error_unauth_access), msg);
                            } else {
                                // Worked example: page 1 returns 12 artists, so page becomes 2 and
                                // the grid shows 12. Page 2 comes back empty, so noMoreData is
                                // set, and updateEmptyState keeps the grid visible because the
                                // list is not empty.
                                if (artists.size() != 0) {
                                    page = page + 1;
                                    ArtistFragment.this.artists.addAll(artists);
                                    refreshList();
                                } else {
                                    noMoreData = true;
                                    errorMessage = getString(R.string.err_no_artist_found);
                                    updateEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        // Every attached outcome hides the spinner and clears loading, including
                        // the dialog path.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The full-screen spinner shows only while nothing is loaded yet. Later pages
                    // load with the grid still on screen.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        list.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, helper.buildRequest("artist_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            // No task runs here, so loading is cleared directly so that scrolling can try again.
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyState();
        }
    }

    /**
     * The first page builds a new adapter over the shared artists list. Later pages have already
     * been appended to that same list, so the adapter only needs notifying.
     */
    private void refreshList() {
        if (!refreshing) {
            adapter = new ArtistAdapter(getActivity(), artists);
            list.setAdapter(adapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }


    }

    public void updateEmptyState() {
        if (artists.size() > 0) {
            list.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            View view = null;
            list.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old content is removed first so that repeated calls don't stack error views.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // errorMessage must equal one of these three strings before this call, because that
            // match decides which layout is inflated.
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry asks again for the current page number.
                    loadArtists();
                }
            });

            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(view);
        }
    }

}
