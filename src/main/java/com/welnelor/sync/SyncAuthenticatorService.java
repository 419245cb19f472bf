/*
 * Android service that builds a SyncAuthenticator when created and returns its binder on each
 * bind.
 */
package com.welnelor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAuthenticatorService extends Service
{
    private SyncAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {

        // Android runs onCreate before onBind, so authenticator is already set here.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {

        authenticator = new SyncAuthenticator(this);
    }
}
