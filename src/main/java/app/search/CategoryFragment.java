/*
 * Shows the server's categories in a three-column grid, one page at a time, and opens a song list
 * for the tapped category in SongByCatActivity. onCreateView resets the paging state, builds the
 * grid and requests the first page. The scroll listener asks for more pages until an empty page
 * sets noMoreData, and from then on it hides the adapter's load-more indicator instead. Each
 * result either grows the grid or leads to updateEmptyState, which picks an error layout by
 * comparing errorMessage with string resources. Typing in the search menu filters the loaded
 * categories through the adapter's filter rather than opening another screen.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.music.DownloadActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.music.SongByCatActivity;
import com.melvario.utils.AppHelper;
import com.melvario.utils.EndlessScrollListener;
import com.melvario.utils.RecyclerItemClickListener;

import app.music.adapter.CategoryAdapter;
import app.music.callback.CategoriesCallback;
import app.listener.ItemClickListener2;
import app.music.model.Category;
import app.music.task.CategoryListTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {
    private RecyclerView list;
    private CategoryAdapter adapter;
    private ArrayList<Category> categories;
    private GridLayoutManager layoutManager;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private AppHelper helper;
    private String errorMessage;
    private Boolean loading = false;
    /**
     * Kept in a field so the query listener can check whether the search view is expanded.
     */
    private SearchView searchView;
    private int page = 1;
    private Boolean noMoreData = false;
    private Boolean refreshing = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        helper = new AppHelper(getActivity(), new ItemClickListener2(){

            @Override
            public void onClick(int position, String action) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.categories));
                // The id and name come from adapter.getItem(position), so the adapter resolves the
                // position rather than the categories list being indexed directly.
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });

        categories = new ArrayList<>();
        // A view made again starts over from the first page with a new adapter.
        page = 1;
        refreshing = false;
        noMoreData = false;
        progressBar = v.findViewById(R.id.pb_cat);
        emptyContainer = v.findViewById(R.id.fl_empty);
        list = v.findViewById(R.id.rv_cat);
        layoutManager =  new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int p) {
                return (adapter.isFullWidth(p) ? layoutManager.getSpanCount() : 1);
            }


        });
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback(){
            @Override
            public void onItemClick(View v, int p) {
                helper.handleItemClick(p, "");

            }
        }));
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int total) {
                // Once noMoreData is set, each further end-of-grid event hides the adapter's
                // load-more indicator instead of starting a request.
                if (!noMoreData) {
                    if (!loading) {
                        // The flag is set before posting the load, so scroll events that arrive
                        // before it runs start nothing.
                        loading = true;
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Setting refreshing makes refreshList notify the current adapter
                                // rather than replace it.
                                refreshing = true;
                                loadCategories();
                            }
                        }, 0);
                    }
                } else {
                    adapter.hideLoadMore();
                }
            }
        });
        loadCategories();
        setHasOptionsMenu(true);
        return v;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // searchView is set only here. The query listener reads it only after checking that
        // adapter exists.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // No adapter exists until the first page arrives, so typing before then filters
            // nothing.
            if (adapter != null) {
                // Text changes arriving while the search view is collapsed to its icon are
                // ignored.
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves the submit to SearchView's default handling; filtering
            // already happens as the user types.
            return false;
        }
    };

    /**
     * When the network is up, this runs a CategoryListTask for the current page. The callback
     * appends results or records an error. Without a network it shows the no-connection state and
     * clears loading.
     */
    private void loadCategories() {
        if (helper.isNetworkAvailable()) {
            new CategoryListTask(new CategoriesCallback() {
                @Override
                public void onEnd(String success, String reason, String msg, ArrayList<Category> categories) {
                    // The callback can arrive after the fragment has detached. Then getActivity()
                    // is null and every view update is skipped.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            if (reason.equals("-1")) {
                                helper.showErrorDialog(getString(R.string.error_unauth_access), msg);
                            } else {
                                // Example: 9 categories on page 1 move page to 2 and fill the
                                // grid. If page 2 is empty, noMoreData is set, and the grid stays
                                // visible because the list is not empty.
                                if (categories.size() != 0) {
                                    page = page + 1;
                                    CategoryFragment.this.categories.addAll(categories);
                                    refreshList();
                                } else {
                                    noMoreData = true;
                                    // If the very first page is empty, no adapter has been built
                                    // yet, so there is no load-more indicator to hide.
                                    if (adapter != null) {
                                        adapter.hideLoadMore();
                                    }
                                    errorMessage = getString(R.string.err_no_cat_found);
                                    updateEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        // Every attached outcome hides the spinner and clears loading, so the next
                        // scroll can request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The full-screen spinner appears only while the list is empty. Later pages
                    // load with the grid still showing.
                    if (categories.size() == 0) {
                        categories.clear();
                        emptyContainer.setVisibility(View.GONE);
                        list.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, helper.buildRequest("cat_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            updateEmptyState();
        }
    }

    /**
     * The first load attaches a new adapter to the shared categories list. Later loads have
     * already appended to that list, so the adapter only needs notifying.
     */
    private void refreshList() {
        if (!refreshing) {
            adapter = new CategoryAdapter(getActivity(), categories);
            list.setAdapter(adapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    public void updateEmptyState() {
        if (categories.size() > 0) {
            list.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            View view = null;
            list.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Earlier error views are removed so that repeated calls show just one.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen by text match, so errorMessage must hold one of these three
            // strings before this runs.
            if (errorMessage.equals(getString(R.string.err_no_cat_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);

            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry requests the current page again.
                    loadCategories();
                }
            });

            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(view);
        }
    }
}
