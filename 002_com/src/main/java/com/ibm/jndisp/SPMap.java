package com.ibm.jndisp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Used to read in the configuration entries for the JNDI service provider.
 */
public class SPMap extends HashMap {

	/**
	 * Creates a map of key/value pairs based on variable names and values
	 * specified in fileName.
	 */
	protected SPMap(String fileName, String encoding) throws java.io.IOException {
		// Keys and values are the trimmed text on each side of the first '='.
		readFromStream(fileName, encoding);
	}

	protected SPMap() {
	}

	/**
	 * Reads "name = value" lines from the file, skipping lines without '='
	 * and names starting with "EXAMPLE.".
	 */
	private synchronized void readFromStream(String fileName, String encoding) throws IOException {
		FileInputStream fis = new FileInputStream(fileName);
		InputStreamReader reader = new InputStreamReader(fis, encoding);
		BufferedReader in = new BufferedReader(reader);
		try {
			for (String s = null; (s=in.readLine())!=null; ) {
				String var;
				String name;

				// Only the first '=' splits the line, so a value may itself contain '='.
				int index = s.indexOf('=');

				// only include lines with var = value assignments
				if(index == -1) {
					continue;
				}

				name = s.substring(0, index).trim();

				// EXAMPLES
				if (name.toUpperCase(java.util.Locale.ENGLISH).startsWith("EXAMPLE.")) {
					continue;
				}

				// CHECK FOR WHITESPACE AFTER EQUALS SIGN
				while (index < s.length()) {
					if(s.charAt(index) != ' ') {
						break;
					}
					index++;
				}

				if (index < s.length()) {
					// The value starts after the '=', e.g. "a = b=c" gives name "a" and value
					// "b=c"; "a=" gives an empty value.
					var = s.substring(index+1, s.length()).trim();
				}
				else {
					var = null;
				}

				// A repeated name replaces the earlier value, so the last line wins.
				put(name, var);
			}
		} finally {
			// Closing the reader also closes the stream beneath it.
			in.close();
		}
	}

	/**
	 * Converts to java.util.Hashtable (implements java.util.Map).
	 *
	 * @see java.util.Hashtable
	 * @see java.util.Map
	 */
	protected Hashtable convertToHashtable() { 
		// Hashtable rejects null keys and values, so an entry with a null value makes put throw
		// here.
		Hashtable table = new Hashtable();
		Iterator entries = keySet().iterator();
		
		while (entries.hasNext()) {
			String key   = (String) entries.next();
			String value = (String) get(key);

			table.put(key, value);
		}
		
		return table;
	}

	/**
	 * Returns the results of a search and replace.
	 */
	protected static String replace(String source, String oldText, String newText) {
		int    index;
		// The initial size is only a capacity hint; the buffer grows as needed.
		StringBuffer output = new StringBuffer(oldText.length()*2);
		int oldLen = oldText.length();
		int i=0;

		// An empty source returns an empty string at once.
		while(i < source.length()) {
			index = source.indexOf(oldText, i);
			if (index == -1) {
				output.append(source.substring(i));
				break;
			}
			else {
				output.append(source.substring(i, index));
				output.append(newText);
				// Matches do not overlap, e.g. replacing "aa" with "b" in "aaa" gives "ba".
				i=index+oldLen;
			}
		}

		return output.toString();
	}
}
