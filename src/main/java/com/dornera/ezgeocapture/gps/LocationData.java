/*
 * Holds one location fix (latitude, longitude, accuracy, provider name and satellite time) as a
 * serializable value. getLocationDataString goes through getLocationData, which renders the fix as
 * a small HTML fragment and uses converToDMS to print both coordinates in degrees, minutes and
 * seconds.
 */
package com.dornera.ezgeocapture.gps;

import java.io.Serializable;

public class LocationData implements Serializable {

	/**
	 * Fixed stream version that Java serialization checks when it reads an instance back.
	 */
	private static final long serialVersionUID = 1L;

	private double m_latitude = 0.0;
	
	private double m_longitude = 0.0;

	private float m_signalAccuracy;
	
	private long m_satelliteTime;
	
	private String m_gpsProivder;

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return m_latitude;
	}

	/**
	 * @param m_latitude
	 *            the latitude to set
	 */
	public void setLatitude(double m_latitude) {
		this.m_latitude = m_latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return m_longitude;
	}

	/**
	 * @param m_longitude
	 *            the longitude to set
	 */
	public void setLongitude(double m_longitude) {
		this.m_longitude = m_longitude;

	}
	
	/**
	 * @return the m_signalAccuracy
	 */
	public float getSignalAccuracy() {
		return m_signalAccuracy;
	}

	/**
	 * @param m_signalAcc
	 *            the m_signalAccuracy to set
	 */
	public void setSignalAccuracy(float m_signalAcc) {
		m_signalAccuracy = m_signalAcc;

	}	
	
	/**
	 * @return the GPS Proivder name
	 */
	public String getGpsProivder() {
		return m_gpsProivder;
	}

	/**
	 * @param m_gpsProivder
	 *            the Provider name
	 */
	public void setGpsProivder(String m_gpsProivder) {
		this.m_gpsProivder = m_gpsProivder;

	}

	public void setSatelliteTime(long datetime) {
		m_satelliteTime = datetime;
	}
	
	public long getSatelliteTime() {
		return m_satelliteTime;
	}
	
	public String getLocationDataString() {

		return (getLocationData().toString());
	}
	
	/**
	 * Builds four HTML rows in a fixed order: latitude, longitude, provider and accuracy in
	 * meters. The provider goes in through string concatenation, so an unset provider prints as
	 * "null".
	 */
	public StringBuilder getLocationData() {
		StringBuilder m_geoData = new StringBuilder();
		m_geoData.append("&diams; <font color='#424240'><big>Latitude:</big></font>"
				+ "<font color='#777777'>&nbsp;&nbsp;&nbsp;<big>"
				+ converToDMS(m_latitude) + "</big></font><br/><br/>");
		m_geoData.append("&diams; <font color='#424240'><big>Longitude:</big></font>"
				+ "<font color='#777777'>&nbsp;<big>" + converToDMS(m_longitude) + "</big></font><br/><br/>");
		m_geoData.append("&diams; <font color='#424240'><big>Provider:</big></font>"
				+ "<font color='#777777'>&nbsp;&nbsp;&nbsp;<big>" + m_gpsProivder + "</big></font><br/><br/>");
		m_geoData.append("&diams; <font color='#424240'><big>Accuracy:</big></font>"
				+ "<font color='#777777'>&nbsp;&nbsp;<big>" + m_signalAccuracy + " meters </big></font><br/>");
		return m_geoData;
	}

	/**
	 * Either coordinate equal to 0.0, the value both fields start with, counts as no fix, so a
	 * point exactly on the equator or the prime meridian also reads as unfixed.
	 */
	public boolean isGpsFixed() {
		if (m_latitude != 0.0 && m_longitude != 0.0)
			return true;
		else
			return false;
	}
	
	/**
	 * Truncates rather than rounds at each step. For example, 12.5 gives deg 12, minutes 30.0, min
	 * 30 and seconds 0, so the result is "12°30'0". For -12.5 the result is "-12°30'0".
	 */
	public String converToDMS(double value) {
		// Minutes and seconds are of the magnitude; the sign goes before the degrees.
		String sign = value < 0 ? "-" : "";
		value = Math.abs(value);
		int deg = (int) value;
		float minutes = (float) ((value - deg) * 60.00);
		int min = (int) minutes;
		float seconds = (float) ((minutes - min) * 60);
		int sec = (int) seconds;
		if (sec == 60) {
			min += 1;
		}
		// Carries a full 60 minutes into the degrees so the output never shows 60 minutes.
		if (min == 60) {
			deg += 1;
			min = 0;
		}
		String DMS = sign + deg + "°" + min + "'" + sec;
		return DMS;
	}
}
