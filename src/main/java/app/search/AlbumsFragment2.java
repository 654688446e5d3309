/*
 * Shows a two-column grid of playlists fetched page by page from a server, with a search box that
 * filters the loaded items. onCreateView wires the grid, click and endless-scroll listeners, then
 * calls loadPlaylists, which runs a PlaylistFetchTask for the current page and passes the outcome
 * to updateAdapter or updateEmptyState. The fields page, noMoreResults, reloading, playlists and
 * emptyMessage are shared by these callbacks: page advances only after a non-empty result, and
 * reloading decides whether the adapter is replaced or just notified. updateEmptyState picks its
 * error layout by comparing emptyMessage with string resources, so emptyMessage is set before each
 * call made with an empty list.
 */
package app.search;

import android.app.Activity;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.music.SongByServerPlaylistActivity;

import com.melvario.utils.AppHelper;
import com.melvario.utils.EndlessScrollListener;
import com.melvario.utils.RecyclerItemClickListener;

import app.music.adapter.PlaylistAdapter2;
import app.music.task.PlaylistFetchTask;
import app.listener.ItemClickListener2;
import app.music.listener.PlaylistListener;
import app.music.item.Playlist2;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment2 extends Fragment {
    private RecyclerView albumsList;
    private PlaylistAdapter2 adapter;
    private GridLayoutManager layoutManager;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private AppHelper serverApi;
    private ArrayList<Playlist2> playlists;
    private String emptyMessage;
    /**
     * Server page requested next; starts at 1 and is incremented only when a fetch returns items,
     * so a failed fetch asks for the same page again.
     */
    private int page = 1;
    /**
     * Set once a successful fetch returns zero items; from then on reaching the end of the list
     * only calls finishLoading instead of fetching.
     */
    private Boolean noMoreResults = false;
    /**
     * False until the first endless-scroll load; while false, updateAdapter builds a new adapter,
     * afterwards it only notifies the existing one.
     */
    private Boolean reloading = false;
    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums, container, false);

        // The click callback opens the playlist's songs, passing the adapter's item at the clicked
        // position; adapter is only assigned after the first non-empty fetch.
        serverApi = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByServerPlaylistActivity.class);
                intent.putExtra("type", getString(R.string.playlist));
                intent.putExtra("item", adapter.getItem(position));
                startActivity(intent);

            }
        });

       playlists = new ArrayList<>();
       emptyView = (FrameLayout) view.findViewById(R.id.fl_empty);
       progressBar = (CircularProgressBar) view.findViewById(R.id.pb_albums);
       albumsList = (RecyclerView) view.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // Adjust the span size based on the position in the adapter.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions the adapter reports as full-span take every column (getSpanCount, 2
                // here); any other item takes one column, so playlists sit two per row.
                return (adapter.isFullSpan(position)) ? layoutManager.getSpanCount() : 1;
            }
        });
       albumsList.setLayoutManager(layoutManager);
       albumsList.setItemAnimator(new DefaultItemAnimator());
       albumsList.setHasFixedSize(true);

        albumsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                // Touches are forwarded to AppHelper with an empty type string, alongside the
                // ItemClickListener2 given to it above.
                serverApi.handleItemClick(position, "");
            }
        }));

        albumsList.addOnScrollListener(new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Triggered only when new data needs to be appended to the list
                if (noMoreResults == false) {
                    Handler handler = new Handler();

                    // The load is posted to the handler's queue with zero delay instead of running
                    // inside the scroll callback, so the fetch starts after the current scroll
                    // event has been handled.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            reloading = true;
                            loadPlaylists();
                        }
                    }, 0);
                }
                else {
                    adapter.finishLoading();
                }
            }
        });
        // The first page loads immediately; setHasOptionsMenu lets onCreateOptionsMenu add the
        // search item.
        loadPlaylists();
        setHasOptionsMenu(true);

        return view;
    }

    private void loadPlaylists() {
        // Without a network no task starts and the empty view shows the internet error layout,
        // whose retry button calls this method again.
        if (serverApi.isNetworkAvailable()) {
            new PlaylistFetchTask(new PlaylistListener() {

                @Override
                public void onStart() {
                    // The spinner replaces the grid only while nothing has loaded yet; on later
                    // pages the existing items stay visible during the fetch.
                    if (playlists.size() == 0) {
                        playlists.clear();
                        emptyView.setVisibility(View.GONE);
                        albumsList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String code, String message, ArrayList<Playlist2> fetchedPlaylists) {
                    // getActivity() is null here when the fragment was detached before the task
                    // finished; the result is then dropped, since getString needs an attached
                    // fragment.
                    if (getActivity() != null) {
                        // Status "1" means the server answered; code "-1" is then shown as an
                        // unauthorized-access dialog, leaving the list and page unchanged.
                        if (status.equals("1")) {
                            if (code.equals("-1"))
                                serverApi.showErrorDialog(getString(R.string.error_unauth_access), message);
                            else if (fetchedPlaylists.size() != 0) {
                                page++;
                                playlists.addAll(fetchedPlaylists);
                                updateAdapter();
                            } else {
                                // An empty page ends paging. The try covers finishLoading because
                                // adapter is still unassigned when the very first page comes back
                                // empty.
                                noMoreResults = true;
                                emptyMessage = getString(R.string.err_no_playlist_found);
                                try {
                                    adapter.finishLoading();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                updateEmptyState();
                            }
                        } else {
                            emptyMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, serverApi.buildRequest("playlist", page, "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", null)).execute(String.valueOf(page));
        } else {
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * The first loaded page creates and attaches the adapter over the shared playlists list; later
     * pages only call notifyDataSetChanged, since playlists already holds the appended items.
     */
    private void updateAdapter() {
        if (!reloading){
            adapter = new PlaylistAdapter2(getActivity(), playlists);
            albumsList.setAdapter(adapter);
            updateEmptyState();
        } else {
            // we just want to notify changes of dataset
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid when any playlist is loaded; otherwise rebuilds the empty view from scratch,
     * with removeAllViews keeping repeated calls from stacking layouts, using an error layout that
     * carries a message text and three buttons: retry, downloads and offline library.
     */
    public void updateEmptyState() {

        if (playlists.size() > 0) {
            albumsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

        } else {
            albumsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View emptyContent = null;

            // Example: an offline start sets emptyMessage to err_internet_not_conn, so
            // layout_err_internet is inflated, its text shows that message and its retry button
            // reruns loadPlaylists.
            if (emptyMessage.equals(getString(R.string.err_no_playlist_found))) {
                emptyContent = vi.inflate(R.layout.layout_err_nodata, null);

            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyContent = vi.inflate(R.layout.layout_err_internet, null);

            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                emptyContent = vi.inflate(R.layout.layout_err_server, null);
            }

            TextView emptyText = (TextView) emptyContent.findViewById(R.id.tv_empty_msg);
            emptyText.setText(emptyMessage);

            emptyContent.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPlaylists();
                }
            });

            emptyContent.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            emptyContent.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyView.addView(emptyContent);
        }

    }
    // search view
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // Returning false leaves submission to the SearchView's default handling; filtering is
        // done as the text changes instead.
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // Filtering runs only once an adapter exists and while the search view is expanded;
            // returning true marks the change as handled.
            if (adapter != null) {
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the entries from menu_search
        // remain.
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);
        // The collapse-action-view flag lets the search item expand into a text field and fold
        // back into an icon.
        MenuItemCompat.setShowAsAction(
                menu.findItem(R.id.menu_search),
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }
}
