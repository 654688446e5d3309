package app.loader;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.listener.HomeCallback;
import app.model.Banner;

/**
 * Loads the home screen: banners, albums, artists and trending songs.
 */
public class HomeLoader extends AsyncTask<String, Void, JSONObject> {

    private final HomeCallback callback;
    private final String request;

    public HomeLoader(HomeCallback callback, String request) {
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
        String status = "0";
        String message = "";
        if (answer != null) {
            message = answer.optString("message");
            if (answer.optString("code").equals("-2")) {
                status = "-2";
            } else if (answer.optString("status").equals("1") && answer.optString("code").equals("1")) {
                status = "1";
            }
        }

        ArrayList<Banner> banners = new ArrayList<>();
        JSONArray array = answer == null ? null : answer.optJSONArray("banners");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                banners.add(new Banner(item.optString("id"), item.optString("name"), item.optString("image")));
            }
        }
        callback.onResult(status, message, banners, AppHelper.readAlbums(answer), AppHelper.readArtists(answer),
                AppHelper.readSongs(answer));
    }
}
