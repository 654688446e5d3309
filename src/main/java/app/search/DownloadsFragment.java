/*
 * Lists the downloaded songs whose files are still on disk, filters them through a search action
 * view, and starts playback when one is tapped. onCreateView builds the views and helpers, then
 * starts LoadSongsTask. That task clears the list and shows the progress bar, fills songs through
 * loadDownloads on a worker thread, and then builds the adapter with setupAdapter, which also
 * chooses between the list and the empty view. A tap rebuilds the shared AppSettings play queue
 * only when the queue came from another source, then passes the position to AppHelper. The
 * fragment listens on the event bus only between onResume and onPause.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.PlayerService;
import com.melvario.music.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.core.adapter.DownloadsAdapter;
import app.core.listener.DownloadItemListener;
import app.listener.ItemClickListener2;
import app.model.Album;
import app.model.Song;
import com.melvario.utils.AppEventBus;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.DownloadedSongStore;

public class DownloadsFragment extends Fragment {

    private DownloadsAdapter songsAdapter;
    private RecyclerView songList;
    private CircularProgressBar progressBar;
    /**
     * Created in onCreateView and filled off the main thread by loadDownloads. The same list
     * object is given to the adapter and copied into the play queue.
     */
    private ArrayList<Song> songs;
    private FrameLayout emptyContainer;
    private String emptyMessage = "";
    private DownloadedSongStore downloadStore;
    /**
     * Compared with AppSettings.currentSourceType to tell whether the shared play queue already
     * holds this list.
     */
    private String sourceType = "download";

    private AppHelper playerController;
    private SearchView searchView;

    public DownloadsFragment() { }

    /**
     * Filters only once the adapter exists and the search view is expanded. The change handler
     * returns true to mark the text as handled, while submit returns false and leaves it to the
     * default handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // searchView is assigned in onCreateOptionsMenu, and songsAdapter stays null until the
            // first load finishes.
            if(songsAdapter != null && !searchView.isIconified()) {
                songsAdapter.getFilter().filter(newText);
                songsAdapter.notifyDataSetChanged();
            }

            return true;
        }
    };

    /**
     * Runs on the worker thread from doInBackground. Any exception ends the scan and is printed,
     * and songs keeps whatever was added before it.
     */
    private void loadDownloads() {
        try {
            ArrayList<Song> downloadedSongsInDb = downloadStore.getDownloadedSongs();
            // The scanned folder is "temp" under the app's external files directory.
            File downloadedFolder = new File(getActivity().getExternalFilesDir("").getAbsolutePath() + File.separator + "temp");
            // listFiles returns null when the folder is missing or is not a directory. In that
            // case nothing is added and the empty view is shown.
            File[] downloadedFiles = downloadedFolder.listFiles();

            // keep only stored downloads whose file is still in the temp folder
            if(downloadedFiles != null) {
                for (int i=0; i < downloadedSongsInDb.size(); i++) {

                    // A stored song takes the file whose whole name before its extension is the
                    // song's id, so each song is listed once, in the store's order.
                    for (File df : downloadedFiles) {
                        File fileInDb = new File(df.getAbsolutePath());
                        // The pattern strips only the last dot and what follows it. For example,
                        // "a1.mp3" becomes "a1", "a1.x.mp3" becomes "a1.x", and "a1" is left
                        // unchanged.
                        if (fileInDb.getName().replaceFirst("\\.[^.]*$", "").equals(downloadedSongsInDb.get(i).getId())) {
                            Song song = downloadedSongsInDb.get(i);
                            // The store's own Song object gets the on-disk path before it is
                            // added, so the adapter and the queue see that path.
                            song.setFilePath(df.getAbsolutePath());
                            songs.add(song);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new adapter over the same songs list is built after every load. Its start and error
     * callbacks do nothing.
     */
    private void setupAdapter() {
        songsAdapter = new DownloadsAdapter(getActivity(), songs, new DownloadItemListener() {

            @Override
            public void onStart() { }

            @Override
            public void onError(int position, Exception err, int total, int progress) {}

            @Override
            public void onItemClick(int position) {

                // Marks the coming playback as offline.
                AppSettings.isOnline = false;
                // Suppose the last queue came from this list before a reload. onPreExecute reset
                // the source to "", so the first tap copies songs into the queue and sets
                // isNewQueue. Later taps only change playPosition.
                if (!AppSettings.currentSourceType.equals(sourceType)) {
                    AppSettings.playQueue.clear();
                    AppSettings.playQueue.addAll(songs);
                    AppSettings.currentSourceType = sourceType;
                    AppSettings.isNewQueue = true;
                }
                AppSettings.playPosition = position;
                // AppHelper was built in onCreateView with a listener that starts PlayerService
                // with the play action.
                playerController.handleItemClick(position, "");

            }
        }, "downloads");

        songList.setAdapter(songsAdapter);
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here delivers any sticky Album event posted while the fragment was paused.
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onPause() {
        AppEventBus.getBus().unregister(this);
        super.onPause();
    }

    /**
     * Shows the list when songs has items. Otherwise it rebuilds the empty view from its layout
     * each time, and removeAllViews keeps copies from stacking up.
     */
    public void updateEmptyView() {
        if(songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView txtEmptyMsg = (TextView) emptyView.findViewById(R.id.tv_empty_msg);
            txtEmptyMsg.setText(emptyMessage);

            // Retry and downloads buttons are hidden, so only the music library button works here.
            emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.findViewById(R.id.btn_empty_downloads).setVisibility(View.GONE);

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

    /**
     * The String type parameters carry nothing, and the result is always null.
     */
    class LoadSongsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Clearing before the background pass keeps a reload from adding songs twice.
            songs.clear();
            // A queue made of an earlier load may differ from this one, so the next tap makes it
            // again.
            if (AppSettings.currentSourceType.equals(sourceType)) AppSettings.currentSourceType = "";
            emptyContainer.setVisibility(View.GONE);
            songList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... values) {

            loadDownloads();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // When the fragment is detached, setup is skipped because setupAdapter and
            // updateEmptyView need the activity and context.
            if(getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each sticky Album event redraws the rows and is then removed, so it is not delivered again
     * on the next register.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album component) {
        if(songsAdapter != null) songsAdapter.notifyDataSetChanged();
        AppEventBus.getBus().removeStickyEvent(component);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first keeps the search item from being added twice to items that other menus
        // already inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        // With the collapse flag, the search view starts iconified, so the query listener ignores
        // text until it is expanded.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        downloadStore = new DownloadedSongStore(getActivity());
        playerController = new AppHelper(getActivity(),
                new ItemClickListener2() {
                    @Override
                    public void onClick(int position, String type) {
                        Intent i = new Intent(getActivity(), PlayerService.class);
                        i.setAction("action.ACTION_PLAY");
                        getActivity().startService(i);
                    }
                });

        // The no-songs message is the only one this screen ever shows.
        emptyMessage = getString(R.string.err_no_songs_found);
        songs = new ArrayList<>();
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_song_by_cat);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);

        songList = (RecyclerView) view.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);

        // Started only after songs, the progress bar and the empty container exist, because
        // onPreExecute uses them on the main thread.
        new LoadSongsTask().execute();

        // Without this, onCreateOptionsMenu is never called and searchView stays null.
        setHasOptionsMenu(true);
        return view;
    }

}
