/*
 * Drives the song screens and PlayerService end to end under Robolectric, against the stub music
 * server or a fake device media provider. Each test builds a screen from the intent the app would
 * send and waits until its list fills. It then taps a row with real touch events and runs
 * PlayerService on the service intent that tap recorded. Assertions read the static state in
 * AppSettings and PlayerService (queue, position, online flag, new-queue flag, server URL,
 * player). Steps inside a test therefore depend on their order; for example, runPlayer only works
 * right after a tap that started a service.
 */
package com.melvario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvario.utils.AppSettings;
import com.melvario.utils.DownloadedSongStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.model.Playlist;
import app.model.Song;
import app.music.item.Playlist2;
import musicserver.MusicServer;

/**
 * Song screens and playback: each screen opened as the app opens it, its songs from the server or
 * the device, and PlayerService playing the queue.
 */
public class PlaybackTest extends AppTest {

    @Before
    public void anyMediaPlays() {
        // Every data source reports a 60000 ms length and no preparation delay, so whatever URL or
        // file path the player is given can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void homeAlbumTapOpensItsSongsAndATapPlaysTheList() {
        MainActivity main = startMain();
        tap(main.findViewById(R.id.rv_home_albums), 0);
        // Robolectric records started activities instead of launching them, so the screen is built
        // by hand from the recorded intent on the next line.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(main.getString(R.string.albums), opened.getStringExtra("type"));
        Activity screen = Robolectric.buildActivity(SongByCatActivity.class, opened).setup().get();
        RecyclerView list = loaded(screen, 1);
        assertEquals("Morning Lines", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(5, list.getAdapter().getItemCount());

        // Tapping row 1 makes all five album songs the queue with position 1; the player bar on
        // main then shows that song.
        tap(list, 1);
        assertEquals(5, AppSettings.playQueue.size());
        assertEquals(1, AppSettings.playPosition);
        assertTrue(AppSettings.isOnline);
        // Consumes the play intent the tap started; without it PlayerService.player is never
        // created.
        runPlayer();
        assertTrue(PlayerService.player.isPlaying());
        assertEquals("Northern Wind", ((TextView) main.findViewById(R.id.tv_player_title)).getText().toString());
    }

    @Test
    public void songByCatShowsTheEmptyInternetAndServerPanels() {
        // No category has id "99", so the screen ends on the no-songs panel.
        Activity screen = openCat(R.string.categories, "99");
        waitFor(() -> panelText(screen) != null);
        assertEquals(screen.getString(R.string.err_no_songs_found), panelText(screen));

        String url = AppSettings.serverUrl;
        // The stub server is not at this address, so the request fails and the server-error panel
        // shows.
        AppSettings.serverUrl = "http://127.0.0.1:1/";
        Activity broken = openCat(R.string.banner, "1");
        waitFor(() -> panelText(broken) != null);
        assertEquals(broken.getString(R.string.err_server), panelText(broken));
        // The URL is restored before the retry so the Try button's request reaches the stub server
        // and loads the three songs.
        AppSettings.serverUrl = url;
        broken.findViewById(R.id.btn_empty_try).performClick();
        assertEquals(3, loaded(broken, 1).getAdapter().getItemCount());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = openCat(R.string.artist, "1");
        // No wait is needed here: the no-internet panel is set while the screen is set up, before
        // any request.
        assertEquals(offline.getString(R.string.err_internet_not_conn), panelText(offline));
    }

    @Test
    public void serverPlaylistPagesItsSongsAndTheQueueGrowsWithTheList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongByServerPlaylistActivity.class);
        intent.putExtra("item", new Playlist2("1", "Workout Mix", ""));
        Activity screen = Robolectric.buildActivity(SongByServerPlaylistActivity.class, intent).setup().get();
        // The first page holds MusicServer.PAGE_SIZE songs; tapping row 3 copies that page into
        // the queue with position 3.
        RecyclerView list = loaded(screen, MusicServer.PAGE_SIZE);
        tap(list, 3);
        assertEquals(MusicServer.PAGE_SIZE, AppSettings.playQueue.size());
        assertEquals(3, AppSettings.playPosition);

        // A scroll far past the end reaches the last row, which loads the next page; the queue
        // grows to the same 16 songs as the list.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 16);
        assertEquals(16, AppSettings.playQueue.size());
    }

    @Test
    public void offlineAlbumShowsTheDeviceSongsAndATapPlaysTheFile() throws IOException {
        // Real empty files give the first two rows paths that exist on disk.
        File alpha = newFile("a.mp3"), beta = newFile("b.mp3");
        // Columns follow DeviceMedia's cursor: id, title, artist, album id, artist id, path. Alpha
        // and Beta share album 7, and only Gamma has artist id 4.
        DeviceMedia.rows = new Object[][]{{1L, "Alpha", "Ann", 7L, 3L, alpha.getPath()},
                {2L, "Beta", "Ann", 7L, 3L, beta.getPath()}, {3L, "Gamma", "Bo", 8L, 4L, "/x.mp3"}};
        // Registered under the MediaStore authority "media", so the screens' MediaStore queries
        // reach DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        // Artist id "4" selects only Gamma through column 4 of the rows.
        assertEquals(1, loaded(openOffline(R.string.artist, "4"), 1).getAdapter().getItemCount());
        RecyclerView list = loaded(openOffline(R.string.albums, "7"), 2);
        assertEquals(2, list.getAdapter().getItemCount());

        tap(list, 1);
        assertFalse(AppSettings.isOnline);
        runPlayer();
        // DataSource.toDataSource wraps the path the same way the shadow records it, so the two
        // compare equal.
        assertEquals(DataSource.toDataSource(beta.getPath()), shadowOf(PlayerService.player).getDataSource());
        assertTrue(PlayerService.player.isPlaying());
    }

    @Test
    public void storedPlaylistsShowTheirSongsOrTheEmptyPanelAndPlay() {
        // Two offline playlists are made, Files and Nothing, and only Files gets a song, so the
        // last part can check the empty panel.
        DownloadedSongStore store = new DownloadedSongStore(RuntimeEnvironment.getApplication());
        Playlist mine = store.addPlaylist("Mine", true).get(0);
        Playlist files = store.addPlaylist("Files", false).get(0);
        store.addPlaylist("Nothing", false);
        for (Playlist p : new Playlist[]{mine, files}) {
            ContentValues row = new ContentValues();
            row.put("playlist_id", p.getId());
            row.put("song_id", "2");
            row.put("title", "Window Seat");
            row.put("url", AppSettings.serverUrl + "audio/2.wav");
            row.put("file_path", "/music/2.mp3");
            // Rows go straight into the table with both a url and a file_path, so the online and
            // the offline screen each have a source for the song.
            store.getWritableDatabase().insert("playlist_songs", null, row);
        }
        // The test relies on offline playlists coming back in the order added: index 0 is Files
        // and index 1 is Nothing.
        ArrayList<Playlist> offline = store.loadPlaylists(false);

        Activity my = openPlaylist(SongByMyPlaylistActivity.class, store.loadPlaylists(true).get(0));
        tap(loaded(my, 1), 0);
        assertTrue(AppSettings.isOnline);
        Activity off = openPlaylist(SongByOFFPlaylistActivity.class, offline.get(0));
        tap(loaded(off, 1), 0);
        assertFalse(AppSettings.isOnline);
        assertEquals("Window Seat", AppSettings.playQueue.get(0).getTitle());

        Activity none = openPlaylist(SongByOFFPlaylistActivity.class, offline.get(1));
        assertEquals(none.getString(R.string.err_no_songs_found), panelText(none));
        // Unlike the server panels, the empty stored-playlist panel offers no Try button.
        assertEquals(View.GONE, none.findViewById(R.id.btn_empty_try).getVisibility());
    }

    @Test
    public void playerServicePlaysShowsRecordsAndStops() {
        MainActivity main = startMain();
        RecyclerView trending = main.findViewById(R.id.rv_home_songs);
        // Rows go 2, 1, 0 so that row 0 is played last and is the current song checked below.
        // Three different songs are left in the recently played records.
        for (int i = 2; i >= 0; i--) {
            tap(trending, i);
            runPlayer();
        }
        Song first = AppSettings.playQueue.get(0);
        assertEquals(DataSource.toDataSource(first.getUrl()), shadowOf(PlayerService.player).getDataSource());
        assertTrue(PlayerService.player.isPlaying());
        assertEquals(first.getTitle(), ((TextView) main.findViewById(R.id.tv_player_title)).getText().toString());

        ((ViewGroup) main.findViewById(R.id.space)).getChildAt(1).performClick();
        waitFor(() -> main.findViewById(R.id.rv_song_by_cat) != null);
        RecyclerView recent = main.findViewById(R.id.rv_song_by_cat);
        assertEquals(3, recent.getAdapter().getItemCount());
        ((ViewGroup) main.findViewById(R.id.space)).getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.ll_recent) != null
                && main.findViewById(R.id.ll_recent).getVisibility() == View.VISIBLE);

        // a play moves its song up; the recent lists loaded again make the queue again
        DownloadedSongStore store = new DownloadedSongStore(RuntimeEnvironment.getApplication());
        tap(main.findViewById(R.id.rv_home_recent), 2);
        runPlayer();
        for (int tab : new int[]{1, 0}) {
            ((ViewGroup) main.findViewById(R.id.space)).getChildAt(tab).performClick();
            int listId = tab == 1 ? R.id.rv_song_by_cat : R.id.rv_home_recent;
            // This waits for three laid-out child rows, not just the adapter count, so tap finds a
            // view holder for row 1.
            waitFor(() -> main.findViewById(listId) != null && ((RecyclerView) main.findViewById(listId)).getChildCount() == 3);
            // Read after each play so the expected title follows the order the last play left.
            // Index 1 is the row about to be tapped.
            String second = store.getRecentSongs(true, "15").get(1).getTitle();
            tap(main.findViewById(listId), 1);
            runPlayer();
            // The queue was rebuilt from the reloaded list, so the current position points at the
            // tapped song.
            assertEquals(second, AppSettings.playQueue.get(AppSettings.playPosition).getTitle());
        }

        // The player is kept here because ACTION_STOP clears the static field; the END state below
        // shows it was released.
        MediaPlayer player = PlayerService.player;
        startPlayer("action.ACTION_STOP");
        assertNull(PlayerService.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void mainStopsThePlayerOnDestroyOnlyWhenNothingPlays() {
        for (boolean playing : new boolean[]{true, false}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            PlayerService.player = new MediaPlayer();
            // The player is made and its state set directly, so the test decides whether
            // MainActivity sees it playing or paused when destroyed.
            shadowOf(PlayerService.player).setState(playing
                    ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.PAUSED);
            // Startup service starts are dropped so the only recorded start left is the one
            // onDestroy sends.
            clearStartedServices();
            controller.destroy();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // When playing, onDestroy starts no service and started is null; when paused it sends
            // ACTION_STOP.
            assertEquals(playing ? null : "action.ACTION_STOP", started == null ? null : started.getAction());
        }
    }

    @Test
    public void aNewSourceReplacesTheQueueAndTheSameSourceKeepsIt() {
        RecyclerView album1 = loaded(openCat(R.string.albums, "1"), 5);
        tap(album1, 0);
        assertTrue(AppSettings.isNewQueue);
        // The flag is cleared by hand so the assertFalse below shows that a second tap in the same
        // album did not set it again.
        AppSettings.isNewQueue = false;
        Song extra = new Song("x", "Extra", "", "", "");
        AppSettings.playQueue.add(extra);
        tap(album1, 2);
        // Same source: the queue with the extra song is kept (five plus one) and only the position
        // moves to 2.
        assertEquals(6, AppSettings.playQueue.size());
        assertEquals(2, AppSettings.playPosition);
        assertFalse(AppSettings.isNewQueue);

        // A different album replaces the queue with its five songs, dropping the extra one.
        tap(loaded(openCat(R.string.albums, "2"), 5), 4);
        assertEquals(5, AppSettings.playQueue.size());
        assertFalse(AppSettings.playQueue.contains(extra));
        assertTrue(AppSettings.isNewQueue);
    }

    @Test
    public void thePlayerStreamsTheUrlOnlineAndTheFileOtherwise() {
        Song song = new Song("2", "Window Seat", "1", "", AppSettings.serverUrl + "audio/2.wav");
        song.setFilePath("/music/2.mp3");
        AppSettings.playQueue.add(song);
        for (boolean online : new boolean[]{true, false}) {
            AppSettings.isOnline = online;
            startPlayer("action.ACTION_PLAY");
            assertEquals(DataSource.toDataSource(online ? song.getUrl() : song.getFilePath()),
                    shadowOf(PlayerService.player).getDataSource());
        }
        // addException makes setDataSource throw for the file path. isOnline is still false from
        // the last loop round, so the next play uses that path and ends with no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getFilePath()), new IOException("gone"));
        startPlayer("action.ACTION_PLAY");
        assertNull(PlayerService.player);
    }

    /** The device's audio as MediaStore gives it: rows of id, title, artist, album, artist id, file. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; a test fills rows before
         * registering it.
         */
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "artist", "album_id", "artist_id", "_data"});
            // A selection starting with artist_id filters on the artist id column, any other on
            // the album id column. Values compare as strings, so 7L matches the argument "7".
            int column = selection.startsWith("artist_id") ? 4 : 3;
            for (Object[] row : rows) {
                if (String.valueOf(row[column]).equals(args[0])) cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query returns data; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home layout only becomes visible once the home content has loaded, so callers get a
        // filled screen.
        waitFor(() -> main.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        return main;
    }

    private static Activity openCat(int type, String id) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SongByCatActivity.class);
        // The type extra is the localized string of the resource, such as the Albums label, and
        // the screen chooses its query from it.
        intent.putExtra("type", app.getString(type));
        intent.putExtra("id", id);
        intent.putExtra("name", "Songs");
        return Robolectric.buildActivity(SongByCatActivity.class, intent).setup().get();
    }

    private static Activity openOffline(int type, String id) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SongByOfflineActivity.class).putExtra("type", app.getString(type));
        intent.putExtra("id", id).putExtra("name", "Home Tapes");
        return Robolectric.buildActivity(SongByOfflineActivity.class, intent).setup().get();
    }

    private static Activity openPlaylist(Class<? extends Activity> screen, Playlist playlist) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item", playlist);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static RecyclerView loaded(Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.rv_song_by_cat);
        // Uses at least rather than exactly, since paging may already have added rows. It also
        // waits for visibility because the list stays hidden while an empty or error panel is
        // shown.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count
                && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String panelText(Activity screen) {
        TextView text = screen.findViewById(R.id.tv_empty_msg);
        // Null while the empty panel has not been inflated, which lets callers poll it with
        // waitFor.
        return text == null ? null : text.getText().toString();
    }

    /** Touches the row at position as a finger would: down and up at its centre. */
    private static void tap(RecyclerView list, int position) {
        // Scrolling first and idling runs a layout pass, so an off-screen row gets a view holder;
        // otherwise findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre in list coordinates, for example a row at left 0 and width 400 gives x
        // 200.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up follows down after 50 ms, well under the long-press timeout, so the list treats it as
        // a click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling delivers the click and anything it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs PlayerService with the intent the tap sent. */
    private static void runPlayer() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The assert checks that the tap really sent a play request before the service is built on
        // it.
        assertEquals("action.ACTION_PLAY", sent.getAction());
        // Robolectric only records started services, so the service is created and given the
        // intent here, with flags 0 and start id 1.
        Robolectric.buildService(PlayerService.class, sent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void startPlayer(String action) {
        // Sends an action without a tap, for tests that set the queue or player state themselves.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction(action);
        Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clearStartedServices() {
        // Each call removes one recorded start, so the loop ends once the record is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // drop what startup sent
        }
    }

    private static File newFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // An existing file is left as it is; a new one is created empty.
        file.createNewFile();
        return file;
    }
}
