/*
 * Signs in and out through MainActivity's drawer with Robolectric and checks what each step leaves
 * in AppSettings, the preferences and the drawer menu, then opens the profile and suggestion
 * screens from the intents the drawer starts. The server is the stub from AppTest, which answers
 * on other threads, so tests idle the looper or wait for a condition. Login and logout replace the
 * activity, and the tests wait for the controller to hand back a new one.
 */
package com.melvario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvario.utils.AppSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Login, logout, the profile and the suggestion form, reached from MainActivity's drawer. */
public class AccountTest extends AppTest {

    /**
     * Kept so a test can compare the activity it started with the one the controller holds after
     * login or logout.
     */
    ActivityController<MainActivity> controller;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app as a user who signed in earlier (the user kept in the preferences). */
    MainActivity startSignedIn() {
        // commit writes synchronously, so the values are stored before the activity starts and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", "1").putString("user_name", "Test User")
                .putString("user_email", "user@example.com").commit();
        return start();
    }

    static void collectEditTexts(View view, List<EditText> out) {
        // Depth-first, parent before children, so fields come out in layout order; login relies on
        // email being first and password second.
        if (view instanceof EditText) out.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectEditTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The login item, then email and password typed into its dialog and Login tapped. */
    static void login(MainActivity a, String email, String password) {
        ShellTest.select(a, R.id.nav_login);
        // The cast assumes the dialog opened last is the login dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new java.util.ArrayList<>();
        collectEditTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted; the server's answer comes later, so callers still
        // wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertMenu(MainActivity a, boolean signedIn) {
        Menu menu = a.navigationView.getMenu();
        // One item toggles between Login and Logout, and the profile item shows only when signed
        // in.
        assertEquals(a.getString(signedIn ? R.string.logout : R.string.login), menu.findItem(R.id.nav_login).getTitle());
        assertEquals(signedIn, menu.findItem(R.id.nav_profile).isVisible());
    }

    @Test
    public void loginSignsInAndShowsTheProfileItem() {
        MainActivity a = start();
        assertMenu(a, false);
        login(a, "user@example.com", "secret1");
        // The activity is replaced after login, and the user id stored is the one the stub returns
        // for this pair.
        waitFor(() -> controller.get() != a);
        assertTrue(AppSettings.isLogged);
        assertEquals("1", AppSettings.currentUser.getId());
        assertMenu(controller.get(), true);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServerMessage() {
        MainActivity a = start();
        login(a, "user@example.com", "wrong");
        // Refused credentials leave the same activity, no signed-in user and the login menu, with
        // the server's message shown in a dialog.
        waitFor(() -> ShellTest.dialogShows("Wrong email or password"));
        assertSame(a, controller.get());
        assertFalse(AppSettings.isLogged);
        assertMenu(a, false);
    }

    @Test
    public void logoutSignsOutAndHidesTheProfileItem() {
        MainActivity a = startSignedIn();
        assertMenu(a, true);
        // While signed in, the same item logs out, and the stored user_id is cleared to empty.
        ShellTest.select(a, R.id.nav_login);
        waitFor(() -> controller.get() != a);
        assertFalse(AppSettings.isLogged);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("user_id", ""));
        assertMenu(controller.get(), false);
    }

    @Test
    public void profileShowsTheSignedInUser() {
        MainActivity a = startSignedIn();
        ShellTest.select(a, R.id.nav_profile);
        // Robolectric records a started activity without launching it, so the profile screen is
        // built from that intent.
        Intent intent = shadowOf(a).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("Test User", ((TextView) profile.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("user@example.com", ((TextView) profile.findViewById(R.id.tv_profile_email)).getText().toString());
    }

    @Test
    public void suggestSendsTheFormWithTheUserId() throws Exception {
        MainActivity a = startSignedIn();
        ShellTest.select(a, R.id.nav_suggest);
        Intent intent = shadowOf(a).getNextStartedActivity();
        SuggestionActivity form = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
        // The server lives for the whole run, so earlier suggestions are counted first and only
        // the increase is checked.
        int before = server.getSuggestions().size();
        ((EditText) form.findViewById(R.id.et_suggest_title)).setText("  ");
        // A title of only spaces is refused with a toast and nothing is sent.
        form.findViewById(R.id.btn_suggest_send).performClick();
        assertEquals(form.getString(R.string.err_enter_title), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.et_suggest_title)).setText("Blue Hour");
        ((EditText) form.findViewById(R.id.et_suggest_message)).setText("Please add it");
        form.findViewById(R.id.btn_suggest_send).performClick();
        waitFor(() -> "Thank you".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> sent = server.getSuggestions();
        assertEquals(before + 1, sent.size());
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals("1", last.getString("user_id"));
        assertEquals("Blue Hour", last.getString("title"));
        assertEquals("Please add it", last.getString("message"));
        // After a send the title field is emptied.
        assertEquals("", ((EditText) form.findViewById(R.id.et_suggest_title)).getText().toString());
    }
}
