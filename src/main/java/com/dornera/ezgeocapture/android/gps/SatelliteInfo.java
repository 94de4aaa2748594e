/*
 * Mutable holder for one GPS status snapshot: satellites in view, satellites used in the fix, and
 * a signal strength. Each value stays zero until its setter runs, and the object is passed to
 * GpsLocationListener.onGpsStatusChanged.
 */
package com.dornera.ezgeocapture.android.gps;

public class SatelliteInfo {

	private int m_numOfSatsInView = 0;
	
	private int m_numOfSatsUsedInFix = 0;
	
	private double m_signalStrength = 0;

	public int getNumOfSatsInView() {
		return m_numOfSatsInView;
	}

	public void setNumOfSatsInView(int m_numOfSatsInView) {
		this.m_numOfSatsInView = m_numOfSatsInView;
	}

	public int getNumOfSatsUsedInFix() {
		return m_numOfSatsUsedInFix;
	}

	public void setNumOfSatsUsedInFix(int m_numOfSatsUsedInFix) {
		this.m_numOfSatsUsedInFix = m_numOfSatsUsedInFix;
	}

	public double getSignalStrength() {
		return m_signalStrength;
	}

	public void setSignalStrength(double m_signalStrength) {
		this.m_signalStrength = m_signalStrength;
	}
}
