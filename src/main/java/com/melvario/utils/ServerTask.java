package com.melvario.utils;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Posts one request to the server in the background. onPostExecute gets the answer, or null on
 * any failure.
 */
public abstract class ServerTask extends AsyncTask<String, Void, JSONObject> {

    private final String request;

    protected ServerTask(String request) {
        this.request = request;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // The execute() arguments are ignored; the request is fixed at construction. An AsyncTask
        // runs once only.
        return AppHelper.callServer(request);
    }
}
