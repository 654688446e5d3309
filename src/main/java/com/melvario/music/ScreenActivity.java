package com.melvario.music;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A screen opened over the main one: a toolbar with the title and a back arrow over the
 * screen's own layout.
 */
public class ScreenActivity extends AppCompatActivity {

    protected void setScreen(int layoutId, String title) {
        setContentView(R.layout.activity_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.screen_frame));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
