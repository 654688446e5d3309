/*
 * Runs the home request and turns its answer into one status and four lists for a HomeCallback.
 * The status starts as "0". A code of "-2" makes it "-2", and only status "1" together with code
 * "1" makes it "1". Banners are built here from each "banners" item's id, name and image, while
 * albums, artists and songs come from AppHelper readers.
 */
package app.loader;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import java.util.ArrayList;

import app.listener.HomeCallback;
import app.model.Banner;

/**
 * Loads the home screen: banners, albums, artists and trending songs.
 */
public class HomeLoader extends ServerTask {

    private final HomeCallback callback;

    public HomeLoader(HomeCallback callback, String request) {
        super(request);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        String status = "0";
        String message = "";
        if (answer != null) {
            message = answer.optString("message");
            // Code "-2" is checked first, so it wins even when the status is "1".
            if (answer.optString("code").equals("-2")) {
                status = "-2";
            } else if (answer.optString("status").equals("1") && answer.optString("code").equals("1")) {
                status = "1";
            }
        }

        ArrayList<Banner> banners = new ArrayList<>();
        for (JSONObject item : AppHelper.readItems(answer, "banners")) {
            banners.add(new Banner(item.optString("id"), item.optString("name"), item.optString("image")));
        }
        callback.onResult(status, message, banners, AppHelper.readAlbums(answer), AppHelper.readArtists(answer),
                AppHelper.readSongs(answer));
    }
}
