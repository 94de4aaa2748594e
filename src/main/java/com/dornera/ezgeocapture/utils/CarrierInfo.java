/*
 * Gathers identity and network details for up to two SIM slots once, at construction, and exposes
 * them through getters and setters. The constructor resets the string fields to empty and the slot
 * count to zero, then, only if READ_PHONE_STATE is granted, fills slot-1 values from a stored
 * preference and plain TelephonyManager calls. It then calls slot-indexed TelephonyManager methods
 * found by name through reflection, and these replace a value only when they return non-empty
 * text. Slot-2 values, readiness flags, the multi-SIM flag and the slot count come only from
 * reflection, so a failed lookup leaves the empty, false or zero default in place.
 */
package com.dornera.ezgeocapture.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CarrierInfo {
    private boolean m_isSIM1Ready;
    private boolean m_isSIM2Ready;
    private boolean m_isMultisimEnabled;
    private int m_noOfSim;
    /**
     * Two elements: index 0 gets the stored preference value and index 1 is set only when slot-2
     * reflection returns a non-empty device ID, so either element can stay null.
     */
    private String[] m_imeiNums = new String[2];
    private String m_imeiSIM1;
    private String m_imeiSIM2;
    private String m_simOperatornNameSIM1;
    private String m_simOperatornNameSIM2;
    private String m_networkOperatorNameSIM1;
    private String m_networkOperatorNameSIM2;
    private String m_networkOperatorTypeSIM1;
    private String m_networkOperatorTypeSIM2;
    private String m_phoneNumSIM1;
    private String m_phoneNumSIM2;
    private TelephonyManager m_telephonyManager;
    private final Context m_context;
    private SharedPreferences m_sharedPreferances;

    /**
     * Each name is looked up as a TelephonyManager method taking one int slot and its result is
     * stored under name plus "_" plus slot, for example "getDeviceId_1". The lookups run in this
     * order inside one try, so if the third name has no int overload, getMethod throws and the
     * last four are never read for that slot.
     */
    private final String METHODS_ARRAY[] = {"getLine1Number", "getNetworkOperatorName", "getNetworkTypeName", "getSimOperatorName", "getDeviceId", "getNetworkType", "getSimState"};

    public CarrierInfo(Context ctx) {
        m_context = ctx;
        m_sharedPreferances = Utils.getSharedPreferences(ctx);
        m_telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // initDefaults must run first because buildCarrierDetails can return early without
        // permission, and the getters should then still return empty strings rather than null.
        initDefaults();
        buildCarrierDetails();
    }

    /**
     * To initialize the values
     */
    private void initDefaults() {
        m_imeiSIM1 = "";
        m_imeiSIM2 = "";
        m_simOperatornNameSIM1 = "";
        m_simOperatornNameSIM2 = "";
        m_networkOperatorNameSIM1 = "";
        m_networkOperatorNameSIM2 = "";
        m_networkOperatorTypeSIM1 = "";
        m_networkOperatorTypeSIM2 = "";
        m_phoneNumSIM1 = "";
        m_phoneNumSIM2 = "";
        // Starting at zero keeps isDualSim false until getPhoneCount has been read.
        setNoOfSim(0);
    }

    /**
     * Fetch the carrier details and update to corresponding nodes
     */
    private void buildCarrierDetails() {

        // Without the permission nothing is read: the strings stay empty, both flags stay false,
        // and both elements of the IMEI array stay null.
        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //Fetching the imei number got fetch from login and refer to sharedpreferecnce
        String imeiSIM1 = m_sharedPreferances.getString("imeinumber","");

        // The slot-1 ID starts from the "imeinumber" preference, empty if unset. It is replaced
        // below only when getDeviceId(0) through reflection returns non-empty text.
        setImeiSIM1(imeiSIM1);

        // Get Sim IMEI No
        m_imeiNums[0] = imeiSIM1;

        //Get the phone number
        setPhoneNumSIM1(m_telephonyManager.getLine1Number() != null ? m_telephonyManager.getLine1Number() : "Not found");

        //Get network operator
        setNetworkOperatorNameSIM1(m_telephonyManager.getNetworkOperatorName());

        //Get network type
        setNetworkOperatorTypeSIM1(Utils.getNetworkType(m_telephonyManager.getNetworkType()));

        //Get network sim operator name
        setSimOperatornNameSIM1(m_telephonyManager.getSimOperatorName());

        //Prepare values for SIM - 1
        Bundle bundle_sim1 = prepareValues(0);

        // Keys carry the "_0" suffix written by prepareValues. A key missing because reflection
        // failed returns null, which TextUtils.isEmpty treats like empty, so the value from the
        // plain calls above stands. m_imeiNums[0] is not updated here and keeps the preference
        // value.
        String imeiNumSIM1 = bundle_sim1.getString("getDeviceId_0");
        if (!TextUtils.isEmpty(imeiNumSIM1)) {
            setImeiSIM1(imeiNumSIM1);
        }

        String phnNumSim1 = bundle_sim1.getString("getLine1Number_0");
        if (!TextUtils.isEmpty(phnNumSim1)) {
            setPhoneNumSIM1(phnNumSim1);
        }

        String networkOperatorNameSim1 = bundle_sim1.getString("getNetworkOperatorName_0");
        if (!TextUtils.isEmpty(networkOperatorNameSim1)) {
            setNetworkOperatorNameSIM1(networkOperatorNameSim1);
        }

        String networkTypSIM1 = bundle_sim1.getString("getNetworkTypeName_0");
        if (!TextUtils.isEmpty(networkTypSIM1)) {
            setNetworkOperatorTypeSIM1(networkTypSIM1);
        }

        String operatorNameSIM1 = bundle_sim1.getString("getSimOperatorName_0");
        if (!TextUtils.isEmpty(operatorNameSIM1)) {
            setSimOperatornNameSIM1(operatorNameSIM1);
        }

        // True only when getSimState(0) returns SIM_STATE_READY; any failure gives false.
        setSIM1Ready(getSIMStateBySlot("getSimState", 0));

        //Prepare values for SIM - 2
        Bundle bundle_sim2 = prepareValues(1);

        // Slot 2 has no plain-call fallback, so each field stays empty unless reflection returns
        // text. The array entry is updated together with the slot-2 ID.
        String imeiNumSIM2 = bundle_sim2.getString("getDeviceId_1");
        if (!TextUtils.isEmpty(imeiNumSIM2)) {
            setImeiSIM2(imeiNumSIM2);
            m_imeiNums[1] = imeiNumSIM2;
        }

        String phnNumSim2 = bundle_sim2.getString("getLine1Number_1");
        if (!TextUtils.isEmpty(phnNumSim2)) {
            setPhoneNumSIM2(phnNumSim2);
        }

        String networkOperatorNameSim2 = bundle_sim2.getString("getNetworkOperatorName_1");
        if (!TextUtils.isEmpty(networkOperatorNameSim2)) {
            setNetworkOperatorNameSIM2(networkOperatorNameSim2);
        }

        String networkTypSIM2 = bundle_sim2.getString("getNetworkTypeName_1");
        if (!TextUtils.isEmpty(networkTypSIM2)) {
            setNetworkOperatorTypeSIM2(networkTypSIM2);
        }

        String operatorNameSIM2 = bundle_sim2.getString("getSimOperatorName_1");
        if (!TextUtils.isEmpty(operatorNameSIM2)) {
            setSimOperatornNameSIM2(operatorNameSIM2);
        }

        setSIM2Ready(getSIMStateBySlot("getSimState", 1));

        // Both calls use no-argument methods found by name. For example, getPhoneCount returning 2
        // sets the count to 2 and makes isDualSim true.
        setMultisimEnabled(isMultiSimEnabled("isMultiSimEnabled"));

        setNoOfSim(getNumOfSim("getPhoneCount"));
    }

    /**
     * Fetch the values for carrier and return as bundle
     */
    private Bundle prepareValues(int simSlotID) {
        // Returns whatever keys were stored before the first failure, possibly none. Every
        // exception is logged and none is thrown.
        Bundle bundle = new Bundle();
        try {
            // Class.forName on the runtime class name yields the concrete TelephonyManager
            // subclass. getMethod then finds its public methods, including inherited ones.
            Class<?> telephonyClass = Class.forName(m_telephonyManager.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;

            for (int p = 0; p < METHODS_ARRAY.length; p++) {
                Method getSimID = telephonyClass.getMethod(METHODS_ARRAY[p], parameter);

                Object[] obParameter = new Object[1];
                obParameter[0] = simSlotID;
                Object ob_phone = getSimID.invoke(m_telephonyManager, obParameter);
                // A null result is stored as an empty string and any other result as its toString.
                // For example, an int network type of 13 is stored as "13".
                bundle.putString(METHODS_ARRAY[p] + "_" + simSlotID, ob_phone == null ? "" : ob_phone.toString());
            }
        } catch (ClassNotFoundException cnfe) {
            Log.e(getClass().getName(), String.valueOf(cnfe.getMessage()));
        } catch (IllegalAccessException iae) {
            Log.e(getClass().getName(), String.valueOf(iae.getMessage()));
        } catch (IllegalArgumentException iare) {
            Log.e(getClass().getName(), String.valueOf(iare.getMessage()));
        } catch (InvocationTargetException ie) {
            Log.e(getClass().getName(), String.valueOf(ie.getMessage()));
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }
        return bundle;
    }

    /**
     * Get the simstate
     */
    private boolean getSIMStateBySlot(String predictedMethodName, int slotID) {
        boolean isReady = false;

        try {
            Class<?> telephonyClass = Class.forName(m_telephonyManager.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(m_telephonyManager, obParameter);

            if (ob_phone != null) {
                // The result's text must parse as an int. Non-numeric text throws
                // NumberFormatException, which is caught, and the method returns false.
                int simState = Integer.parseInt(ob_phone.toString());
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    isReady = true;
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }

        return isReady;
    }

    /**
     * check whether multisim enabled in device
     */
    private boolean isMultiSimEnabled(String predictedMethodName) {
        boolean isMultiSim = false;
        try {
            Class<?> telephonyClass = Class.forName(m_telephonyManager.getClass().getName());
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName);
            Object ob_phone = getSimStateGemini.invoke(m_telephonyManager);

            if (ob_phone != null) {
                // parseBoolean gives true only for the text "true", ignoring case. Any other
                // result gives false.
                isMultiSim = Boolean.parseBoolean(ob_phone.toString());
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }

        return isMultiSim;
    }

    /**
     * get number of sim count
     */
    private int getNumOfSim(String predictedMethodName) {
        int numOfSim = 0;
        try {
            Class<?> telephonyClass = Class.forName(m_telephonyManager.getClass().getName());
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName);
            Object ob_phone = getSimStateGemini.invoke(m_telephonyManager);

            if (ob_phone != null) {
                // A non-numeric result or a failed lookup leaves the count at 0.
                numOfSim = Integer.parseInt(ob_phone.toString());
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }

        return numOfSim;
    }

    public String getImeiSIM1() {
        return m_imeiSIM1;
    }

    public void setImeiSIM1(final String m_imeiSIM1) {
        this.m_imeiSIM1 = m_imeiSIM1;
    }

    public String getImeiSIM2() {
        return m_imeiSIM2;
    }

    public void setImeiSIM2(final String m_imeiSIM2) {
        this.m_imeiSIM2 = m_imeiSIM2;
    }

    public String getSimOperatornNameSIM1() {
        return m_simOperatornNameSIM1;
    }

    public void setSimOperatornNameSIM1(final String m_simOperatornNameSIM1) {
        this.m_simOperatornNameSIM1 = m_simOperatornNameSIM1;
    }

    public String getSimOperatornNameSIM2() {
        return m_simOperatornNameSIM2;
    }

    public void setSimOperatornNameSIM2(final String m_simOperatornNameSIM2) {
        this.m_simOperatornNameSIM2 = m_simOperatornNameSIM2;
    }

    public String getNetworkOperatorNameSIM1() {
        return m_networkOperatorNameSIM1;
    }

    public void setNetworkOperatorNameSIM1(final String m_networkOperatorNameSIM1) {
        this.m_networkOperatorNameSIM1 = m_networkOperatorNameSIM1;
    }

    public String getNetworkOperatorNameSIM2() {
        return m_networkOperatorNameSIM2;
    }

    public void setNetworkOperatorNameSIM2(final String m_networkOperatorNameSIM2) {
        this.m_networkOperatorNameSIM2 = m_networkOperatorNameSIM2;
    }

    public String getNetworkOperatorTypeSIM1() {
        return m_networkOperatorTypeSIM1;
    }

    public void setNetworkOperatorTypeSIM1(final String m_networkOperatorTypeSIM1) {
        this.m_networkOperatorTypeSIM1 = m_networkOperatorTypeSIM1;
    }

    public String getNetworkOperatorTypeSIM2() {
        return m_networkOperatorTypeSIM2;
    }

    public void setNetworkOperatorTypeSIM2(final String m_networkOperatorTypeSIM2) {
        this.m_networkOperatorTypeSIM2 = m_networkOperatorTypeSIM2;
    }

    public String getPhoneNumSIM1() {
        return m_phoneNumSIM1;
    }

    public void setPhoneNumSIM1(final String m_phoneNumSIM1) {
        this.m_phoneNumSIM1 = m_phoneNumSIM1;
    }

    public String getPhoneNumSIM2() {
        return m_phoneNumSIM2;
    }

    public void setPhoneNumSIM2(final String m_phoneNumSIM2) {
        this.m_phoneNumSIM2 = m_phoneNumSIM2;
    }

    public boolean isSIM1Ready() {
        return m_isSIM1Ready;
    }

    public void setSIM1Ready(boolean m_isSIM1Ready) {
        this.m_isSIM1Ready = m_isSIM1Ready;
    }

    public boolean isSIM2Ready() {
        return m_isSIM2Ready;
    }

    public void setSIM2Ready(boolean m_isSIM2Ready) {
        this.m_isSIM2Ready = m_isSIM2Ready;
    }

    public boolean isDualSim() {
        // Decided by the slot count, not by the multi-SIM flag: a count of 2 gives true, while 1
        // or 0 gives false.
        return (getNoOfSim() > 1);
    }

    public boolean isMultisimEnabled() {
        return m_isMultisimEnabled;
    }

    public void setMultisimEnabled(boolean m_isMultisimEnabled) {
        this.m_isMultisimEnabled = m_isMultisimEnabled;
    }

    public int getNoOfSim() {
        return m_noOfSim;
    }

    public void setNoOfSim(int m_noOfSim) {
        this.m_noOfSim = m_noOfSim;
    }

    /**
     * Returns the field array itself, so a caller's changes to its elements are seen here. Element
     * 1 is null unless slot-2 reflection produced an ID.
     */
    public String[] getImeiNums() {
        return m_imeiNums;
    }

    public void setImeiNums(String[] m_imeiNums) {
        this.m_imeiNums = m_imeiNums;
    }
}
