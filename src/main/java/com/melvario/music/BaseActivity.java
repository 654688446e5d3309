package com.melvario.music;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.melvario.utils.AppEventBus;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.Song;

/**
 * The shell of the main screen: toolbar, navigation drawer, the frame the screens go in and the
 * mini player sliding up from the bottom. The mini player shows the queue's song; its button
 * pauses or resumes PlayerService's player, or starts playing the queue.
 */
public class BaseActivity extends AppCompatActivity {

    public NavigationView navigationView;
    public SlidingUpPanelLayout slidingPanel;
    /** The startup progress dialog, showing between initStartState and finishStartState. */
    public Dialog dialog;
    public AppHelper startupHelper;

    private TextView songTitle, songArtist;
    private ImageButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only when still null, so a url set earlier in the run is kept.
        if (AppSettings.serverUrl == null) {
            AppSettings.serverUrl = getString(R.string.server_url);
        }
        setContentView(R.layout.activity_base);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.navigationView);

        // The mini player stays hidden until a song is loaded into it.
        slidingPanel = findViewById(R.id.slidingPanel);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        songTitle = findViewById(R.id.tv_player_title);
        songArtist = findViewById(R.id.tv_player_artist);
        playButton = findViewById(R.id.btn_player_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        startupHelper = new AppHelper(this);
        // Paired with unregister in onDestroy, so the bus never calls onSongPlayed on a destroyed
        // activity's views.
        AppEventBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        AppEventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * True when the audio read permission is held (READ_MEDIA_AUDIO from API 33, else
     * READ_EXTERNAL_STORAGE); otherwise asks for it with request code 1 and returns false.
     */
    public boolean checkPermission() {
        // Either permission counts as held, so READ_EXTERNAL_STORAGE is accepted on API 33 and up
        // as well.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        // The user's answer arrives later in onRequestPermissionsResult under request code 1; the
        // caller must not go on now.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        return false;
    }

    /**
     * Shows the small progress dialog of the startup.
     */
    public void initStartState() {
        // Call once per startup: the field keeps only the newest dialog, and finishStartState
        // dismisses only that one.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(this));
        dialog.show();
    }

    /**
     * Ends the startup: the progress dialog goes, and the queue's song shows in the mini player.
     */
    public void finishStartState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // An empty queue or a position past its end leaves the mini player as it is.
        if (AppSettings.playPosition < AppSettings.playQueue.size()) {
            loadSong(AppSettings.playQueue.get(AppSettings.playPosition), AppSettings.currentSourceType);
        }
    }

    /**
     * Shows the song in the mini player without playing it; source names the list the queue
     * came from.
     */
    public void loadSong(Song song, String source) {
        // Stored first, so songs PlayerService posts later keep this source.
        AppSettings.currentSourceType = source;
        songTitle.setText(song.getTitle());
        songArtist.setText(song.getArtist());
        MediaPlayer player = PlayerService.player;
        // The icon follows the player itself: pause while it plays, play when it is stopped or
        // there is none.
        playButton.setImageResource(player != null && player.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Only a hidden panel is opened, to collapsed; one the user has expanded stays expanded.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * PlayerService posts each song it plays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSongPlayed(Song song) {
        // Keeps the source already recorded, as the service does not say where the queue came
        // from.
        loadSong(song, AppSettings.currentSourceType);
    }

    /**
     * With a player, pauses or resumes it and sets the icon at once. With none, starts
     * PlayerService on a non-empty queue; the icon then follows the songs the service posts.
     */
    private void togglePlay() {
        MediaPlayer player = PlayerService.player;
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                player.start();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        } else if (AppSettings.playQueue.size() > 0) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("action.ACTION_PLAY");
            startService(intent);
        }
    }
}
