package app.media.task;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONObject;

import app.media.listener.SongsResponseListener;

/**
 * Fetches a page of songs from the server.
 */
public class SongsFetchTask extends AsyncTask<String, Void, JSONObject> {

    private final SongsResponseListener listener;
    private final String request;

    public SongsFetchTask(SongsResponseListener listener, String request) {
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
        if (answer == null) {
            listener.onResult("0", "", "", AppHelper.readSongs(null));
        } else {
            listener.onResult(answer.optString("status"), answer.optString("code"), answer.optString("message"),
                    AppHelper.readSongs(answer));
        }
    }
}
