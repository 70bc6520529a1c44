package com.norbevia.cubics.providers.cubingservices.util;

public class StringReplacer {

	
	/**
	 * substitute all instances of newString for oldString within the source string and return the result
	 * @param source the source string
	 * @param oldString the string to be replaced
	 * @param newString the string to use instead
	 * @return a new string, with substitutions
	 */
	public static String substitute (String source, String oldString, String newString) {
		boolean done = false;
		StringBuffer result = new StringBuffer (source);
		// Search after the last replacement so that text inserted by newString is not replaced again.
		int from = 0;
		while (!done)
		{
			int idx = result.toString().indexOf(oldString, from);
			// An empty oldString returns the source unchanged; without this check the loop would
			// never finish.
			if (idx != -1 && oldString.length() > 0) 
			{
				result.replace(idx, idx+oldString.length(), newString);
				from = idx + newString.length();
			} else {
				done = true;
			}
		}
		return result.toString();
	}
	
	/**
	 * substitute the first instance of oldString within the source string with newString and return the result
	 * @param source the source string
	 * @param oldString the string to be replaced
	 * @param newString the string to use instead
	 * @return a new string, with the substitution
	 */
	public static String substituteOnce(String source, String oldString, String newString) {
		boolean done = false;
		StringBuffer result = new StringBuffer (source);
		// This loop body runs once. An empty oldString inserts newString at the front.
		while (!done)
		{
			int idx = result.toString().indexOf(oldString);
			if (idx != -1) 
			{
				result.replace(idx, idx+oldString.length(), newString);
			} 
			done = true;
		}
		return result.toString();
	}
    /*
     * In most cases, a single quote is an invalid input for a string pattern match
     * in SQL. Here we replace every occurrence of a single quote in a name by
     * two single quotes. This new string can be used in the SQL string as the
     * name.
     */

    public static String escapeSQLString(String s)
    {
        StringBuffer str = new StringBuffer();
        // A null input gives an empty string, not null.
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\'':
                    str.append("''");
                    break;
                default:
                    str.append(ch);
            }
        }
        return str.toString();
    }
	
}
