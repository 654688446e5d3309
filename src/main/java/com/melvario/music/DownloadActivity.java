/*
 * A ScreenActivity whose frame holds a single DownloadsFragment, titled with the downloads string.
 */
package com.melvario.music;

import android.os.Bundle;

import app.search.DownloadsFragment;

/**
 * The downloaded songs (DownloadsFragment) as a screen of its own.
 */
public class DownloadActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.content_main, getString(R.string.downloads));
        // After a recreation the fragment manager restores the fragment it already had, so adding
        // one again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new DownloadsFragment(), getString(R.string.downloads))
                    .commit();
        }
    }
}
