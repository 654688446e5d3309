/*
 * Runs the app's main screen: a navigation drawer whose items either swap a fragment into the
 * R.id.fragment container or start another activity. Startup in onCreate takes one of two paths.
 * One runs VersionChecker first and starts ads and the startup helper only once the version is
 * accepted. The other starts them at once. showFragment and onBackPressed share the support
 * FragmentManager and its back stack, storing each screen's title as both the fragment tag and the
 * back-stack name so the toolbar title can be restored. The static AppSettings flags isAppOpen,
 * isLogged and the update settings are read or written along the way.
 */
package com.melvario.music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.media.MediaPlayer;
import app.core.asynctask.VersionChecker;
import app.core.callback.AdCallback;
import app.core.callback.VersionCheckCallback;
import app.search.AlbumListFragment;
import app.search.AlbumsFragment2;
import app.search.AllSongsFragment;
import app.search.ArtistFragment;
import app.search.DashboardFragment;
import app.search.DownloadsFragment;
import app.search.FavouritesFragment;
import app.search.PlaylistFragment;

import com.google.android.material.navigation.NavigationView;
import com.melvario.utils.AdManager;
import com.melvario.utils.AdMobBannerLoader;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.BackupAdLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.EventListener;

// Activity class to implement navigation drawer features
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener{

    /**
     * Created in onCreate and used for window setup, messages, login/logout and the update dialog;
     * it must exist before checkVersion's callback runs.
     */
    AppHelper presenter;
    /**
     * Built in onCreate before any startup path; init() is called either directly or only after
     * the version check accepts the installed version.
     */
    AdManager adManager;
    /**
     * Looked up from the drawer menu in onCreate; until then loginMenuItem is null, which
     * updateLoginMenu checks for.
     */
    MenuItem loginMenuItem, profileMenuItem, suggestMenuItem;
    /**
     * Title last passed to showFragment; empty until the first call.
     */
    String currentTitle = "";

    /**
     * Assigned in onCreate before showDashboard, so showFragment and onBackPressed can rely on it
     * afterwards.
     */
    FragmentManager fragmentManager;

    /**
     * Update the login menu item's title and icon and the
     * profile menu item's visibility
     */
    private void updateLoginMenu() {

        // Only the login item is null-checked; the profile item is assumed to be found whenever
        // the login item is. Running again in onResume refreshes the menu after login state
        // changes elsewhere.
        if (loginMenuItem != null) {
            if (AppSettings.isLogged) {
                profileMenuItem.setVisible(true);
                loginMenuItem.setTitle(getResources().getString(R.string.logout));
                loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.logout));
            } else {
                profileMenuItem.setVisible(false);
                loginMenuItem.setTitle(getResources().getString(R.string.login));
                loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.login));
            }
        }

    }

    /**
     * Show exit app dialog
     */
    private void showExitDialog() {
        AlertDialog.Builder builder;
        // The dialog style is applied only on Lollipop and later; older devices get the default
        // builder theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Exit finishes the activity, which leads to onDestroy below.
                finish();
            }

        });
        // The empty listener still gives a Cancel button; AlertDialog dismisses itself when a
        // button is clicked.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

    /**
     * Show dashboard fragment
     */
    private void showDashboard() {
        // Passing the dashboard title makes showFragment take its replace branch, so the dashboard
        // gets no back-stack entry.
        showFragment(new DashboardFragment(), getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Check version updates and show popup on new updates
     */
    public void checkVersion() {

        new VersionChecker(this, new VersionCheckCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String courseId, String response, String e) {
                // "-2" shows the error text as a message and "-1" shows an unauthorised-access
                // dialog; in both cases neither ads nor the startup helper are started here.
                if (response.equals("-1") || response.equals("-2")) {
                    if (response.equals("-2")) {
                        presenter.showMessage(e);
                    } else {
                        presenter.showErrorDialog(getString(R.string.error_unauth_access), e);
                    }
                } else {
                    String packageVer = "";
                    try {
                        // The installed versionCode is compared as a string; if the lookup fails,
                        // the trace is printed and packageVer stays empty.
                        packageVer = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }

                    // Example: with update checks enabled, installed versionCode 12 and
                    // latestVersionCode "13", the update dialog is shown and adManager.init and
                    // startAfterVersionCheck are not called here.
                    if (!AppSettings.isUpdateCheckEnabled || AppSettings.latestVersionCode.equals(packageVer)) {
                        adManager.init();
                        startupHelper.startAfterVersionCheck();
                    } else presenter.showUpdateDialog(AppSettings.updateMessage, false);

                    // A banner loader runs for any response other than "-1" or "-2", even while
                    // the update dialog is showing.
                    if (AppSettings.adNetwork.equals("admob")) {
                        new AdMobBannerLoader(getApplicationContext()).load();
                    } else {
                        new BackupAdLoader(getApplicationContext()).load();
                    }
                }
            }
        }).execute();

    }

    /**
     * Show fragment satisfying given parameters
     */
    public void showFragment(Fragment fragment, String title, FragmentManager fm) {

        currentTitle = title;

        // The bound fm.getBackStackEntryCount() is re-read on every pass, so the loop stops as soon as popBackStack brings it
        // below i.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            // Each call requests one pop of the top back-stack entry before the new transaction is
            // built.
            fm.popBackStack();
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // A non-dashboard screen hides the fragment at index 0 and is added on top with a
        // back-stack entry named by its title, so Back reverses it. get(0) expects at least one
        // fragment, which the dashboard added in onCreate supplies.
        if (!title.equals(getString(R.string.dashboard))) {
            ft.hide(fm.getFragments().get(0));
            ft.add(R.id.fragment, fragment, title);
            ft.addToBackStack(title);
        } else {
            ft.replace(R.id.fragment, fragment, title);
        }

        ft.commit();

        // set the toolbar title
        getSupportActionBar().setTitle(title);

        // An expanded sliding panel is collapsed whenever the screen changes.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Intent intent;
        // Fragment cases go through showFragment; the others start a separate activity or hand
        // login/logout to the presenter.
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new DashboardFragment(), getString(R.string.dashboard), fragmentManager);
                break;
            case R.id.nav_allsongs:
                showFragment(new AllSongsFragment(), getString(R.string.all_songs), fragmentManager);
                break;
            case R.id.nav_albums:
                showFragment(new AlbumListFragment(), getString(R.string.albums), fragmentManager);
                break;
            case R.id.nav_artist:
                showFragment(new ArtistFragment(), getString(R.string.artist), fragmentManager);
                break;
            case R.id.nav_playlist:
                showFragment(new AlbumsFragment2(), getString(R.string.playlist), fragmentManager);
                break;
            case R.id.nav_myplaylist:
                showFragment(new PlaylistFragment(), getString(R.string.myplaylist), fragmentManager);
                break;
            case R.id.nav_favourite:
                showFragment(new FavouritesFragment(), getString(R.string.favourite), fragmentManager);
                break;
            case R.id.nav_downloads:
                // When checkPermission returns false, nothing is shown here;
                // onRequestPermissionsResult shows Downloads for request code 1 once the
                // permission is granted.
                if (checkPermission())
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                break;
            case R.id.nav_music_library:
                intent = new Intent(MainActivity.this, OfflineMusicActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_settings:
                intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_suggest:
                intent = new Intent(MainActivity.this, SuggestionActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_profile:
                intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_login:
                //Handle login
                presenter.handleLoginLogout();
                break;
        }
        // The drawer is closed for every selection, including ones that open another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first of these that applies: open drawer, showing dialog,
        // expanded panel, fragment back stack. Only after all of them does the exit dialog appear.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (fragmentManager.getBackStackEntryCount() != 0) {

                // The back-stack count is used as an index into the fragment list. Example: with
                // the dashboard at index 0 and one added screen, the count is 1, so index 1 is
                // read and its tag is the title it was added under.
                Fragment backgroundFrag = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount());
                String backFragTitle = backgroundFrag.getTag();
                // Titles belonging to the home group re-check the Home drawer item.
                if (backFragTitle.equals(getString(R.string.dashboard))
                        || backFragTitle.equals(getString(R.string.home))
                        || backFragTitle.equals(getString(R.string.categories))
                        || backFragTitle.equals(getString(R.string.recently_played))
                        || backFragTitle.equals(getString(R.string.latest))) {
                    navigationView.setCheckedItem(R.id.nav_home);
                }
                getSupportActionBar().setTitle(backFragTitle);
                // The default handling pops the entry, undoing the hide/add so the hidden fragment
                // shows again.
                super.onBackPressed();
            } else {
                // With an empty back stack, Back asks before finishing instead of closing straight
                // away.
                showExitDialog();
            }
        }

    }

    @Override
    protected void onDestroy() {
        AppSettings.isAppOpen = Boolean.FALSE;
        MediaPlayer mediaPlayer = PlayerService.player;
        // A stop action is sent only when a player exists and is not playing, so audio that is
        // playing keeps going after this activity is destroyed.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // content_frame has to exist once super.onCreate has returned, since the main content is
        // inflated into it here.
        FrameLayout view = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.content_main, view);

        Menu menuNav = navigationView.getMenu();
        loginMenuItem = menuNav.findItem(R.id.nav_login);
        profileMenuItem = menuNav.findItem(R.id.nav_profile);
        suggestMenuItem = menuNav.findItem(R.id.nav_suggest);
        // Runs right after the menu lookup so the login item reflects AppSettings.isLogged from
        // the start.
        updateLoginMenu();

        AppSettings.isAppOpen = Boolean.TRUE;

        presenter = new AppHelper(this);
        presenter.setupWindow(getWindow());

        // fragment manager to handle navigation drawer view changes
        fragmentManager = getSupportFragmentManager();

        navigationView.setNavigationItemSelectedListener(this);

        adManager = new AdManager(this, new AdCallback() {
            @Override
            public void onComplete() {

            }
        });

        // The version-check path is asynchronous and finishes startup in checkVersion's callback;
        // the other path initialises ads and runs the three startup steps immediately.
        if (presenter.shouldCheckVersion()) checkVersion();
        else {
            adManager.init();
            startupHelper.startWithoutVersionCheck();
            initStartState();
            finishStartState();
        }

        // The dashboard is shown straight away on both paths, without waiting for the version
        // check result.
        showDashboard();
    }

    @Override
    protected void onResume() {
        updateLoginMenu();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // success starts true, so only a denied request with code 1 produces the toast; other
        // codes pass straight to super.
        boolean success = true;
        switch (requestCode) {

            case 1:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    success = true;
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                } else success = false;
                break;
        }

        if (!success)
            Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
