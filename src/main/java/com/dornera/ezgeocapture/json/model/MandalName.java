/*
 * Holds one mandal read by Gson: its name and its list of villages. getVillageNameList sorts that
 * list in place and returns the village names in order. compareTo orders mandals by name, ignoring
 * case, which is the order LocationData uses when it sorts its mandal list.
 */
package com.dornera.ezgeocapture.json.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MandalName implements Comparable<MandalName>{

	@SerializedName("Mandalname")
	private String m_mandalname;
	/**
	 * Starts as an empty list, but setVillageName or withVillageName may store null, which
	 * getVillageNameList checks before using it.
	 */
	@SerializedName("VillageName")
	private List<VillageName> m_villageName = new ArrayList<VillageName>();

	public String getMandalname() {
		return m_mandalname;
	}

	public void setMandalname(String Mandalname) {
		this.m_mandalname = Mandalname;
	}

	public MandalName withMandalname(String Mandalname) {
		this.m_mandalname = Mandalname;
		return this;
	}

	public List<VillageName> getVillageName() {
		return m_villageName;
	}

	/**
	 * Keeps the caller's list itself, so a later in-place sort reorders that same list.
	 */
	public void setVillageName(List<VillageName> VillageName) {
		this.m_villageName = VillageName;
	}

	public MandalName withVillageName(List<VillageName> VillageName) {
		this.m_villageName = VillageName;
		return this;
	}



	/**
	 * Sorts the stored village list in place and drops its null entries before copying names, so
	 * getVillageName afterwards returns the sorted order; a null list gives no names.
	 */
	public ArrayList<String> getVillageNameList(){
		ArrayList<String>l_villageList = new ArrayList<String>();
		if (m_villageName!=null) {
			m_villageName.removeAll(Collections.singleton(null));
			// Relies on VillageName.compareTo, which is case-sensitive, so "Bay" sorts before
			// "apple".
			Collections.sort(m_villageName);
			for (VillageName village : m_villageName) {
				if (village!=null) {
					l_villageList.add(village.getVillageName());
				}
			}
		}
		return l_villageList;
	}

	@Override
	public int compareTo(MandalName another) {
		// "alur" and "Alur" compare as equal, and Collections.sort is stable, so such mandals keep
		// their input order.
		return m_mandalname.compareToIgnoreCase(another.m_mandalname);

	}


}
