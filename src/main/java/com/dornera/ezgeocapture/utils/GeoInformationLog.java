/*
 * Appends text entries to per-device files in a "Log" folder under the home directory path
 * supplied by Utils. The three write methods share one sequence: build a file name from the unique
 * device ID, with a fixed fallback when it is null, create the folder if missing, open a
 * FileWriter in append mode, write the entry, and close the writer in finally. Write and close
 * failures are logged and swallowed, so callers never learn whether an entry was saved. The
 * latitude, longitude, comment and image-name fields are plain holders that the write methods do
 * not read.
 */
package com.dornera.ezgeocapture.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class GeoInformationLog {
    private static final String TAG         = "GeoInformationLog";
    private String              m_latitude;
    private String              m_longitude;
    private String              m_userComments;
    private String              m_imageName;

    private Context m_context;

    /**
     * The context is needed only for the device-ID and package-info lookups made when building
     * file names.
     */
    public GeoInformationLog(Context context){
        m_context = context;
    }

    public String getLatitude() {
        return m_latitude;
    }

    public void setLatitude(String m_latitude) {
        this.m_latitude = m_latitude;
    }

    public String getLongitude() {
        return m_longitude;
    }

    public void setLongitude(String m_longitude) {
        this.m_longitude = m_longitude;
    }

    public String getUsercomments() {
        return m_userComments;
    }

    public void setUsercomments(String m_usercomments) {
        this.m_userComments = m_usercomments;
    }

    public String getImageName() {
        return m_imageName;
    }

    public void setImageName(String m_imageName) {
        this.m_imageName = m_imageName;
    }

    public void addLog(String valueToAdd)
    {
        final String    fileName;
        FileWriter fileWriter = null;

        // The device ID is fetched twice, once for the null test and once for the name. An ID of
        // "abc" gives "abc_GeoInfoLog.txt".
        if(Utils.getUniqueDeviceId(m_context) == null)
            fileName = "GeoInfoLog_100.txt";
        else
            fileName = Utils.getUniqueDeviceId(m_context) + "_GeoInfoLog.txt";

        try {

            File destFolder = null;
            File destFile;
            destFolder = new File(Utils.getHomeDirectoryPath() + File.separator + "Log");

            if(!destFolder.exists()){
                // If the folder cannot be created, opening the writer below throws IOException,
                // which is logged.
                destFolder.mkdirs();
            }

            destFile = new File(Utils.getHomeDirectoryPath()+ "/Log", fileName);

            Log.i(TAG," From : addLog ," + " Writing started for GeoLog file...");
            // Append mode makes entries accumulate across calls. Each entry goes on a new line
            // between two divider lines.
            fileWriter = new FileWriter(destFile, true);
            fileWriter.append("\n");
            fileWriter.append("================================");
            fileWriter.append("\n");
            fileWriter.append(valueToAdd);
            fileWriter.append("\n");
            fileWriter.append("================================");
        }
        catch (IOException e) {
            Log.e(TAG,"From : addLog, "  + "Unable to write a geographic log file :" + e.getLocalizedMessage());
        }
        catch (Exception e) {
            Log.e(TAG,"From : addLog, "  + "Unable to write a geographic log file :" + e.getLocalizedMessage());
        }
        finally {
            try {
                // Closing flushes the appended text. The null check covers the case where opening
                // the writer failed.
                if (fileWriter != null)
                    fileWriter.close();
            }
            catch (IOException e) {
                Log.e(TAG,"From : addLog, "  + "Unable to close a geographic log file :" + e.getLocalizedMessage());
            }
        }
    }

    public void prepareErrorLog(String error)
    {
        final String    fileName;
        FileWriter fileWriter = null;

        // Same naming rule as addLog, but with an "_Error.txt" suffix, so errors go to a separate
        // file.
        if(Utils.getUniqueDeviceId(m_context) == null)
            fileName = "Error_100.txt";
        else
            fileName = Utils.getUniqueDeviceId(m_context) + "_Error.txt";

        try {

            File destFolder = null;
            File destFile;
            destFolder = new File(Utils.getHomeDirectoryPath() + File.separator + "Log");

            if(!destFolder.exists()){
                destFolder.mkdirs();
            }

            destFile = new File(Utils.getHomeDirectoryPath()+ "/Log", fileName);

            Log.i(TAG,  " From : errorLog ," + " Writing started for ErrorLog file...");
            fileWriter = new FileWriter(destFile,true);
            fileWriter.append("\n");
            fileWriter.append("================================");
            fileWriter.append("\n");
            fileWriter.append(error);
            fileWriter.append("\n");
            fileWriter.append("================================");
        }
        catch (IOException e) {
            Log.e(TAG,  "From : errorLog, "  + "Unable to write a error log file :" + e.getLocalizedMessage());
        }
        catch (Exception e) {
            Log.e(TAG,"From : errorLog, "  + "Unable to write a error log file :" + e.getLocalizedMessage());
        }
        finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            }
            catch (IOException e) {
                Log.e(TAG,"From : errorLog, "  + "Unable to close a error log file :" + e.getLocalizedMessage());
            }
        }
    }

    public void prepareLog(String info)
    {
        final String    fileName;
        FileWriter fileWriter = null;

        String imeiNumber = Utils.getUniqueDeviceId(m_context);
        PackageInfo packageInfo = Utils.getPackageInfo(m_context);

        // The app version name is part of the name, so each version writes its own file. Version
        // "1.2" with ID "abc" gives "appflow_log_1.2_abc.log".
        fileName = "appflow_log_" + packageInfo.versionName + "_" + ((imeiNumber  != null) ? imeiNumber : "UnknowImei" ) + ".log";

        try {

            File destFolder = null;
            File destFile;
            destFolder = new File(Utils.getHomeDirectoryPath() + File.separator + "Log");

            if(!destFolder.exists()){
                destFolder.mkdirs();
            }

            destFile = new File(Utils.getHomeDirectoryPath()+ "/Log", fileName);

            fileWriter = new FileWriter(destFile,true);
            fileWriter.append("\n");
            // Unlike the other two methods, entries here have no divider lines and are only
            // separated by newlines.
            fileWriter.append(info);
            fileWriter.append("\n");

        }
        catch (IOException e) {
            Log.e(TAG,  "From : prepareLog, "  + "Unable to write a userflow log file :" + e.getLocalizedMessage());
        }
        catch (Exception e) {
            Log.e(TAG,"From : prepareLog, "  + "Unable to write a userflow log file :" + e.getLocalizedMessage());
        }
        finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            }
            catch (IOException e) {
                Log.e(TAG,"From : prepareLog, "  + "Unable to close a userflow log file :" + e.getLocalizedMessage());
            }
        }
    }

}
