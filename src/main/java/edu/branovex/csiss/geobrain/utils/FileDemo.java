/*
 * Filename filter that accepts an entry only when its name starts with the prefix given to the
 * constructor.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.io.FilenameFilter;

public class FileDemo implements FilenameFilter {

	String str;

	public FileDemo(String startswith){
		this.str = startswith;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith(str);
	}
	
}
