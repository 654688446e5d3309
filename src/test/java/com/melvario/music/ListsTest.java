/*
 * Drives MainActivity's server-backed screens against the test music server: albums, artists,
 * categories, playlists, latest, all songs and favourites. Each test starts at home through
 * start(), reaches a screen by drawer item or bottom-bar tab, and reads the screen last added to
 * the fragment manager through top(). Taps are touch events at a row's centre, so the adapters'
 * own click handling opens activities or asks for playback. opened() and assertPlays() then read
 * the resulting intents in the order they were raised. Search, paging at a list's end, network
 * loss and server failures are driven through the same screens.
 */
package com.melvario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.utils.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.model.User;
import app.music.item.Playlist2;
import app.search.AlbumSearchFragment;
import app.search.ArtistAlbumsFragment;
import app.search.ArtistSearchFragment;
import musicserver.MusicServer;

/** The server's grids and song lists, each opened from the app's start as a user would. */
public class ListsTest extends AppTest {

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the version check has stored the server's settings
        waitFor(() -> a.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE
                && !AppSettings.latestVersionCode.isEmpty());
        return a;
    }

    static void idle() {
        // Runs the tasks posted to the main looper, such as menu clicks and fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drawer(MainActivity a, int item) {
        // Acts as the chosen drawer item would, then idles so the new screen is committed.
        a.navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Dashboard tab: the bar holds Home, Recent, the centre button, Categories, Latest. */
    static void tab(MainActivity a, int child) {
        ((ViewGroup) a.findViewById(R.id.space)).getChildAt(child).performClick();
        idle();
    }

    static Fragment top(MainActivity a) {
        // The last fragment in the manager's list is taken as the one on screen, which holds while
        // each new screen is added after the earlier ones.
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** The top screen's list once it shows count rows. */
    static RecyclerView list(MainActivity a, int id, int count) {
        RecyclerView rv = top(a).getView().findViewById(id);
        // Besides the count, at least one child must exist, so the list has been laid out and tap
        // can find rows.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && rv.getChildCount() > 0);
        return rv;
    }

    static void tap(RecyclerView rv, int position) {
        // Scrolls first so the row is bound, then waits until no adapter update or layout is
        // pending; before that, findViewByPosition can return null.
        rv.scrollToPosition(position);
        waitFor(() -> !rv.hasPendingAdapterUpdates() && !rv.isLayoutRequested());
        View child = rv.getLayoutManager().findViewByPosition(position);
        // Down and up go to the list at the centre of the row, 10 ms apart, so they read as a
        // single tap on that row.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void scrollToEnd(RecyclerView rv) {
        // Showing the last item is what makes a paged list ask for its next page, as the paging
        // tests rely on.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idle();
    }

    static SearchView search(MainActivity a) {
        idle();
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // Expanding the action view opens the toolbar's search field; the SearchView inside is
        // returned for setQuery.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    static String panel(MainActivity a) {
        // Gives null when the top screen's view has no tv_empty_msg, which
        // pagedGridsSpanTheLoaderAndStopAtAnEmptyPage expects.
        TextView message = top(a).getView().findViewById(R.id.tv_empty_msg);
        return message == null ? null : message.getText().toString();
    }

    static Intent opened(MainActivity a) {
        idle();
        // Each call takes the next activity start not yet read, so calls must follow the order of
        // the taps.
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertOpened(MainActivity a, Class<?> activityClass, String type, String id, String name) {
        Intent intent = opened(a);
        // Checks the target class and the type, id and name string extras the list passes on.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        assertEquals(id, intent.getStringExtra("id"));
        assertEquals(name, intent.getStringExtra("name"));
    }

    /** The next ACTION_PLAY asked of PlayerService, after the ones asked before. */
    static void assertPlays(MainActivity a, String title) {
        // Checks the action first, then the song at playPosition in the shared play queue.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals("action.ACTION_PLAY", service.getAction());
        assertEquals(title, AppSettings.playQueue.get(AppSettings.playPosition).getTitle());
    }

    @Test
    public void albumsGridOpensAnAlbumAndSearches() {
        MainActivity a = start();
        drawer(a, R.id.nav_albums);
        // The albums grid's first page is 8 albums plus the loading row, 9 items; item 1 is Slow
        // River, id 2.
        assertEquals("Albums", a.getSupportActionBar().getTitle());
        RecyclerView grid = list(a, R.id.rv_albums, 9);
        tap(grid, 1);
        assertOpened(a, SongByCatActivity.class, "Albums", "2", "Slow River");

        // A submitted query replaces the grid with AlbumSearchFragment, whose one result is
        // Northern Rooms, id 5.
        search(a).setQuery("north", true);
        idle();
        assertTrue(top(a) instanceof AlbumSearchFragment);
        RecyclerView results = list(a, R.id.rv_albums, 1);
        tap(results, 0);
        assertOpened(a, SongByCatActivity.class, "Albums", "5", "Northern Rooms");
    }

    @Test
    public void artistsGridOpensAlbumsAndSearches() {
        MainActivity a = start();
        drawer(a, R.id.nav_artist);
        // Tapping the third artist opens that artist's albums in place, titled Albums.
        tap(list(a, R.id.rv_cat, 6), 2);
        assertTrue(top(a) instanceof ArtistAlbumsFragment);
        assertEquals("Albums", a.getSupportActionBar().getTitle());
        // Copper Lantern's two albums, and the header with all the artist's songs
        RecyclerView albums = list(a, R.id.rv_albums, 2);
        tap(albums, 1);
        assertOpened(a, SongByCatActivity.class, "Albums", "5", "Northern Rooms");
        // The header row opens all the artist's songs with the Artists type.
        top(a).getView().findViewById(R.id.ll_artist_all_songs).performClick();
        assertOpened(a, SongByCatActivity.class, "Artists", "3", "Copper Lantern");

        // Back returns to the artists grid; its search for nora leads through one result to an
        // artist with one album.
        a.onBackPressed();
        idle();
        search(a).setQuery("nora", true);
        idle();
        assertTrue(top(a) instanceof ArtistSearchFragment);
        tap(list(a, R.id.rv_cat, 1), 0);
        assertTrue(top(a) instanceof ArtistAlbumsFragment);
        assertEquals(1, list(a, R.id.rv_albums, 1).getAdapter().getItemCount());
    }

    @Test
    public void categoriesTabFiltersAndOpensACategory() {
        MainActivity a = start();
        // Child 3 of the bar is the Categories tab.
        tab(a, 3);
        assertEquals("Categories", a.getSupportActionBar().getTitle());
        // page 2 is empty: the loader row goes without a scroll
        RecyclerView grid = list(a, R.id.rv_cat, 5);
        // Unsubmitted text filters the shown rows in place and ignores case: ROCK leaves Rock, id
        // 2.
        search(a).setQuery("ROCK", false);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        tap(grid, 0);
        assertOpened(a, SongByCatActivity.class, "Categories", "2", "Rock");
    }

    @Test
    public void playlistsFilterAndOpenAServerPlaylist() {
        MainActivity a = start();
        drawer(a, R.id.nav_playlist);
        RecyclerView grid = list(a, R.id.rv_albums, 3);
        search(a).setQuery("road", false);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        tap(grid, 0);
        // The opened playlist travels as a Playlist2 in the item extra.
        Intent intent = opened(a);
        assertEquals(SongByServerPlaylistActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Road Trip", ((Playlist2) intent.getSerializableExtra("item")).getName());
    }

    @Test
    public void latestPlaysPagesAndKeepsItsQueue() {
        MainActivity a = start();
        tab(a, 4);
        // Tapping a latest song queues the whole first page, PAGE_SIZE songs, and marks the queue
        // as new.
        RecyclerView songs = list(a, R.id.rv_latest, MusicServer.PAGE_SIZE);
        tap(songs, 2);
        assertPlays(a, "Warm Static");
        assertEquals(MusicServer.PAGE_SIZE, AppSettings.playQueue.size());
        assertTrue(AppSettings.isNewQueue);
        // another tap in the same list keeps the queue; a new page extends it
        AppSettings.isNewQueue = false;
        tap(songs, 0);
        assertPlays(a, "Small Hours");
        assertTrue(!AppSettings.isNewQueue);
        // Each scroll to the end adds a page to the list and the same songs to the queue: 20, then
        // 30, then 36, where the list stops growing.
        for (int count : new int[]{20, 30, 36}) {
            scrollToEnd(songs);
            waitFor(() -> songs.getAdapter().getItemCount() == count && AppSettings.playQueue.size() == count);
        }

        // The submitted search harbour filters the same list to two songs, and the tap plays the
        // second.
        search(a).setQuery("harbour", true);
        waitFor(() -> songs.getAdapter().getItemCount() == 2);
        tap(songs, 1);
        assertPlays(a, "Harbour Lights");
    }

    @Test
    public void allSongsPlayAndFilter() {
        MainActivity a = start();
        drawer(a, R.id.nav_allsongs);
        RecyclerView songs = list(a, R.id.rv_song_by_cat, MusicServer.PAGE_SIZE);
        tap(songs, 4);
        assertPlays(a, "Blue Harbour");
        // The all-songs list tags the queue's source as all.
        assertEquals("all", AppSettings.currentSourceType);
        search(a).setQuery("harbour", true);
        waitFor(() -> songs.getAdapter().getItemCount() == 1);
    }

    @Test
    public void favouritesOfTheSignedInUserAndNoneForAGuest() {
        MainActivity a = start();
        drawer(a, R.id.nav_favourite);
        // With no signed-in user, the favourites screen shows the no-songs message.
        waitFor(() -> a.getString(R.string.err_no_songs_found).equals(panel(a)));

        // Once signed in, with AdMob native ads switched on, favourites page to 13 songs and the
        // queue holds the same 13, so row 12 plays Wild Clover.
        AppSettings.currentUser = new User("1", "Test User", "user@example.com");
        AppSettings.isNativeAdEnabled = true;
        AppSettings.nativeAdType = "admob";
        drawer(a, R.id.nav_favourite);
        RecyclerView songs = list(a, R.id.rv_latest, MusicServer.PAGE_SIZE);
        scrollToEnd(songs);
        waitFor(() -> songs.getAdapter().getItemCount() == 13);
        tap(songs, 12);
        assertPlays(a, "Wild Clover");
        assertEquals(13, AppSettings.playQueue.size());
    }

    @Test
    public void nativeAdsAreAskedForAndTheListStays() {
        MainActivity a = start();
        // With Facebook native ads switched on, the latest list still shows exactly PAGE_SIZE
        // songs once everything posted has run.
        AppSettings.isNativeAdEnabled = true;
        AppSettings.nativeAdType = "facebook";
        tab(a, 4);
        RecyclerView songs = list(a, R.id.rv_latest, MusicServer.PAGE_SIZE);
        idle();
        assertEquals(MusicServer.PAGE_SIZE, songs.getAdapter().getItemCount());
    }

    @Test
    public void pagedGridsSpanTheLoaderAndStopAtAnEmptyPage() {
        MainActivity a = start();
        drawer(a, R.id.nav_albums);
        RecyclerView grid = list(a, R.id.rv_albums, 9);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // The loading row at 8 spans both columns and album rows take one. An empty next page
        // removes it, leaving 8 albums, the grid still visible and no empty-message view.
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(8));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(7));
        scrollToEnd(grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 8);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(null, panel(a));
    }

    /** Scrolls the top screen's list to its end without a network, then with it: the next page comes. */
    static void pagesOnAfterAnOfflineScroll(MainActivity a, int listId) {
        RecyclerView rv = top(a).getView().findViewById(listId);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= MusicServer.PAGE_SIZE);
        int count = rv.getAdapter().getItemCount();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the scroll to the end must not add rows; the saved network info
        // is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        scrollToEnd(rv);
        assertEquals(count, rv.getAdapter().getItemCount());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Scrolling to the top and down again reaches the end anew, which must now load the next
        // page, so a page missed offline does not stop paging.
        rv.scrollToPosition(0);
        idle();
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() > count);
    }

    @Test
    public void pagingGoesOnAfterAScrollWithoutNetwork() throws Exception {
        // bigServer gives a catalogue long enough to page through; it is stopped in finally, even
        // when an assertion fails.
        MusicServer big = bigServer();
        try {
            MainActivity a = start();
            tab(a, 3);
            pagesOnAfterAnOfflineScroll(a, R.id.rv_cat);
            tab(a, 4);
            pagesOnAfterAnOfflineScroll(a, R.id.rv_latest);
            drawer(a, R.id.nav_albums);
            pagesOnAfterAnOfflineScroll(a, R.id.rv_albums);
            // Album and artist search results must page the same way as the full grids.
            search(a).setQuery("o", true);
            idle();
            pagesOnAfterAnOfflineScroll(a, R.id.rv_albums);
            drawer(a, R.id.nav_artist);
            pagesOnAfterAnOfflineScroll(a, R.id.rv_cat);
            search(a).setQuery("a", true);
            idle();
            pagesOnAfterAnOfflineScroll(a, R.id.rv_cat);
            drawer(a, R.id.nav_artist);
            RecyclerView artists = top(a).getView().findViewById(R.id.rv_cat);
            // Waits for three artists to be laid out so position 2 can be tapped, opening that
            // artist's albums.
            waitFor(() -> artists.getAdapter() != null && artists.getChildCount() > 2);
            tap(artists, 2);
            pagesOnAfterAnOfflineScroll(a, R.id.rv_albums);
            // Favourites need a signed-in user.
            AppSettings.currentUser = new User("1", "Test User", "user@example.com");
            drawer(a, R.id.nav_favourite);
            pagesOnAfterAnOfflineScroll(a, R.id.rv_latest);
        } finally {
            big.stop();
        }
    }

    @Test
    public void tabsWhoseViewIsMadeAgainStartFromTheFirstPage() throws Exception {
        MusicServer big = bigServer();
        try {
            MainActivity a = start();
            FragmentManager fm = a.getSupportFragmentManager();
            // Pairs of bottom-bar tab and list id: Categories with rv_cat, Latest with rv_latest.
            for (int[] screen : new int[][]{{3, R.id.rv_cat}, {4, R.id.rv_latest}}) {
                tab(a, screen[0]);
                Fragment shown = top(a);
                RecyclerView before = shown.getView().findViewById(screen[1]);
                waitFor(() -> before.getAdapter() != null && before.getAdapter().getItemCount() >= MusicServer.PAGE_SIZE);
                int pageOne = before.getAdapter().getItemCount();
                scrollToEnd(before);
                waitFor(() -> before.getAdapter().getItemCount() > pageOne);
                // Detaching and attaching remakes the fragment's view; the new list must hold only
                // the first page again, not the two it had.
                fm.beginTransaction().detach(shown).commitNow();
                fm.beginTransaction().attach(shown).commitNow();
                RecyclerView again = shown.getView().findViewById(screen[1]);
                waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == pageOne);
            }
        } finally {
            big.stop();
        }
    }

    @Test
    public void errorPanelsFitTheFailureAndTheirButtonsWork() throws Exception {
        MainActivity a = start();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network makes the albums screen show the no-internet panel. Its
        // buttons open downloads and the music library, and try again, with the network back,
        // loads the grid.
        shadowOf(cm).setActiveNetworkInfo(null);
        drawer(a, R.id.nav_albums);
        assertEquals(a.getString(R.string.err_internet_not_conn), panel(a));
        top(a).getView().findViewById(R.id.btn_empty_downloads).performClick();
        assertEquals(DownloadActivity.class.getName(), opened(a).getComponent().getClassName());
        top(a).getView().findViewById(R.id.btn_empty_music_lib).performClick();
        assertEquals(OfflineMusicActivity.class.getName(), opened(a).getComponent().getClassName());
        shadowOf(cm).setActiveNetworkInfo(network);
        top(a).getView().findViewById(R.id.btn_empty_try).performClick();
        list(a, R.id.rv_albums, 9);

        // A server address on loopback port 1, where the request fails, so the artists screen
        // shows the server error message.
        AppSettings.serverUrl = "http://127.0.0.1:1/";
        drawer(a, R.id.nav_artist);
        waitFor(() -> a.getString(R.string.err_server).equals(panel(a)));

        // A server whose settings name a different package makes the playlists screen raise an
        // alert titled with error_unauth_access; that server is stopped in finally.
        MusicServer foreign = ShellTest.serverWith("package_name", "com.example.other");
        try {
            drawer(a, R.id.nav_playlist);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(a.getString(R.string.error_unauth_access), title.getText().toString());
        } finally {
            foreign.stop();
        }
    }
}
