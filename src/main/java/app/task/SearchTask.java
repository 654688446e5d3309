package app.task;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONObject;

import app.listener.SearchCallback;

/**
 * Searches the server's songs, artists and albums.
 */
public class SearchTask extends AsyncTask<String, Void, JSONObject> {

    private final SearchCallback callback;
    private final String request;

    public SearchTask(SearchCallback callback, String request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return AppHelper.callServer(request);
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // Success needs both the status and the code to be "1"; null reads as empty lists.
        boolean ok = answer != null && answer.optString("status").equals("1") && answer.optString("code").equals("1");
        callback.onEnd(ok ? "1" : "0", AppHelper.readSongs(answer), AppHelper.readArtists(answer),
                AppHelper.readAlbums(answer));
    }
}
