package it.galrivex.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * filters files based on a regex
 * 
 *
 */
public class RegexFilenameFilter implements FilenameFilter {

	private Pattern pattern;

	public RegexFilenameFilter(String filenameFilterRegex) {
		setFilenameFilterRegex(filenameFilterRegex);
	}

	/**
	 * An invalid regex throws PatternSyntaxException here, also from the constructor.
	 */
	public final void setFilenameFilterRegex(String filenameFilterRegex) {

		// create regular expression matcher for filtering output files
		pattern = Pattern.compile(filenameFilterRegex);
	}

	@Override
	public boolean accept(File dir, String name) {

		// matches() requires the whole name to fit the pattern, so "a.txt" fails "a" but passes
		// "a.*".
		return (pattern.matcher(name).matches());
	}

}
