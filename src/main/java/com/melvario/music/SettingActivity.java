package com.melvario.music;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.melvario.utils.AppSettings;

/**
 * The settings the app reads: whether to check for updates, kept in the default preferences
 * under "update_check" (read back at startup by AppHelper.startWithoutVersionCheck).
 */
public class SettingActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_setting, getString(R.string.settings));

        SwitchCompat updateCheck = findViewById(R.id.switch_update_check);
        // The in-memory flag, which startup loads from the same key.
        updateCheck.setChecked(AppSettings.isUpdateCheckEnabled);
        updateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Flag and stored key change together, so the running app and the next start
                // agree.
                AppSettings.isUpdateCheckEnabled = checked;
                PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit()
                        .putBoolean("update_check", checked).apply();
            }
        });
    }
}
