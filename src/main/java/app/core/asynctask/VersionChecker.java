package app.core.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;

import org.json.JSONObject;

import app.core.callback.VersionCheckCallback;

/**
 * Asks the server for the app's settings (latest version, update message, ads) and stores them
 * in AppSettings.
 */
public class VersionChecker extends AsyncTask<String, Void, JSONObject> {

    private final VersionCheckCallback callback;
    private final String request;

    public VersionChecker(Context context, VersionCheckCallback callback) {
        this.callback = callback;
        AppHelper helper = new AppHelper(context);
        // The check runs before the startup steps, so it needs the server address and the
        // saved update setting now.
        helper.startWithoutVersionCheck();
        request = helper.buildRequest("app_details", 0, "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", null);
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
        if (answer == null) {
            callback.onEnd("0", "", "");
            return;
        }
        JSONObject settings = answer.optJSONObject("settings");
        if (settings != null) {
            AppSettings.latestVersionCode = settings.optString("latest_version_code");
            AppSettings.updateMessage = settings.optString("update_message");
            AppSettings.adNetwork = settings.optString("ad_network");
            AppSettings.isNativeAdEnabled = settings.optString("native_ad_enabled").equals("true");
            AppSettings.nativeAdType = settings.optString("native_ad_type");
            AppSettings.nativeAdId = settings.optString("native_ad_id");
        }
        callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"));
    }
}
