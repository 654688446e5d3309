/*
 * Lists the device's audio albums from MediaStore in a two-column grid, and opens an album's songs
 * when one is tapped. Loading runs in AlbumLoadTask, which queries MediaStore only while the
 * shared AppSettings.albums list is empty. It then binds that list to a single adapter and
 * switches between the grid, a progress spinner and an empty panel. A load starts when the page
 * becomes visible after its view exists, or from onCreateView if the page is already visible; the
 * loaded flag stops setUserVisibleHint from starting it a second time. Search submissions filter
 * the adapter.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import app.core.adapters.AlbumAdapter;
import app.listener.ItemClickListener2;
import app.model.Album;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.RecyclerItemClickListener;

public class AlbumsFragment extends Fragment {

    private RecyclerView albumsView;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;

    /**
     * Text for the empty panel, read from resources in onCreateView; before that it is empty.
     */
    private String emptyMessage = "";


    private AlbumAdapter albumAdapter;

    /**
     * Builds album art URIs and routes taps: handleItemClick on this helper ends in the listener
     * set up in onCreateView.
     */
    private AppHelper albumHelper;

    private SearchView searchView;
    /**
     * Set once the adapter is built; after that, becoming visible no longer starts a load.
     */
    private Boolean loaded = false;

    public AlbumsFragment() {
    }

    public static AlbumsFragment newInstance(int position) {
        AlbumsFragment fragment = new AlbumsFragment();
        return fragment;
    }

    /**
     * Runs on the AsyncTask worker thread and appends one Album per cursor row to
     * AppSettings.albums. It does not clear the list first, so the task calls it only while that
     * list is empty. Without an attached activity it does nothing.
     */
    private void loadAlbums() {
        if (getActivity() != null) {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

            String[] projection = {BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM,
                    MediaStore.Audio.AlbumColumns.ARTIST,
                    MediaStore.Audio.AlbumColumns.ALBUM_ART,
                    MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS};

            // No selection and no sort order, so every album row comes back in the provider's
            // default order.
            Cursor c = getActivity().getContentResolver().query(uri, projection, null, null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    // The numeric _ID is kept on the Album as a string and parsed back to a long
                    // for the art lookup: for example, id 42 becomes "42", and then 42L is passed
                    // to getAlbumArtUri.
                    String id = String.valueOf(c.getLong(c.getColumnIndex(BaseColumns._ID)));
                    String title = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
                    String cover = albumHelper.getAlbumArtUri(Long.parseLong(id)).toString();
                    String artist = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                    // The same cover URI fills both image fields of the Album.
                    AppSettings.albums.add(new Album(id, title, cover, cover, artist));
                }
                while (c.moveToNext());
                c.close();
            }
            // Closes a cursor that came back with no rows, because the branch above only closes it
            // when moveToFirst succeeded.
            if (c != null && !c.isClosed()) c.close();
        }

    }

    /**
     * Builds the adapter only on the first call, over the shared albums list; later calls only
     * refresh the empty state.
     */
    private void showAlbums() {
        if(albumAdapter==null) {
            albumAdapter = new AlbumAdapter(getActivity(), AppSettings.albums, false);
            albumsView.setAdapter(albumAdapter);
            loaded=true;
        }

        updateEmptyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // albumsView is null until onCreateView runs, so a hint that arrives earlier is left for
        // onCreateView to act on.
        if (isVisibleToUser && albumsView != null && !loaded) {
            new AlbumLoadTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * The only work off the main thread is the MediaStore query; the String type parameters carry
     * nothing.
     */
    class AlbumLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Hides both the grid and the empty panel so only the spinner shows while the query
            // runs.
            emptyView.setVisibility(View.GONE);
            albumsView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // The shared list outlives this fragment, so a recreated view or a second instance
            // reuses it without querying again.
            if(AppSettings.albums.size()==0) {
                loadAlbums();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The task can finish after the fragment is detached; in that case the views are left
            // as they are.
            if (getActivity() != null) {

                showAlbums();
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows the grid when any album exists. Otherwise it rebuilds the empty panel on each call,
     * removing the previous panel view first so panels don't stack. In that panel the retry and
     * music-library buttons are hidden and only the downloads button works.
     */
    public void updateEmptyView() {
        if (AppSettings.albums.size() > 0) {
            albumsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            albumsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.layout_err_nodata, null);

            TextView textViewMessage = (TextView) itemView.findViewById(R.id.tv_empty_msg);
            textViewMessage.setText(emptyMessage);

            itemView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

            itemView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentDownloads = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intentDownloads);
                }
            });

            itemView.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);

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
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filters only while the search view is expanded. Returning true marks the submit as
            // handled; text changes return false and are not acted on here.
            if (albumAdapter != null && !searchView.isIconified()) {
                albumAdapter.getFilter().filter(query);
                albumAdapter.notifyDataSetChanged();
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

        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        // Runs after albumHelper.handleItemClick. It opens the song list for the album at that
        // adapter position, passing the album's id, its name and the albums label as the type.
        albumHelper = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String action) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                intent.putExtra("id", albumAdapter.getItem(position).getId());
                intent.putExtra("name", albumAdapter.getItem(position).getName());
                intent.putExtra("type", getString(R.string.albums));
                startActivity(intent);

            }
        });

        emptyMessage = getString(R.string.err_no_albums_found);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_albums);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        albumsView = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        // Two albums per row.
        GridLayoutManager lens = new GridLayoutManager(getActivity(), 2);
        albumsView.setLayoutManager(lens);
        albumsView.setItemAnimator(new DefaultItemAnimator());
        albumsView.setHasFixedSize(true);
        albumsView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap goes through the helper, which calls onClick to open the album's songs with
                // its id, name and type.
                albumHelper.handleItemClick(position, "");

            }
        }));

        setHasOptionsMenu(true);

        // A view made again shows the albums already loaded; a page shown before its view existed
        // loads now.
        if (albumAdapter != null) {
            albumsView.setAdapter(albumAdapter);
            updateEmptyView();
        } else if (getUserVisibleHint()) {
            new AlbumLoadTask().execute();
        }

        return rootView;
    }
}
