/*
 * Runs a server request and reports to a PlaylistListener: onStart first, then onResult with the
 * answer's status, code and message and one Playlist2 for each item under "playlists".
 */
package app.music.task;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import java.util.ArrayList;

import app.music.item.Playlist2;
import app.music.listener.PlaylistListener;

/**
 * Fetches a page of the server's playlists.
 */
public class PlaylistFetchTask extends ServerTask {

    private final PlaylistListener listener;

    public PlaylistFetchTask(PlaylistListener listener, String request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // Created before the null check so that even a failed request hands the listener a
        // non-null, empty list.
        ArrayList<Playlist2> playlists = new ArrayList<>();
        if (answer == null) {
            // A missing answer reports status "0" with an empty code and message, and the method
            // returns early.
            listener.onResult("0", "", "", playlists);
            return;
        }
        // Missing keys read as empty strings through optString, so every item in the array yields
        // a Playlist2.
        for (JSONObject item : AppHelper.readItems(answer, "playlists")) {
            playlists.add(new Playlist2(item.optString("id"), item.optString("name"), item.optString("image")));
        }
        listener.onResult(answer.optString("status"), answer.optString("code"), answer.optString("message"), playlists);
    }
}
