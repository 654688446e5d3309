/*
 * Shows the device's audio artists in a three-column grid and opens an artist's songs when one is
 * tapped. A LoadArtistsTask reads the artists from MediaStore into the shared AppSettings.artists
 * list on a background thread and then binds that list to an ArtistAdapter. The task starts from
 * setUserVisibleHint or from onCreateView, whichever finds both the view built and the page
 * visible. The loaded flag and the adapter null check keep a second task from starting. The search
 * item in the options menu feeds typed text to the adapter's filter, and an empty list swaps the
 * grid for a no-data layout.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.melvario.music.R;
import com.melvario.music.SongByOfflineActivity;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.RecyclerItemClickListener;

import app.adapter.ArtistAdapter;
import app.listener.ItemClickListener2;
import app.model.Artist;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ArtistsFragment extends Fragment {

    private FrameLayout emptyContainer;
    private RecyclerView artistList;
    private CircularProgressBar progressBar;
    /**
     * Filled from a string resource in onCreateView and shown by updateEmptyView when no artists
     * exist.
     */
    private String emptyMessage = "";
    private ArtistAdapter artistAdapter;
    /**
     * Becomes true once setupAdapter has created the adapter, after which setUserVisibleHint
     * starts no further load.
     */
    private Boolean loaded = false;
    /**
     * Turns a grid position into the click that launches SongByOfflineActivity; created again with
     * each view.
     */
    private AppHelper artistClickHelper;
    private SearchView searchView;

    /**
     * Runs on the background thread from doInBackground and appends one Artist per MediaStore row
     * to the shared list without clearing it first. The caller therefore only invokes it while
     * that list is empty. Any exception is printed, and rows added before it stay in the list.
     */
    private void loadArtists() {
        try {
            // A detached fragment has no activity and so no content resolver; in that case nothing
            // is loaded.
            if (getActivity() != null) {
                final Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                final String _id = MediaStore.Audio.Artists._ID;
                final String artist_name = MediaStore.Audio.Artists.ARTIST;
                String[] projection = {_id, artist_name};
                Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                // An empty result makes moveToFirst false, so the loop is skipped and the list
                // stays empty, which leads to the no-data view.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // The numeric row id is stored as text, so an id of 42 becomes "42" and is
                        // later passed on as the "id" extra.
                        String artistId = String.valueOf(cursor.getLong(cursor.getColumnIndex(_id)));
                        String artistName = cursor.getString(cursor.getColumnIndex(artist_name));
						AppSettings.artists.add(new Artist(artistId, artistName, "null", "null"));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
                // Closes the cursor on the path where it was returned but held no rows, since the
                // close inside the if only runs after the loop.
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static ArtistsFragment newInstance(int page) {
        return new ArtistsFragment();
    }

    /**
     * Only the first call builds the adapter over the shared list and attaches it to the grid.
     * Every call then refreshes the visibility of the grid and the empty view.
     */
    private void setupAdapter() {
        if (artistAdapter == null){
            artistAdapter = new ArtistAdapter(getActivity(),AppSettings.artists);
            artistList.setAdapter(artistAdapter);
            loaded = true;
        }
        updateEmptyView();
    }

    // Loads the artists the first time the page becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // artistList is null until onCreateView has built the view, so a visibility change that arrives
        // earlier starts no load.
        if (isVisibleToUser && artistList != null && !loaded){
            new LoadArtistsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Chooses between the grid and the empty container by the size of the shared list, so the
     * views from onCreateView must already exist. In the empty case, old children are removed
     * before the no-data layout is inflated again, so repeated calls never stack copies.
     */
    public void updateEmptyView() {
        if (AppSettings.artists.size() > 0) {
            artistList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            artistList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_err_nodata,null,false);
            TextView tvEmptyMsg = emptyView.findViewById(R.id.tv_empty_msg);
            tvEmptyMsg.setText(emptyMessage);
            // Only the downloads button stays in use; the retry and music-library buttons are
            // hidden.
            emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent downloads = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(downloads);
                }
            });
            emptyView.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);
            emptyContainer.addView(emptyView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu, so the search item is not added next to earlier
        // entries.
        menu.clear();
        inflater.inflate(R.menu.menu_search,menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The search view is kept in a field so the query listener can check isIconified.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView itself, because filtering
            // already happens as the text changes.
            return false;
        }
        @Override
        public boolean onQueryTextChange(String query) {
            // Filtering is skipped while the search view reports isIconified() true.
            if (artistAdapter != null && !searchView.isIconified()){
                artistAdapter.getFilter().filter(query);
                artistAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories,container,false);
        // The listener reads the tapped artist back from artistAdapter by position, so it relies
        // on the adapter being set when a tap arrives.
        artistClickHelper = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String name) {
                Intent si = new Intent(getActivity(),SongByOfflineActivity.class);
                si.putExtra("type",getString(R.string.artist));
                // The id and name extras are the values read from MediaStore in loadArtists.
                si.putExtra("id", artistAdapter.getItem(position).getId());
                si.putExtra("name", artistAdapter.getItem(position).getName());
                startActivity(si);
            }
        });

        emptyMessage = getString(R.string.err_no_artist_found);

        progressBar = view.findViewById(R.id.pb_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);
        artistList = view.findViewById(R.id.rv_cat);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),3);
        artistList.setLayoutManager(gridLayoutManager);
        artistList.setItemAnimator(new DefaultItemAnimator());
        artistList.setHasFixedSize(true);

        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The name argument is left empty because the click listener looks the name up in
                // the adapter.
                artistClickHelper.handleItemClick(position,"");
            }
        }));

        // Opts this fragment into contributing the options menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // A view made again shows the artists already loaded; a page shown before its view existed
        // loads now.
        if (artistAdapter != null) {
            artistList.setAdapter(artistAdapter);
            updateEmptyView();
        } else if (getUserVisibleHint()) {
            new LoadArtistsTask().execute();
        }
        return view;
    }

    /**
     * onPreExecute hides both the grid and the empty view behind the progress bar on the UI
     * thread. doInBackground queries MediaStore only when the shared list is still empty, so a
     * later task reuses artists already loaded. onPostExecute then binds the list.
     */
    class LoadArtistsTask extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {
            if (AppSettings.artists.size() == 0){
                loadArtists();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Skips binding once the fragment is detached, since setupAdapter and updateEmptyView
            // need a context and the views.
            if (getActivity() != null){
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyContainer.setVisibility(View.GONE);
            artistList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
