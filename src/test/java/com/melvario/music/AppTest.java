package com.melvario.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvario.utils.AppSettings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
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
            server = MusicServer.start(0, new File("stubs/server/catalogue.json"));
        }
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
        PlayerService.player = null;
    }

    /** Runs the main looper until the condition holds: async tasks answer on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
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
