/*
 * Shows the albums of one artist in a two-column grid that is fetched from the server one page at
 * a time. The artist comes from the fragment arguments, and the header shows its name and an
 * all-songs row. onCreateView reads the artist, wires the header, the grid and its listeners, then
 * calls loadAlbums for page 1; EndlessScrollListener requests later pages through the same method.
 * The fields page, loading, reloading, endReached, errorMessage and albums are state shared by the
 * scroll listener, the fetch callback, updateAdapter and updateEmptyState. A submitted search
 * opens AlbumSearchFragment over this fragment.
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
import android.widget.LinearLayout;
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
import app.model.Artist;
import app.core.listeners.AlbumFetchCallback;
import app.listener.ItemClickListener2;
import app.core.tasks.AlbumFetchTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class ArtistAlbumsFragment extends Fragment {

    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private LinearLayout allSongsLayout;
    private ArrayList<Album> albums;
    private AlbumAdapter adapter;
    private TextView artistName;
    /**
     * Set once in onCreateView from the arguments. Its id goes into every request, and its id and
     * name go into the all-songs launch.
     */
    private Artist artist;
    /**
     * The next page to request. It starts at 1 and rises only after a reply with at least one
     * album, so a retry after a failure or an empty reply asks for the same page.
     */
    private int page = 1;
    /**
     * Must equal one of the strings err_no_albums_found, err_internet_not_conn or err_server,
     * because updateEmptyState picks the placeholder layout by comparing against them.
     */
    private String errorMessage;
    /**
     * endReached stops scroll loads after an empty page. loading prevents overlapping fetches.
     * reloading is never cleared once a scroll load sets it, so later replies refresh the adapter
     * in place.
     */
    private Boolean endReached = false, reloading = false, loading = false;
    private AppHelper mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // Setup View
        View rootView = inflater.inflate(R.layout.fragment_albums_by_art, container, false);
        // One listener serves both kinds of click. Action "" opens SongByCatActivity for the album
        // at the position, with the albums label as type. Action "all" opens it for the whole
        // artist with the artist label and ignores the position. Any other action starts the
        // activity with no extras.
        mediaController = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String action) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                switch (action) {
                    case "":
                        i.putExtra("type", getString(R.string.albums));
                        i.putExtra("id", adapter.getItem(position).getId());
                        i.putExtra("name", adapter.getItem(position).getName());
                        break;
                    case "all":
                        i.putExtra("type", getString(R.string.artist));
                        i.putExtra("id", artist.getId());
                        i.putExtra("name", artist.getName());
                        break;
                }
              startActivity(i);
            }
        });
        albums = new ArrayList<>();
        // getArguments() must be non-null and hold an Artist under "item", because artist is read
        // at once for the header and again for every request.
        artist = (Artist) getArguments().getSerializable("item");

        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        artistName = rootView.findViewById(R.id.tv_artist);
        allSongsLayout = rootView.findViewById(R.id.ll_artist_all_songs);
        recyclerView = rootView.findViewById(R.id.rv_albums);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loader row takes the value returned by getSpanCount() as its span; each album takes
                // one column. This needs the adapter to be set already.
                return adapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        artistName.setText(artist.getName());
        allSongsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "all" branch of the listener does not read the position; it uses the
                // artist's id and name.
                mediaController.handleItemClick(0, "all");
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                mediaController.handleItemClick(position, "");
            }
        }));

        // The fetched page comes from the fragment's page field, not from the listener's page
        // argument. loading becomes true before the post, so callbacks during the same fetch are
        // ignored.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount) {
                if (!endReached && !loading) {
                    loading = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Makes updateAdapter notify the current adapter instead of building a
                            // new one, which would reset the scroll position.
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

    /**
     * Sends one request for the current page when a network is reported; otherwise it shows the
     * no-connection state at once. Only onEnd and the no-network branch clear loading.
     */
    private void loadAlbums() {
        if (mediaController.isNetworkAvailable()) {
            // The request asks for artist_album_list at the current page, with the artist's id as
            // the fourth argument; execute also gets the page as a string, for example "3".
            new AlbumFetchTask(new AlbumFetchCallback() {
                @Override
                public void onEnd(String status, String error_code, String message, ArrayList<Album> message_items) {
                    // A reply that arrives after detach is dropped, because getString and the
                    // views need an attached activity; loading then stays true and scroll loads
                    // stop.
                    if (getActivity() != null) {
                        if (status.equals("1")) {
                            if (error_code.equals("-1")) {

                                mediaController.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {

                                // Example: with 20 albums shown, an empty page 2 sets endReached
                                // and hides the loader, and the grid stays visible. If page 1 is
                                // empty, the no-data placeholder shows instead.
                                if (message_items.size() == 0) {
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // On an empty first page there is no adapter yet and this call
                                    // throws; catching it lets the empty state and progress bar
                                    // updates still run.
                                    try {
                                        adapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState();
                                } else {
                                    // Example: page 1 returns 12 albums, page becomes 2, and the
                                    // next scroll load requests page 2.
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
                    // The progress bar replaces the content only while no album is loaded, so
                    // later pages arrive without blanking the grid.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, mediaController.buildRequest("artist_album_list", page, "", artist.getId(), "",
                    "", "", "", "", "",
                    "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            // No request is sent without a network, so loading is cleared here and a later scroll
            // can try again.
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyState();
        }
    }

    /**
     * With reloading false, this builds and attaches the adapter over albums and refreshes
     * visibility; after that, appended albums only trigger notifyDataSetChanged.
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
     * Shows the grid if any album is loaded. Otherwise it replaces the placeholder with the layout
     * that matches errorMessage and wires retry, downloads and the offline music library. Retry
     * reuses the current page and flags.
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
            // Returning false keeps the SearchView's default behaviour while typing.
            return false;
        }
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Only spaces are encoded before the query is saved in the static
            // AppSettings.searchText, so "old songs" is stored as "old%20songs".
            AppSettings.searchText = s.replace(" ", "%20");
            // Navigate to Search Result Page
            AlbumSearchFragment frag = new AlbumSearchFragment();
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at index getBackStackEntryCount() in the list returned by getFragments() under the results
            // fragment; Back restores it.
            ft.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
            // Add new fragment
            ft.add(R.id.fragment, frag, getString(R.string.search_albums));
            ft.addToBackStack(getString(R.string.search_albums));
            ft.commit();
            return true;
        }
    };

    /**
     * menu.clear() drops earlier items so this fragment's menu holds only the search item. That
     * item's action view collapses to an icon and appears in the bar if there is room.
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
