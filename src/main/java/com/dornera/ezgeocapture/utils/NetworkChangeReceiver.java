/*
 * Starts or stops BackEndService when a connectivity broadcast arrives, depending on whether any
 * network reports CONNECTED. onReceive stores the context first, because isMyServiceRunning reads
 * it through getCtx. isNetworkAvailable also shows a toast. The "connected" toast appears only
 * when this instance moves from not connected to connected, while the "not connected" toast
 * appears on every broadcast without a connection.
 */
package com.dornera.ezgeocapture.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.dornera.ezgeocapture.home.BackEndService;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Per-instance memory of the last seen state, used only to avoid repeating the "connected"
     * toast.
     */
    private boolean isConnected = false;
    private BackEndService backEndService;
    Intent mServiceIntent;
    Context ctx;
    private static final String LOG_TAG = "NetworkChangeReceiver";


    public Context getCtx() {
        return ctx;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.v(LOG_TAG, "Receieved notification about network status");
        // The instance is built only to get its class for the intent and for the running-service
        // check.
        backEndService = new BackEndService(context);
        mServiceIntent = new Intent(context, backEndService.getClass());
        // Must be set before isMyServiceRunning, which takes the ActivityManager from this
        // context.
        ctx=context;
        if (isNetworkAvailable(context)) {
            // Starts the service only if it is not already running, and stops it below only if it
            // is running.
            if (!isMyServiceRunning(backEndService.getClass())) {
                context.startService(mServiceIntent);
            }

        }else{
            if (isMyServiceRunning(backEndService.getClass())) {
                context.stopService(mServiceIntent);
            }
        }

    }


    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                // The first CONNECTED entry ends the scan with true; a null manager or a null list
                // falls through to false.
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (!isConnected) {
                            Log.v(LOG_TAG, "Now you are connected to Internet!");
                            Toast.makeText(context, "Internet availablle via Broadcast receiver", Toast.LENGTH_SHORT).show();
                            isConnected = true;
                        }
                        return true;
                    }

                }
            }
        }
        Log.v(LOG_TAG, "You are not connected to Internet!");
        Toast.makeText(context, "Internet NOT availablle via Broadcast receiver", Toast.LENGTH_SHORT).show();
        isConnected = false;
        return false;
    }


    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getCtx().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service and matches on the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("", "isMyServiceRunning? " + true + "");
                return true;
            }
        }
        Log.i("", "isMyServiceRunning? " + false + "");
        return false;
    }
}
