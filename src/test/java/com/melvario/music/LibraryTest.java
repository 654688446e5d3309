/*
 * Drives the app's own playlists, the offline music library and the downloads screen through
 * MainActivity as a user would, with Robolectric running the main looper on demand. A fake
 * MediaStore provider, registered before each test, supplies two device albums and two artists and
 * no songs. DownloadedSongStore is also written to directly, to put in data as if it had been
 * stored meanwhile or by downloads. Each test starts an activity, runs queued main-thread work
 * with idle(), then reads the next started activity with open(), so intents must be read in the
 * order the clicks raised them. List rows are reached by forcing a layout of the RecyclerView and
 * tapping through touch events, so the adapters' own click handling is exercised.
 */
package com.melvario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvario.utils.AppSettings;
import com.melvario.utils.DownloadedSongStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import app.model.Playlist;
import app.model.Song;
import app.search.AlbumsFragment;
import app.search.ArtistsFragment;

/**
 * My playlists, the music library (offline playlists, device albums and artists) and downloads,
 * reached from the app's start, and the rules of the store they read.
 */
public class LibraryTest extends AppTest {

    /** The device's media as MediaStore answers it: two albums, two artists, no songs. */
    public static class Media extends ContentProvider {
        /**
         * Returning true lets Robolectric finish creating the provider; only query gives data, and
         * the write methods below return null or zero.
         */
        public boolean onCreate() { return true; }
        /**
         * Picks the answer by the end of the URI path. A path ending in media gets an empty cursor
         * with the caller's projection, so no device songs are found; one ending in artists gets
         * two artist rows; every other path, such as the albums one, gets two album rows.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("media")) {
                return cursor;
            } else if (uri.getPath().endsWith("artists")) {
                cursor = new MatrixCursor(new String[]{"_id", "artist"});
                // Artist ids 5 and 6 come back to the app as the string extra id;
                // libraryDeviceArtistsAndAlbums expects 6 after picking Quiet Harbour.
                cursor.addRow(new Object[]{5L, "Nova Lane"});
                cursor.addRow(new Object[]{6L, "Quiet Harbour"});
            } else {
                cursor = new MatrixCursor(new String[]{"_id", "album", "artist", "album_art", "numsongs"});
                // Album art is null for both albums, and numsongs holds their track counts; album
                // 12, Night Roads, is the one the album search opens.
                cursor.addRow(new Object[]{11L, "Morning Tide", "Nova Lane", null, 2});
                cursor.addRow(new Object[]{12L, "Night Roads", "Quiet Harbour", null, 3});
            }
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The Robolectric application, whose shadow records the activities and services the app
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerMedia() {
        // Registers the provider under the media authority, so the app's MediaStore queries reach
        // Media; this runs again before each test.
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    private static void idle() {
        // Runs every task posted to the main looper, so clicks, fragment transactions and posted
        // loads finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startAt(int drawerItem) {
        // setup drives the activity through create, start, resume and visible; idle then lets its
        // start-up work finish before the drawer is used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Selects the drawer item as a click on it would, then idles so the chosen screen's
        // fragment is committed.
        activity.navigationView.getMenu().performIdentifierAction(drawerItem, 0);
        idle();
        return activity;
    }

    private static View screen(MainActivity activity, int title) {
        // Screens are looked up by a tag equal to their title string; a missing fragment ends in a
        // NullPointerException, which fails the test.
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(title)).getView();
    }

    private <T extends Activity> T open(Class<T> type) {
        // Takes the oldest activity start not yet read from the application's shadow, so each call
        // consumes one intent and must follow the click that raised it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the started activity from the very intent the app sent, so its extras reach the
        // new activity as in real use.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static SearchView search(Activity activity) {
        // Idling first lets the toolbar menu be inflated before the search item is looked up.
        idle();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        return search;
    }

    private static Dialog addPlaylist(View screen, String name) {
        // Clicks the add button, fills the dialog's name field and presses its add button. The
        // dialog is returned so callers can see whether it closed; it stays open for a blank name.
        screen.findViewById(R.id.button_add_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        idle();
        return dialog;
    }

    /** Waits for the list to show count rows, lays it out and returns the row at position. */
    private static View row(View screen, int listId, int count, int position) {
        RecyclerView list = screen.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // The list is measured and laid out at a fixed 480 by 800, so it has child views even if
        // no layout pass has run; position must therefore be among the rows that fit in that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** A finger's tap on a list row. */
    private static void tap(View row) {
        // Down and up share one time stamp, so the pair reads as a tap and not a long press. Both
        // go to the row's parent, the list, at 5 pixels inside the row's top-left corner, so the
        // list itself decides which row was hit.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 5, row.getTop() + 5, 0));
        }
        idle();
    }

    private static String title(View row) {
        // The playlist, artist, album and song rows checked here all keep their title in
        // tv_item_title.
        return ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString();
    }

    @Test
    public void myPlaylistsAddFilterAndOpen() {
        MainActivity activity = startAt(R.id.nav_myplaylist);
        View screen = screen(activity, R.string.myplaylist);
        // With no playlists yet the empty panel shows, and its music library button opens
        // OfflineMusicActivity.
        View empty = screen.findViewById(R.id.fl_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.findViewById(R.id.btn_empty_music_lib).performClick();
        open(OfflineMusicActivity.class);

        // A name of only spaces is refused: the dialog stays open and the empty panel stays
        // visible.
        Dialog dialog = addPlaylist(screen, "   ");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, empty.getVisibility());
        dialog.dismiss();
        addPlaylist(screen, "Road trip");
        // A valid name closes the dialog, toasts the added message and hides the empty panel. Rows
        // keep the order of adding, so Gym is row 1 after Road trip.
        assertFalse(addPlaylist(screen, "Gym").isShowing());
        assertEquals(activity.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Gym", title(row(screen, R.id.rv_myplaylist, 2, 1)));

        // The lowercase query gym still finds Gym, leaving one row, which opens
        // SongByMyPlaylistActivity with the playlist as the item extra.
        search(activity).setQuery("gym", true);
        tap(row(screen, R.id.rv_myplaylist, 1, 0));
        Playlist playlist = (Playlist) open(SongByMyPlaylistActivity.class).getIntent().getSerializableExtra("item");
        assertEquals("Gym", playlist.getName());
    }

    @Test
    public void libraryPlaylistsTabAddsFiltersAndReloads() {
        startAt(R.id.nav_music_library);
        OfflineMusicActivity library = open(OfflineMusicActivity.class);
        ViewPager pager = library.findViewById(R.id.view_pager);
        // The library pager has three pages: offline playlists at 0, device albums at 1 and
        // artists at 2, as the later tests use them.
        assertEquals(3, pager.getAdapter().getCount());
        View screen = library.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_empty).getVisibility());
        addPlaylist(screen, "Chill");
        addPlaylist(screen, "Focus");
        assertEquals(library.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());

        // Leaving page 0, storing a playlist straight in the store, then coming back makes the tab
        // reload: Later becomes the third row, at position 2.
        pager.setCurrentItem(1);
        idle();
        new DownloadedSongStore(app).addPlaylist("Later", false);
        pager.setCurrentItem(0);
        assertEquals("Later", title(row(screen, R.id.rv_myplaylist, 3, 2)));

        // Passing false filters without submitting, so the list follows the typed text; foc leaves
        // Focus, which opens SongByOFFPlaylistActivity.
        search(library).setQuery("foc", false);
        tap(row(screen, R.id.rv_myplaylist, 1, 0));
        Playlist playlist = (Playlist) open(SongByOFFPlaylistActivity.class).getIntent().getSerializableExtra("item");
        assertEquals("Focus", playlist.getName());
    }

    @Test
    public void libraryPlaylistsShowOnesStoredMeanwhile() {
        startAt(R.id.nav_music_library);
        // Two library activities are built from the same intent before the playlist is stored. One
        // learns of it by paging away and back, the other by a pause and resume, and both must
        // then hide the empty panel and show the list.
        Intent intent = shadowOf(app).getNextStartedActivity();
        OfflineMusicActivity paged = Robolectric.buildActivity(OfflineMusicActivity.class, intent).setup().get();
        ActivityController<OfflineMusicActivity> resumed = Robolectric.buildActivity(OfflineMusicActivity.class, intent).setup();
        new DownloadedSongStore(app).addPlaylist("Later", false);
        ViewPager pager = paged.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(0);
        resumed.pause().resume();
        for (OfflineMusicActivity library : new OfflineMusicActivity[]{paged, resumed.get()}) {
            View screen = library.getSupportFragmentManager().getFragments().get(0).getView();
            assertEquals(View.GONE, screen.findViewById(R.id.fl_empty).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.rv_myplaylist).getVisibility());
        }
    }

    @Test
    public void libraryDeviceArtistsAndAlbums() {
        MainActivity activity = startAt(R.id.nav_home);
        ArrayList<View> centre = new ArrayList<>();
        // The bottom bar's centre button is found by a content description containing centre, and
        // it opens the library as well.
        activity.findViewById(R.id.space).findViewsWithText(centre, "centre", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        centre.get(0).performClick();
        OfflineMusicActivity library = open(OfflineMusicActivity.class);
        ViewPager pager = library.findViewById(R.id.view_pager);

        // Page 2 lists the provider's artists in the provider's order. The query quiet keeps Quiet
        // Harbour, whose id 6 and the artist type string are passed on.
        pager.setCurrentItem(2);
        View artists = library.getSupportFragmentManager().getFragments().get(2).getView();
        assertEquals("Nova Lane", title(row(artists, R.id.rv_cat, 2, 0)));
        search(library).setQuery("quiet", false);
        tap(row(artists, R.id.rv_cat, 1, 0));
        Intent intent = open(SongByOfflineActivity.class).getIntent();
        assertEquals("6", intent.getStringExtra("id"));
        assertEquals(library.getString(R.string.artist), intent.getStringExtra("type"));

        // AppSettings.albums stays empty until the albums page is shown and its list filled; then
        // it holds both provider rows.
        assertTrue(AppSettings.albums.isEmpty());
        pager.setCurrentItem(1);
        View albums = library.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("Morning Tide", title(row(albums, R.id.rv_albums, 2, 0)));
        assertEquals(2, AppSettings.albums.size());
        // A submitted night query leaves Night Roads; the extras carry its id 12, its name and the
        // albums type string.
        search(library).setQuery("night", true);
        tap(row(albums, R.id.rv_albums, 1, 0));
        intent = open(SongByOfflineActivity.class).getIntent();
        assertEquals("12", intent.getStringExtra("id"));
        assertEquals("Night Roads", intent.getStringExtra("name"));
        assertEquals(library.getString(R.string.albums), intent.getStringExtra("type"));

        // a page whose view is made again shows what it loaded, and one shown before its view loads
        FragmentManager fm = library.getSupportFragmentManager();
        // Entries 0 and 1 are the pager's albums and artists fragments. Entries 2 and 3 are new
        // ones, given a visible hint and added over the content frame before any view of theirs
        // loads; then all four have their views made again by detach and attach.
        Fragment[] pages = {fm.getFragments().get(1), fm.getFragments().get(2), new AlbumsFragment(), new ArtistsFragment()};
        for (Fragment page : new Fragment[]{pages[2], pages[3]}) {
            page.setUserVisibleHint(true);
            fm.beginTransaction().add(android.R.id.content, page).commitNow();
        }
        for (Fragment page : pages) {
            fm.beginTransaction().detach(page).commitNow();
            fm.beginTransaction().attach(page).commitNow();
            // Albums pages keep their grid in rv_albums, artists pages in rv_cat.
            RecyclerView grid = page.getView().findViewById(page instanceof AlbumsFragment ? R.id.rv_albums : R.id.rv_cat);
            waitFor(() -> grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void downloadsAskForThePermissionFirst() {
        MainActivity activity = startAt(R.id.nav_downloads);
        // Opening downloads first asks for READ_MEDIA_AUDIO.
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, permission);
        String[] asked = {permission};
        // The answer is fed back by hand with request code 1. A denial toasts that the features
        // cannot be used and leaves no downloads fragment.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.downloads)));

        // Granting shows the downloads screen. Once the app already holds the permission, a fresh
        // start at downloads shows it with no answer needed.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(screen(activity, R.string.downloads).isShown());
        shadowOf(app).grantPermissions(permission);
        activity = startAt(R.id.nav_downloads);
        assertTrue(screen(activity, R.string.downloads).isShown());
    }

    @Test
    public void downloadActivityListsFilesOfDownloadedSongsAndPlaysOne() throws Exception {
        // Song files go in a temp folder under the app's external files dir, each named by its
        // song id.
        File temp = new File(app.getExternalFilesDir(""), "temp");
        temp.mkdirs();
        for (String name : new String[]{"11.mp3", "3.mp3", "1.mp3"}) {
            new File(temp, name).createNewFile();
        }
        // Four download rows are stored in insert order 11, 3, 5, 1; song 5 has no file, so only
        // three rows are listed.
        for (String[] song : new String[][]{{"11", "Kite String"}, {"3", "Cold Harbour"}, {"5", "Ember Field"}, {"1", "Amber Step"}}) {
            ContentValues row = new ContentValues();
            row.put("song_id", song[0]);
            row.put("title", song[1]);
            new DownloadedSongStore(app).getWritableDatabase().insert("downloads", null, row);
        }
        // The downloads button on the empty playlist screen opens DownloadActivity.
        screen(startAt(R.id.nav_myplaylist), R.string.myplaylist).findViewById(R.id.btn_empty_downloads).performClick();
        DownloadActivity downloads = open(DownloadActivity.class);
        View screen = downloads.findViewById(R.id.screen_frame);
        // a file belongs to the song whose id is its whole name, newest download first
        assertEquals("Amber Step", title(row(screen, R.id.rv_song_by_cat, 3, 0)));
        // Inserted as 11, 3, 5, 1, the rows read Amber Step, Cold Harbour, Kite String; the file
        // 11.mp3 is not matched to song 1.
        assertEquals("Cold Harbour", title(row(screen, R.id.rv_song_by_cat, 3, 1)));

        // Tapping Kite String starts the play service with ACTION_PLAY in offline mode and queues
        // the song with its file's absolute path.
        search(downloads).setQuery("kite", false);
        tap(row(screen, R.id.rv_song_by_cat, 1, 0));
        assertEquals("action.ACTION_PLAY", shadowOf(app).getNextStartedService().getAction());
        assertFalse(AppSettings.isOnline);
        Song song = AppSettings.playQueue.get(AppSettings.playPosition);
        assertEquals("Kite String", song.getTitle());
        assertEquals(new File(temp, "11.mp3").getAbsolutePath(), song.getFilePath());

        // the list loaded again without Amber Step makes the queue again
        new File(temp, "1.mp3").delete();
        // Reopened without 1.mp3, the list is Cold Harbour then Kite String. Row 1 plays Kite
        // String only if the queue is rebuilt from the new list, since position 1 of the old one
        // was Cold Harbour.
        screen(startAt(R.id.nav_myplaylist), R.string.myplaylist).findViewById(R.id.btn_empty_downloads).performClick();
        screen = open(DownloadActivity.class).findViewById(R.id.screen_frame);
        tap(row(screen, R.id.rv_song_by_cat, 2, 1));
        assertEquals("Kite String", AppSettings.playQueue.get(AppSettings.playPosition).getTitle());
    }

    @Test
    public void storeKeepsPlaylistKindsApartAndRecentSongsNewestFirst() {
        DownloadedSongStore store = new DownloadedSongStore(app);
        // Online and offline playlists share the store, but addPlaylist returns only the kind just
        // added, here the single offline list.
        store.addPlaylist("Online", true);
        ArrayList<Playlist> offline = store.addPlaylist("Offline", false);
        assertEquals(1, offline.size());
        assertEquals("Offline", offline.get(0).getName());
        // A song row linked by the offline playlist's id shows in that playlist only, not in the
        // online one listed first.
        ContentValues row = new ContentValues();
        row.put("playlist_id", offline.get(0).getId());
        row.put("song_id", "a");
        store.getWritableDatabase().insert("playlist_songs", null, row);
        assertEquals(0, store.loadPlaylists(true).get(0).getSongs().size());
        assertEquals("a", store.loadPlaylists(false).get(0).getSongs().get(0).getId());

        // a is added twice but kept once, moved to the front, and the offline d is kept apart. The
        // online list is therefore a, c, b, and a limit of 2 gives a, c.
        for (String id : new String[]{"a", "b", "c", "a"}) {
            store.addRecentSong(new Song(id, id, "", "", ""), true);
        }
        store.addRecentSong(new Song("d", "d", "", "", ""), false);
        ArrayList<Song> recent = store.getRecentSongs(true, "15");
        assertEquals(3, recent.size());
        assertEquals("a", recent.get(0).getId());
        assertEquals("b", recent.get(2).getId());
        assertEquals("c", store.getRecentSongs(true, "2").get(1).getId());
    }
}
