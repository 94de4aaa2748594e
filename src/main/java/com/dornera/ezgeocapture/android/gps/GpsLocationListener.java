package com.dornera.ezgeocapture.android.gps;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * The GpsLocationListener interface defines callback methods that are invoked
 * by GPS location sensor.
 * 
 */
public interface GpsLocationListener {

	/**
	 * Called when the location has changed.
	 * 
	 * @param location
	 *            The new location, as a Location object.
	 */
	public void onGpsLocationChanged(Location location);

	/**
	 * Raw NMEA sentences are delivered here.
	 * 
	 * @param timestamp
	 *            NMEA timestamp.
	 * 
	 * @param nmeaSentence
	 *            The raw NMEA sentence.
	 */
	public void onNmeaReceived(long timestamp, String nmeaSentence);

	/**
	 * Called when the status of the GPS provider changes.
	 * 
	 * @param status
	 *            GPS provider status.
	 * 
	 * @param satelliteInfo
	 *            Information about GPS satellite.
	 */
	public void onGpsStatusChanged(int status, SatelliteInfo satelliteInfo);

	/**
	 * This is called when the handler is connected to location service. When
	 * this method is called, you should be able to start requesting location.
	 */
	public void onLocationServiceConnected(Bundle connectionHint);

	/**
	 * This is called when the handler is disconnected from location service.
	 * That's when you're no longer allowed to request data from location
	 * service.
	 * 
	 * This is a good place to call removeLocationUpdates(android.location.
	 * LocationListener).
	 */
	public void onLocationServiceDisconnected();

	/**
	 * This is called when the handler is unable to connect to location service
	 * due to an error.
	 */
	public void onLocationServiceConnectionFailed(ConnectionResult result);
}
