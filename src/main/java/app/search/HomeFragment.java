/*
 * Builds a home screen that fetches banners, albums, artists and trending songs from the server,
 * adds locally stored recent songs, and fills a banner pager and four horizontal lists with them.
 * onCreateView wires the views and an AppHelper whose click listener routes taps by type string to
 * PlayerService, new fragments or SongByCatActivity, and then calls loadHomeData. The loader
 * callback of loadHomeData fills the field lists that every click handler later indexes into. Song
 * taps rebuild the shared AppSettings play queue only when the tapped section differs from the
 * current source type. A Handler-driven task cycles the banners, and the lifecycle methods cancel
 * and restart it.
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvario.music.BaseActivity;
import com.melvario.music.DownloadActivity;
import com.melvario.music.MainActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.PlayerService;
import com.melvario.music.R;
import com.melvario.music.SongByCatActivity;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.DownloadedSongStore;
import com.melvario.utils.RecyclerItemClickListener;
import app.adapter.AlbumAdapter2;
import app.adapter.ArtistAdapter2;
import app.adapter.BannerAdapter;
import app.adapter.SongAdapter;
import app.loader.HomeLoader;
import app.listener.HomeCallback;
import app.listener.ItemClickListener;
import app.listener.ItemClickListener2;
import app.model.Album;
import app.model.Artist;
import app.model.Banner;
import app.model.Song;

/**
 * Needs a host activity that is a BaseActivity for seeding the queue on first load and a
 * MainActivity for title changes. Every sub-screen is added into the R.id.fragment container of
 * the parent FragmentManager on top of the hidden home.
 */
public class HomeFragment extends Fragment {

    /**
     * These lists back the trending and recent adapters, and the click handlers read them at tap
     * time to fill the play queue, so an adapter position indexes directly into them.
     */
    private ArrayList<Song> recentSongs, trendingSongs;
    /**
     * Built in the constructor and attached to the search action view each time the options menu
     * is created.
     */
    SearchView.OnQueryTextListener searchListener;
    /**
     * Banner, artist and album lists are created empty in onCreateView and filled only by a
     * successful load. The type-routed click listener indexes them by the tapped position.
     */
    private ArrayList<Banner> banners;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;

    /**
     * Holds "trend" or "recent" after a song click; compared with AppSettings.currentSourceType to decide
     * whether the shared queue must be rebuilt.
     */
    private String currentSection = "";

    /**
     * Created in onCreateView with the type-routed click listener and used for network checks,
     * request building, messages, the banner ad and item clicks.
     */
    private AppHelper musicController;
    /**
     * Supplies the recent songs merged into each successful load.
     */
    private DownloadedSongStore recentStore;

    private EnchantedViewPager bannerPager;
    private LinearLayout trendingSection, artistSection, albumSection, recentSection;
    private TextView artistAllText, songsAllText, albumsAllText, recentAllText;

    private RecyclerView artistList, songsList, albumList, recentList;
    private SongAdapter trendingAdapter, recentAdapter;
    private AlbumAdapter2 albumAdapter;
    private ArtistAdapter2 artistAdapter;
    /**
     * Holds the inflated error layout, and its tv_empty_msg text is rewritten for each kind of
     * failure.
     */
    private FrameLayout emptyContainer;
    private CircularProgressBar loadingBar;
    private LinearLayout homeContent, adContainer;
    private BannerAdapter bannerAdapter;
    /**
     * Set once the banners first post autoScrollTask, so onPause and onDestroy cancel a pending scroll even before
     * the task has run at least once.
     */
    private Boolean autoScrollActive = false;
    private Runnable autoScrollTask;
    /**
     * Made with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the fragment. All banner scrolling is scheduled through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last message written into the error view.
     */
    private String errorText;

    public HomeFragment() {
        super();
        // Required empty public constructor
        searchListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Encode spaces for the request
                AppSettings.searchText = query.replace(" ", "%20");
                // Only spaces are replaced, so "rock music" is stored as "rock%20music". The query
                // reaches the next screen only through the static AppSettings.searchText, and no
                // arguments are set on the new fragment.
                SearchFragment searchFragment = new SearchFragment();
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment registered under the home tag, so the home must have been
                // added with getString(R.string.home) as its tag. Search is added in the same
                // container and is popped by Back.
                fragmentTransaction.hide(fragmentManager.findFragmentByTag(getString(R.string.home)));
                fragmentTransaction.add(R.id.fragment, searchFragment, getString(R.string.search));
                fragmentTransaction.addToBackStack(getString(R.string.search));
                fragmentTransaction.commit();
                // Returning true marks the submit as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing, and a search runs only on submit.
                return false;
            }
        };
    }

    /**
     * The thresholds differ: recent needs at least three songs, while the other sections need at
     * least one. For example, two recent songs and five trending songs hide recent and show
     * trending. This is called only after a successful load, when all four lists are filled.
     */
    private void updateSectionVisibility() {
        // Check recent songs size
        // If less than three items than hide recent section
        if (recentSongs.size() < 3) {
            recentSection.setVisibility(View.GONE);
        } else {
            recentSection.setVisibility(View.VISIBLE);
        }
        // Check trending songs
        // If less than one than hide
        if (trendingSongs.size() == 0) {
            trendingSection.setVisibility(View.GONE);
        } else {
            trendingSection.setVisibility(View.VISIBLE);
        }
        // Check artist size
        // If less than one than hide
        if (artists.size() == 0) {
            artistSection.setVisibility(View.GONE);
        } else {
            artistSection.setVisibility(View.VISIBLE);
        }
        // Check album size
        // If less than one than hide

        if (albums.size() == 0) {
            albumSection.setVisibility(View.GONE);
        } else {
            albumSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When offline, shows the error state at once. Otherwise builds a home_new request for the
     * current user and runs a HomeLoader whose callback drives the loading bar and either fills
     * the screen or shows an error. The retry button also calls this, and each call appends new
     * results to the lists held in the fields.
     */
    private void loadHomeData() {
        if (musicController.isNetworkAvailable()) {
            // Asyntask Callback
            HomeCallback homeCallback = new HomeCallback() {
                @Override
                public void onStart() {
                    // Clears both the content and any earlier error, so only the progress bar
                    // shows during the request.
                    emptyContainer.setVisibility(View.GONE);
                    homeContent.setVisibility(View.GONE);
                    // Show loading
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String s, String message, ArrayList<Banner> bannerItems,
                                     ArrayList<Album> albumItems, ArrayList<Artist> artistItems,
                                     ArrayList<Song> songItems) {
                    // Return result

                    if (getActivity() != null) {

                        // The UI is touched only while the fragment still has an activity. Status
                        // "1" means success. Status "-2" carries a server message that is passed
                        // to showMessage and put in the error view. Any other status shows the
                        // generic server error.
                        if (s.equals("1")) {
                            // Load banners, albums, artists, songs
                            banners.addAll(bannerItems);
                            albums.addAll(albumItems);
                            artists.addAll(artistItems);
                            trendingSongs.addAll(songItems);

                            // Fill downloads recent 15
                            recentSongs.addAll(recentStore.getRecentSongs(true, "15"));
                            // A queue made of the lists of an earlier load may differ from these,
                            // so the next tap in them makes it again.
                            if (AppSettings.currentSourceType.equals("trend") || AppSettings.currentSourceType.equals("recent")) {
                                AppSettings.currentSourceType = "";
                            }

                            // Seeds an empty play queue with the trending songs and loads its
                            // first song through the BaseActivity with the "home" source, so the
                            // player has a track after the first load. A queue that already holds
                            // songs is left alone.
                            if (AppSettings.playQueue.size() == 0 && songItems.size() > 0) {
                                AppSettings.playQueue.addAll(songItems);
                                ((BaseActivity) getActivity()).loadSong(AppSettings.playQueue.get(0), "home");
                            }

                            // Check sections visibility
                            updateSectionVisibility();

                            // Set banner pager data
                            bannerAdapter = new BannerAdapter(getActivity(), banners);
                            // A new BannerAdapter is built from the banners field on every
                            // successful load.
                            bannerPager.setAdapter(bannerAdapter);

                            // Select 2nd item
                            if (bannerAdapter.getCount() > 2) {
                                // With three or more banners the pager opens on index 1, so of
                                // banners 0 to 4 it shows 1. With one or two banners it stays on
                                // 0.
                                bannerPager.setCurrentItem(1);
                            }
                            // Check size
                            if (bannerAdapter.getCount() > 1) {
                                // Scroll banners
                                handler.removeCallbacks(autoScrollTask);
                                // The first auto-scroll waits 4000 ms, and later ones are
                                // rescheduled at 3000 ms by the task, by onPageSelected and by
                                // onResume. Removing first keeps a second successful load from
                                // leaving two posts queued. A single banner never starts the
                                // cycle.
                                handler.postDelayed(autoScrollTask, 4000);
                                autoScrollActive = true;
                            }

                            // Set artist recycler view data
                            artistAdapter = new ArtistAdapter2(artists);
                            // Artist taps are handled by the touch listener added in onCreateView,
                            // not by this adapter.
                            artistList.setAdapter(artistAdapter);

                            // Set trending songs recycler view data
                            trendingAdapter = new SongAdapter(getActivity(), trendingSongs, new ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {

                                    // Trending songs need a connection, so an offline tap only
                                    // shows a toast and changes nothing in AppSettings.
                                    if (musicController.isNetworkAvailable()) {

                                        AppSettings.isOnline = true;
                                        currentSection = "trend";

                                        // The queue is rebuilt only when the source changes.
                                        // Tapping trending position 3 after a recent tap clears
                                        // the queue and refills it with trendingSongs, while a
                                        // second trending tap keeps the queue and only moves
                                        // playPosition.
                                        if (!AppSettings.currentSourceType.equals(currentSection)) {
                                            AppSettings.playQueue.clear();
                                            AppSettings.playQueue.addAll(trendingSongs);

                                            // Set play id
                                            AppSettings.currentSourceType = currentSection;

                                            // Set play type
                                            AppSettings.isOnlinePlay = AppSettings.isOnline;
                                        }
                                        // Set position
                                        AppSettings.playPosition = position;

                                        // Passes the R.string.songs label with the tapped
                                        // position, after the queue and playPosition are already
                                        // set.
                                        musicController.handleItemClick(position, getString(R.string.songs));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onDataChanged() {
                                }
                            });
                            songsList.setAdapter(trendingAdapter);

                            // Set recent songs recycler view data
                            recentAdapter = new SongAdapter(getActivity(), recentSongs, new ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    // Recent songs also require a connection here, even though
                                    // they come from the local store.
                                    if (musicController.isNetworkAvailable()) {
                                        currentSection = "recent";
                                        AppSettings.isOnline = true;

                                        // Uses the same source check as the trending list, with
                                        // "recent" as the key, so switching between the two lists
                                        // rebuilds the queue each time.
                                        if (!AppSettings.currentSourceType.equals(currentSection)) {
                                            AppSettings.playQueue.clear();
                                            AppSettings.playQueue.addAll(recentSongs);

                                            // Set play id
                                            AppSettings.currentSourceType = currentSection;

                                            // Set play type
                                            AppSettings.isOnlinePlay = AppSettings.isOnline;
                                        }
                                        // Set position
                                        AppSettings.playPosition = position;

                                        // The recent label has its own branch in the type-routed
                                        // listener, which starts PlayerService in the same way as
                                        // the songs branch.
                                        musicController.handleItemClick(position, getString(R.string.recent));

                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onDataChanged() {
                                }
                            });

                            recentList.setAdapter(recentAdapter);

                            // Set album recycler view data
                            albumAdapter = new AlbumAdapter2(albums);
                            albumList.setAdapter(albumAdapter);

                            // Content becomes visible only on success, and the error paths show
                            // emptyContainer instead.
                            homeContent.setVisibility(View.VISIBLE);


                            errorText = getString(R.string.err_no_artist_found);

                        } else if (s.equals("-2")) {
                            musicController.showMessage(message);
                            errorText = message;
                            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(errorText);
                            emptyContainer.setVisibility(View.VISIBLE);
                        } else {
                            // Any status other than "1" and "-2" shows the generic server error in
                            // the same view.
                            errorText = getString(R.string.err_server);
                            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(errorText);
                            emptyContainer.setVisibility(View.VISIBLE);

                        }
                        // Hide loading
                        loadingBar.setVisibility(View.GONE);

                    }
                    // Runs whether or not the fragment is still attached, but only after a
                    // response arrives. The offline path never requests the ad.
                    musicController.showBannerAd(adContainer);

                }

            };

            // Create asyntask for getting result
            HomeLoader musicLoader = new HomeLoader(homeCallback, musicController.buildRequest("home_new", 0,"", "", "", "", "", "", "", "", "", "", "", "", "", AppSettings.currentUser.getId(), "", null));
            // Run async task
            musicLoader.execute();
        } else {
            // On the offline path the loader never starts and onStart never runs, so the bar is
            // hidden here directly.
            errorText = getString(R.string.err_internet_not_conn);
            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(errorText);
            // Show error if no internet
            emptyContainer.setVisibility(View.VISIBLE);
            // Hide loading
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the pending banner scroll so it does not fire while paused. The try-catch only logs
     * failures.
     */
    @Override
    public void onPause() {
        // Nothing has been posted to cancel until the banners have loaded.
        if (autoScrollActive) {
            try {
                // Stop auto-scroll
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Restarts the cycle with the regular 3000 ms delay, but only once a load has started it.
     * Removing first avoids a duplicate post if one is still queued.
     */
    @Override
    public void onResume() {
        // Restart auto-scroll
        if (autoScrollActive) {
            try {
                // Remove previous callbacks and add a new one to restart the auto-scroll
                handler.removeCallbacks(autoScrollTask);
                handler.postDelayed(autoScrollTask, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    /**
     * Clearing first drops items left by the previous screen, so the menu holds only what
     * menu_search defines.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear old menu first
        menu.clear();
        // Inflate menu file
        inflater.inflate(R.menu.menu_search, menu);
        // Show search as a collapsible action view and set its query listener
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(searchListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets up every view reference, the click router and the empty lists before calling
     * loadHomeData, so the load callback can use them. The touch listeners, page listener and
     * autoScrollTask are assigned after that call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Enable menu for this fragment
        setHasOptionsMenu(true);

        // Dispatches clicks by type string; the strings must match the R.string labels passed to
        // handleItemClick elsewhere in this class.
        musicController = new AppHelper(getActivity(), new ItemClickListener2() {
            // Each branch compares the type with a string resource, and a type that matches none
            // of them is ignored. Songs and recent both start PlayerService with
            // action.ACTION_PLAY. The artist, albums and banner branches use the position to index
            // their field list, so the position must come from that same list.
            @Override
            public void onClick(int position, String type) {
                // If clicked is a song
                if (type.equals(getString(R.string.songs))) {

                    // Create a new intent for the PlayerService
                    Intent intent = new Intent(getActivity(), PlayerService.class);
                    // Set the action of the intent to "action.ACTION_PLAY"
                    intent.setAction("action.ACTION_PLAY");
                    // Start the service with the intent
                    getActivity().startService(intent);
                } else if (type.equals(getString(R.string.recent))) {
                    // If clicked is Recent song
                    // Create a new intent for the PlayerService
                    Intent intent = new Intent(getActivity(), PlayerService.class);
                    // Set the action of the intent to "action.ACTION_PLAY"
                    intent.setAction("action.ACTION_PLAY");
                    // Start the service with the intent
                    getActivity().startService(intent);
                } else if (type.equals(getString(R.string.artist))) {
                    // If clicked is Artist
                    // Create artist fragment
                    ArtistAlbumsFragment f = new ArtistAlbumsFragment();
                    // Pass the artist to the fragment
                    Bundle bundle = new Bundle();
                    // The cast needs Artist to implement Serializable, and the new fragment
                    // receives the artist under the key "item".
                    bundle.putSerializable("item", (Serializable) artists.get(position));
                    f.setArguments(bundle);
                    // Start fragment
                    FragmentTransaction fragmentTransaction =
                            getParentFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Hides the fragment whose index equals the back stack count, which assumes
                    // each back stack entry added one fragment after the first. With no entries
                    // this hides index 0, and with two entries it hides index 2.
                    fragmentTransaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                    fragmentTransaction.add(R.id.fragment, f, getString(R.string.albums));
                    fragmentTransaction.addToBackStack(getString(R.string.albums));
                    fragmentTransaction.commit();
                    // Change title
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
                } else if (type.equals(getString(R.string.albums))) {
                    // Open songs by id
                    Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                    intent.putExtra("type", getString(R.string.albums));
                    // SongByCatActivity receives the albums type together with the album's id and
                    // name as extras.
                    intent.putExtra("id", albums.get(position).getId());
                    intent.putExtra("name", albums.get(position).getName());
                    startActivity(intent);
                } else if (type.equals(getString(R.string.banner))) {
                    Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                    intent.putExtra("type", getString(R.string.banner));
                    // Banners open the same activity as albums and differ only in the type extra.
                    intent.putExtra("id", banners.get(position).getId());
                    intent.putExtra("name", banners.get(position).getName());
                    startActivity(intent);
                }
            }
        });

        // Initialize storage
        recentStore = new DownloadedSongStore(getActivity());
        adContainer = view.findViewById(R.id.ll_adView2);


        // Initialize arrays
        recentSongs = new ArrayList<>();
        // The lists are recreated each time the view is created, so a new view starts from empty
        // data before its own load.
        artists = new ArrayList<>();
        banners = new ArrayList<>();
        albums = new ArrayList<>();
        trendingSongs = new ArrayList<>();


        loadingBar = view.findViewById(R.id.pb_home);
        emptyContainer = view.findViewById(R.id.fl_empty);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the XML layout params of its root are not applied, and
        // addView gives it the container's defaults.
        View emptyView = layoutInflater.inflate(R.layout.layout_err_internet, null);
        emptyContainer.addView(emptyView);

        View tryButton = emptyView.findViewById(R.id.btn_empty_try);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying reruns the whole load, including the network check, and appends to the
                // existing lists.
                loadHomeData();
            }
        });

        // The download and music library buttons offer offline choices from the error view by
        // opening DownloadActivity and OfflineMusicActivity.
        View downloadButton = emptyView.findViewById(R.id.btn_empty_downloads);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                startActivity(intent);
            }
        });

        View downloadMusic = emptyView.findViewById(R.id.btn_empty_music_lib);
        downloadMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                startActivity(intent);
            }
        });


        // Set banner viewPager
        bannerPager = view.findViewById(R.id.viewPager_home);
        // Banner pages are scaled but not faded.
        bannerPager.useScale();
        bannerPager.removeAlpha();

        // Initialize artist recyclerView
        artistList = view.findViewById(R.id.rv_home_artist);
        // Set linearLayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Each list gets its own horizontal LinearLayoutManager, because a RecyclerView layout
        // manager cannot be attached to more than one list.
        artistList.setLayoutManager(linearLayoutManager);
        // Add item animation
        artistList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Set fixed size items
        artistList.setHasFixedSize(true);

        // Initialize album recyclerView
        albumList = view.findViewById(R.id.rv_home_albums);
        // Set linearLayoutManager
        LinearLayoutManager albumsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumList.setLayoutManager(albumsLayoutManager);
        // Add item animation
        albumList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Set fixed size items
        albumList.setHasFixedSize(true);

        // Initialize songs recyclerview
        songsList = view.findViewById(R.id.rv_home_songs);
        // Set linearLayoutManager
        LinearLayoutManager songsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songsList.setLayoutManager(songsLayoutManager);
        // Add item animation
        songsList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Set fixed size items
        songsList.setHasFixedSize(true);

        // Initialize recent recyclerview
        recentList = view.findViewById(R.id.rv_home_recent);
        // Set linearLayoutManager
        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentList.setLayoutManager(recentLayoutManager);
        // Add item animation
        recentList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Set fixed size items
        recentList.setHasFixedSize(true);

        // updateSectionVisibility toggles these section containers, and homeContent wraps them
        // all.
        homeContent = view.findViewById(R.id.ll_home);
        trendingSection = view.findViewById(R.id.ll_trending);
        artistSection = view.findViewById(R.id.ll_artist);
        albumSection = view.findViewById(R.id.ll_albums);
        recentSection = view.findViewById(R.id.ll_recent);


        // The artist, album and song see-all labels open full-list fragments, while the recent
        // label switches the dashboard's navigation tab.
        artistAllText = view.findViewById(R.id.tv_home_artist_all);
        songsAllText = view.findViewById(R.id.tv_home_songs_all);
        albumsAllText = view.findViewById(R.id.tv_home_albums_all);
        recentAllText = view.findViewById(R.id.tv_home_recent_all);

        // Load home data
        loadHomeData();

        // These touch listeners are attached after the load has started. The banner scheduling in
        // the load callback posts autoScrollTask, so it relies on the response being handled after
        // this method has assigned that task.
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Load item
                musicController.handleItemClick(position, getString(R.string.artist));
            }
        }));

        // Album taps use the albums label, which matches the albums branch of the listener above.
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Load item
                musicController.handleItemClick(position, getString(R.string.albums));
            }
        }));

        artistAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same hide-by-back-stack-count step as the artist branch. The added
                // fragment's tag and back stack name match the title set afterwards.
                ArtistFragment fragment = new ArtistFragment();
                FragmentTransaction fragmentTransaction =
                        getParentFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.artist));
                fragmentTransaction.addToBackStack(getString(R.string.artist));
                fragmentTransaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.artist));
            }
        });

        albumsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumListFragment fragment = new AlbumListFragment();
                FragmentTransaction fragmentTransaction =
                        getParentFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.albums));
                fragmentTransaction.addToBackStack(getString(R.string.albums));
                fragmentTransaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });

        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllSongsFragment allSongsFragment = new AllSongsFragment();
                FragmentTransaction fragmentTransaction =
                        getParentFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getParentFragmentManager().getFragments().get(getParentFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, allSongsFragment, getString(R.string.all_songs));
                fragmentTransaction.addToBackStack(getString(R.string.all_songs));
                fragmentTransaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.all_songs));
            }
        });

        recentAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Switches the dashboard's static navigation view to index 1 instead of
                    // opening a fragment. If that call throws, the exception is only logged.
                    DashboardFragment.navigationView.changeCurrentItem(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Any page change, whether from a swipe or from the task itself, pushes the next
            // automatic scroll 3000 ms out, so a manual swipe is not followed at once by an
            // auto-scroll.
            @Override
            public void onPageSelected(int position) {
                // Restart the auto-scroll delay
                handler.removeCallbacks(autoScrollTask);
                handler.postDelayed(autoScrollTask, 3000);
            }
        });

        autoScrollTask = new Runnable() {
            // Wraps around with smooth scrolling: with 4 banners, page 3 goes to 0 and page 1 goes
            // to 2.
            public void run() {
                try {
                    // Initialize flag to true
                    autoScrollActive = true;
                    // Check if current page is the last page
                    if (bannerPager.getCurrentItem() == bannerAdapter.getCount() - 1) {
                        // If it is, set the current page to the first page and smooth scroll to it
                        bannerPager.setCurrentItem(0, true);
                    } else {
                        // If it isn't, smooth scroll to the next page
                        bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
                    }
                    // Remove previous callbacks and add a new one to restart the auto-scroll
                    handler.removeCallbacks(autoScrollTask);
                    // Reposts itself to keep the cycle going. Removing first merges any post that
                    // onPageSelected queued during the scroll into a single pending run.
                    handler.postDelayed(autoScrollTask, 3000);

                } catch (Exception e) {
                    // Failures are only logged.
                    e.printStackTrace();
                }
            }
        };

        return view;

    }

    /**
     * Drops any queued banner scroll when the fragment is destroyed, so the task does not run
     * against the pager afterwards.
     */
    @Override
    public void onDestroy() {
        try {
            // Stop auto-scroll
            if (autoScrollActive) {
                handler.removeCallbacks(autoScrollTask);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
