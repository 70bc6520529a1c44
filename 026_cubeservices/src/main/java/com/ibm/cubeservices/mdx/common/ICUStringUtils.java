/*
 * Provides locale-aware and binary string comparison for sorting and matching. A collator for the
 * chosen locale and a UTF-16 binary comparator are held in static fields. On first use,
 * getStringComparator picks one of them from the CubingStringSortOrder system property and caches
 * it. The binary comparator's options are read from system properties when the class loads.
 * resetStringComparator rereads those properties and drops both caches, so the next call rebuilds
 * from the current properties and locale.
 */
package com.ibm.cubeservices.mdx.common;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.util.Comparator;
import java.util.regex.Pattern;

public class ICUStringUtils extends StringUtils {
	
	/**
	 * Null means getLocale falls back to the JVM default at each call; a new value only reaches
	 * the collator once the cached one has been cleared by resetStringComparator.
	 */
	private static ULocale  currentLocale = null;
	private static Collator mStringCollator = null;
	private static Pattern trimTrailingPattern = Pattern.compile("[ ]+$");
	/**
	 * True unless the property is exactly "FALSE"; unset or any other value keeps code point
	 * order.
	 */
	private static final boolean mBinarySortCodePointCompare = 
		(System.getProperty("CubingStringSortOrder_CodePointCompare") == null || !"FALSE".equals(System.getProperty("CubingStringSortOrder_CodePointCompare"))) ? true : false;
	private static final boolean mBinarySortIgnoreCase = 
		(System.getProperty("CubingStringSortOrder_IgnoreCase") != null && "TRUE".equals(System.getProperty("CubingStringSortOrder_IgnoreCase"))) ? true : false;
	/**
	 * Only the exact value EXCLUDE_SPECIAL_I selects the special-I fold; anything else, including
	 * unset, uses default folding.
	 */
	private static final int mBinarySortFoldOption = 
		(System.getProperty("CubingStringSortOrder_FoldOption") != null && "EXCLUDE_SPECIAL_I".equals(System.getProperty("CubingStringSortOrder_FoldOption"))) ? UCharacter.FOLD_CASE_EXCLUDE_SPECIAL_I : UCharacter.FOLD_CASE_DEFAULT;
	private static final UTF16.StringComparator mStringBinaryComparator = 
		new UTF16.StringComparator(mBinarySortCodePointCompare, mBinarySortIgnoreCase, mBinarySortFoldOption);
	/**
	 * Cached choice made by getStringComparator; it stays fixed until resetStringComparator clears
	 * it.
	 */
	private static Comparator mStringComparator = null;
	
	public final static String PROP_STRINGSORTORDER = "CubingStringSortOrder";
	public final static String PROP_STRINGSORTORDER_CODEPOINTCOMPARE = "CubingStringSortOrder_CodePointCompare";
	public final static String PROP_STRINGSORTORDER_IGNORECASE = "CubingStringSortOrder_IgnoreCase";
	public final static String PROP_STRINGSORTORDER_FOLDOPTION = "CubingStringSortOrder_FoldOption";

	/**
	 * The collator is built once per reset for the locale current at that moment, and each call
	 * hands out a clone, so callers can change its settings without touching the cached one. If
	 * cloning fails, the assertion fires when assertions are on; otherwise null is returned.
	 */
	public static Collator getStringCollator() {
		if (mStringCollator == null) {
			mStringCollator = Collator.getInstance(getLocale());
		}
		try {
			return (Collator) mStringCollator.clone();
		} catch (CloneNotSupportedException cnse) {
		    assert (false) : "Failed to clone Collator object";
		}
		return null;
	}
	
	private static ULocale getLocale() {
		if (currentLocale != null) {
			return currentLocale;
		}
		return ULocale.getDefault();
	}
	
	public static void setLocale(ULocale loc) {
		currentLocale = loc;
	}
	
	public static Comparator getStringBinaryComparator() {
		return mStringBinaryComparator;
	}
	
	/**
	 * Only the value "BINARY" selects binary order; anything else, including an unset property,
	 * caches a collator clone.
	 */
	public static Comparator getStringComparator() {
		if (mStringComparator == null) {
			synchronized (mStringBinaryComparator) {
				String stringSortOrderProperty = System.getProperty(PROP_STRINGSORTORDER);
				if (stringSortOrderProperty != null && stringSortOrderProperty.equals("BINARY")) {
					mStringComparator = getStringBinaryComparator();
				} else {
					mStringComparator = getStringCollator();
				}
			}
		}
		return mStringComparator;
	}
	
	/**
	 * Clears both caches and rewrites the options of the single shared binary comparator in place,
	 * so a caller already holding it sees the new settings.
	 */
	public static void resetStringComparator() {
		mStringComparator = null;
		mStringCollator = null;
		resetStringBinaryComparatorCodePointCompare();
		resetStringBinaryComparatorIgnoreCase();
	}
	
	private static void resetStringBinaryComparatorIgnoreCase() {
		// Here TRUE is matched regardless of case, whereas the load-time check needs the exact
		// upper-case value.
		mStringBinaryComparator.setIgnoreCase(
				(System.getProperty(PROP_STRINGSORTORDER_IGNORECASE) != null && "TRUE".equalsIgnoreCase(System.getProperty(PROP_STRINGSORTORDER_IGNORECASE))),
				(System.getProperty(PROP_STRINGSORTORDER_FOLDOPTION) != null && "EXCLUDE_SPECIAL_I".equals(System.getProperty(PROP_STRINGSORTORDER_FOLDOPTION))) ? UCharacter.FOLD_CASE_EXCLUDE_SPECIAL_I : UCharacter.FOLD_CASE_DEFAULT
		);
	}
	
	private static void resetStringBinaryComparatorCodePointCompare() {
		mStringBinaryComparator.setCodePointCompare(
				(System.getProperty(PROP_STRINGSORTORDER_CODEPOINTCOMPARE) == null || !"FALSE".equalsIgnoreCase(System.getProperty(PROP_STRINGSORTORDER_CODEPOINTCOMPARE))) ? true : false
		);
	}
	
	/**
	 * Both strings are upper-cased with the current locale before comparing, so "abc" and "ABC"
	 * both become "ABC" and the comparator returns 0.
	 */
	public static boolean equalsIgnoreCase(String s1, String s2) {
		String s1upper = UCharacter.toUpperCase(getLocale(), s1);
		String s2upper = UCharacter.toUpperCase(getLocale(), s2);
		return getStringComparator().compare(s1upper, s2upper) == 0;
	}
	
	/**
	 * Removes only U+0020 spaces from the end, leaving tabs and other whitespace in place. For "ab
	 * " the scan stops at index 1 and substring(0, 2) gives "ab". For an empty or all-space
	 * string, i ends at -1 and the result is "".
	 */
	public static String trimTrailing(String str) {
		int i;
		for (i = str.length() - 1; i >= 0; i--) {
			if (str.charAt(i) != ' ') {
				break;
			}
		}
		return str.substring(0, i + 1);
	}

}
