package com.melvario.music;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.search.AlbumsFragment;
import app.search.ArtistsFragment;
import app.search.PlaylistsFragment;

/**
 * The music library: tabs of the offline playlists, the device's albums and its artists. The
 * pager tells each tab when it is shown (setUserVisibleHint), which is when albums and artists
 * load.
 */
public class OfflineMusicActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_offline_music, getString(R.string.music_library));

        // The order matches getItem: 0 playlists, 1 albums, 2 artists.
        final int[] titles = {R.string.playlist, R.string.albums, R.string.artist};
        // With three tabs, a limit of 2 keeps all of them alive; raise it if tabs are added.
        ViewPager pager = findViewById(R.id.view_pager);
        // Every tab is built at once: a tab whose view does not exist yet when it is shown would
        // never load (AlbumsFragment and ArtistsFragment load on their visible hint only).
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Called only when the manager has no fragment yet for the position, so a new
                // instance is made each time.
                if (position == 0) return new PlaylistsFragment();
                return position == 1 ? new AlbumsFragment() : new ArtistsFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }
}
