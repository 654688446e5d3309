/*
 * Shows the server's latest songs as a paged list that loads more as the user scrolls. loadSongs
 * sends a "latest" request for the current page through SongsFetchTask. Each non-empty result is
 * appended to songs and advances page; the first one builds the adapter and asks for native ads,
 * and later ones only refresh it. Flags shared between the scroll listener and the result callback
 * keep one request in flight and stop paging after an empty page. Tapping a song makes this list
 * the play queue if it isn't already, then starts the player service.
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LatestFragment extends Fragment {

    private FrameLayout emptyView;
    private CircularProgressBar progressBar;


    private RecyclerView recyclerView;

    private AppHelper musicApi;
    private OnlineSongsAdapter adapter;
    private ArrayList<Song> songs;
    /**
     * Tag for this list as a playback source. It is compared with AppSettings.currentSourceType to
     * tell whether the play queue already holds these songs.
     */
    private String sortOrder = "lat";
    private String errorMessage;

    private SearchView searchView;

    private NativeAdsManager adsManager;

    /**
     * Next page to request. It starts at 1 and rises by one after each page that returns songs.
     */
    private int page = 1;


    /**
     * endReached turns true once a page comes back empty, and then blocks further scroll loads.
     * reloading stays false until the first scroll-triggered load, so only the first page builds
     * the adapter. loading marks a request in flight; it is cleared by each handled result and by
     * the no-network branch.
     */
    private Boolean endReached = false,
            reloading = false,
            loading = false;

    public LatestFragment() {

    }



    /**
     * Requests the page held in page and handles the answer in the result callback. Example: the
     * first call asks for page 1; 20 songs come back, so songs holds 20, page becomes 2 and
     * showSongs builds the adapter. Failure paths set errorMessage and show the matching empty
     * panel. They leave page unchanged, so a retry asks for the same page again.
     */
    private void loadSongs() {

        if (musicApi.isNetworkAvailable()) {

            new SongsFetchTask(new SongsResponseListener() {
                @Override
                public void onResult(String result, String apiAuth, String apiMessage, ArrayList<Song> song) {
                    // The callback can arrive after the fragment is detached; then nothing is
                    // touched, including loading.
                    if (getActivity() != null) {

                        // "1" marks a successful response; any other value shows the server-error
                        // panel.
                        if (result.equals("1")) {
                            // "-1" and "-2" signal an authorization problem
                            if (apiAuth.equals("-2") || apiAuth.equals("-1")) {
                                // "-2" only shows the message, while "-1" opens an
                                // unauthorized-access dialog. Neither case adds songs or advances
                                // page.
                                if (apiAuth.equals("-2")) {
                                    musicApi.showMessage(apiMessage);
                                } else {
                                    musicApi.showErrorDialog(getString(R.string.error_unauth_access), apiMessage);
                                }
                            } else {
                                if (song.size() != 0) {
                                    songs.addAll(song);

                                    // When this list is already the play queue, a later page
                                    // replaces the queue with the whole grown list so playback can
                                    // run on into the new songs. A Playlist event is then posted
                                    // on the bus.
                                    if (reloading && AppSettings.currentSourceType.equals(sortOrder)) {
                                        AppSettings.playQueue.clear();
                                        AppSettings.playQueue.addAll(songs);
                                        try {
                                            AppEventBus.getBus().post(new Playlist("", "", null));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    page++;
                                    showSongs();
                                } else {
                                    // An empty page ends paging. If songs already holds items,
                                    // updateEmptyView keeps the list shown.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Reached on every handled answer while the activity is attached, so the
                        // next scroll can load again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;

                    }
                }

                @Override
                public void onStart() {
                    // The spinner replaces the list only for the first load; later pages load
                    // behind the visible list.
                    if (songs.size() == 0) {
                        songs.clear();
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, musicApi.buildRequest("latest", page, "", "", "", "", "", "", "", "", "", "", "", "", "", AppSettings.currentUser.getId(), "",null)).execute();

        } else {
            // With no network, no request is sent and loading is released at once so a later
            // scroll or retry can try again.
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyView();
        }
    }


    /**
     * Asks for up to 5 native ads, and only when ads are enabled and at least 10 songs are listed.
     * The AdMob branch hands each loaded ad to the adapter one at a time. The other branch gives
     * the adapter the whole NativeAdsManager once its ads are loaded, and a failed load leaves the
     * list without ads. Called only when the adapter is first built.
     */
    private void loadAds() {
        if (AppSettings.isNativeAdEnabled && songs.size() >= 10) {
            if (AppSettings.nativeAdType.equals("admob")) {

                AdLoader.Builder builder = new AdLoader.Builder(getActivity(), AppSettings.nativeAdId);

                builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        try {
                            // An exception thrown while the adapter inserts the ad is caught and
                            // printed, so it does not escape the ad callback.
                            adapter.addNativeAd(unifiedNativeAd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AdLoader adLoader = builder.build();
                adLoader.loadAds(new AdRequest.Builder().build(), 5);

            } else {
                adsManager = new NativeAdsManager(getActivity(), AppSettings.nativeAdId, 5);
                adsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        adapter.setNativeAdsManager(adsManager);
                    }

                    @Override
                    public void onAdError(AdError adError) {

                    }
                });
                adsManager.loadAds();
            }

        }
    }

    /**
     * The first call builds the adapter over songs and requests ads. Once reloading is set, the
     * same list object has only grown, so a change notice is enough.
     */
    private void showSongs() {
        if (!reloading) {
            adapter = new OnlineSongsAdapter(getActivity(), songs, new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Order matters here: the queue, source type and position are set before
                    // handleItemClick reaches the listener in onCreateView, which starts
                    // PlayerService with ACTION_PLAY. The queue is rebuilt from this list only
                    // when another source was playing, and isNewQueue marks that switch.
                    AppSettings.isOnline = true;
                    if (!AppSettings.currentSourceType.equals(sortOrder)) {
                        AppSettings.playQueue.clear();
                        AppSettings.playQueue.addAll(songs);
                        AppSettings.currentSourceType = sortOrder;
                        AppSettings.isNewQueue = true;
                    }
                    AppSettings.playPosition = position;

                    musicApi.handleItemClick(position, "");
                }

                @Override
                public void onDataChanged() {

                }
            },"online");
            recyclerView.setAdapter(adapter);

            updateEmptyView();
            loadAds();
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so bus events reach this fragment only while
        // it is started.
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Sticky delivery on the main thread means an Album event posted while the fragment was
     * stopped still arrives when it registers again. Removing the event afterwards stops it from
     * being delivered again. The adapter is null until the first page arrives, and the catch
     * covers that case.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album updatedData) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppEventBus.getBus().removeStickyEvent(updatedData);
    }

    /**
     * Shows the list when it holds songs. Otherwise it picks the panel layout whose message
     * matches errorMessage: no songs, no internet or server error. The retry button calls
     * loadSongs for the same page, and the other two buttons open downloads and the offline
     * library.
     */
    public void updateEmptyView() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Cleared first so repeated calls do not stack panels.
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = null;

            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                itemView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if(errorMessage.equals(getString(R.string.err_internet_not_conn))){
                itemView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if(errorMessage.equals(getString(R.string.err_server))){
                itemView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView textViewMessage = (TextView) itemView.findViewById(R.id.tv_empty_msg);
            textViewMessage.setText(errorMessage);

            itemView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });

            itemView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentDownloads = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intentDownloads);
                }
            });

            itemView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentOfflineMusic = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intentOfflineMusic);
                }
            });

            emptyView.addView(itemView);

        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filters only while the search view is expanded. Returning true marks the submit as
            // handled; text changes return false and are not acted on here.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        setHasOptionsMenu(true);

        // Target of handleItemClick from the song list's click listener. It only starts the player
        // service, which plays from the queue and position set just before.
        musicApi = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String action) {
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        // A new view gets an empty list, which showSongs then binds to a new adapter.
        songs = new ArrayList<>();
        // A view made again starts over from the first page with a new adapter.
        page = 1;
        reloading = false;
        endReached = false;


        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_latest);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);


        // Called by the scroll listener near the end of the list. The request uses this fragment's
        // page field. loading is set at once, so repeated scroll callbacks before the answer
        // arrives are ignored.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int totalItemsCount, int page) {
                if (!endReached && !loading) {
                    loading = true;
                    // The Handler uses the main thread's looper. Posting with no delay runs the
                    // load after the current scroll callback returns, and reloading is set first
                    // so the result only refreshes the adapter.
                    Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            reloading = true;
                            loadSongs();
                        }
                    };
                    handler.postDelayed(r, 0);
                }
            }
        });



        // First page load for this view.
        loadSongs();

        return rootView;
    }

}
