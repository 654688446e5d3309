package app.music.task;

import android.os.AsyncTask;

import com.melvario.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.music.callback.CategoriesCallback;
import app.music.model.Category;

/**
 * Fetches a page of categories from the server.
 */
public class CategoryListTask extends AsyncTask<String, Void, JSONObject> {

    private final CategoriesCallback callback;
    private final String request;

    public CategoryListTask(CategoriesCallback callback, String request) {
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
        ArrayList<Category> categories = new ArrayList<>();
        if (answer == null) {
            callback.onEnd("0", "", "", categories);
            return;
        }
        JSONArray array = answer.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                categories.add(new Category(item.optString("id"), item.optString("name"), item.optString("image")));
            }
        }
        callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"), categories);
    }
}
