package br.com.evrivo.androidtv;

import android.app.Application;

/** The app's Application base: starts the API session before any screen opens. */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiSession.INSTANCE.init(this);
    }
}
