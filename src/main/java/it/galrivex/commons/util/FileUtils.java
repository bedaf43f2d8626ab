/*
 * Lists the entries of a directory whose names the regex filter accepts; listFiles yields null for
 * a non-directory.
 */
package it.galrivex.commons.util;

import java.io.File;

public class FileUtils {

	private FileUtils() {

	}

	public static File[] findFiles(String directory, String regularExpression) {
		File dir = new File(directory);
		RegexFilenameFilter filter = new RegexFilenameFilter(regularExpression);
		return dir.listFiles(filter);
	}
}
