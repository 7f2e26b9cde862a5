package h;

import android.app.Application;

import br.com.evrivo.androidtv.ApiSession;

/** The app's Application base: starts the API session before any screen opens. */
public class b_2 extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiSession.INSTANCE.init(this);
    }
}
