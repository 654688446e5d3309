package app.core.tasks;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONObject;

import app.core.listeners.AlbumFetchCallback;

/**
 * Fetches a page of albums from the server.
 */
public class AlbumFetchTask extends AsyncTask<String, Void, JSONObject> {

    private final AlbumFetchCallback callback;
    private final String request;

    public AlbumFetchTask(AlbumFetchCallback callback, String request) {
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
            callback.onEnd("0", "", "", AppHelper.readAlbums(null));
        } else {
            callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"),
                    AppHelper.readAlbums(answer));
        }
    }
}
