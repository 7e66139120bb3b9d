/*
 * Gets the bounding box of a vector file by running ogrinfo on it and parsing the first Extent
 * line of its output into west,south,east,north. Every failure is returned as a string starting
 * with 'Error: ' rather than thrown.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;

public class GetGMLExtent {


	public static String getGMLExtent(String filename) {

		String command = "/opt/local/bin/ogrinfo -al " + filename;

		ProcessInfo pi = null;

		File dir = new File("/var/tmp");

		try {
			pi = SysRun.runSysProcess(command, null, dir, false);
		} catch (Exception e) {
			return "Error: "+ e.getMessage();
		}

		if (pi.exitVal != 0)
			return "Error: "+ pi.stderr;
		

		String[] strarr = pi.stdout.split("\n");
		int bi = -1, ei = -1;
		
		try{
			for (String str : strarr) {
	
				// ogrinfo prints "Extent: (west, south) - (east, north)"
				if (str.indexOf("Extent: ") != -1) {
	
					bi = str.indexOf("(");
					if (bi == -1)
						return "Error: Could not get the extent of GML.";
	
					ei = str.indexOf(")", bi + 1);
					if (ei == -1)
						return "Error: Could not get the extent of GML.";
	
					// For example, Extent: (-10.5, 20.0) - (30.0, 40.25) yields
					// -10.5,20.0,30.0,40.25. A pair with fewer than two numbers throws, and the
					// catch below reports it.
					String[] parts1 = str.substring(bi + 1, ei).split(",");
	
					String west = parts1[0].trim();
					String south = parts1[1].trim();
	
					// Cutting at the first ')' makes the next '(' found belong to the second pair.
					str = str.substring(ei);
	
					bi = str.indexOf("(");
					if (bi == -1)
						return "Error: Could not get the extent of GML.";
	
					ei = str.indexOf(")", bi + 1);
					if (ei == -1)
						return "Error: Could not get the extent of GML.";
	
					String[] parts2 = str.substring(bi + 1, ei).split(",");
	
					String east = parts2[0].trim();
					String north = parts2[1].trim();
	
					String info = west + ",";
					info += south + ",";
					info += east + ",";
					info += north;
	
					return info;
	
				}
			}
		}
		catch (Exception e) {
			return "Error: "+ e.getMessage();
		}
		
		return "Error: Could not get the extent of GML.";

	}

}
