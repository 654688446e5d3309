/*
 * Tests MainActivity's outer shell: the version check at startup, drawer navigation, the chain of
 * Back steps, and the switch that turns update checks off. serverWith starts a second stub server
 * whose catalogue settings differ, and each test stops it once done. Whether a.dialog is null is
 * the sign of whether startup went past the check: it stays null while an update, unauthorized or
 * server-message dialog blocks the start. select and settle let drawer actions and closing
 * animations finish, since nothing draws under Robolectric.
 */
package com.melvario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.melvario.utils.AppSettings;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import musicserver.MusicServer;

/** The shell of MainActivity: the version check at start, the drawer, Back and the settings. */
public class ShellTest extends AppTest {

    static MainActivity start() {
        // Returns as soon as setup ends; tests that need the check finished wait on a.dialog
        // themselves.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A second stub server whose catalogue settings have key set to value. */
    static MusicServer serverWith(String key, String value) throws Exception {
        JSONObject catalogue = catalogue();
        catalogue.getJSONObject("settings").put(key, value);
        return serverOver(catalogue);
    }

    /** True when a shown dialog holds the text. */
    static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // Dialogs recorded by the shadow stay in its list after dismissal, so the isShowing
            // check keeps closed ones from matching.
            if (dialog.isShowing() && !found.isEmpty()) return true;
        }
        return false;
    }

    /** Lets the drawer's animated closing run to its end (nothing draws under Robolectric). */
    static void settle(DrawerLayout drawer) {
        // At most 50 rounds of 20 ms, one second of clock, so a drawer that never closes cannot
        // loop forever.
        for (int i = 0; i < 50 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            // computeScroll steps the drawer's settling slide, which frame drawing would normally
            // drive.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void select(MainActivity a, int id) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the menu item's action as a tap on it in the open drawer would.
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        settle(drawer);
    }

    static String title(AppCompatActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void versionCheckStoresTheSettingsThenStartupGoesOn() {
        MainActivity a = start();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.dashboard)));
        waitFor(() -> a.dialog != null);
        // The default stub settings offer no newer version, so startup goes on without an update
        // dialog.
        assertFalse(a.dialog.isShowing());
        assertEquals("1", AppSettings.latestVersionCode);
        assertEquals("A new version of the app is ready. Please update.", AppSettings.updateMessage);
        assertEquals("admob", AppSettings.adNetwork);
        assertEquals("test", AppSettings.nativeAdId);
        assertFalse(AppSettings.isNativeAdEnabled);
        assertFalse(dialogShows(AppSettings.updateMessage));
    }

    @Test
    public void olderVersionShowsTheUpdateDialogAndLaterGoesOn() throws Exception {
        MusicServer other = serverWith("latest_version_code", "2");
        MainActivity a = start();
        waitFor(() -> dialogShows("A new version of the app is ready. Please update."));
        // While the update dialog is up, startup waits; the negative button lets it go on and
        // create a.dialog.
        assertNull(a.dialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.dialog);
        other.stop();
    }

    @Test
    public void unauthorizedAndServerMessageStopTheStartup() throws Exception {
        MusicServer other = serverWith("package_name", "org.other.app");
        MainActivity unauthorized = start();
        waitFor(() -> dialogShows("This app is not authorized to use this server")
                && dialogShows(unauthorized.getString(R.string.error_unauth_access)));
        assertNull(unauthorized.dialog);
        other.stop();

        other = serverWith("server_message", "Closed for repairs");
        MainActivity closed = start();
        waitFor(() -> dialogShows("Closed for repairs"));
        assertNull(closed.dialog);
        // With a server message the settings are not stored, so the version code stays empty.
        assertEquals("", AppSettings.latestVersionCode);
        other.stop();

        // a server that cannot be asked offers no update and shows the server error
        MainActivity unreachable = start();
        waitFor(() -> dialogShows(unreachable.getString(R.string.err_server)));
        assertFalse(dialogShows(unreachable.getString(R.string.update_title)));
        assertNull(unreachable.dialog);
    }

    @Test
    public void withoutNetworkTheCheckIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = start();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.dashboard)));
        // Without a network the check is skipped and a.dialog exists as soon as setup ends, so
        // there is no wait.
        assertNotNull(a.dialog);
        assertFalse(a.dialog.isShowing());
        assertEquals("", AppSettings.latestVersionCode);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity a = start();
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentManager fm = a.getSupportFragmentManager();
        int[] screens = {R.id.nav_allsongs, R.string.all_songs, R.id.nav_albums, R.string.albums,
                R.id.nav_artist, R.string.artist, R.id.nav_playlist, R.string.playlist,
                R.id.nav_myplaylist, R.string.myplaylist, R.id.nav_favourite, R.string.favourite,
                R.id.nav_downloads, R.string.downloads, R.id.nav_home, R.string.home};
        for (int i = 0; i < screens.length; i += 2) {
            select(a, screens[i]);
            String name = a.getString(screens[i + 1]);
            assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
            assertEquals(name, title(a));
            assertTrue(fm.findFragmentByTag(name).isVisible());
            // Each drawer screen leaves one back-stack entry, whatever was open before it; Home
            // empties the stack and shows the dashboard again.
            assertEquals(screens[i] == R.id.nav_home ? 0 : 1, fm.getBackStackEntryCount());
            assertEquals(screens[i] != R.id.nav_home, fm.findFragmentByTag(a.getString(R.string.dashboard)).isHidden());
        }
        // These four items start activities rather than swapping fragments, so each recorded
        // intent is built into its screen to check its title.
        int[] activities = {R.id.nav_music_library, R.string.music_library, R.id.nav_settings, R.string.settings,
                R.id.nav_suggest, R.string.suggest, R.id.nav_profile, R.string.profile};
        for (int i = 0; i < activities.length; i += 2) {
            select(a, activities[i]);
            Intent intent = shadowOf(a).getNextStartedActivity();
            AppCompatActivity screen = Robolectric.buildActivity(
                    (Class<AppCompatActivity>) shadowOf(intent).getIntentClass(), intent).setup().get();
            assertEquals(a.getString(activities[i + 1]), title(screen));
        }
    }

    @Test
    public void backClosesDrawerThenDialogThenPanelThenAsksToExit() {
        MainActivity a = start();
        waitFor(() -> a.dialog != null);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Drawer, dialog and panel are all opened together so each Back below can be seen closing
        // one at a time, in that order.
        a.initStartState();
        a.slidingPanel.setPanelState(PanelState.EXPANDED);
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(a.dialog.isShowing());
        a.onBackPressed();
        assertFalse(a.dialog.isShowing());
        assertEquals(PanelState.EXPANDED, a.slidingPanel.getPanelState());
        a.onBackPressed();
        assertEquals(PanelState.COLLAPSED, a.slidingPanel.getPanelState());

        a.onBackPressed();
        assertTrue(dialogShows(a.getString(R.string.sure_exit)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backPopsScreensCheckingHomeUnderHomeScreensAndCancelStays() {
        MainActivity a = start();
        ListsTest.tab(a, 1);
        select(a, R.id.nav_artist);
        a.navigationView.setCheckedItem(R.id.nav_artist);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("nora", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The artist screen and the search screen each add one entry.
        assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.artist), title(a));
        // After Back from search, both the title and the checked drawer item return to the artist
        // screen.
        assertEquals(R.id.nav_artist, a.navigationView.getCheckedItem().getItemId());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.recently_played), title(a));
        // Popping the last screen returns to the home tab opened first, with Home checked again.
        assertEquals(R.id.nav_home, a.navigationView.getCheckedItem().getItemId());
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

        a.onBackPressed();
        assertTrue(dialogShows(a.getString(R.string.sure_exit)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertFalse(dialogShows(a.getString(R.string.sure_exit)));
    }

    @Test
    public void settingsSwitchTurnsUpdateChecksOff() throws Exception {
        MainActivity a = start();
        select(a, R.id.nav_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        SwitchCompat check = settings.findViewById(R.id.switch_update_check);
        assertTrue(check.isChecked());
        check.performClick();
        assertFalse(AppSettings.isUpdateCheckEnabled);
        // The switch writes both the static flag and the stored preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("update_check", true));

        MusicServer other = serverWith("latest_version_code", "2");
        // The static flag is set back to true by hand. The restart still reads false, so the flag
        // is loaded again from the preference at startup.
        AppSettings.isUpdateCheckEnabled = true;
        MainActivity restarted = start();
        waitFor(() -> restarted.dialog != null);
        assertFalse(AppSettings.isUpdateCheckEnabled);
        // The newer version code is stored, yet no update dialog shows, because checks are off.
        assertEquals("2", AppSettings.latestVersionCode);
        assertFalse(dialogShows(AppSettings.updateMessage));
        other.stop();
    }
}
