package com.dornera.ezgeocapture.android.gps;

/**
 * Priority levels used when requesting location updates.
 */
public enum GpsLocationPriority {

	/**
	 * Specify priority as high accuracy when call onLocationReceived() using
	 * location listener.
	 * 
	 * Using this priority will give more accurate location.
	 */
	PRIORITY_HIGH_ACCURACY,

	/**
	 * Specify priority as balanced power accuracy when call
	 * onLocationReceived() using location listener.
	 * 
	 * Using this priority will give less accurate location as compare to
	 * {@link GpsLocationPriority#PRIORITY_HIGH_ACCURACY}
	 * 
	 */
	PRIORITY_BALANCED_POWER_ACCURACY,

	/**
	 * Specify priority as low power when call onLocationReceived() using
	 * location listener. Setting location priority to low power will only
	 * return city level accuracy.
	 * 
	 * <p>
	 * Using this priority you may get different location recieved as compare to
	 * {@link #PRIORITY_HIGH_ACCURACY} and
	 * {@link #PRIORITY_BALANCED_POWER_ACCURACY}.
	 */
	PRIORITY_LOW_POWER,

	/**
	 * Specify priority as no power when call onLocationReceived() using
	 * location listener. When this priority is used the location updates
	 * triggered by other applications will be received without any additional
	 * power consumption.
	 * 
	 * Using this priority you may get different location accuarcy as compare to
	 * all other priorities.
	 */
	PRIORITY_NO_POWER;
}
