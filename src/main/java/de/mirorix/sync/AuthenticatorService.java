package de.mirorix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the authenticator of the app's account type to Android (res/xml/authenticator).
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any bind, so onBind always has an authenticator to return.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // AccountManager talks to the authenticator through this binder.
        return authenticator.getIBinder();
    }
}
