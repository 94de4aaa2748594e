/*
 * Top-level body Gson fills from the response object: a status block plus the district list whose
 * names SurveyInfo reads.
 */
package com.dornera.ezgeocapture.json.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {

	@SerializedName("success")
	private Success success;
	@SerializedName("location_data")
	private List<LocationData> m_locationData = new ArrayList<LocationData>();

	public Success getSuccess() {
		return success;
	}

	public void setSuccess(Success success) {
		this.success = success;
	}

	/**
	 * Returns the stored list itself, so sorting it elsewhere reorders this response.
	 */
	public List<LocationData> getLocationData() {
		return m_locationData;
	}

	public void setLocationData(List<LocationData> location_data) {
		this.m_locationData = location_data;
	}

}
