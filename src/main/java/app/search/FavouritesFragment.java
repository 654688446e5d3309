/*
 * Shows the current user's favourite songs, fetched from the server page by page, with search
 * filtering, native ads, and tap-to-play. onCreateView builds the views and calls loadSongs for
 * the first page. An EndlessScrollListener then calls loadSongs for later pages, guarded by the
 * loading and noMoreSongs flags. Each non-empty page is appended to songs, pageNumber advances,
 * and showList builds the adapter on the first load or just notifies it on scroll loads. An empty
 * page, a failed status or no network fills an empty view whose retry button calls loadSongs
 * again.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.melvario.music.DownloadActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.PlayerService;
import com.melvario.music.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.media.adapter.OnlineSongsAdapter;
import app.media.task.SongsFetchTask;
import app.listener.ItemClickListener;
import app.listener.ItemClickListener2;
import app.media.listener.SongsResponseListener;
import app.model.Album;
import app.model.Playlist;
import app.model.Song;
import com.melvario.utils.AppEventBus;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.EndlessScrollListener;

public class FavouritesFragment extends Fragment {

    private OnlineSongsAdapter songsAdapter;
    private RecyclerView songList;
    private CircularProgressBar progressBar;
    private ArrayList<Song> songs;
    private FrameLayout emptyContainer;
    /**
     * Set before each updateEmptyView call. Its text also decides which error layout
     * updateEmptyView inflates.
     */
    private String emptyMessage;
    private String sourceType= "fav";
    /**
     * noMoreSongs is set once an empty page arrives. loading blocks overlapping page requests.
     * autoPlay becomes true at the first scroll-triggered load and is never reset.
     */
    private Boolean noMoreSongs = false, autoPlay = false, loading = false;
    /**
     * A 1-based page number, read when the request is built and raised after each non-empty page.
     * After pages 1 and 2 it is 3.
     */
    private int pageNumber = 1;

    private AppHelper playerController;
    private SearchView searchView;
    /**
     * Kept as a field so the loaded-ads callback can hand this same manager to the adapter.
     */
    private NativeAdsManager adsManager;


    public FavouritesFragment() { }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            if(songsAdapter != null && !searchView.isIconified()) {
                songsAdapter.getFilter().filter(newText);
                songsAdapter.notifyDataSetChanged();
            }

            return true;
        }
    };

    /**
     * The request captures pageNumber as it is at call time. Without a network, no request is made
     * and the offline message is shown.
     */
    private void loadSongs() {

        if (playerController.isNetworkAvailable()){

            SongsFetchTask songsFetchTask = new SongsFetchTask(new SongsResponseListener() {
                @Override
                public void onStart() {
                    // The spinner is used only while the list is empty, so loading a later page
                    // leaves the visible list in place.
                    if(songs.size() == 0 ) {
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String totalRecords, String message, ArrayList<Song> songsArray) {

                    // A result that arrives after the fragment has detached is dropped before any
                    // view or string resource is touched.
                    if(getActivity() == null) return;

                    if (status.equals("1")) {

                        // A status of "1" with totalRecords "-1" shows an unauthorized-access
                        // dialog and leaves songs and pageNumber unchanged.
                        if (totalRecords.equals("-1")) {
                            playerController.showErrorDialog(getString(R.string.error_unauth_access), message);
                        } else if (songsArray.size() != 0) {

                            songs.addAll(songsArray);

                            // Only on scroll loads while this list feeds the player, the queue is
                            // refilled with every song loaded so far and a Playlist event is
                            // posted. A failure while posting is printed and ignored.
                            if (autoPlay && AppSettings.currentSourceType.equals(sourceType)) {
                                AppSettings.playQueue.clear();
                                AppSettings.playQueue.addAll(songs);
                                try {
                                    AppEventBus.getBus().post(new Playlist("", "", null));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            pageNumber++;
                            showList();
                        } else {
                            // An empty page ends paging. If earlier pages were loaded,
                            // updateEmptyView just keeps the list visible.
                            noMoreSongs = true;
                            emptyMessage = getString(R.string.err_no_songs_found);
                            updateEmptyView();
                        }

                    } else {

                        // Any status other than "1" counts as a server error.
                        emptyMessage = getString(R.string.err_server);
                        updateEmptyView();
                    }

                    // The spinner is hidden on every path that reaches here.
                    progressBar.setVisibility(View.GONE);
                    // loading is reset here and when offline, so a request that never responds blocks any
                    // further paging.
                    loading = false;
                }

            }, playerController.buildRequest("get_favourite_post", pageNumber, "", "", "", "song", "", "", "", "", "", "", "", "", "", AppSettings.currentUser.getId(), "", null));

            songsFetchTask.execute();

        } else{
            emptyMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyView();
        }
    }

    /**
     * Ads are requested only when they are enabled and the list holds at least 10 songs. Because
     * only showList's first-load branch calls this, a first page of 8 songs means no ads for that
     * adapter.
     */
    private void loadAds() {

        if(AppSettings.isNativeAdEnabled && songs.size() >= 10) {

            // An ad type of "admob" uses the Google loader. Any other value uses Facebook's
            // manager.
            if(AppSettings.nativeAdType.equals("admob")) {	/* Admob Native Ads */

                new AdLoader.Builder(requireActivity(), AppSettings.nativeAdId)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                try {
                                    // Each loaded ad is passed to the adapter one at a time. A
                                    // failure is printed, so one bad ad does not stop the rest.
                                    songsAdapter.addNativeAd(unifiedNativeAd);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).build().loadAds(new AdRequest.Builder().build(), 5);

            } else {	/* Facebook Native Ads */

                // Asks for up to 5 ads, the same count as the AdMob branch.
                adsManager = new NativeAdsManager(getActivity(), AppSettings.nativeAdId, 5);

                adsManager.setListener(new NativeAdsManager.Listener() {

                    @Override
                    public void onAdsLoaded() {
                        // The adapter gets the manager only after its ads have loaded. Errors are
                        // ignored.
                        songsAdapter.setNativeAdsManager(adsManager);
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        // Ad error callback
                    }
                });

                adsManager.loadAds();
            }
        }
    }

    /**
     * autoPlay is false only until the first scroll load. So the adapter is rebuilt on the first
     * page or on a retry before any scroll, and is otherwise only notified.
     */
    private void showList() {
        if(!autoPlay) {
            songsAdapter = new OnlineSongsAdapter(getActivity(), songs, new ItemClickListener() {
                @Override
                public void onDataChanged() {}

                @Override
                public void onItemClick(int position) {
                    // Marks the coming playback as online.
                    AppSettings.isOnline = true;
                    // The queue is copied only when it last came from another source. Repeated
                    // taps here only move playPosition.
                    if (!AppSettings.currentSourceType.equals(sourceType)) {
                        AppSettings.playQueue.clear();
                        AppSettings.playQueue.addAll(songs);
                        AppSettings.currentSourceType = sourceType;
                        AppSettings.isNewQueue = true;
                    }
                    AppSettings.playPosition = position;
                    playerController.handleItemClick(position, "");
                }
            }, "online");

            songList.setAdapter(songsAdapter);
            updateEmptyView();
            loadAds();

        } else {
            // The new page is already in the shared songs list, so a refresh is enough.
            songsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onPause() {
        AppEventBus.getBus().unregister(this);
        super.onPause();
    }

    /**
     * songsAdapter is null before the first page shows. The resulting exception is caught, and the
     * sticky event is still removed so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album component) {

        try{
            songsAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }

        AppEventBus.getBus().removeStickyEvent(component);
    }

    public void updateEmptyView() {

        if(songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            View emptyView = null;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The message text doubles as the error kind. For example, err_internet_not_conn
            // selects layout_err_internet.
            boolean isNoSongs = emptyMessage.equals(getString(R.string.err_no_songs_found));
            boolean isNetwork = emptyMessage.equals(getString(R.string.err_internet_not_conn));
            boolean isServer = emptyMessage.equals(getString(R.string.err_server));

            if(isNoSongs) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if(isNetwork) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if(isServer) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView txtEmptyMsg = (TextView) emptyView.findViewById(R.id.tv_empty_msg);
            txtEmptyMsg.setText(emptyMessage);

            // Retry keeps the current pageNumber, so it asks again for the page that failed.
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });

            emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            emptyView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });

            emptyContainer.addView(emptyView);

        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        // Calls super after adding the search item, unlike the downloads screen.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_latest, container, false);
        // Enabled before the menu is built, so onCreateOptionsMenu runs and assigns searchView.
        setHasOptionsMenu(true);

        playerController = new AppHelper(getActivity(),
                new ItemClickListener2() {
                    @Override
                    public void onClick(int position, String type) {
                        Intent i = new Intent(getActivity(), PlayerService.class);
                        i.setAction("action.ACTION_PLAY");
                        getActivity().startService(i);
                    }
                });

        songs = new ArrayList<>();
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_latest);
        songList = (RecyclerView) view.findViewById(R.id.rv_latest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);

        // When this listener calls onLoadMore, the next page is loaded unless one is already
        // pending or the last page has arrived.
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                if (!noMoreSongs && !loading) {
                    // Set at once, before the posted runnable runs, so a second scroll callback in
                    // the meantime is turned away.
                    loading = true;
                    // A zero-delay post on the current thread's looper runs the load after the
                    // scroll callback returns.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // From now on, showList only notifies the adapter and onResult may
                            // refill the play queue.
                            autoPlay = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });

        // The first page loads with autoPlay false, so showList builds the adapter.
        loadSongs();
        return view;
    }

}
