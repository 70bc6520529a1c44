package com.ibm.cubeservices.metadata.api;

import com.zalnenex.mdx.CubeMessage;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Collator;

import java.util.Comparator;

/**
 * This class encapsulates a string value.
 */

public class StringValue  
{
	private String mString;
	/**
	 * Cached per class and created lazily on first use with the server locale; a later change of
	 * locale is not picked up.
	 */
	private static Collator mStringCollator = null;
	private static Comparator mStringComparator = null;
	
	public StringValue(String inString)
	{
		mString = inString;
	}
	
	public static Collator getStringCollator()
	{
		if(null ==  mStringCollator){
			mStringCollator = Collator.getInstance(CubeMessage.getServerLocale());
		}	
		try
		{
			// Callers receive a clone, so they can change its settings without affecting the
			// cached instance.
			return (Collator) mStringCollator.clone();
		} 
		catch (CloneNotSupportedException cnse)
		{
			System.out.println(cnse);
			return null;
		}
	}
	
	public static Comparator getStringComparator()
	{
		if(null ==  mStringComparator){
			// The comparator is a single shared clone, unlike getStringCollator, which hands out a
			// new clone on every call.
			mStringComparator = getStringCollator();
		}	
		
		return mStringComparator;
	}
	
	public static boolean equalsIgnoreCase(String s1, String s2)
	{
		// Both strings are upper-cased in the server locale and then compared with the collator,
		// so equality follows collation rules rather than char equality.
		String s1upper = UCharacter.toUpperCase(CubeMessage.getServerLocale(), s1);
		String s2upper = UCharacter.toUpperCase(CubeMessage.getServerLocale(), s2);
		boolean result =  (0 == StringValue.getStringComparator().compare(s1upper, s2upper));
		return result;
	}
	
	  /**
	   * Returns a copy of the string, with trailing spaces omitted.
	   *
	   * @return     the characters from index 0 through the index of the last
	   *             non-space character in this string.
	   */
	 public static String trimTrailing(String outString)
	{
		// Only the space character is removed; tabs and other whitespace at the end are kept.
		String myRegExPattern = "[ ]+$";
		return outString.replaceAll(myRegExPattern, "");
	}
 	
	public String getString()
	{
		return mString;
	}
	
	public String toString()
	{
		return mString;
	}
}
