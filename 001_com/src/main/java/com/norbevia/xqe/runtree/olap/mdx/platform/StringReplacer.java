package com.norbevia.xqe.runtree.olap.mdx.platform;

/**
 * Class takes a string and replaces all occurrences of one string with another.
 * 
 */
public class StringReplacer  {
	
	public static String substitute (String source,
									 String toReplace,
									 String withString) {
		
		boolean done = false;
		
		StringBuilder result = new StringBuilder(source);
		
		int idx;
		// Each search starts after the last replacement, so text inserted by withString is not
		// replaced again; an empty toReplace returns the source unchanged.
		int from = 0;
		while (!done) {
			idx = result.toString().indexOf(toReplace, from);
			if (idx != -1 && toReplace.length() > 0) {
				result.replace(idx, idx + toReplace.length(), withString);
				from = idx + withString.length();
			} else {
				done = true;
			}
		}
		
		return result.toString();
	}

}
