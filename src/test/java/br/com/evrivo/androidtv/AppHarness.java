/*
 * Base class for the app's Robolectric tests. Before each test it starts a fresh server with two
 * accounts, one with a verified e-mail and one without, and points ApiSession's client at that
 * server; after each test it stops the server. The helpers find the activity's single content
 * view, poll until a text or a view type appears, and fill the login form by child position.
 */
package br.com.evrivo.androidtv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.Host;

/** Starts the backend stand-in for each test and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        backend.addUser("ana@example.com", "senha123", true);
        backend.addUser("bia@example.com", "senha123", false);
        backend.route();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static View content(Activity activity) {
        // Tests learn which screen is showing by checking the type of this first child of the
        // content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static void waitForText(Activity activity, String text) throws InterruptedException {
        Host.waitFor(() -> Host.screenText(activity.findViewById(android.R.id.content)).contains(text));
    }

    protected static <T extends View> T waitForContent(Activity activity, Class<T> type) throws InterruptedException {
        Host.waitFor(() -> type.isInstance(content(activity)));
        return type.cast(content(activity));
    }

    protected static void login(MainActivity activity, String email, String password) {
        // This depends on the form's child order: 1 is the e-mail field, 2 the password field and
        // 3 the button, so reordering the form breaks every login test.
        LinearLayout form = (LinearLayout) content(activity);
        ((EditText) form.getChildAt(1)).setText(email);
        ((EditText) form.getChildAt(2)).setText(password);
        form.getChildAt(3).performClick();
    }
}
