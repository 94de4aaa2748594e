package com.dornera.ezgeocapture.json.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SurveyInfo {

	@SerializedName("response")
	private Response m_response;

	public Response getResponse() {
		return m_response;
	}

	public void setResponse(Response response) {
		this.m_response = response;
	}

	public SurveyInfo withResponse(Response response) {
		this.m_response = response;
		return this;
	}

	/**
	 * Returns an empty list when the response or its location data is absent. Sorts the response's
	 * own list in place, ignoring case, and drops its null districts, so the list's positions match
	 * the names'.
	 */
	public ArrayList<String> getDistrictsNameList(){
		ArrayList<String>l_districtList = new ArrayList<String>();
		if (m_response!=null) {
			List<LocationData>locationData = m_response.getLocationData();
			if (locationData!=null) {
				locationData.removeAll(Collections.singleton(null));
				Collections.sort(locationData);
				for (LocationData district : locationData) {
					if (district!=null) {
						l_districtList.add(district.getDistrictName());
					}
				}
			}
		}
		return l_districtList;
	}
}
