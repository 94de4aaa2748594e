/*
 * Holds one shared set of server endpoint paths and a base URL, and joins them into full
 * addresses. Set the base with setBase_url first: the getters and setAllURLs join base and path
 * when called, and an empty base leaves bare paths. setAllURLs copies the joined values into the
 * static fields of Config. Those copies do not follow later base changes until setAllURLs runs
 * again, and logAllURLs prints the Config copies.
 */
package com.dornera.ezgeocapture.utils;

import android.util.Log;

import com.dornera.ezgeocapture.Config;

public class URLConfig {

    private static final String TAG = URLConfig.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call, then reused.
     */
    private static URLConfig INSTANCE = null;
    private String base_url = "";
    /**
     * Paths are public and mutable; a change affects later getters and the next setAllURLs call.
     */
    public String SERVER_URL_SURVEY_DETAILS = "/Client/GetDistrict";
    public String SERVER_URL_GCM_PUSH_NOTIFICATION = "/PushNotification/RegisterDevice";
    public String SERVER_URL_NETAFIM = "/client/Upload";
    public String SURVEY_NUMBER = "/FinalSurvey/GetFarmerDetails";
    /**
     * Same path as SERVER_URL_NETAFIM. It has no getter here and reaches callers only through
     * Config after setAllURLs.
     */
    public String SERVER_URL_CURRENT = "/client/Upload";


    private URLConfig() {
        //nothing to do for now
    }

    public static URLConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new URLConfig();
        }
        return INSTANCE;
    }


    public String getBase_url() {
        return base_url;
    }

    public void setBase_url(String base_url) {
        this.base_url = base_url;
    }

    public String getSERVER_URL_SURVEY_DETAILS() {
        // For base "B" this returns "B/Client/GetDistrict".
        return getBase_url() + SERVER_URL_SURVEY_DETAILS;
    }

    public String getSERVER_URL_GCM_PUSH_NOTIFICATION() {
        return getBase_url() + SERVER_URL_GCM_PUSH_NOTIFICATION;
    }

    public String getSERVER_URL_NETAFIM() {
        return getBase_url() + SERVER_URL_NETAFIM;
    }

    public String getSURVEY_NUMBER() {
        return getBase_url() + SURVEY_NUMBER;
    }


    public void setAllURLs() {

        String base_url = getBase_url();
        // Uses the shared instance's paths, which are this object's when it was obtained through
        // getInstance.
        Config.SERVER_URL_SURVEY_DETAILS = base_url + getInstance().SERVER_URL_SURVEY_DETAILS;
        Config.SERVER_URL_GCM_PUSH_NOTIFICATION = base_url + getInstance().SERVER_URL_GCM_PUSH_NOTIFICATION;
        Config.SERVER_URL_NETAFIM = base_url + getInstance().SERVER_URL_NETAFIM;
        Config.SURVEY_NUMBER = base_url + getInstance().SURVEY_NUMBER;
        Config.SERVER_URL_CURRENT = base_url + getInstance().SERVER_URL_CURRENT;

    }

    /**
     * Shows the Config values, so call it after setAllURLs to see the current base.
     */
    public void logAllURLs() {
        Log.d(TAG, "logAllURLs: ");
        Log.d(TAG, "SERVER_URL_SURVEY_DETAILS : " + Config.SERVER_URL_SURVEY_DETAILS);
        Log.d(TAG, "SERVER_URL_GCM_PUSH_NOTIFICATION : " + Config.SERVER_URL_GCM_PUSH_NOTIFICATION);
        Log.d(TAG, "SERVER_URL_NETAFIM : " + Config.SERVER_URL_NETAFIM);
        Log.d(TAG, "SURVEY_NUMBER : " + Config.SURVEY_NUMBER);
        Log.d(TAG, "SERVER_URL_CURRENT : " + Config.SERVER_URL_CURRENT);
    }


}
