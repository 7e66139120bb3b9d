package edu.branovex.laits.BBox;

import java.util.Vector;

/**
 * A US state: its 2-digit FIPS code, its name and its counties.
 */
public class USState {
	public String code;
	public String name;
	public Vector<USCounty> countylist = new Vector<USCounty>();

	public USState(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public USCounty getUSCounty(int i) {
		return countylist.get(i);
	}
}
