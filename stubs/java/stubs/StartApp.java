package stubs;

import android.app.Activity;

import br.com.evrivo.androidtv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the host's part only. Starts the backend stand-in with a demo account, lets
 * Robolectric launch MainActivity from the manifest, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        backend.addUser("demo@tvstream.example", "demo1234", true);
        backend.route();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> Host.screenText(activity.findViewById(android.R.id.content)).contains("código "));
        System.out.println("Tela: " + activity.getClass().getSimpleName() + "\n" + Host.screenText(activity.findViewById(android.R.id.content)));
        backend.stop();
    }
}
