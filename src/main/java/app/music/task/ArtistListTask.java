/*
 * Runs a server request and reports to an ArtistsCallback: onStart in ServerTask's pre-execute
 * hook, then onEnd with the answer's status, code and message and the artists
 * AppHelper.readArtists parses from it.
 */
package app.music.task;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import app.music.callback.ArtistsCallback;

/**
 * Fetches a page of artists from the server.
 */
public class ArtistListTask extends ServerTask {

    private final ArtistsCallback callback;

    public ArtistListTask(ArtistsCallback callback, String request) {
        super(request);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // With no answer, the status is "0", code and message are empty, and the list is whatever
        // readArtists returns for null.
        if (answer == null) {
            callback.onEnd("0", "", "", AppHelper.readArtists(null));
        } else {
            callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"),
                    AppHelper.readArtists(answer));
        }
    }
}
