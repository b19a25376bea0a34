/*
 * Hosts IMdtpApiImpl as an Android service. The constructor binds to the native service, so a
 * missing service makes creation fail. onBind hands over the application context and returns the
 * stub. onStartCommand runs initialize and onDestroy runs shutdown, both from this process's own
 * UID, and an exception from either one is rethrown as a RuntimeException.
 */
package com.qualcomm.qti.securemsm.mdtp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MdtpService extends Service {

    public static final String TAG = "MdtpService";

    private final IMdtpApiImpl mIMdtpApiImpl = new IMdtpApiImpl();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        mIMdtpApiImpl.setAppContext(getApplicationContext());
        return mIMdtpApiImpl;
    }

    public MdtpService() throws RuntimeException {

        Log.d(TAG, "XTOR");
        mIMdtpApiImpl.bindNative();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            mIMdtpApiImpl.shutdown();
            Log.d(TAG, "Daemon shutdown");
        }
        catch (Exception e) {
            Log.d(TAG, "Daemon shutdown failed");
            throw new RuntimeException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        try {
            mIMdtpApiImpl.initialize();
            Log.d(TAG, "Daemon initialized");
        }
        catch (Exception e) {
            Log.d(TAG, "Daemon initialize failed");
            throw new RuntimeException(e);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // initialize again.
        return START_STICKY;
    }
}
