package com.melvario.music;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.EndlessScrollListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import app.listener.ItemClickListener;
import app.media.adapter.OnlineSongsAdapter;
import app.media.listener.SongsResponseListener;
import app.media.task.SongsFetchTask;
import app.model.Song;

/**
 * The song list of a screen, on the views of activity_song_by_cat. It loads the songs from the
 * server a page at a time or takes a complete list, shows the error panel that fits when there
 * are none, and plays a tapped song with this list as the queue.
 */
public class SongListController {

    private final Activity activity;
    private final AppHelper helper;
    private final RecyclerView list;
    private final CircularProgressBar progressBar;
    private final FrameLayout emptyView;
    /**
     * The rows shown and the songs a queue is filled from. Pages and showSongs only append to it;
     * nothing here removes songs.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private OnlineSongsAdapter adapter;

    /** The queue's source while it holds this list, and whether its songs stream. */
    private final String source;
    private final boolean online;

    /** The server method and its arguments; method stays null for a complete list. */
    private String method, itemId, searchText, type;
    /**
     * The next page to ask for, starting at 1; it moves on only after a page that brought songs.
     */
    private int page = 1;
    /**
     * loading keeps a scroll from asking for a page while one is on its way; endReached stays true
     * once an empty page came back.
     */
    private boolean endReached = false, loading = false;

    /** The panel shown while the list is empty, and its message. */
    private int panelLayout = R.layout.layout_err_nodata, panelMessage = R.string.err_no_songs_found;

    /**
     * root must hold the views of activity_song_by_cat.
     */
    public SongListController(Activity activity, View root, String source, boolean online) {
        this.activity = activity;
        this.source = source;
        this.online = online;
        // A queue made of an earlier list from this source may differ from this one, so the next
        // tap makes it again.
        if (AppSettings.currentSourceType.equals(source)) AppSettings.currentSourceType = "";
        helper = new AppHelper(activity);
        progressBar = root.findViewById(R.id.pb_song_by_cat);
        emptyView = root.findViewById(R.id.fl_empty);
        list = root.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        // The next page is asked for only after a non-empty one; an empty page ends the list.
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                if (method != null && !endReached && !loading) loadPage();
            }
        });
    }

    /**
     * Loads the list from the server method, page by page as it is scrolled.
     */
    public void loadFromServer(String method, String itemId, String searchText, String type) {
        this.method = method;
        this.itemId = itemId;
        this.searchText = searchText;
        this.type = type;
        loadPage();
    }

    /**
     * Shows a complete list; the nothing-found panel when it is empty.
     */
    public void showSongs(ArrayList<Song> items) {
        // method stays null, so this list never pages on scroll and its panel has no retry.
        songs.addAll(items);
        showList();
    }

    /**
     * Shows only the songs whose title or artist holds the text.
     */
    public void filter(String text) {
        if (adapter != null) adapter.getFilter().filter(text);
    }

    private void loadPage() {
        // No task starts, and loading stays false, so a later scroll or retry tries again.
        if (!helper.isNetworkAvailable()) {
            showPanel(R.layout.layout_err_internet, R.string.err_internet_not_conn);
            return;
        }
        loading = true;
        new SongsFetchTask(new SongsResponseListener() {
            @Override
            public void onStart() {
                // The spinner shows only for the first page; later pages keep the rows on screen.
                if (songs.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(String status, String code, String message, ArrayList<Song> result) {
                // Cleared before anything else, so a closed screen never leaves the flag set.
                loading = false;
                if (activity.isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                // Any status but "1" is a server failure, whatever the code says.
                if (!status.equals("1")) {
                    showPanel(R.layout.layout_err_server, R.string.err_server);
                } else if (code.equals("-2")) {
                    helper.showMessage(message);
                } else if (code.equals("-1")) {
                    helper.showErrorDialog(activity.getString(R.string.error_unauth_access), message);
                } else if (result.isEmpty()) {
                    // The panel shows only while no earlier page filled the list; updateEmptyView
                    // hides it otherwise.
                    endReached = true;
                    showPanel(R.layout.layout_err_nodata, R.string.err_no_songs_found);
                } else {
                    songs.addAll(result);
                    page++;
                    // A queue made of this list grows with it, so playback goes on into the new page.
                    if (AppSettings.currentSourceType.equals(source)) {
                        AppSettings.playQueue.clear();
                        AppSettings.playQueue.addAll(songs);
                    }
                    showList();
                }
            }
        }, helper.buildRequest(method, page, "", itemId, searchText, type, "", "", "", "", "", "", "", "",
                "", AppSettings.currentUser.getId(), "", null)).execute();
    }

    private void showList() {
        if (adapter == null) {
            // Made once, on the first songs; later calls only notify it of the grown list.
            adapter = new OnlineSongsAdapter(activity, songs, new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    play(position);
                }

                @Override
                public void onDataChanged() {
                }
            }, online ? "online" : "offline");
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    /**
     * The queue becomes this list unless it already came from it; then the tapped song plays.
     */
    private void play(int position) {
        // Set on every tap, also when the queue is kept.
        AppSettings.isOnline = online;
        if (!AppSettings.currentSourceType.equals(source)) {
            AppSettings.playQueue.clear();
            AppSettings.playQueue.addAll(songs);
            AppSettings.currentSourceType = source;
            // Only a replaced queue is marked new.
            AppSettings.isNewQueue = true;
        }
        AppSettings.playPosition = position;
        Intent intent = new Intent(activity, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        activity.startService(intent);
    }

    private void showPanel(int layout, int message) {
        // Kept so a later updateEmptyView shows the same panel.
        panelLayout = layout;
        panelMessage = message;
        updateEmptyView();
    }

    /**
     * Shows the list when it has songs, else the panel: retry (server lists only), downloads and
     * the music library.
     */
    private void updateEmptyView() {
        // Emptied on every call, so panels never stack.
        emptyView.removeAllViews();
        if (!songs.isEmpty()) {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            return;
        }
        list.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        // Every panel layout must hold tv_empty_msg and the three buttons; each is used without a
        // null check.
        View panel = LayoutInflater.from(activity).inflate(panelLayout, emptyView, false);
        ((TextView) panel.findViewById(R.id.tv_empty_msg)).setText(panelMessage);
        View retry = panel.findViewById(R.id.btn_empty_try);
        // Retry needs a server method, so a complete list hides it.
        retry.setVisibility(method == null ? View.GONE : View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        panel.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, DownloadActivity.class));
            }
        });
        panel.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, OfflineMusicActivity.class));
            }
        });
        emptyView.addView(panel);
    }
}
