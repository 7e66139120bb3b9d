package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files of one folder whose name equals the given one.
 */
public class FileSearch {

	private List<String> result = new ArrayList<String>();

	public void searchDirectory(File directory, String fileNameToSearch) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().equals(fileNameToSearch)) {
				result.add(file.getAbsolutePath());
			}
		}
	}

	public List<String> getResult() {
		return result;
	}
}
