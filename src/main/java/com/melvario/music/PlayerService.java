package com.melvario.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.melvario.utils.AppEventBus;
import com.melvario.utils.AppSettings;
import com.melvario.utils.DownloadedSongStore;

import app.model.Song;

/**
 * Plays the queue's song: "action.ACTION_PLAY" plays AppSettings.playQueue at playPosition,
 * streaming its url when AppSettings.isOnline and playing its file otherwise;
 * "action.ACTION_STOP" ends playback and the service.
 */
public class PlayerService extends Service {

    /** The one player; null while the service has none. */
    public static MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing.
        String action = intent == null ? null : intent.getAction();
        if ("action.ACTION_PLAY".equals(action)) {
            play();
        } else if ("action.ACTION_STOP".equals(action)) {
            releasePlayer();
            stopSelf();
        }
        // Not restarted after the system kills it; playing again needs a new ACTION_PLAY.
        return START_NOT_STICKY;
    }

    /**
     * Records the song as recently played and shows it in the mini player (the Song posted on the
     * bus) at once and again when it starts playing.
     */
    private void play() {
        // A position past the queue's end plays nothing and leaves any current player running.
        if (AppSettings.playPosition >= AppSettings.playQueue.size()) return;
        final Song song = AppSettings.playQueue.get(AppSettings.playPosition);
        // Recorded before opening, so a song that fails to open still counts as recent.
        new DownloadedSongStore(this).addRecentSong(song, AppSettings.isOnline);
        AppEventBus.getBus().post(song);

        // The previous song stops before a new player is made, so only one ever plays.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Started only once prepared, since prepareAsync returns at once.
                mp.start();
                AppEventBus.getBus().post(song);
            }
        });
        try {
            // The source follows isOnline when play runs, not where the song came from.
            player.setDataSource(AppSettings.isOnline ? song.getUrl() : song.getFilePath());
            player.prepareAsync();
        } catch (Exception e) {
            // A song that cannot be opened leaves no player behind.
            e.printStackTrace();
            releasePlayer();
        }
    }

    /**
     * The field is cleared after release, so everyone else sees that there is no player.
     */
    private void releasePlayer() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
    }
}
