/*
 * Lists the saved offline playlists from a DownloadedSongStore in a two-column grid. From there
 * the user can add a playlist through a dialog, filter the grid by search text, and open a
 * playlist in SongByOFFPlaylistActivity. The fragment keeps one playlists list that onCreateView
 * fills. Later reloads refill that same list in place with clear and addAll, rather than replacing
 * it: when the page becomes visible, on each resume after the first, and after a playlist is
 * added. Each reload is followed by notifyDataSetChanged and updateEmptyView, so the grid and the
 * empty view stay in step with the list.
 */
package app.search;

import android.app.Dialog;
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
import com.melvario.music.R;
import com.melvario.music.SongByOFFPlaylistActivity;

import com.melvario.utils.AppHelper;
import com.melvario.utils.DownloadedSongStore;

import app.adapter.PlaylistAdapter;
import app.listener.ItemClickListener;
import app.listener.ItemClickListener2;
import app.model.Playlist;

import java.util.ArrayList;

public class PlaylistsFragment extends Fragment {
    private RecyclerView playlistList;
    private FrameLayout emptyContainer;
    private Button addButton;
    private PlaylistAdapter playlistAdapter;
    /**
     * Source of the playlists for every load and add; created in onCreateView, so it is null
     * before the first view exists.
     */
    private DownloadedSongStore playlistManager;
    /**
     * Backing list for the grid. It is only cleared and refilled, never reassigned after
     * onCreateView.
     */
    private ArrayList<Playlist> playlists;
    private AppHelper playlistClickHelper;
    /**
     * Stays false until the first onResume, which lets that resume skip the reload.
     */
    private Boolean loaded = false;
    private SearchView searchView;

    public static PlaylistsFragment newInstance(int page) {
        return new PlaylistsFragment();
    }

    /**
     * Builds a new dialog on each call. Add accepts a name only if it is non-blank after trimming,
     * so "   " does nothing and leaves the dialog open, while " Rock " is passed to the store as
     * typed.
     */
    private void showAddPlaylistDialog() {
        final InputMethodManager inMgt = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog addDialog = new Dialog(getActivity());
        addDialog.requestWindowFeature(1);
        addDialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText playlistEx = addDialog.findViewById(R.id.et_dialog_addplay);
        ImageView bClose = addDialog.findViewById(R.id.iv_addplay_close);
        Button bAdd = addDialog.findViewById(R.id.button_addplay_add);
        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playlistEx.getText().toString().trim().isEmpty()) {
                    // The list returned by addPlaylist replaces the current contents, and only
                    // then are the grid and the empty view refreshed.
                    playlists.clear();
                    playlists.addAll(playlistManager.addPlaylist(playlistEx.getText().toString(), false));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    addDialog.dismiss();
                }
            }
        });
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });

        // Makes the dialog window background transparent and gives the window the DialogAnimation
        // animations.
        addDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        (addDialog.getWindow().getAttributes()).windowAnimations = R.style.DialogAnimation;
        addDialog.show();
        (addDialog.getWindow()).setLayout(-1, -2);
        // Focus the name field and open the keyboard once the dialog is shown
        final Handler handler = new Handler();
        // Posting to the main-thread queue defers the focus and keyboard request until after
        // show() has returned.
        handler.post(new Runnable() {
           @Override
            public void run() {
               playlistEx.requestFocus();
               inMgt.showSoftInput(playlistEx, 0);
           }
       });
    }

    /**
     * Chooses between the grid and the empty container by the size of the fragment's list. Every
     * reload path and the adapter's onDataChanged callback call it. The empty branch removes old
     * children before inflating the no-data layout, so repeated calls never stack copies.
     */
    private void updateEmptyView() {
        if (this.playlists.size() > 0) {
            this.emptyContainer.setVisibility(View.GONE);
            this.playlistList.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            playlistList.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_err_nodata,null,false);
            TextView tvEmptyMsg = emptyView.findViewById(R.id.tv_empty_msg);
            tvEmptyMsg.setText(getString(R.string.err_no_playlist_found));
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The adapter is null until onCreateView runs, so an early visibility change does nothing.
        if (isVisibleToUser && playlistAdapter != null){
            // Refills from the store each time the page is shown, so the grid and the empty view
            // match what the store returns at that moment.
            playlists.clear();
            playlists.addAll(playlistManager.loadPlaylists(false));
            playlistAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    // Reloads the playlists on every resume after the first one
    @Override
    public void onResume() {
        // The first resume follows onCreateView, which has just loaded the list, so only later resumes
        // reload, and the empty view is refreshed with them.
        if (loaded && playlistAdapter != null){
            playlists.clear();
            playlists.addAll(playlistManager.loadPlaylists(false));
            playlistAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
        loaded = true;
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu before the search menu is inflated into it.
        menu.clear();
        inflater.inflate(R.menu.menu_search,menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The search view is kept in a field so the query listener can check isIconified.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu,inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView, because filtering already
            // happens as the text changes.
            return false;
        }
        @Override
        public boolean onQueryTextChange(String query) {
            // Filtering is skipped while the search view reports isIconified() true.
            if (playlistAdapter != null && !searchView.isIconified()){
                // Filtering goes through the adapter's own Filter with the current text; returning
                // true marks the change as handled.
                playlistAdapter.getFilter().filter(query);
                playlistAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_playlist,container,false);
        // The store must exist before the list is filled just below and before any dialog adds to
        // it.
        playlistManager = new DownloadedSongStore(getActivity());
        playlistClickHelper = new AppHelper(getActivity(), new ItemClickListener2() {
            @Override
            public void onClick(int position, String name) {
                Intent intent = new Intent(getActivity(),SongByOFFPlaylistActivity.class);
                // The whole Playlist object at the tapped position is passed to
                // SongByOFFPlaylistActivity as the "item" extra.
                intent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        // The list is filled before the adapter is built, so the first bind already shows the
        // stored playlists.
        playlists.addAll(playlistManager.loadPlaylists(false));
        addButton = view.findViewById(R.id.button_add_myplaylist);
        emptyContainer = view.findViewById(R.id.fl_empty);
        playlistList = view.findViewById(R.id.rv_myplaylist);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        playlistList.setLayoutManager(gridLayoutManager);
        playlistList.setItemAnimator(new DefaultItemAnimator());
        playlistList.setHasFixedSize(true);
        // Nested scrolling is turned off for the grid.
        playlistList.setNestedScrollingEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });

        // The adapter reports data changes back through onDataChanged, which refreshes the empty
        // view. It routes taps through playlistClickHelper, which reads the tapped playlist back
        // from this adapter.
        this.playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new ItemClickListener() {
            @Override
            public void onDataChanged() {
                updateEmptyView();
            }
            @Override
            public void onItemClick(int position) {
                playlistClickHelper.handleItemClick(position, "");
            }
        },false);
        playlistList.setAdapter(playlistAdapter);
        // Sets the first visibility state from the list just loaded, before any resume or
        // visibility change refreshes it.
        updateEmptyView();
        // Opts this fragment into contributing the options menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return view;
    }
}
