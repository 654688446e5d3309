/*
 * Opens a ScreenActivity titled with the profile string and sets two text views from
 * AppSettings.currentUser. The values are read once in onCreate, so currentUser must be non-null
 * before this screen starts.
 */
package com.melvario.music;

import android.os.Bundle;
import android.widget.TextView;

import com.melvario.utils.AppSettings;

/**
 * The signed-in user's name and email.
 */
public class ProfileActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_profile, getString(R.string.profile));
        ((TextView) findViewById(R.id.tv_profile_name)).setText(AppSettings.currentUser.getName());
        ((TextView) findViewById(R.id.tv_profile_email)).setText(AppSettings.currentUser.getEmail());
    }
}
