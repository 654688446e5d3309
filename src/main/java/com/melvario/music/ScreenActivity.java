package com.melvario.music;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen opened over the main one: a toolbar with the title and a back arrow over the
 * screen's own layout.
 */
public class ScreenActivity extends AppCompatActivity {

    protected void setScreen(int layoutId, String title) {
        // The shared layout comes first, so the toolbar exists for setSupportActionBar.
        setContentView(R.layout.activity_screen);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        // The screen's own layout is inflated into screen_frame and attached to it.
        getLayoutInflater().inflate(layoutId, findViewById(R.id.screen_frame));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen and returns to the one under it.
        finish();
        return true;
    }
}
