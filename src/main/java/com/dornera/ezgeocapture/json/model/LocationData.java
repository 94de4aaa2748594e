package com.dornera.ezgeocapture.json.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orders districts by name ignoring case; sorting needs every district name non-null.
 */
public class LocationData  implements Comparable<LocationData>{

	@SerializedName("DistrictName")
	private String m_districtName;
	@SerializedName("MandalName")
	private List<MandalName> m_mandalList	 = new ArrayList<MandalName>();

	public String getDistrictName() {
		return m_districtName;
	}

	public void setDistrictName(String DistrictName) {
		m_districtName = DistrictName;
	}

	public LocationData withDistrictName(String DistrictName) {
		m_districtName = DistrictName;
		return this;
	}

	public List<MandalName> getMandalName() {
		return m_mandalList;
	}

	public void setMandalName(List<MandalName> MandalName) {
		this.m_mandalList = MandalName;
	}

	public LocationData withMandalName(List<MandalName> MandalName) {
		this.m_mandalList = MandalName;
		return this;
	}

	/**
	 * Sorts the stored mandal list in place and drops its null entries, so callers of
	 * getMandalName then see the new order at the same positions as the names; a null list gives
	 * no names.
	 */
	public ArrayList<String> getMandleNameList(){
		ArrayList<String>l_mandleList = new ArrayList<String>();
		if (m_mandalList!=null) {
			m_mandalList.removeAll(Collections.singleton(null));
			Collections.sort(m_mandalList);
			for (MandalName mandle : m_mandalList) {
				if (mandle!=null) {
					l_mandleList.add(mandle.getMandalname());
				}
			}
		}
		return l_mandleList;
	}

	@Override
	public int compareTo(LocationData another) {
		return m_districtName.compareToIgnoreCase(another.m_districtName);
	}


}
