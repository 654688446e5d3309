/*
 * Shows the user's saved playlists from DownloadedSongStore in a two-column grid, with a dialog
 * for adding a new one. onCreateView reads the playlists into one list that the adapter keeps. The
 * add dialog refills that same list from the store's answer and notifies the adapter.
 * updateEmptyView swaps the grid for a no-playlist panel whenever the list is empty. A tap passes
 * through the AppHelper to its listener, which opens the playlist's songs; search submissions
 * filter the adapter.
 */
package app.search;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.music.SongByMyPlaylistActivity;

import app.adapter.PlaylistAdapter;
import app.listener.ItemClickListener;
import app.listener.ItemClickListener2;
import app.model.Playlist;

import com.melvario.utils.AppHelper;
import com.melvario.utils.DownloadedSongStore;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private RecyclerView playlistsView;
    private PlaylistAdapter playlistAdapter;
    /**
     * Shared with the adapter. It is only cleared and refilled, never replaced, so the adapter
     * sees each change.
     */
    private ArrayList<Playlist> playlists;

    /**
     * Store that reads and adds playlists; both calls here pass true.
     */
    private DownloadedSongStore playlistManager;

    private FrameLayout emptyView;

    private SearchView searchView;

    private Button addButton;

    private AppHelper musicPlayer;

    public PlaylistFragment() {
    }


    /**
     * Dialog that asks for a playlist name. The add button does nothing while the text is blank or
     * only spaces, and the dialog stays open. Otherwise the untrimmed text goes to addPlaylist.
     * Its returned list replaces the contents of playlists, then the adapter and the empty view
     * refresh and the dialog closes.
     */
    private void showAddPlaylistDialog() {

        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);

        final EditText editText = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.iv_addplay_close);

        Button buttonDownload = (Button) dialog.findViewById(R.id.button_addplay_add);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!editText.getText().toString().trim().isEmpty()) {
                    // Clear and refill rather than assigning a new list, because the adapter holds
                    // this list object.
                    playlists.clear();
                    playlists.addAll(playlistManager.addPlaylist(editText.getText().toString(), true));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    dialog.dismiss();
                }

            }
        });

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Transparent window background so the layout's own shape shows, plus a custom animation
        // style.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
        // Full width, with the height fitted to the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Posted so the keyboard and focus are requested after show has been handled on the main
        // thread.
        android.os.Handler handler = new android.os.Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(editText, 0);
                editText.requestFocus();
            }
        });

    }


    /**
     * Shows the grid when any playlist exists. Otherwise it uses the no-data layout with the retry
     * button hidden; the other two buttons open downloads and the offline library. Old panel views
     * are removed first so panels don't stack.
     */
    private void updateEmptyView() {
        if (playlists.size() > 0) {
            emptyView.setVisibility(View.GONE);
            playlistsView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            playlistsView.setVisibility(View.GONE);
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = inflater.inflate(R.layout.layout_err_nodata, null);

            TextView textViewMessage = (TextView) itemView.findViewById(R.id.tv_empty_msg);
            textViewMessage.setText(getString(R.string.err_no_playlist_found));

            itemView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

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
            if (playlistAdapter != null && !searchView.isIconified()) {
                playlistAdapter.getFilter().filter(query);
                playlistAdapter.notifyDataSetChanged();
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
        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        playlistManager = new DownloadedSongStore(getActivity());

        // handleItemClick on this helper ends here. The Playlist at that adapter position is put
        // in the intent under "item" for the song screen.
        musicPlayer = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String action) {

                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                intent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(intent);

            }
        });
        playlists = new ArrayList<>();
        // Read when the view is made, so each new view shows the store's current playlists.
        playlists.addAll(playlistManager.loadPlaylists(true));

        addButton = (Button) rootView.findViewById(R.id.button_add_myplaylist);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        playlistsView = (RecyclerView) rootView.findViewById(R.id.rv_myplaylist);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        playlistsView.setLayoutManager(layoutManager);
        playlistsView.setItemAnimator(new DefaultItemAnimator());
        playlistsView.setHasFixedSize(true);
        playlistsView.setNestedScrollingEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });

        // The adapter's onDataChanged re-runs updateEmptyView, so the empty panel stays in step
        // with changes the adapter reports.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                musicPlayer.handleItemClick(position, "");
            }

            @Override
            public void onDataChanged() {
                updateEmptyView();
            }
        }, true);
        playlistsView.setAdapter(playlistAdapter);

        // Run once here so an empty store shows the panel straight away.
        updateEmptyView();

        setHasOptionsMenu(true);

        return rootView;

    }
}
