/*
 * Android service that shares one CacheSyncAdapter, held in a static field, across every instance
 * in the process and returns that adapter's binder when bound. onCreate builds the adapter lazily
 * under a lock, so a later creation finds it already set and reuses it.
 */
package com.welnelor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welnelor.utility.AppUtils;

public class SyncService extends Service
{

    private static CacheSyncAdapter syncAdapter = null;

    //  Make sure only one cache sync adapter is instantiated

    private static final Object syncAdapterLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {

        String method = AppUtils.getCurrentMethodName();

        Log.d(method, "Starting method");

        Log.d(method, "Finishing method");

        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {

        String method = AppUtils.getCurrentMethodName();

        Log.d(method, "Starting method");

        synchronized (syncAdapterLock) {

            if (syncAdapter == null){

                // The application context keeps the static adapter from holding on to this service
                // instance, which can be destroyed while the adapter lives on.
                syncAdapter = new CacheSyncAdapter(getApplicationContext(), true);
            }
        }

        Log.d(method, "Finishing method");
    }
}
