package app.music.task;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONObject;

import app.music.callback.ArtistsCallback;

/**
 * Fetches a page of artists from the server.
 */
public class ArtistListTask extends AsyncTask<String, Void, JSONObject> {

    private final ArtistsCallback callback;
    private final String request;

    public ArtistListTask(ArtistsCallback callback, String request) {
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
        if (answer == null) {
            callback.onEnd("0", "", "", AppHelper.readArtists(null));
        } else {
            callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"),
                    AppHelper.readArtists(answer));
        }
    }
}
