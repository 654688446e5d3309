/*
 * Runs a server request and reports to a CategoriesCallback: onStart first, then onEnd with the
 * answer's status, code and message and one Category for each item under "categories".
 */
package app.music.task;

import com.melvario.utils.AppHelper;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import java.util.ArrayList;

import app.music.callback.CategoriesCallback;
import app.music.model.Category;

/**
 * Fetches a page of categories from the server.
 */
public class CategoryListTask extends ServerTask {

    private final CategoriesCallback callback;

    public CategoryListTask(CategoriesCallback callback, String request) {
        super(request);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // Created before the null check so that the failure path also hands the callback a
        // non-null, empty list.
        ArrayList<Category> categories = new ArrayList<>();
        if (answer == null) {
            // A missing answer reports status "0" with an empty code and message.
            callback.onEnd("0", "", "", categories);
            return;
        }
        // optString yields an empty string for a missing key instead of throwing, so an incomplete
        // item still becomes a Category.
        for (JSONObject item : AppHelper.readItems(answer, "categories")) {
            categories.add(new Category(item.optString("id"), item.optString("name"), item.optString("image")));
        }
        callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"), categories);
    }
}
