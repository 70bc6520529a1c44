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
		while (!done) {
			// Each search restarts from the start of the buffer, so a replacement containing
			// toReplace (e.g. "a"→"aa") loops forever, and an empty toReplace never ends either.
			idx = result.toString().indexOf(toReplace);
			if (idx != -1)
				result.replace(idx, idx + toReplace.length(), withString);
			else
				done = true;
		}
		
		return result.toString();
	}

}
