/*
 * Receives CategoryListTask's start, then its status, code, message and parsed categories.
 */
package app.music.callback;

import java.util.ArrayList;

import app.music.model.Category;

public interface CategoriesCallback {
    void onStart();

    void onEnd(String status, String code, String message, ArrayList<Category> categories);
}
