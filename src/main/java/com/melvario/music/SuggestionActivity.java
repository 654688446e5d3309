/*
 * Checks the form before any request: a blank trimmed title or no connected network stops with a
 * toast. Otherwise SendTask runs the request and its onPostExecute handles the answer. The fields
 * are emptied only when the answer's code is "1"; every answer's own message is toasted whatever
 * its code.
 */
package com.melvario.music;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melvario.utils.AppHelper;
import com.melvario.utils.AppSettings;
import com.melvario.utils.ServerTask;

import org.json.JSONObject;

/**
 * A form that suggests a song to the server (method "suggestion") with the user's id; the
 * server's answer shows in a toast.
 */
public class SuggestionActivity extends ScreenActivity {

    private AppHelper helper;
    private EditText titleText, messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_suggestion, getString(R.string.suggest));
        helper = new AppHelper(this);
        titleText = findViewById(R.id.et_suggest_title);
        messageText = findViewById(R.id.et_suggest_message);
        findViewById(R.id.btn_suggest_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * The title is trimmed and required, while the message is trimmed but may be empty. The title
     * is checked first, so a blank title is reported even when offline.
     */
    private void send() {
        String title = titleText.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_enter_title), Toast.LENGTH_SHORT).show();
        } else if (!helper.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        } else {
            // buildRequest is positional: title and message fill the tenth and eleventh slots and
            // the user's id the sixteenth, with page 0 since nothing is paged.
            new SendTask(helper.buildRequest("suggestion", 0, "", "", "", "", "", "", "", title,
                    messageText.getText().toString().trim(), "", "", "", "", AppSettings.currentUser.getId(), "", null)).execute();
        }
    }

    class SendTask extends ServerTask {

        SendTask(String request) {
            super(request);
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // The answer can arrive after the screen has begun closing, and then it is ignored.
            if (isFinishing()) return;
            // A null answer gets the generic server error rather than a server message.
            if (answer == null) {
                Toast.makeText(SuggestionActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
            } else {
                // A sent suggestion clears the form for the next one.
                if (answer.optString("code").equals("1")) {
                    titleText.setText("");
                    messageText.setText("");
                }
                Toast.makeText(SuggestionActivity.this, answer.optString("message"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
