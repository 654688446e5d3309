/*
 * Drives MainActivity through Robolectric against the stub server AppTest starts, checking the
 * Home feed, its banner pager, the sections that hide when empty, the offline and error panels,
 * how taps fill AppSettings' play queue, and the bottom bar's tabs. Most tests call start, which
 * waits until the feed has arrived, then tap list items or bar buttons and read views, fragments,
 * started intents and the shared AppSettings fields. Recently played songs are seeded in the
 * device database through played before the activity starts. Tests that need other server data
 * start a second server with serverWith and stop it in a finally block.
 */
package com.melvario.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvario.utils.AppSettings;
import com.melvario.utils.DownloadedSongStore;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.model.Artist;
import app.model.Song;
import app.search.AlbumListFragment;
import app.search.AllSongsFragment;
import app.search.ArtistAlbumsFragment;
import app.search.ArtistFragment;
import app.search.CategoryFragment;
import app.search.DashboardFragment;
import app.search.HomeFragment;
import app.search.LatestFragment;
import app.search.RecentFragment;
import app.search.SearchFragment;
import musicserver.MusicServer;

/** The dashboard and its Home tab, from the app's start, against the stub server. */
public class HomeTest extends AppTest {

    /** Starts the app and waits for the home feed. */
    private static MainActivity start() {
        // Each call builds a new activity; the feed comes back on another thread, so waitFor keeps
        // idling the main looper until ll_home turns visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** A finger tap on the list's item at that position, after laying out the screen. */
    private static void tap(MainActivity activity, int listId, int position) {
        // Robolectric lays nothing out by itself, so the window is measured and laid out at 480 by
        // 800; without it findViewByPosition would find no item view to tap.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(listId);
        View item = list.getLayoutManager().findViewByPosition(position);
        // The centre of the item in the list's own coordinates, since getLeft and getTop are
        // relative to the list.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 20 ms apart make a single tap for a GestureDetector,
        // the gesture RecyclerItemClickListener reports; idling afterwards runs what the tap
        // posted.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the dashboard's bottom bar button with that name. */
    private static void tab(MainActivity activity, String name) {
        // Buttons are matched by content description, so the names passed are those descriptions,
        // such as "Recent" or "centre"; every matching child is clicked.
        ViewGroup bar = activity.findViewById(R.id.space);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (name.contentEquals(bar.getChildAt(i).getContentDescription())) bar.getChildAt(i).performClick();
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void played(String... titles) {
        DownloadedSongStore store = new DownloadedSongStore(RuntimeEnvironment.getApplication());
        // Each title serves as both id and title and is stored as an online song; addRecentSong
        // puts the latest at the top, so played("a", "b", "c") lists c, b, a.
        for (String title : titles) store.addRecentSong(new Song(title, title, "a", "", "u"), true);
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static Fragment shown(MainActivity activity, int tag) {
        // Idling first lets pending fragment transactions commit before the lookup by the tag
        // string.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
    }

    private static Fragment tabArea(MainActivity activity) {
        // The fragment now in the dashboard's tab container, found by container id rather than by
        // tag.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_dash);
    }

    private static Intent nextStarted(MainActivity activity, Class<?> type) {
        // Pops the next started intent, so repeated calls check started activities in the order
        // they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertPlayStarted() {
        // Robolectric only records started services, so this checks the request sent, not that
        // anything plays.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", intent.getAction());
    }

    /** A second server over the catalogue with keys of it changed; the app is pointed at it. */
    private static MusicServer serverWith(Object... keysAndValues) throws Exception {
        // Arguments alternate key and value; server_message goes into the catalogue's settings
        // object, every other key replaces a top-level entry. The caller must stop the returned
        // server.
        JSONObject catalogue = catalogue();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            (key.equals("server_message") ? catalogue.getJSONObject("settings") : catalogue).put(key, keysAndValues[i + 1]);
        }
        return serverOver(catalogue);
    }

    /**
     * With the stub catalogue's three banners the pager starts on index 1, and ll_recent stays
     * hidden because no recent songs were seeded.
     */
    @Test
    public void homeShowsBannersWithTheSecondSelectedAndTheSections() {
        MainActivity activity = start();
        ViewPager banners = activity.findViewById(R.id.viewPager_home);
        assertEquals(3, banners.getAdapter().getCount());
        assertEquals(1, banners.getCurrentItem());
        for (int id : new int[]{R.id.ll_trending, R.id.ll_artist, R.id.ll_albums}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.ll_recent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_home).getVisibility());
        assertEquals("Home", title(activity));
    }

    @Test
    public void bannersAutoScrollStepByStepAndWrapToTheFirst() {
        ViewPager banners = start().findViewById(R.id.viewPager_home);
        // In looper time after start: still page 1 at 3900 ms, page 2 at 4000, then 0 at 7000 and
        // 1 at 10000, so the last page wraps to the first and each later step takes 3000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(1, banners.getCurrentItem());
        int[] expected = {2, 0, 1};
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int page : expected) {
            assertEquals(page, banners.getCurrentItem());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
    }

    @Test
    public void bannersWaitWhilePausedBeforeTheirFirstScroll() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        ViewPager banners = controller.get().findViewById(R.id.viewPager_home);
        // While paused, 5000 ms pass with no scroll although a running pager would have moved at
        // 4000; after resume a single 3000 ms step moves it to 2.
        controller.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, banners.getCurrentItem());
        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, banners.getCurrentItem());
    }

    @Test
    public void recentSectionNeedsThreeRecentlyPlayedSongs() {
        // Two seeded songs keep the section hidden; the database outlives the first activity, so
        // the third song makes three and the second activity shows them.
        played("a", "b");
        assertEquals(View.GONE, start().findViewById(R.id.ll_recent).getVisibility());
        played("c");
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_recent).getVisibility());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_home_recent)).getAdapter().getItemCount());
    }

    @Test
    public void twoBannersStayOnTheFirstAndEmptySectionsAreHidden() throws Exception {
        // Two banners and no albums: the pager stays on index 0 instead of 1, and only the empty
        // albums section hides.
        MusicServer other = serverWith("banners", new JSONArray("[{\"id\":\"1\"},{\"id\":\"2\"}]"),
                "albums", new JSONArray());
        try {
            MainActivity activity = start();
            ViewPager banners = activity.findViewById(R.id.viewPager_home);
            assertEquals(0, banners.getCurrentItem());
            assertEquals(View.GONE, activity.findViewById(R.id.ll_albums).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_artist).getVisibility());
        } finally {
            other.stop();
        }
    }

    @Test
    public void withoutNetworkTheInternetPanelRetriesAndOpensOfflineScreens() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes the app show the empty panel instead of loading; the old
        // network info is kept to restore for the retry.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_home).getVisibility());
        activity.findViewById(R.id.btn_empty_downloads).performClick();
        nextStarted(activity, DownloadActivity.class);
        activity.findViewById(R.id.btn_empty_music_lib).performClick();
        nextStarted(activity, OfflineMusicActivity.class);

        // With the network back, the retry button loads the feed, and the trending list holds one
        // server page.
        shadowOf(manager).setActiveNetworkInfo(network);
        activity.findViewById(R.id.btn_empty_try).performClick();
        waitFor(() -> activity.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(MusicServer.PAGE_SIZE, ((RecyclerView) activity.findViewById(R.id.rv_home_songs)).getAdapter().getItemCount());
    }

    @Test
    public void serverMessageIsShownWhenHomeLoads() throws Exception {
        MainActivity activity = start();
        // Leaving for Recent first makes the later Home tab load again, now from the second
        // server.
        tab(activity, "Recent");
        MusicServer other = serverWith("server_message", "Down for maintenance");
        try {
            tab(activity, "Home");
            waitFor(() -> activity.findViewById(R.id.pb_home).getVisibility() == View.GONE);
            // The message appears twice: in a dialog and as the empty panel's text, with the home
            // content hidden.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Down for maintenance", message.getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.ll_home).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_empty).getVisibility());
            assertEquals("Down for maintenance", ((TextView) activity.findViewById(R.id.tv_empty_msg)).getText().toString());
        } finally {
            // Stopping the server leaves AppSettings.serverUrl on its address, so the next Home
            // load gets no answer.
            other.stop();
        }
        // a server that does not answer shows the server error panel
        tab(activity, "Recent");
        tab(activity, "Home");
        waitFor(() -> activity.findViewById(R.id.pb_home).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(activity.getString(R.string.err_server), ((TextView) activity.findViewById(R.id.tv_empty_msg)).getText().toString());
    }

    @Test
    public void firstLoadQueuesTrendingSongsInTheMiniPlayerWithoutPlaying() {
        MainActivity activity = start();
        // The first load fills the queue with the trending page and shows its first title in the
        // collapsed mini-player, but starts no service and creates no player.
        assertEquals(MusicServer.PAGE_SIZE, AppSettings.playQueue.size());
        assertEquals(AppSettings.playQueue.get(0).getTitle(),
                ((TextView) activity.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, activity.slidingPanel.getPanelState());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(PlayerService.player);
    }

    @Test
    public void homeLoadKeepsARunningQueue() {
        // A queue that already holds songs is left alone by the home load, its source type
        // included.
        Song running = new Song("99", "Running", "b", "", "u");
        AppSettings.playQueue.add(running);
        AppSettings.currentSourceType = "latest";
        start();
        assertEquals(1, AppSettings.playQueue.size());
        assertEquals("latest", AppSettings.currentSourceType);
    }

    @Test
    public void tappingTrendingOrRecentSongPlaysItFromThatList() {
        played("a", "b", "c");
        MainActivity activity = start();
        // Tapping trending index 2 makes the trending list the queue with position 2; the queued
        // song's title must match the tapped row's.
        tap(activity, R.id.rv_home_songs, 2);
        assertEquals("trend", AppSettings.currentSourceType);
        assertEquals(2, AppSettings.playPosition);
        Song song = AppSettings.playQueue.get(2);
        assertEquals(((TextView) ((RecyclerView) activity.findViewById(R.id.rv_home_songs)).getLayoutManager()
                .findViewByPosition(2).findViewById(R.id.tv_item_title)).getText().toString(), song.getTitle());
        assertPlayStarted();
        // Robolectric does not run started services, so PlayerService is built by hand; the
        // ShadowMediaPlayer entry gives the song's URL a 1000 ms duration and no preparation
        // delay, which the shadow needs before it can play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildService(PlayerService.class, new Intent("action.ACTION_PLAY")).create().startCommand(0, 1);
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());

        // Tapping the recent list replaces the queue with its three songs, newest first, so index
        // 1 is b.
        tap(activity, R.id.rv_home_recent, 1);
        assertEquals("recent", AppSettings.currentSourceType);
        assertEquals(3, AppSettings.playQueue.size());
        assertEquals("b", AppSettings.playQueue.get(1).getTitle());
        assertEquals(1, AppSettings.playPosition);
        assertPlayStarted();
    }

    @Test
    public void aSecondTapInTheSameListKeepsTheQueue() {
        MainActivity activity = start();
        tap(activity, R.id.rv_home_songs, 0);
        // The marker shows whether the queue is rebuilt: after the second tap it is still there,
        // the count staying at the earlier queue plus the marker, and only the position changes.
        Song marker = new Song("99", "Marker", "b", "", "u");
        AppSettings.playQueue.add(marker);
        tap(activity, R.id.rv_home_songs, 3);
        assertEquals(11, AppSettings.playQueue.size());
        assertEquals(3, AppSettings.playPosition);
    }

    @Test
    public void tappingAnArtistOrAnAlbumOpensIt() {
        MainActivity activity = start();
        // An artist opens ArtistAlbumsFragment, tagged with the albums string and given the Artist
        // as argument item; back returns home before the album tap.
        tap(activity, R.id.rv_home_artist, 1);
        Fragment albums = shown(activity, R.string.albums);
        assertTrue(albums instanceof ArtistAlbumsFragment);
        assertEquals("Nora Vellin", ((Artist) albums.getArguments().getSerializable("item")).getName());
        assertEquals("Albums", title(activity));
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();

        // An album starts SongByCatActivity instead, with its type, id and name passed as extras.
        tap(activity, R.id.rv_home_albums, 2);
        Intent intent = nextStarted(activity, SongByCatActivity.class);
        assertEquals("Albums", intent.getStringExtra("type"));
        assertEquals("3", intent.getStringExtra("id"));
        assertEquals("Paper Harbour", intent.getStringExtra("name"));
    }

    @Test
    public void seeAllLinksOpenTheirScreens() {
        MainActivity activity = start();
        // Each see-all link opens a tagged fragment and back pops it; the songs list is waited on
        // because its page arrives from the server.
        activity.findViewById(R.id.tv_home_artist_all).performClick();
        assertTrue(shown(activity, R.string.artist) instanceof ArtistFragment);
        assertEquals("Artists", title(activity));
        activity.onBackPressed();
        activity.findViewById(R.id.tv_home_albums_all).performClick();
        assertTrue(shown(activity, R.string.albums) instanceof AlbumListFragment);
        assertEquals("Albums", title(activity));
        activity.onBackPressed();
        activity.findViewById(R.id.tv_home_songs_all).performClick();
        assertTrue(shown(activity, R.string.all_songs) instanceof AllSongsFragment);
        assertEquals("All songs", title(activity));
        RecyclerView songs = activity.findViewById(R.id.rv_song_by_cat);
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getItemCount() == MusicServer.PAGE_SIZE);
        activity.onBackPressed();
        // The recent see-all link swaps the tab area itself, as the Recent bottom tab does, rather
        // than adding a tagged fragment.
        activity.findViewById(R.id.tv_home_recent_all).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(tabArea(activity) instanceof RecentFragment);
        assertEquals("Recently played", title(activity));
    }

    @Test
    public void searchOnHomeOpensSearchAndBackReturnsHome() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Submitting the query stores it with spaces as %20; Home is hidden, not removed, so back
        // takes search off and shows Home again.
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("river song", true);
        assertTrue(shown(activity, R.string.search) instanceof SearchFragment);
        assertEquals("river%20song", AppSettings.searchText);
        Fragment home = shown(activity, R.string.home);
        assertTrue(home.isHidden());
        activity.onBackPressed();
        assertNull(shown(activity, R.string.search));
        assertFalse(home.isHidden());
        assertEquals("Home", title(activity));
    }

    @Test
    public void bottomBarTabsReplaceTheTabAreaAndTheCentreOpensTheLibrary() {
        played("a", "b", "c");
        MainActivity activity = start();
        tab(activity, "Recent");
        assertTrue(tabArea(activity) instanceof RecentFragment);
        assertEquals("Recently played", title(activity));
        // Index 0 of the recent list is c, the newest of the seeded songs.
        tap(activity, R.id.rv_song_by_cat, 0);
        assertEquals("recent", AppSettings.currentSourceType);
        assertEquals("c", AppSettings.playQueue.get(0).getTitle());
        assertPlayStarted();
        tab(activity, "Categories");
        assertTrue(tabArea(activity) instanceof CategoryFragment);
        assertEquals("Categories", title(activity));
        tab(activity, "Latest");
        assertTrue(tabArea(activity) instanceof LatestFragment);
        assertEquals("Latest", title(activity));
        tab(activity, "Home");
        assertTrue(tabArea(activity) instanceof HomeFragment);
        assertEquals("Home", title(activity));
        // The centre button leaves the tabs alone and starts the offline library screen.
        tab(activity, "centre");
        nextStarted(activity, OfflineMusicActivity.class);

        // the dashboard's search is stacked over the tab shown, also after a tab switch
        DashboardFragment dashboard = (DashboardFragment) shown(activity, R.string.dashboard);
        // For each tab, search goes into the tab area over the tab that was there, which is hidden
        // while the dashboard itself stays shown; the loop then switches tab and checks again.
        for (String name : new String[]{"Recent", "Latest"}) {
            Fragment current = tabArea(activity);
            dashboard.showFragment(new SearchFragment(), activity.getString(R.string.search));
            shadowOf(getMainLooper()).idle();
            assertTrue(tabArea(activity) instanceof SearchFragment);
            assertTrue(current.isHidden());
            assertFalse(dashboard.isHidden());
            tab(activity, name);
        }
    }
}
