package com.dornera.ezgeocapture.android.gps.parser;

/**
 * The NmeaSentenceType enum contains NMEA message types used for parsing the
 * information retrieved by GPS receiver. Each type is of string form 
 * 
 * The messages are: 
 * 	<ul> 
 * 		<li>GGA - Global Positioning System Fix Data.</li> 
 * 		<li>GSV - GPS satellites in view.</li> </ul>
 */
public enum NmeaSentenceType {
	TYPE_GPGGA("$GPGGA"), TYPE_GPGSV("$GPGSV");

	private String type;

	// Private constructor which stores the type of the sentences when an enum
	// value is created.
	private NmeaSentenceType(String type) {
		this.type = type;
	}

	/**
	 * Returns the NMEA Sentence type.
	 * 
	 * @return Type string for NMEA.
	 */
	public String getNmeaSentenceType() {
		return type;
	}
}
