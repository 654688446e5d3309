/*
 * Runs a combined song, artist and album search and shows the results in three horizontal lists,
 * with an error layout in their place when nothing comes back. onCreateView wires up the views and
 * starts runSearch at once using whatever text is already in AppSettings.searchText. Submitting a
 * query in the toolbar SearchView stores new text there, clears the three lists and runs the
 * search again. The SearchTask callback appends the results, sets the counts and builds new
 * adapters. updateEmptyState then uses the shared ERROR_MSG field to choose what is visible.
 * Tapping a section label pushes a fragment that lists only that kind of result.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.MainActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.PlayerService;
import com.melvario.music.R;
import com.melvario.music.SongByCatActivity;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.RecyclerItemClickListener;

import app.adapter.AlbumAdapter2;
import app.adapter.ArtistAdapter2;
import app.adapter.SongAdapter;
import app.task.SearchTask;
import app.listener.ItemClickListener;
import app.listener.ItemClickListener2;
import app.listener.SearchCallback;
import app.model.Album;
import app.model.Artist;
import app.model.Song;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    /**
     * Created in onCreateView before the first search. The adapters hold these same list objects,
     * so the lists are cleared and appended in place rather than replaced.
     */
    private ArrayList<Song> songs;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private RecyclerView songsList, artistList, albumsList;
    private SongAdapter songsAdapter;
    private ArtistAdapter2 artistsAdapter;
    private AlbumAdapter2 albumsAdapter;
    private CircularProgressBar progressBar;
    private AppHelper searchHelper;
    private LinearLayout searchLayout,songsSection,artistsSection,albumsSection;
    private FrameLayout emptyLayout;
    /**
     * Holds one of three string resources: no data, no internet or server error. It must be set
     * before updateEmptyState runs, because that method compares it against those resources to
     * choose an error layout.
     */
    private String ERROR_MSG;
    private TextView albumCount,artistCount,songCount,artistLabel,albumsLabel,allSongsLabel;
    private SearchView searchView;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Attached to the toolbar SearchView in onCreateOptionsMenu. Only a submitted query starts a
     * search.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String text) {
            // Returning false leaves the text change to the SearchView itself, so nothing is
            // searched as the user types.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Without a network only a toast appears, and the results already shown stay in place.
            if (searchHelper.isNetworkAvailable()) {
                // Spaces are encoded for the request URL, so "love song" becomes "love%20song".
                // runSearch reads the encoded text from AppSettings.searchText rather than from
                // this parameter.
                query = query.replace(" ", "%20");
                AppSettings.searchText = query;
                // The lists are emptied and the adapters notified so old results disappear before
                // the new ones arrive. The adapters are still null until a search has succeeded,
                // hence the checks.
                songs.clear();
                artists.clear();
                albums.clear();
                if (songsAdapter != null)
                    songsAdapter.notifyDataSetChanged();
                if (albumsAdapter != null)
                    albumsAdapter.notifyDataSetChanged();
                if (artistsAdapter != null)
                    artistsAdapter.notifyDataSetChanged();
                runSearch();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            // Returning true marks the submit as handled.
            return true;
        }
    };

    /**
     * The network is checked again here because this is also reached from onCreateView and from
     * the retry button, not only from a submit. The request is a page 1 "song_search" built from
     * AppSettings.searchText and the current user's id. The task's callback gets onStart and then
     * onEnd.
     */
    private void runSearch() {
        if (searchHelper.isNetworkAvailable()) {
            SearchTask task = new SearchTask(new SearchCallback() {
                @Override
                public void onEnd(String res, ArrayList<Song> songsResp, ArrayList<Artist> artistsResp, ArrayList<Album> albumsResp) {
                    // getActivity() is null once the fragment is detached. All view and string
                    // work is then skipped, but the progress bar below is still hidden.
                    if (getActivity() != null) {
                        // A result of "1" means success. Any other value is treated as a server
                        // error and goes straight to the empty state.
                        if (res.equals("1")) {
                            // Set before the lists are filled, so if all three come back empty,
                            // updateEmptyState shows the no-data layout.
                            ERROR_MSG = getString(R.string.err_no_data_found);
                            SearchFragment.this.songs.addAll(songsResp);
                            SearchFragment.this.artists.addAll(artistsResp);
                            SearchFragment.this.albums.addAll(albumsResp);
                            // Each count is wrapped in parentheses, so 3 albums shows "(3)".
                            albumCount.setText("(" + albums.size() + ")");
                            artistCount.setText("(" + artists.size() + ")");
                            songCount.setText("(" + songs.size() + ")");
                            // New adapters are built on each successful search, and setupAdapters
                            // ends by calling updateEmptyState.
                            setupAdapters();
                        } else {
                            ERROR_MSG = getString(R.string.err_server);
                            updateEmptyState();
                        }
                    }
                    // Hidden in every outcome, success or error.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onStart() {
                    // Both the results and the empty layout are hidden while the spinner shows,
                    // and updateEmptyState later makes one of them visible again.
                    SearchFragment.this.songs.clear();
                    emptyLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, searchHelper.buildRequest("song_search", 1, "", "", AppSettings.searchText,
                    "", "", "", "", "", "", "", "", "", "", AppSettings.currentUser.getId(), "", null));
            task.execute();
        } else {
            // The internet error layout appears only if all three lists are already empty.
            // Otherwise the old results stay visible.
            ERROR_MSG = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * Binds fresh adapters to the current lists and then refreshes which views are visible.
     */
    private void setupAdapters(){
        songsAdapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onDataChanged(){}
            @Override
            public void onItemClick(int position) {
                // Tapping a song replaces the shared play queue with every song from this search.
                // The playback flags and tapped position are set first, and then PlayerService is
                // started with the play action.
                AppSettings.isNewQueue = true;
                AppSettings.playQueue.clear();
                AppSettings.playQueue.addAll(songs);
                AppSettings.isOnline = true;
                AppSettings.playPosition = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }

        });
        songsList.setAdapter(songsAdapter);

        // The artist and album adapters take only their list. Taps on those rows are handled by
        // the touch listeners added in onCreateView.
        artistsAdapter = new ArtistAdapter2(artists);
        artistList.setAdapter(artistsAdapter);

        albumsAdapter = new AlbumAdapter2(albums);
        albumsList.setAdapter(albumsAdapter);

        updateEmptyState();
    }

    /**
     * When all three lists are empty, the empty container is rebuilt from an error layout chosen
     * by ERROR_MSG. Otherwise the results layout is shown, with each section only if its list has
     * items.
     */
    public void updateEmptyState(){
        if(songs.size() <= 0 && albums.size() <= 0 && artists.size() <= 0){
            emptyLayout.setVisibility(View.VISIBLE);
            // Old content is removed so that repeated calls, such as retries, do not stack several
            // error layouts.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;
            if(ERROR_MSG.equals(getString(R.string.err_no_data_found)))
                layout = inflater.inflate(R.layout.layout_err_nodata, null);
            else if(ERROR_MSG.equals(getString(R.string.err_internet_not_conn)))
                layout = inflater.inflate(R.layout.layout_err_internet, null);
            else if(ERROR_MSG.equals(getString(R.string.err_server)))
                layout = inflater.inflate(R.layout.layout_err_server, null);
            // Each of the three error layouts has to provide tv_empty_msg and the three button ids
            // used below.
            TextView textView = (TextView) layout.findViewById(R.id.tv_empty_msg);
            textView.setText(ERROR_MSG);

            layout.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry runs the search again with the text currently stored in
                    // AppSettings.searchText.
                    runSearch();
                }
            });

            layout.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            layout.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyLayout.addView(layout);
        }else{
            // The empty layout was already hidden by the task's onStart, so only the results side
            // is switched on here.
            searchLayout.setVisibility(View.VISIBLE);
            // With 5 songs, 0 artists and 2 albums, the songs and albums sections are visible and
            // the artists section is gone.
            if (songs.size() > 0) {
                songsSection.setVisibility(View.VISIBLE);
            } else {
                songsSection.setVisibility(View.GONE);
            }

            if (artists.size() > 0) {
                artistsSection.setVisibility(View.VISIBLE);
            } else {
                artistsSection.setVisibility(View.GONE);
            }

            if (albums.size() > 0) {
                albumsSection.setVisibility(View.VISIBLE);
            } else {
                albumsSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items placed by the host or other fragments are cleared first, so only the search menu
        // remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The collapse flag lets the item expand into its SearchView action view.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Only after this runs does a submitted query reach queryListener.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_search, container, false);
        // If the label equals the artist string, the tapped entry is read from artists; if it
        // equals the albums string, from albums. The touch listeners below pass these same strings
        // to handleItemClick. Any other label starts SongByCatActivity without extras.
        searchHelper = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String item) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                if (item.equals(getString(R.string.artist))) {
                    intent.putExtra("type", getString(R.string.artist));
                    intent.putExtra("id", artists.get(position).getId());
                    intent.putExtra("name", artists.get(position).getName());
                } else if (item.equals(getString(R.string.albums))) {
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(position).getId());
                    intent.putExtra("name", albums.get(position).getName());
                }
                startActivity(intent);
            }
        });

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.search));

        // The lists must exist before runSearch or any submit, since both clear and fill them.
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        LinearLayout bannerLayout = (LinearLayout) view.findViewById(R.id.ll_adView);
        LinearLayout bannerLayout_bottom = (LinearLayout) view.findViewById(R.id.ll_adView2);
        // A banner is requested for both the top and the bottom container.
        searchHelper.showBannerAd(bannerLayout);
        searchHelper.showBannerAd(bannerLayout_bottom);

        emptyLayout = (FrameLayout) view.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_search);

        artistList = (RecyclerView) view.findViewById(R.id.rv_search_artist);
        // All three result lists scroll horizontally, and all are marked fixed size.
        RecyclerView.LayoutManager artistsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistList.setLayoutManager(artistsLayoutManager);
        artistList.setItemAnimator(new DefaultItemAnimator());
        artistList.setHasFixedSize(true);

        albumsList = (RecyclerView) view.findViewById(R.id.rv_search_albums);
        RecyclerView.LayoutManager albumsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumsList.setLayoutManager(albumsLayoutManager);
        albumsList.setItemAnimator(new DefaultItemAnimator());
        albumsList.setHasFixedSize(true);

        songsList = (RecyclerView) view.findViewById(R.id.rv_search_songs);
        RecyclerView.LayoutManager songsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songsList.setLayoutManager(songsLayoutManager);
        songsList.setItemAnimator(new DefaultItemAnimator());
        songsList.setHasFixedSize(true);

        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        songsSection = (LinearLayout) view.findViewById(R.id.ll_search_song);
        artistsSection = (LinearLayout) view.findViewById(R.id.ll_search_artist);
        albumsSection = (LinearLayout) view.findViewById(R.id.ll_search_albums);

        artistCount = (TextView) view.findViewById(R.id.tv_search_artist_tot);
        albumCount = (TextView) view.findViewById(R.id.tv_search_albums_tot);
        songCount = (TextView) view.findViewById(R.id.tv_search_songs_tot);

        artistLabel = (TextView) view.findViewById(R.id.tv_search_artist);
        allSongsLabel = (TextView) view.findViewById(R.id.tv_search_songs_all);
        albumsLabel = (TextView) view.findViewById(R.id.tv_search_albums);

        // The position is the row tapped in the artist list, which the click callback above uses
        // to index artists.
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchHelper.handleItemClick(position,getString(R.string.artist));
            }
        }));

        albumsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                searchHelper.handleItemClick(position,getString(R.string.albums));
            }
        }));

        allSongsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the parent manager's fragment at the index equal to the back stack count;
                // with no back stack entries this is the first fragment. It then adds the
                // song-only search into R.id.fragment and records the step on the back stack, so
                // Back restores this screen.
                SongSearchFragment songSearchFragment = new SongSearchFragment();
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, songSearchFragment, getString(R.string.search_songs));
                transaction.addToBackStack(getString(R.string.search_songs));
                transaction.commit();
            }
        });

        artistLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same push as for songs, but for the artist-only search under its own tag.
                ArtistSearchFragment artistSearchFragment = new ArtistSearchFragment();
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, artistSearchFragment, getString(R.string.search_artist));
                transaction.addToBackStack(getString(R.string.search_artist));
                transaction.commit();
            }
        });

        albumsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same push as for songs, but for the album-only search under its own tag.
                AlbumSearchFragment albumSearchFragment = new AlbumSearchFragment();
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, albumSearchFragment, getString(R.string.search_albums));
                transaction.addToBackStack(getString(R.string.search_albums));
                transaction.commit();
            }
        });

        // The first search starts as soon as the view is built. setHasOptionsMenu makes
        // onCreateOptionsMenu run and attach the query listener.
        runSearch();
        setHasOptionsMenu(true);
        return view;
    }

}
