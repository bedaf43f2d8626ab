/*
 * Reads delimiter-terminated tokens from a string, keeping a cursor that reset rewinds to zero
 * whenever a new string is set.
 */
package it.galrivex.commons.util;

public class SimpleTokenizer {
	
	private char delimiter = ' ';
	private String string;
	private int index;
	
	public SimpleTokenizer(String string, char delimiter) {
		setDelimiter(delimiter);
		reset(string);
	}
	
	public SimpleTokenizer(char delimiter) {
		setDelimiter(delimiter);
	}

	
	public SimpleTokenizer() {
	}

	public final void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}
	
	public void setString(String string) {
		reset(string);
	}

	public final void reset(String string) {
		this.string = string;
		index = 0;
	}
	
	/**
	 * Cuts startOffset chars from the token's front and endOffset from its end, then moves past
	 * the delimiter; text after the last delimiter yields null, so "a,bc" with ',' gives "a" then
	 * null.
	 */
	public String nextTokenSubstring(int startOffset, int endOffset) {
		
		int nextIndex = string.indexOf(delimiter, index);
		if (nextIndex >= index) {
			String nextToken = string.substring(index+startOffset,  nextIndex - endOffset);
			index = nextIndex+1;
			return nextToken;
		}
		else {
			return null;
		}
	}
	
	public String nextToken() {
		return nextTokenSubstring(0, 0);
	}

	public String getString() {
		return string;
	}

	public int getIndex() {
		return index;
	}

}
