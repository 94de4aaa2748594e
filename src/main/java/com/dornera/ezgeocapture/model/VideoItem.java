package com.dornera.ezgeocapture.model;

import com.dornera.ezgeocapture.gps.LocationData;

/**
 * The Class VideoItem.
 */
public class VideoItem
{

	// ================================================================================================================
	// PROPERTIES
	// ================================================================================================================
	/** Video File Name. */
	private String			m_name				= "";

	/** Video Lat. */
	public String				Latt1			= "lat";

	/** Video Long. */
	public String				Longi1			= "lon";


	/** Video File Full Path. */
	private String			m_path				= "";

	/** location field. */
	private LocationData	m_location;

	/** The capture time stamp. */
	private long			m_capTimeStamp		= 0;

	// ================================================================================================================
	// GETTER / SETTER
	// ================================================================================================================

	/**
	 * Gets the video name.
	 * 
	 * @return the video name
	 */
	public String getVideoName()
	{
		// Empty, not null, until setVideoName is called; the setter can still store null.
		return m_name;
	}

	/**
	 * Sets the video name.
	 * 
	 * @param p_name
	 *            the new video name
	 */
	public void setVideoName(String p_name)
	{
		m_name = p_name;
	}

	/**
	 * Gets the video path.
	 * 
	 * @return the video path
	 */
	public String getVideoPath()
	{
		return m_path;
	}

	/**
	 * Sets the video path.
	 * 
	 * @param p_path
	 *            the new video path
	 */
	public void setVideoPath(String p_path)
	{
		m_path = p_path;
	}

	/**
	 * Gets the location data.
	 * 
	 * @return the location data
	 */
	public LocationData getLocationData()
	{
		// Null until setLocationData is called, so callers must check before reading from it.
		return m_location;
	}

	/**
	 * Sets the location data.
	 * 
	 * @param p_id
	 *            the new location data
	 */
	public void setLocationData(LocationData p_id)
	{
		// Stores the reference as given, so later changes to that LocationData show through here.
		m_location = p_id;
	}

	/**
	 * Gets the capture time.
	 * 
	 * @return the capture time
	 */
	public long getCaptureTime()
	{
		// Zero until setCaptureTime is called, so 0 can mean it was never set.
		return m_capTimeStamp;
	}

	/**
	 * Sets the capture time.
	 * 
	 * @param p_capTime
	 *            the new capture time
	 */
	public void setCaptureTime(long p_capTime)
	{
		m_capTimeStamp = p_capTime;
	}

}
