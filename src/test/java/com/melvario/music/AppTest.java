package com.melvario.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvario.utils.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.model.User;
import musicserver.MusicServer;

/**
 * Base of the app's tests: one stub music server for the whole run, the app pointed at it, and
 * the shared static state reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static MusicServer server;

    @Before
    public void pointAppAtServer() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; getUrl reports it.
            server = MusicServer.start(0, new File("stubs/server/catalogue.json"));
        }
        // Static fields outlive a test, so every one that tests touch is set back here.
        AppSettings.serverUrl = server.getUrl();
        AppSettings.currentUser = new User("", "", "");
        AppSettings.isLogged = false;
        AppSettings.isUpdateCheckEnabled = true;
        AppSettings.latestVersionCode = "";
        AppSettings.isNativeAdEnabled = false;
        AppSettings.searchText = "";
        AppSettings.playQueue.clear();
        AppSettings.playPosition = 0;
        AppSettings.currentSourceType = "";
        AppSettings.isNewQueue = false;
        AppSettings.isOnline = true;
        AppSettings.albums.clear();
        AppSettings.artists.clear();
        // So no player from an earlier test is seen as playing.
        PlayerService.player = null;
    }

    /** The stub server's catalogue, to change before serverOver starts a second server on it. */
    protected static JSONObject catalogue() throws Exception {
        // Read from the file on each call, so changes never reach the shared server.
        return new JSONObject(Files.readString(new File("stubs/server/catalogue.json").toPath()));
    }

    /** A second server over the catalogue given; the app is pointed at it. */
    protected static MusicServer serverOver(JSONObject catalogue) throws Exception {
        // A temp file of its own on a free port. The caller stops the server, and the next @Before
        // points the app back.
        File file = File.createTempFile("catalogue", ".json");
        Files.writeString(file.toPath(), catalogue.toString());
        MusicServer other = MusicServer.start(0, file);
        AppSettings.serverUrl = other.getUrl();
        return other;
    }

    /** A second server, the app pointed at it, whose albums, artists and categories stand twelve times over. */
    protected static MusicServer bigServer() throws Exception {
        JSONObject catalogue = catalogue();
        for (String key : new String[]{"albums", "artists", "categories"}) {
            JSONArray items = catalogue.getJSONArray(key), more = new JSONArray();
            // Items repeat in order: 3 albums become 36, as album 0, 1, 2, 0, 1, …
            for (int i = 0; i < 12 * items.length(); i++) more.put(items.get(i % items.length()));
            catalogue.put(key, more);
        }
        return serverOver(catalogue);
    }

    /** Runs the main looper until the condition holds: async tasks answer on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs posted callbacks; the sleep lets background threads reach the server and
            // post back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}
