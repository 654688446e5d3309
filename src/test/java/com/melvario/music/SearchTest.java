/*
 * Tests the search flow started from MainActivity's toolbar SearchView against the stub server,
 * reusing the helpers imported from ListsTest. searchOnHome submits a query, checks that a
 * SearchFragment is on top, and waits for its progress bar to hide. text and shown read views of
 * whichever fragment is on top at that moment. The tests go from result counts and taps to the
 * see-all fragments, then to paging in the album and artist searches.
 */
package com.melvario.music;

import static com.melvario.music.ListsTest.assertOpened;
import static com.melvario.music.ListsTest.assertPlays;
import static com.melvario.music.ListsTest.idle;
import static com.melvario.music.ListsTest.list;
import static com.melvario.music.ListsTest.panel;
import static com.melvario.music.ListsTest.search;
import static com.melvario.music.ListsTest.start;
import static com.melvario.music.ListsTest.tap;
import static com.melvario.music.ListsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvario.utils.AppSettings;

import org.junit.Test;

import app.search.AlbumSearchFragment;
import app.search.ArtistSearchFragment;
import app.search.SearchFragment;
import app.search.SongSearchFragment;
import musicserver.MusicServer;

/** The Search screen submitted on Home, its see-all screens, and the album and artist searches. */
public class SearchTest extends AppTest {

    static MainActivity searchOnHome(String text) {
        MainActivity a = start();
        // The true argument submits the query rather than only typing it.
        search(a).setQuery(text, true);
        idle();
        assertTrue(top(a) instanceof SearchFragment);
        // A hidden progress bar means the results have been drawn.
        waitFor(() -> top(a).getView().findViewById(R.id.pb_search).getVisibility() == View.GONE);
        return a;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) top(a).getView().findViewById(id)).getText().toString();
    }

    static int shown(MainActivity a, int id) {
        return top(a).getView().findViewById(id).getVisibility();
    }

    @Test
    public void searchScreenShowsCountsAndOpensWhatIsTapped() {
        // "nor": Northern Wind and Nora Vellin's five songs, the artist Nora Vellin, the album Northern Rooms
        MainActivity a = searchOnHome("nor");
        // Counts appear in parentheses; the six songs are Northern Wind plus Nora Vellin's five.
        assertEquals("(6)", text(a, R.id.tv_search_songs_tot));
        assertEquals("(1)", text(a, R.id.tv_search_artist_tot));
        assertEquals("(1)", text(a, R.id.tv_search_albums_tot));
        tap(list(a, R.id.rv_search_songs, 6), 1);
        assertPlays(a, "Northern Wind");
        // Tapping a search result queues all six results, not just the one tapped.
        assertEquals(6, AppSettings.playQueue.size());
        tap(list(a, R.id.rv_search_artist, 1), 0);
        assertOpened(a, SongByCatActivity.class, "Artists", "2", "Nora Vellin");
        tap(list(a, R.id.rv_search_albums, 1), 0);
        assertOpened(a, SongByCatActivity.class, "Albums", "5", "Northern Rooms");
    }

    @Test
    public void seeAllLinksOpenTheFullSearches() {
        MainActivity a = searchOnHome("nor");
        top(a).getView().findViewById(R.id.tv_search_songs_all).performClick();
        idle();
        assertTrue(top(a) instanceof SongSearchFragment);
        RecyclerView songs = list(a, R.id.rv_song_by_cat, 6);
        tap(songs, 5);
        assertPlays(a, "Wild Clover");
        // The source type joins "search" with the query text, so "nor" gives "searchnor".
        assertEquals("searchnor", AppSettings.currentSourceType);

        // Back returns to the SearchFragment so its next see-all link is there to click.
        a.onBackPressed();
        idle();
        top(a).getView().findViewById(R.id.tv_search_artist).performClick();
        idle();
        assertTrue(top(a) instanceof ArtistSearchFragment);
        list(a, R.id.rv_cat, 1);

        a.onBackPressed();
        idle();
        top(a).getView().findViewById(R.id.tv_search_albums).performClick();
        idle();
        assertTrue(top(a) instanceof AlbumSearchFragment);
        tap(list(a, R.id.rv_albums, 1), 0);
        assertOpened(a, SongByCatActivity.class, "Albums", "5", "Northern Rooms");
    }

    @Test
    public void emptySectionsHideAndNothingFoundShowsTheNoDataPanel() {
        // "harbour" matches songs and albums but no artist, so only the artist section is hidden.
        MainActivity a = searchOnHome("harbour");
        assertEquals(View.VISIBLE, shown(a, R.id.ll_search_song));
        assertEquals(View.GONE, shown(a, R.id.ll_search_artist));
        assertEquals(View.VISIBLE, shown(a, R.id.ll_search_albums));

        search(a).setQuery("zzz", true);
        waitFor(() -> a.getString(R.string.err_no_data_found).equals(panel(a)));
        // When nothing matches, the whole results layout is hidden and the no-data panel shows.
        assertEquals(View.GONE, shown(a, R.id.ll_search));
    }

    @Test
    public void aSubmitAfterAnEmptySearchPagesAgain() throws Exception {
        // A server with enough rows for more than one page; the finally block stops it even when
        // an assertion fails.
        MusicServer big = bigServer();
        try {
            MainActivity a = start();
            for (int[] screen : new int[][]{{R.id.nav_albums, R.id.rv_albums}, {R.id.nav_artist, R.id.rv_cat}}) {
                ListsTest.drawer(a, screen[0]);
                search(a).setQuery("zzz", true);
                idle();
                // The empty search is allowed to finish first. The next submit then has to page
                // again instead of staying stuck at the end.
                waitFor(() -> panel(a) != null);
                search(a).setQuery("o", true);
                RecyclerView results = top(a).getView().findViewById(screen[1]);
                waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= MusicServer.PAGE_SIZE);
                // The first page's size is kept so the wait below proves the scroll loaded a
                // second page.
                int pageOne = results.getAdapter().getItemCount();
                ListsTest.scrollToEnd(results);
                waitFor(() -> results.getAdapter().getItemCount() > pageOne);
            }
        } finally {
            big.stop();
        }
    }

    @Test
    public void albumSearchRestartsAtPageOneOnANewSubmit() {
        MainActivity a = start();
        ListsTest.drawer(a, R.id.nav_albums);
        list(a, R.id.rv_albums, 9);
        search(a).setQuery("north", true);
        idle();
        // page 1 holds Northern Rooms, page 2 is empty and ends the paging
        RecyclerView results = list(a, R.id.rv_albums, 1);
        search(a).setQuery("o", true);
        // At least seven albums must load and the first must be Morning Lines, which shows the
        // search started again at page 1.
        waitFor(() -> results.getAdapter().getItemCount() >= 7);
        assertEquals("Morning Lines", ((app.core.adapters.AlbumAdapter) results.getAdapter()).getItem(0).getName());
        search(a).setQuery("zzz", true);
        waitFor(() -> a.getString(R.string.err_no_albums_found).equals(panel(a)));
    }
}
