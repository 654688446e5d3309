package app.core.asynctask;

import android.content.Context;

import com.melvario.music.R;
import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

import app.core.callback.VersionCheckCallback;

/**
 * Asks the server for the app's settings (latest version, update message, ads) and stores them
 * in AppSettings.
 */
public class VersionChecker extends ServerTask {

    private final VersionCheckCallback callback;
    private final String serverError;

    public VersionChecker(Context context, VersionCheckCallback callback) {
        // The request is built by a static helper because nothing can use the instance before
        // super() runs.
        super(appDetailsRequest(context));
        this.callback = callback;
        // Read now, while the context is at hand, for use when the answer arrives.
        this.serverError = context.getString(R.string.err_server);
    }

    private static String appDetailsRequest(Context context) {
        AppHelper helper = new AppHelper(context);
        // The check runs before the startup steps, so it needs the server address and the
        // saved update setting now.
        helper.startWithoutVersionCheck();
        return helper.buildRequest("app_details", 0, "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", null);
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        if (answer == null) {
            // The server could not be asked: the error is shown as a server message ("-2").
            callback.onEnd("0", "-2", serverError);
            return;
        }
        JSONObject settings = answer.optJSONObject("settings");
        if (settings != null) {
            // Settings are stored only when the answer carries them; otherwise the earlier values
            // stay.
            AppSettings.latestVersionCode = settings.optString("latest_version_code");
            AppSettings.updateMessage = settings.optString("update_message");
            AppSettings.adNetwork = settings.optString("ad_network");
            // Only the exact string true enables native ads; any other value, or a missing key,
            // disables them.
            AppSettings.isNativeAdEnabled = settings.optString("native_ad_enabled").equals("true");
            AppSettings.nativeAdType = settings.optString("native_ad_type");
            AppSettings.nativeAdId = settings.optString("native_ad_id");
        }
        // Missing keys come through as empty strings, never null.
        callback.onEnd(answer.optString("status"), answer.optString("code"), answer.optString("message"));
    }
}
