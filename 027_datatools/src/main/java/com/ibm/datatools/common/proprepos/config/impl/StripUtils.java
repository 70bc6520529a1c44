package com.ibm.datatools.common.proprepos.config.impl;

import java.util.HashMap;

/**
 * A utility to split strings
 *
 * 
 */
public class StripUtils {

    /**
     * Divides strings maxLen chars. An element in strMap contains upt to maxLen chars.  
     * Caller can put back the string in the original string. This is assuming that caller 
     * knows if the original string was splitted or not.
     * @param str original String passed
     * @param maxLen maximum size of each string
     * @return strMap strings are put in strMap with keys 0 to .. n
     */
    public static HashMap<Integer, String> strip( String str, int maxLen ){

	HashMap<Integer, String> strMap = new HashMap<Integer, String>();
	if(str == null){
	    // A null string is stored under key 1, not key 0, so concat turns it into "".
	    strMap.put(new Integer(1),str );
	    return strMap;
	}

	int strLen = str.length();
	int consumedLen = 0;
	int i =0;
	String strVal;
	while(true){
	    // A string no longer than maxLen, including "", yields one entry at key 0. For example, 25
	    // chars with maxLen 10 gives keys 0, 1 and 2, holding 10, 10 and 5 chars.
	    if( consumedLen + maxLen >= strLen){
		strVal = str.substring( consumedLen);
	    }else {
		strVal = str.substring( consumedLen, consumedLen + maxLen);
	    }
	    strMap.put( new Integer(i), strVal);
	    // The same test as above stops the loop once the final, shorter piece is stored.
	    if( consumedLen + maxLen >= strLen){
		break;
	    }
	    consumedLen += maxLen;
	    i++;
	}
	return strMap;	
    }


    /**
     * Concatenates the strings from strMap in order.
     * @param strMap strings keyed 0 to .. n
     * @return concatenated string
     */
    public static String concat( HashMap<Integer, String> strMap){

	StringBuffer strBuf = new StringBuffer();
	String strVal;

	// The loop runs up to size inclusive, which reaches key 1 in the null case. Keys that are
	// absent return null and are skipped.
	for( int i =0; i <= strMap.size() ; i++){
	    strVal = strMap.get( new Integer(i));
	    if( strVal != null ){
		strBuf.append( strVal);
	    }
	}
	return strBuf.toString();	
    }

    public static void main(String[] argv){
	String str = "1234567890";
	HashMap<Integer, String> strMap = strip( str, 10);
	System.out.println("Stripped vals are:" + strMap);
	String str1 = concat( strMap);
	System.out.println("Returned string is:" + str1);
    }

}
