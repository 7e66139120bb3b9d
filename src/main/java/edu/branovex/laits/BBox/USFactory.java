package edu.branovex.laits.BBox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Reads the US states and counties from a file of lines "code&lt;TAB&gt;name": a 2-digit code is a
 * state, a 5-digit code a county of the state its first two digits name.
 */
public class USFactory {

	public static USStateList getUSStates(String file) {
		USStateList ussl = new USStateList();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] cols = line.split("\t");
				if (cols.length != 2) {
					continue;
				}
				if (cols[0].length() == 2) {
					ussl.statelist.add(new USState(cols[0], cols[1]));
				} else {
					USState s = ussl.getUSState(cols[0].substring(0, 2));
					if (s == null) {
						return null;
					}
					s.countylist.add(new USCounty(cols[0], cols[1]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ussl;
	}
}
