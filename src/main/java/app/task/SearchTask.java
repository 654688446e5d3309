package app.task;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import app.listener.SearchCallback;

/**
 * Searches the server's songs, artists and albums.
 */
public class SearchTask extends ServerTask {

    private final SearchCallback callback;

    public SearchTask(SearchCallback callback, String request) {
        super(request);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // Success needs both the status and the code to be "1"; null reads as empty lists.
        boolean ok = answer != null && answer.optString("status").equals("1") && answer.optString("code").equals("1");
        // The lists are read even when ok is false; only the status tells the caller the search
        // failed.
        callback.onEnd(ok ? "1" : "0", AppHelper.readSongs(answer), AppHelper.readArtists(answer),
                AppHelper.readAlbums(answer));
    }
}
