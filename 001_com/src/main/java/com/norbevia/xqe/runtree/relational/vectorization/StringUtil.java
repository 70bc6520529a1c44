package com.norbevia.xqe.runtree.relational.vectorization;

import com.ibm.icu.text.Collator;

/**
 * String comparison language semantics require handling of 
 * comparison of strings that contain substrings of the pad character.
 */
public class StringUtil {
	
	public static final String SPACE = " ";

	/**
	 * Pads the shorter string with spaces so trailing blanks do not affect order; for example "ab"
	 * against "ab  " compares equal.
	 */
	public static int compare (Collator coll, String s1, String s2) {
		
		String value1 = s1;
		String value2 = s2;
		
		int nCompareResult = 1;
		int length1 = value1.length();
		int length2 = value2.length();
		
		if (length1 < length2)
		{				
			value1 = StringUtil.rPad(value1, length2, null);
		}
		else if (length1 > length2)		
		{		
			value2 = StringUtil.rPad(value2, length1, null);
		}
			
		// The raw compareTo or collator result is returned without narrowing to -1, 0 or 1.
		if ( coll == null )
			nCompareResult = value1.compareTo(value2);
		else
			nCompareResult = coll.compare(value1, value2);
		
		return nCompareResult;
    }
	
	/**
	 * Returns expr1, right-padded to length n characters with expr2,
	 * replicated as many times as necessary. If expr2 is not specified,
	 * expr1 is padded with spaces to the right. Example: rPad("tech", 7, null)
	 * returns "tech   ". If expr1 is longer than n, the portion of expr1
	 * that fits in n is returned: rPad("mnopqr", 5, null) returns "mnopq".
	 * @param expr1 The first string expression.
	 * @param n The length that the padding is applied to.
	 * @param expr2 The padding string or null to indicate the default.   
	 * @return String expr with padding 
	 * @throws IllegalArgumentException if n is negative
	 */
	public static String rPad(
			String expr1, 
			int n, 
			String expr2)
			throws IllegalArgumentException {
		
		if (n < 0)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			throw iae;
		}
		// Also covers equal length, which returns an equal copy without padding.
		if (expr1.length() >= n)
		{
			return expr1.substring(0, n);
		}
		String padding  = expr2;
		if (padding == null || padding.length() < 1)
		{
			padding = new String(SPACE);
		}
		
		// Replicate the padding string as often as needed
		StringBuilder b = new StringBuilder(n);
		b.append(expr1);
		int padChars = n - expr1.length();
		int i=0;
		// Cycles through the padding characters and stops mid-pattern once n is reached; e.g.
		// rPad("ab", 5, "xy") gives "abxyx".
		while (i<padChars)
		{
			for (int k = 0; k < padding.length(); k++)
			{
				// Inserting at expr1.length()+i is the same as appending, since the builder always
				// has exactly that length here.
				b.insert(expr1.length() +i, padding.charAt(k));
				i++;
				if (i == padChars)
				{	
					break;
				}
			}
		}
		return b.toString();
	}
	
}
