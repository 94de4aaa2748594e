/*
 * Holds one village name read by Gson. compareTo uses an exact, case-sensitive string order, and
 * MandalName sorts its village list by it.
 */
package com.dornera.ezgeocapture.json.model;

import com.google.gson.annotations.SerializedName;

public class VillageName  implements Comparable<VillageName>{

	@SerializedName("VillageName")
	private String m_villageName;

	public String getVillageName() {
		return m_villageName;
	}

	public void setVillageName(String villageName) {
		this.m_villageName = villageName;
	}

	public VillageName withVillageName(String villageName) {
		this.m_villageName = villageName;
		return this;
	}

	@Override
	public int compareTo(VillageName another) {
		return m_villageName.compareTo(another.m_villageName);
	}

}
