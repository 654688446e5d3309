/*
 * Starts MainActivity under Robolectric and waits, through AppTest's waitFor, until the home
 * container is shown. It then reads the action bar title, the banner pager and four section/list
 * pairs from the same activity. It renders the decor view into a fixed 480x800 bitmap, and only
 * after printing and saving does it assert. That order means the printed counts and the screenshot
 * exist even when an assertion fails.
 */
package com.melvario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import musicserver.MusicServer;

/**
 * The app's start, as the README runs it: MainActivity against the stub server. Prints the title
 * and the home sections with their item counts, and writes a picture of the screen to
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

    @Test
    public void startShowsTheHomeFeedFromTheServer() throws Exception {
        // setup() takes the activity through create, start and resume before the views are looked
        // up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View home = activity.findViewById(R.id.ll_home);
        // Every read below assumes ll_home is already visible, so the test blocks on that
        // condition first.
        waitFor(() -> home.getVisibility() == View.VISIBLE);

        String title = activity.getSupportActionBar().getTitle().toString();
        System.out.println("Title: " + title);
        ViewPager banners = activity.findViewById(R.id.viewPager_home);
        System.out.println("Banners: " + banners.getAdapter().getCount());
        // Each pair is {section container, that section's RecyclerView}.
        int[][] sections = {{R.id.ll_trending, R.id.rv_home_songs}, {R.id.ll_artist, R.id.rv_home_artist},
                {R.id.ll_albums, R.id.rv_home_albums}, {R.id.ll_recent, R.id.rv_home_recent}};
        for (int[] section : sections) {
            LinearLayout layout = activity.findViewById(section[0]);
            RecyclerView list = activity.findViewById(section[1]);
            // Relies on the header text being the first child of the container's first child;
            // another layout shape throws ClassCastException here.
            String name = ((TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getText().toString();
            // A container that is not VISIBLE still prints its count, with a " (hidden)" suffix.
            System.out.println(name + ": " + list.getAdapter().getItemCount()
                    + (layout.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }

        // The decor view is measured and laid out explicitly at the bitmap's size so that draw has
        // non-zero bounds to render; NATIVE graphics mode makes it produce real pixels.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(activity.getString(R.string.home), title);
        assertEquals(3, banners.getAdapter().getCount());
        // The songs list must hold exactly one server page.
        assertEquals(MusicServer.PAGE_SIZE, ((RecyclerView) activity.findViewById(R.id.rv_home_songs)).getAdapter().getItemCount());
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.rv_home_artist)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) activity.findViewById(R.id.rv_home_albums)).getAdapter().getItemCount());
        // Only checks that the PNG is non-empty, not what it shows.
        assertTrue(new File("target/screen.png").length() > 0);
    }
}
