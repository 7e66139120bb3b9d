package edu.branovex.laits.BBox;

import java.util.Vector;

/**
 * The US states, found by 2-digit FIPS code or by name.
 */
public class USStateList {
	public Vector<USState> statelist = new Vector<USState>();

	public USState getUSState(String state) {
		for (USState s : statelist) {
			if (s.code.equals(state) || s.name.equalsIgnoreCase(state)) {
				return s;
			}
		}
		return null;
	}
}
