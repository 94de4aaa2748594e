/*
 * Sends a device registration id and device details to a configured server as a URL-encoded form
 * POST on a background thread, then logs the server's reply. The constructor reads carrier
 * information through the given Context, and execute must be called with the registration id as
 * its first argument. doInBackground builds the form (IMEI, registration id, manufacturer, model,
 * OS release and the fixed type "ANDR"), posts it and turns the reply body into a string with
 * readOutputFromStream. Any caught failure leaves the result null, and onPostExecute logs only
 * non-null replies.
 */
package com.dornera.ezgeocapture.backgroundtask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.utils.CarrierInfo;
import com.dornera.ezgeocapture.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GcmRegistrationTask extends AsyncTask<String, Void, String> {

    private static final String 	LOG_TAG = LogUtils.makeLogTag("GcmRegistrationTask");	
    private static final boolean 	LOG = true;
    
    /**
     * Built once in the constructor and read later on the background thread to get the IMEI.
     */
    private CarrierInfo        m_carrierInfo;
    
    public GcmRegistrationTask(Context context) {   	
    	m_carrierInfo = new CarrierInfo(context);
    }
	
	@Override
	protected String doInBackground(String... params) { 
		
		// Stays null unless the request and the body read both complete, so null tells
		// onPostExecute there is nothing to log.
		String srvResponse = null;

        // Precondition: execute needs at least one argument, because params[0] is read before the
        // try block and an empty array throws here instead of being logged.
        String regId = params[0];
		
		HttpEntity entity;
		HttpResponse response;
		// Starts as null outside the try so the finally block can tell whether a client was ever
		// created.
		HttpClient httpclient = null;
		HttpPost httppost;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
	    try {
	    	httpclient	= new DefaultHttpClient();
   	    	httppost 	= new HttpPost(Config.SERVER_URL_GCM_PUSH_NOTIFICATION);
	    	
    		/* Device details as a form POST */
    		 	
    		 	nameValuePairs.add(new BasicNameValuePair("IMEI", m_carrierInfo.getImeiSIM1()));
    	        nameValuePairs.add(new BasicNameValuePair("registrationId", regId));
    	        nameValuePairs.add(new BasicNameValuePair("make", Build.MANUFACTURER));
    	        nameValuePairs.add(new BasicNameValuePair("model", Build.MODEL));
    	        nameValuePairs.add(new BasicNameValuePair("baseOs", Build.VERSION.RELEASE));
    	        nameValuePairs.add(new BasicNameValuePair("type", "ANDR"));
    	        // Form encoding can throw UnsupportedEncodingException, which is handled by its
    	        // own catch below.
    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	       
    	        response = httpclient.execute(httppost);
				entity  = response.getEntity();
				InputStream is = entity.getContent();
				
				srvResponse = readOutputFromStream(is); 
				
	    } catch (IllegalArgumentException e){
	    	LogUtils.LOGE(LOG_TAG, "Url is incorrect - " + e.getLocalizedMessage());
	    } catch (UnsupportedEncodingException e) {
	    	LogUtils.LOGE(LOG_TAG, "Exception while encoding header params - " + e.getLocalizedMessage()); 
		} catch (ClientProtocolException e) {
			LogUtils.LOGE(LOG_TAG, "Http protocol error - " + e.getLocalizedMessage());			
		} catch (IOException e) {
			LogUtils.LOGE(LOG_TAG, "Connection aborted - " + e.getLocalizedMessage());
		} catch (Exception e) {
	    	Log.e(LOG_TAG, "Exception while GCM registration: " + e.getLocalizedMessage());
		} finally {
			// Runs on success and on every caught failure, after the body has been read, to
			// release the client's connections.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}     		    
		return srvResponse;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if ( result != null ){
			LogUtils.LOGD(LOG_TAG, "GCM Registration response: " + result);
		}		
	}
	
	/**
	 * Joins the body's lines with their line breaks removed, so a body "ok\nsaved" becomes
	 * "okSaved"-style "oksaved"; a null stream gives "" and a read error returns whatever was read
	 * before it.
	 */
	private String readOutputFromStream(InputStream is){
		  StringBuilder response = new StringBuilder();
	      BufferedReader br = null;
	      try {
	    	  if ( is == null )
	    		  return response.toString();
	    	  
	          br = new BufferedReader(new InputStreamReader(is));
	          String line = null;

	          while ((line = br.readLine()) != null) {
	              response.append(line);
	          }
	      } 
	      catch (Exception e) {
	    	  Log.e(LOG_TAG, "Unable to read the response: " + e.getLocalizedMessage());
	      } 
	      finally {
	        // Closing the reader also closes the wrapped response stream.
	        if (br != null) {
	           try {
	
	               br.close();
	           } catch (IOException e) {      
	        	   Log.e(LOG_TAG, "Exception while closing buffer reader: " + e.getLocalizedMessage());
	           }
	        }
	      }   
	      return response.toString();
	}
}
