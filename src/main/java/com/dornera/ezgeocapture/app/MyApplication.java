package com.dornera.ezgeocapture.app;

import android.app.Application;

import com.dornera.ezgeocapture.utils.AppExceptionHandler;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.Utils;

/**
 * Installs the crash reporter and keeps the screen-view trail.
 */
public class MyApplication extends Application {

    private static final String LOG_TAG = LogUtils.makeLogTag("MyApplication");

    private static MyApplication m_instance;

    @Override
    public void onCreate() {
        super.onCreate();
        m_instance = this;
        // Background jobs may run in a process that no screen started: they use the saved server too.
        Utils.applySavedBaseUrl(this);
        // Built before it is installed, so it keeps the platform's handler to hand crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this));
    }

    public static synchronized MyApplication getInstance() {
        return m_instance;
    }

    public void trackScreenView(String screenName) {
        LogUtils.LOGD(LOG_TAG, "Screen view: " + screenName);
    }
}
