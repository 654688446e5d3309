/*
 * Runs a prepared server request and hands the outcome to a SongsResponseListener. onStart comes
 * first, then onResult with the answer's status, code and message and the songs read by
 * AppHelper.readSongs. A null answer is reported as status "0" with an empty code and message.
 */
package app.media.task;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import app.media.listener.SongsResponseListener;

/**
 * Fetches a page of songs from the server.
 */
public class SongsFetchTask extends ServerTask {

    private final SongsResponseListener listener;

    public SongsFetchTask(SongsResponseListener listener, String request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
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
