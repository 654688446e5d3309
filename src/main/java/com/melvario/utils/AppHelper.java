/*
 * Gathers what the screens share. buildRequest and callServer turn positional arguments into a
 * JSON POST body and the answer back into a JSONObject, which readItems and the read methods map
 * to model lists. startWithoutVersionCheck fills AppSettings with the server URL, the update flag
 * and the saved user; startAfterVersionCheck adds the BaseActivity start steps and is also what
 * the update dialog's Later button runs. Login and logout both go through saveUser, which writes
 * the preferences and AppSettings together, and then recreate the activity. The static
 * loadedBanner is set by the banner loader and moved into a container by showBannerAd.
 */
package com.melvario.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melvario.music.BaseActivity;
import com.melvario.music.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.listener.ItemClickListener2;
import app.model.Album;
import app.model.Artist;
import app.model.Song;
import app.model.User;

/**
 * Talks to the music server, shows the app's common dialogs and runs the startup steps.
 */
public class AppHelper {

    /** Keys of the app's default shared preferences. */
    private static final String PREF_UPDATE_CHECK = "update_check";
    /**
     * saveUser writes or removes these three profile keys together, never one alone.
     */
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_USER_EMAIL = "user_email";

    /**
     * In milliseconds, applied in callServer both to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    /** The banner an ad loader received; null while no network has filled one. */
    static View loadedBanner;

    private final Context context;
    /**
     * Set only by the two-argument constructor; with the other constructor handleItemClick does
     * nothing.
     */
    private ItemClickListener2 listener;

    public AppHelper(Context context) {
        this.context = context;
    }

    public AppHelper(Context context, ItemClickListener2 listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A missing ConnectivityManager or no active network counts as offline. This reports only a
     * connected network, not whether the server answers.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The JSON text of one server request. A null string is sent as "".
     */
    public String buildRequest(String method, int page, String songId, String itemId, String searchText,
                               String type, String name, String email, String password, String title,
                               String message, String phone, String city, String address,
                               String versionCode, String userId, String deviceId, File file) {
        // Each key is written on every request, unused ones as "", so the server always gets the
        // same seventeen fields plus package_name. For example, the playlist screen's call gives
        // method_name "playlist_songs", page 1, item_id the playlist id and user_id the user's id,
        // with the rest empty.
        JSONObject request = new JSONObject();
        try {
            request.put("method_name", text(method));
            request.put("page", page);
            request.put("song_id", text(songId));
            request.put("item_id", text(itemId));
            request.put("search_text", text(searchText));
            request.put("type", text(type));
            request.put("name", text(name));
            request.put("email", text(email));
            request.put("password", text(password));
            request.put("title", text(title));
            request.put("message", text(message));
            request.put("phone", text(phone));
            request.put("city", text(city));
            request.put("address", text(address));
            request.put("version_code", text(versionCode));
            request.put("user_id", text(userId));
            request.put("device_id", text(deviceId));
            request.put("package_name", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    /**
     * Keeps every key present, since JSONObject.put with a null value removes the key instead of
     * writing it.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Copies the whole stream in 8 KB chunks until read returns -1; closing the stream is left to
     * the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * POSTs the request to AppSettings.serverUrl and returns the parsed answer, or null on any
     * failure. Never call it on the main thread.
     */
    public static JSONObject callServer(String request) {
        HttpURLConnection connection = null;
        try {
            // Encoding first makes the byte count, not the char count, the fixed streaming length;
            // for example "é" is one char but two UTF-8 bytes.
            byte[] body = request.getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(AppSettings.serverUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends a Content-Length and streams the body unbuffered, so exactly
            // body.length bytes must be written.
            connection.setFixedLengthStreamingMode(body.length);
            // The body has to be written and closed before getResponseCode, which completes the
            // request and waits for the status.
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // Any status other than 200 gives null and the body is never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                // A body that is not a JSON object throws JSONException, caught below and turned
                // into null like a network error.
                return new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return and any exception.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Missing fields become "" through optString rather than failing the whole list.
     */
    public static ArrayList<Song> readSongs(JSONObject answer) {
        ArrayList<Song> songs = new ArrayList<>();
        for (JSONObject item : readItems(answer, "songs")) {
            songs.add(new Song(item.optString("id"), item.optString("title"), item.optString("artist"),
                    item.optString("image"), item.optString("url")));
        }
        return songs;
    }

    /**
     * Albums read name, image, thumb and artist, again as "" when absent.
     */
    public static ArrayList<Album> readAlbums(JSONObject answer) {
        ArrayList<Album> albums = new ArrayList<>();
        for (JSONObject item : readItems(answer, "albums")) {
            albums.add(new Album(item.optString("id"), item.optString("name"), item.optString("image"),
                    item.optString("thumb"), item.optString("artist")));
        }
        return albums;
    }

    /**
     * Artists read name, image and thumb, again as "" when absent.
     */
    public static ArrayList<Artist> readArtists(JSONObject answer) {
        ArrayList<Artist> artists = new ArrayList<>();
        for (JSONObject item : readItems(answer, "artists")) {
            artists.add(new Artist(item.optString("id"), item.optString("name"), item.optString("image"),
                    item.optString("thumb")));
        }
        return artists;
    }

    /**
     * The objects of the answer's array under key, in order. Entries that are not objects are
     * skipped; a null answer or a missing array gives none.
     */
    public static ArrayList<JSONObject> readItems(JSONObject answer, String key) {
        ArrayList<JSONObject> items = new ArrayList<>();
        JSONArray array = answer == null ? null : answer.optJSONArray(key);
        // The null check sits in the loop condition, so a missing array runs zero times. For
        // example, an array of an object, the number 5 and another object yields two objects.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Forwards to the listener given to the two-argument constructor, if there is one.
     */
    public void handleItemClick(int position, String type) {
        if (listener != null) listener.onClick(position, type);
    }

    /**
     * Both this and showMessage offer only OK, which just closes the dialog.
     */
    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Puts the banner an ad loader received into the container; with none the container stays
     * empty and gone.
     */
    public void showBannerAd(LinearLayout container) {
        // Clearing first keeps a reused container from stacking banners.
        container.removeAllViews();
        View banner = loadedBanner;
        if (banner == null) {
            container.setVisibility(View.GONE);
            return;
        }
        // A view can have only one parent, so a banner still attached to an earlier container is
        // detached first, or addView would throw IllegalStateException.
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }

    public Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * True while nothing is queued, so the room kept for the mini player can go.
     */
    public boolean shouldHideView() {
        return AppSettings.playQueue.isEmpty();
    }

    public void setupWindow(Window window) {
        // Status bar colouring exists only from API 21; older versions leave the window as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag must be cleared and the system-bar flag set for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

    /**
     * A version check is attempted only while a network is connected.
     */
    public boolean shouldCheckVersion() {
        return isNetworkAvailable();
    }

    /**
     * Offers the store page of the app. "Later" (only when not forced) goes on with the startup.
     */
    public void showUpdateDialog(String message, boolean force) {
        // Not cancelable, so back cannot dismiss it; with force set, Update is its only button,
        // and it opens the store without going on with the startup.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(context.getString(R.string.update_title))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                });
        // Only an optional update gets Later, which goes on with the startup as if there were no
        // update.
        if (!force) {
            builder.setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAfterVersionCheck();
                }
            });
        }
        builder.show();
    }

    private void openStorePage() {
        String id = context.getPackageName();
        try {
            // Tries a store app through the market scheme first; when nothing handles it, the
            // ActivityNotFoundException falls back to the web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Reads the server address and the saved settings and user into AppSettings. Safe to call
     * any number of times.
     */
    public void startWithoutVersionCheck() {
        // Only the first call reads the resource, so a server URL already set in AppSettings is
        // kept.
        if (AppSettings.serverUrl == null) {
            AppSettings.serverUrl = context.getString(R.string.server_url);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Update checks default to on when the preference was never saved.
        AppSettings.isUpdateCheckEnabled = prefs.getBoolean(PREF_UPDATE_CHECK, true);
        String id = prefs.getString(PREF_USER_ID, "");
        // With no saved user this is a guest with empty id, name and email rather than null, so
        // currentUser.getId() yields "" before any login.
        AppSettings.currentUser = new User(id, prefs.getString(PREF_USER_NAME, ""), prefs.getString(PREF_USER_EMAIL, ""));
        // The logged-in state follows from a non-empty saved id alone.
        AppSettings.isLogged = !id.isEmpty();
    }

    public void startAfterVersionCheck() {
        startWithoutVersionCheck();
        // Only a BaseActivity gets its start steps, init then finish; any other context just has
        // the settings loaded.
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            activity.initStartState();
            activity.finishStartState();
        }
    }

    /**
     * Logs the user out, or asks for email and password and logs in. Either way the activity is
     * recreated so its drawer shows the new state.
     */
    public void handleLoginLogout() {
        // Logout saves a user with an empty id, which removes the stored profile and clears
        // isLogged before the recreate.
        if (AppSettings.isLogged) {
            saveUser(new User("", "", ""));
            recreate();
        } else {
            showLoginDialog();
        }
    }

    /** Keeps the user in AppSettings and the preferences; a guest clears the preference. */
    private void saveUser(User user) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // An empty id marks a guest, whose name and email are not stored.
        if (user.getId().isEmpty()) {
            editor.remove(PREF_USER_ID).remove(PREF_USER_NAME).remove(PREF_USER_EMAIL);
        } else {
            editor.putString(PREF_USER_ID, user.getId())
                    .putString(PREF_USER_NAME, user.getName())
                    .putString(PREF_USER_EMAIL, user.getEmail());
        }
        // apply writes in the background while AppSettings is updated at once, so reads through
        // AppSettings see the new user right away.
        editor.apply();
        AppSettings.currentUser = user;
        AppSettings.isLogged = !user.getId().isEmpty();
    }

    private void recreate() {
        // For a context that is not an Activity nothing is recreated here.
        if (context instanceof Activity) ((Activity) context).recreate();
    }

    private void showLoginDialog() {
        // 16 dp in pixels, for example 48 px at density 3.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        final EditText email = new EditText(context);
        email.setHint(context.getString(R.string.email));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        final EditText password = new EditText(context);
        password.setHint(context.getString(R.string.password));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(context.getString(R.string.login))
                .setView(layout)
                .setPositiveButton(context.getString(R.string.login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Email goes in the eighth slot and the password in the ninth; the email
                        // is trimmed but the password is sent as typed, so leading or trailing
                        // spaces stay part of it.
                        new LoginTask(buildRequest("login", 0, "", "", "", "", "",
                                email.getText().toString().trim(), password.getText().toString(), "", "",
                                "", "", "", "", "", "", null)).execute();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }

    private class LoginTask extends ServerTask {

        LoginTask(String request) {
            super(request);
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // An answer that arrives once the activity is finishing is dropped, so no dialog opens
            // on a closing screen.
            if (context instanceof Activity && ((Activity) context).isFinishing()) return;

            // The order matters: the unauthorized code is checked before the user object, and an
            // answer with neither shows the server's message.
            if (answer == null) {
                showMessage(context.getString(R.string.err_server));
            } else if (answer.optString("code").equals("-1")) {
                showErrorDialog(context.getString(R.string.error_unauth_access), answer.optString("message"));
            } else if (answer.optJSONObject("user") != null) {
                JSONObject user = answer.optJSONObject("user");
                // Fields missing from the user object become "", and a missing id is saved as a
                // guest.
                saveUser(new User(user.optString("id"), user.optString("name"), user.optString("email")));
                recreate();
            } else {
                showMessage(answer.optString("message"));
            }
        }
    }
}
