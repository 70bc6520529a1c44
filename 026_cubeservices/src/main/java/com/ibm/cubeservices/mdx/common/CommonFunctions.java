package com.ibm.cubeservices.mdx.common;

import com.zalnenex.mdx.util.MemStats;
import com.ibm.cubeservices.mdx.logger.LogCommon;

/**
 * This class has static convenience helper functions.
 * The behavior is similar to a function library.
 * <p>
 */
public class CommonFunctions {
    /**
     * Names longer than this are rejected by both validators, which report this value instead of a
     * character position.
     */
    public final static int MAX_NAME_LENGTH = 128;
    /**
     * Negative sentinels cannot be confused with a character index, which is always 0 or more.
     */
    public final static int NAME_IS_VALID = -1;
    public final static int NAME_DOES_NOT_EXIST = -2;


    /**
     * Return Local Common object.
     *
     * @return Common
     */
    public static Common getCommon() {
        // Delegates to the shared instance, so every caller sees the same Common object.
        return Common.getInstance();
    } // endMethod getCommon()


    /**
     * Validates an identifier name.
     * <p>
     *
     * @return NAME_IS_VALID if valid
     * NAME_DOES_NOT_EXIST if the name doesnt exist
     * otherwise returns position of invalid character.
     */
    public static int validateName(String theName) {
        // Null and empty are treated alike, and this is checked before any charAt call so an empty
        // string never reaches index 0.
        if (theName == null || theName.length() == 0)
            return NAME_DOES_NOT_EXIST;
        // The first character is checked before the length, so a too-long name that also starts
        // badly reports 0, not MAX_NAME_LENGTH.
        if (!Character.isLetter(theName.charAt(0))
                && theName.charAt(0) != '_'
                && theName.charAt(0) != '\uFF3F') // Double byte character
            return 0;
        // The first character may be a letter or an underscore, but not a digit; later characters
        // may also be digits.
        int length = theName.length();
        // Length is checked before the scan, so a name of 129 valid characters returns 128 rather
        // than NAME_IS_VALID.
        if (length > MAX_NAME_LENGTH)
            return MAX_NAME_LENGTH;
        // For "a1_b" the loop finds nothing and the name is valid; for "ab-c" it returns 2, the
        // index of '-'.
        if (length > 1)
            for (int i = 1; i < length; i++)
                if (!Character.isLetter(theName.charAt(i)) &&
                        !Character.isDigit(theName.charAt(i)) &&
                        theName.charAt(i) != '_' &&
                        theName.charAt(i) != '\uFF3F') // Double byte character
                    return i;
        return NAME_IS_VALID;
    }  // endMethod validateName()


    /**
     * Validates the length of an identifier name.
     * <p>
     *
     * @return NAME_IS_VALID if valid
     * NAME_DOES_NOT_EXIST if the name doesnt exist
     * otherwise returns MAX_NAME_LENGTH if the name is too long.
     */
    public static int validateNameLength(String theName) {
        // Same rules as validateName for null, empty and length, but no character checks, so "1 x"
        // passes here.
        if (theName == null || theName.length() == 0)
            return NAME_DOES_NOT_EXIST;
        if (theName.length() > MAX_NAME_LENGTH)
            return MAX_NAME_LENGTH;

        return NAME_IS_VALID;
    }  // endMethod validateNameLength()


    /**
     * Removes the invalid characters from an XML String. The valid characters are:
     * <BR>Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     *
     * @param originValue The string with invalid characters.
     * @return The string without invalid characters.
     */
    public static String removeInvalidXMLCharacters(String originValue) {
        // The result is built from scratch and the input is not modified. A null input throws when
        // its length is read.
        StringBuffer returnBuff = new StringBuffer();
        int item;
        for (int i = 0; i < originValue.length(); i += Character.charCount(item)) {
            item = originValue.codePointAt(i);
            // Each code point is tested on its own; 0x0 to 0x8, 0xB, 0xC, 0xE to 0x1F, 0xFFFE,
            // 0xFFFF and unpaired surrogates are dropped.
            if ((item == 0x9) || (item == 0xA) || (item == 0xD) || ((item >= 0x20) && (item <= 0xD7FF)) || ((item >= 0xE000) && (item <= 0xFFFD)) || (item >= 0x10000) && (item <= 0X10FFFF)) {
                returnBuff.appendCodePoint(item);
            }
        }
        return returnBuff.toString();
    }


    /**
     * Compare two strings for equality, ignoring case.
     */
    public static boolean compareNameIgnoreCaseBin(String n1, String n2) {
        // Both strings must be non-null; a null n1 throws before comparing. The result is equal to
        // equalsIgnoreCase for ordinary letters.
        return n1.compareToIgnoreCase(n2) == 0;
    } // endMethod compareNameIgnoreCaseBin(String, String)


    // ************************************************************************************
    // Time and mem stats
    // ************************************************************************************

    /**
     * Return array of 4 ints whose contents [0]=hrs,
     * [1]=mins, [2]=secs, and [3]=msecs
     * from an elapsed time (difference of two calls to System#currentTimeMillis() ).
     * <p>
     *
     * @param elapsedTime The elapsed time, in milliseconds.  Must be non-negative.
     */
    public static int[] getElapsedTimeArgs(long elapsedTime) {
        // Example: 3723456 ms gives [1, 2, 3, 456], which is 1 h 2 min 3 s 456 ms. A negative
        // input would give negative parts.
        int[] ttArgs = new int[4];              // time to format

        // Each step takes the remainder for the current unit, then divides to carry the rest up to
        // the next unit.
        ttArgs[3] = (int) (elapsedTime % 1000); // msecs

        elapsedTime = elapsedTime / 1000;
        ttArgs[2] = (int) (elapsedTime % 60); // secs

        elapsedTime = elapsedTime / 60;
        ttArgs[1] = (int) (elapsedTime % 60);  // mins

        elapsedTime = elapsedTime / 60;
        // Hours are not wrapped at 24, so they can go above 23; an hour count beyond the int range
        // would be truncated.
        ttArgs[0] = new Long(elapsedTime).intValue();  // hours

        return ttArgs;
    } // endMethod getElapsedTimeArgs(long)


    /**
     * Call Garbage Collector, then log the memory usage.
     * <p>
     *
     * @param comment The comment which shows the location where
     *                this call is doing.
     */
    public static void printMemoryUsage(String comment) {

        // Nothing is collected or logged unless system stats are on, so disabled runs do not pay
        // for a GC.
        if (MemStats.systemStatsEnabled()) {
            // GC runs first so that free memory reflects live objects rather than garbage waiting
            // to be collected.
            MemStats.runGC();

            // this has to be replaced with trace
            final long totMem = Common.getInstance()
                    .getServerInfo()
                    .lookupTotalMemory();
            final long maxMem = Common.getServerInfo().lookupMaxMemory();
            final long freeMem = Common.getServerInfo().lookupFreeMemory();

            Common.getLog().printASCII(94, comment);
            Common.getLog().printASCII(95, totMem);
            Common.getLog().printASCII(96, maxMem);
            Common.getLog().printASCII(97, freeMem);
            // Used memory is derived as total minus free; for example 512 MB total and 200 MB free
            // logs 312 MB.
            Common.getLog().printASCII(105, totMem - freeMem);
        }
    } // endMethod printMemoryUsage(String)

    /**
     * All whitespace is removed from both strings, including inner whitespace, so "a b" is found
     * in "xab". Neither argument may be null.
     */
    public static boolean containsStringIgnoreWhitespace(String baseString, String subString) {
        // trim() is redundant after replaceAll for \s whitespace but harmless; an empty subString
        // always matches.
        String baseStringNoWhitespace = baseString.trim().replaceAll("\\s","");
        String subStringNoWhitespace = subString.trim().replaceAll("\\s","");
        return baseStringNoWhitespace.contains(subStringNoWhitespace);
    }

}
// endClass CommonFunctions
