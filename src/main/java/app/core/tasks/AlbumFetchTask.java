/*
 * Runs a prepared server request and hands the outcome to an AlbumFetchCallback. onStart comes
 * first, then onEnd with the answer's status, code and message and the albums read by
 * AppHelper.readAlbums. A null answer is reported as status "0" with an empty code and message.
 */
package app.core.tasks;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import app.core.listeners.AlbumFetchCallback;

/**
 * Fetches a page of albums from the server.
 */
public class AlbumFetchTask extends ServerTask {

    private final AlbumFetchCallback callback;

    public AlbumFetchTask(AlbumFetchCallback callback, String request) {
        super(request);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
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
