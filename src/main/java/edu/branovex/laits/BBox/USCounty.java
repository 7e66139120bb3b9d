package edu.branovex.laits.BBox;

/**
 * A US county: its 5-digit FIPS code and its name.
 */
public class USCounty {
	public String code;
	public String name;

	public USCounty(String code, String name) {
		this.code = code;
		this.name = name;
	}
}
