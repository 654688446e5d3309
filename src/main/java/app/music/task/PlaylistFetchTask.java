package app.music.task;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.music.item.Playlist2;
import app.music.listener.PlaylistListener;

/**
 * Fetches a page of the server's playlists.
 */
public class PlaylistFetchTask extends AsyncTask<String, Void, JSONObject> {

    private final PlaylistListener listener;
    private final String request;

    public PlaylistFetchTask(PlaylistListener listener, String request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return AppHelper.callServer(request);
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        ArrayList<Playlist2> playlists = new ArrayList<>();
        if (answer == null) {
            listener.onResult("0", "", "", playlists);
            return;
        }
        JSONArray array = answer.optJSONArray("playlists");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                playlists.add(new Playlist2(item.optString("id"), item.optString("name"), item.optString("image")));
            }
        }
        listener.onResult(answer.optString("status"), answer.optString("code"), answer.optString("message"), playlists);
    }
}
