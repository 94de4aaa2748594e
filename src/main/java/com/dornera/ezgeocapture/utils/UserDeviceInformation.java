/*
 * Holds device, app and consent details as plain fields with getters and setters, plus a list of
 * installed-app entries described by the nested PackageInfo. The setters store values without
 * checks, and unset fields keep Java defaults: null strings, false flags and 0 for the expiry int.
 * Two collections start non-null, an empty app list and a two-slot CPU core array.
 */
package com.dornera.ezgeocapture.utils;

import java.util.ArrayList;

public class UserDeviceInformation {

    private String m_deviceName;
    private String m_version;
    private String m_utcDate;
    private String m_baseOS;
    private String m_androidOsVersion;
    private String m_deviceModelName;
    private String m_deviceManufacturerName;
    private String m_encrypted;
    private String m_accepted;
    /**
     * The accept and decline flags are separate fields, so both or neither can be true.
     */
    private boolean m_isAcceptClicked;
    private boolean m_isDeclineClicked;
    /**
     * Stored as an int; its meaning is set by callers, and it reads 0 until set.
     */
    private int m_device_exp_date;
    private String m_web_api_link;
    /**
     * m_cpu1 and m_cpu2 are independent of m_cpuCores; setting one leaves the other unchanged.
     */
    private String m_boardName, m_bootLoader, m_brandName, m_cpu1, m_cpu2, m_productName;
    private String m_appName;
    /**
     * Starts empty, not null, so callers can add entries without setting a list first.
     */
    private ArrayList<PackageInfo> m_listOfInstalledApp = new ArrayList<>();

    private final static int CPU_CORES = 2;
    /**
     * Two slots, both null until filled or until the array is replaced by setCpuCores.
     */
    private String[] m_cpuCores = new String[CPU_CORES];

    public String getVersion() {
        return m_version;
    }

    public void setVersion(String v) {
        this.m_version = v;
    }

    public String getUTCDate() { return m_utcDate; }

    public void setUTCDate(String d) { this.m_utcDate = d; }

    public String getBaseOS() {
        return m_baseOS;
    }


    public void setBaseOS(String baseOS) {
        this.m_baseOS = baseOS;
    }


    public String getAndroidOsVersion() {
        return m_androidOsVersion;
    }

    public void setAndroidOsVersion(String osVersion) {
        this.m_androidOsVersion = osVersion;
    }

    public String getDeviceModel() {
        return m_deviceModelName;
    }

    public void setDeviceModel(String modelName) {
        this.m_deviceModelName = modelName;

    }

    public String getDeviceMake() {
        return m_deviceManufacturerName;
    }

    public void setDeviceMake(String make) {
        this.m_deviceManufacturerName = make;
    }

    public String getEncrypted() {
        return m_encrypted;
    }

    public void setEncrypted(String encrypted) {
        this.m_encrypted = encrypted;
    }

    public String getAccepted() {
        return m_accepted;
    }

    public void setAccepted(String accepted) {
        this.m_accepted = accepted;
    }

    public boolean getAcceptBtnClicked() {
        return m_isAcceptClicked;
    }

    public void setAcceptBtnClicked(boolean m_isAcceptClicked) {
        this.m_isAcceptClicked = m_isAcceptClicked;
    }

    public boolean getDeclineBtnClicked() {
        return m_isDeclineClicked;
    }

    public void setDeclineBtnClicked(boolean m_isDeclineClicked) {
        this.m_isDeclineClicked = m_isDeclineClicked;
    }

    public int getM_device_exp_date() {
        return m_device_exp_date;
    }

    public void setM_device_exp_date(int m_device_exp_date) {
        this.m_device_exp_date = m_device_exp_date;
    }

    public String getM_web_api_link() {
        return m_web_api_link;
    }

    public void setM_web_api_link(String m_web_api_link) {
        this.m_web_api_link = m_web_api_link;
    }

    public String getBoardName() {
        return m_boardName;
    }

    public void setBoardName(String boardName) {
        this.m_boardName = boardName;
    }

    public String getBootLoader() {
        return m_bootLoader;
    }

    public void setBootLoader(String bootLoader) {
        this.m_bootLoader = bootLoader;
    }

    public String getBrandName() {
        return m_brandName;
    }

    public void setBrandName(String brandName) {
        this.m_brandName = brandName;
    }

    public String getCpu1() {
        return m_cpu1;
    }

    public void setCpu1(String cpu1) {
        this.m_cpu1 = cpu1;
    }

    public String getCpu2() {
        return m_cpu2;
    }

    public void setCpu2(String cpu2) {
        this.m_cpu2 = cpu2;
    }

    public String getDeviceName() {
        return m_deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.m_deviceName = deviceName;
    }

    public String getProductName() {
        return m_productName;
    }

    public void setProductName(String productName) {
        this.m_productName = productName;
    }

    public String getAppName() {
        return m_appName;
    }

    /**
     * Stores the argument, named packageName here, as the app name.
     */
    public void setAppName(String packageName) {
        this.m_appName = packageName;
    }

    /**
     * Returns the stored list itself, so additions through it change this object's list.
     */
    public ArrayList<PackageInfo> getListOfInstalledApp() {
        return m_listOfInstalledApp;
    }

    /**
     * Replaces the list reference; passing null makes getListOfInstalledApp return null.
     */
    public void setListOfInstalledApp(ArrayList<PackageInfo> listOfInstalledApp) {
        this.m_listOfInstalledApp = listOfInstalledApp;
    }


    /**
     * Returns the stored array itself, so writing a slot changes this object's cores.
     */
    public String[] getCpuCores() {
        return m_cpuCores;
    }

    /**
     * Accepts an array of any length, so the two-slot size holds only for the default array.
     */
    public void setCpuCores(String[] cpuCores) {
        this.m_cpuCores = cpuCores;
    }

    /**
     * One installed-app entry with name, package and running status; every field is null until its
     * setter is called.
     */
    public static class PackageInfo {
        private String m_appName;
        private String m_appPackageName;
        private String m_runningStatus;

        public PackageInfo() {

        }

        public String getAppName() {
            return m_appName;
        }

        public void setAppName(String appName) {
            this.m_appName = appName;
        }

        public String getAppPackageName() {
            return m_appPackageName;
        }

        public void setAppPackageName(String appPackageName) {
            this.m_appPackageName = appPackageName;
        }

        public String getRunningStatus() {
            return m_runningStatus;
        }

        public void setRunningStatus(String runningStatus) {
            this.m_runningStatus = runningStatus;
        }

    }


}
