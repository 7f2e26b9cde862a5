package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: lets the main looper run, and reads what the screen shows. */
public final class Host {
    private Host() {
    }

    // Runs the main looper, 100 ms of its clock at a time, until the condition holds; network calls
    // finish on their own threads.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    // The texts (and hints of empty fields) of every TextView under view, one per line.
    public static String screenText(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return (text.length() > 0 ? text.getText() : text.getHint() == null ? "" : text.getHint()) + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(screenText(group.getChildAt(i)));
            }
        }
        return all.toString();
    }
}
