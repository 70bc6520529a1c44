/*
 * Supplies estimated byte sizes for value and object types, keyed by strings such as "Size.int".
 * setMemorySizes turns a Properties set into an unmodifiable map held in a static field, so one
 * call on any instance changes the sizes every caller of the static getMemorySize sees.
 * getMemorySize looks the key up in that map. It falls back to the built-in constants of
 * getDefaultMemorySize when no map has been loaded, the key is absent or the stored size is zero
 * or negative. dump prints the loaded map for debugging.
 */
package com.soldavel.util.memory;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Amount of memory used by individual object types
 */
public class MemorySizeInfo {


	public static final String BOOLEAN_OBJECT   = "Size.boolean";
	public static final String CHAR_OBJECT      = "Size.char";
	public static final String SHORT_OBJECT     = "Size.short";
	public static final String INT_OBJECT       = "Size.int";
	public static final String LONG_OBJECT      = "Size.long";
	public static final String FLOAT_OBJECT     = "Size.float";
	public static final String DOUBLE_OBJECT    = "Size.double";
	public static final String BIGDECIMAL_OBJECT    = "Size.BigDecimal";
	
	public static final String BOOLEANVALUE_OBJECT      = "Size.BooleanValue";
	public static final String VARCHARVALUE_OBJECT      = "Size.VarcharValue";
	public static final String VARCHARVALUE_OBJECT_ZEROCHARS      = "Size.VarcharValueZeroChars";
	public static final String VARCHARVALUE_OBJECT_TENCHARS		= "Size.VarcharValueTenChars";
	public static final String SMALLINTVALUE_OBJECT     = "Size.SmallintValue";
	public static final String INTEGERVALUE_OBJECT      = "Size.IntegerValue";
	public static final String LONGVALUE_OBJECT         = "Size.LongValue";
	public static final String DECIMALVALUE_OBJECT      = "Size.DecimalValue";
	public static final String FLOATVALUE_OBJECT        = "Size.FloatValue";
	public static final String DOUBLEVALUE_OBJECT       = "Size.DoubleValue";
	public static final String DATEVALUE_OBJECT        	= "Size.DateValue";
	public static final String TIMEVALUE_OBJECT       	= "Size.TimeValue";
	public static final String TIMESTAMPVALUE_OBJECT    = "Size.TimestampValue";
	public static final String INTERVALDAYTIME_VALUE_OBJECT = "Size.IntervalDayTimeValue";
	public static final String BLOBVALUE_OBJECT         = "Size.BlobValue";
	public static final String CLOBVALUE_OBJECT         = "Size.ClobValue";
	public static final String XMLVALUE_OBJECT          = "Size.XmlValue";
	
	public static final String OBJECT      		= "Size.Object";
	public static final String OBJECT_REFERENCE = "Size.ObjectReference";
	
	public static final String ARRAYLIST_OBJECT = "Size.ArrayList";
	
	 
	/**
	 * These two keys are skipped when sizes are loaded, so they never reach the map whatever
	 * values they carry.
	 */
	public static final String JAVA_VERSION = "java.vm.version";
	public static final String JVM_64BIT = "64BitJVM";
	/**
	 * Returned by getDefaultMemorySize for any key that matches none of the known names, so an
	 * unknown type is counted as this many bytes.
	 */
	public static final int     DEFAULT_SIZE    = 16;
	public static final int     BOOLEAN_SIZE    = 1;
	public static final int     CHAR_SIZE       = 2;
	public static final int     SHORT_SIZE      = 2;
	public static final int     INT_SIZE        = 4;
	public static final int     LONG_SIZE       = 8;
	public static final int     FLOAT_SIZE      = 4;
	private static final int     DOUBLE_SIZE      = 8;
	
	public static final int     BIGDECIMAL_SIZE      = 8;

	public static final int     BOOLEANVALUE_SIZE = 16;
	public static final int     VARCHARVALUE_SIZE = 24;
	public static final int		VARCHARVALUE_ZEROCHARS_SIZE	= 40;
	public static final int		VARCHARVALUE_TENCHARS_SIZE	= 24;
	public static final int     SMALLINTVALUE_SIZE = 32;
	public static final int     INTEGERVALUE_SIZE = 32;
	public static final int     LONGVALUE_SIZE = 32;
	public static final int     FLOATVALUE_SIZE = 32;
	public static final int     DOUBLEVALUE_SIZE = 32;
	public static final int     DECIMALVALUE_SIZE = 16;
	public static final int     DATEVALUE_SIZE	= 436;
	public static final int     TIMEVALUE_SIZE	= 436;
	public static final int     TIMESTAMPVALUE_SIZE = 436;
	public static final int     INTERVALDAYTIMEVALUE_SIZE = 50;
	public static final int     XMLVALUE_SIZE = 64;
	public static final int     BLOBVALUE_SIZE = 24;
	public static final int     CLOBVALUE_SIZE = 24;
	
	public static final int     OBJECT_SIZE = 16;
	public static final int     OBJECTREF_SIZE = 4;
	
	public static final int     ARRAYLIST_SIZE = 80;

	/**
	 * Null until setMemorySizes runs. Each call swaps in a whole new map rather than merging, so
	 * keys left out of a later Properties set go back to their defaults.
	 */
	private static Map<String, Integer> map = null;

	/**
	 * Load the mapping items between the string and size in map
	 * @param sizes The object storing the mapping between the string and size
	 */
	public void setMemorySizes(Properties sizes) {
		
		// Keys and values are cast to String, so every entry of the Properties must hold strings
		// or the cast fails.
		HashMap<String, Integer> hMap = new HashMap<String, Integer>();
		Iterator<Map.Entry<Object, Object>> entList = sizes.entrySet().iterator();

		while (entList.hasNext()) {
			Map.Entry<Object, Object> ent = entList.next();
			
			// Entries whose value does not parse as an int are dropped. For example
			// {"Size.int"="8", "Size.char"="x", "64BitJVM"="true"} yields a map holding only
			// Size.int=8, so Size.char later falls back to its default of 2.
			if( !JAVA_VERSION.equals((String) ent.getKey()) && !JVM_64BIT.equals((String) ent.getKey())){
				int val = -1;
				try{
					val = Integer.parseInt((String) ent.getValue());

				}catch(java.lang.NumberFormatException ex)
				{
					continue;
				}
				hMap.put((String)ent.getKey(), XQEIntegerPool.getInteger(val));
			}
		}
		// The previous map is replaced entirely, and the wrapper makes the stored map read-only.
		map = Collections.unmodifiableMap(hMap);
	}
	
	/**
	 * Get the memory size
	 * @param key - name/type
	 * @return memory size
	 */
	public static int getMemorySize(String key) {
		// A null key is rejected with IllegalArgumentException rather than given a default size.
		if(key == null) {
		  throw new IllegalArgumentException();
    }
		// Before any sizes are loaded, every lookup is answered from the built-in constants.
		if(map ==null){
            return getDefaultMemorySize(key);
		}
		Integer val = map.get(key);
		// A stored size of zero or less counts as unset. With Size.long=0 loaded, this returns the
		// default 8. With Size.long=12 loaded, the check passes and 12 is returned.
		if(val == null || val.intValue() <=0){
			return getDefaultMemorySize(key);
		}
		
		return val.intValue();
	}

	
	/**
	 * Get default memory size
	 */
	private static int getDefaultMemorySize(String key){
		
		if(key == null) {
            return -1;
	    }	
		
		// Keys are compared one by one against the string constants above, and each key can equal
		// at most one of them, so the order of the checks does not change the result.
		if(key.equals(BOOLEAN_OBJECT)){
			return BOOLEAN_SIZE;
		}
		if(key.equals(CHAR_OBJECT)){
			return CHAR_SIZE;
		}
		if(key.equals(SHORT_OBJECT)){
			return SHORT_SIZE;
		}
		if(key.equals(INT_OBJECT)){
			return INT_SIZE;
		}
		if(key.equals(LONG_OBJECT)){
			return LONG_SIZE;
		}
		if(key.equals(FLOAT_OBJECT)){
			return FLOAT_SIZE;
		}
		if(key.equals(DOUBLE_OBJECT)){
			return DOUBLE_SIZE;
		}
		
		if(key.equals(BIGDECIMAL_OBJECT)){
			return BIGDECIMAL_SIZE;
		}
		 
		if(key.equals(BOOLEANVALUE_OBJECT)){
			return BOOLEANVALUE_SIZE;
		}
		if(key.equals(VARCHARVALUE_OBJECT)){
			return VARCHARVALUE_SIZE;
		}
		if(key.equals(VARCHARVALUE_OBJECT_ZEROCHARS)){
			return VARCHARVALUE_ZEROCHARS_SIZE;
		}
		if(key.equals(VARCHARVALUE_OBJECT_TENCHARS)){
			return VARCHARVALUE_TENCHARS_SIZE;
		}
		if(key.equals(SMALLINTVALUE_OBJECT)){
			return SMALLINTVALUE_SIZE;
		}
		if(key.equals(INTEGERVALUE_OBJECT)){
			return INTEGERVALUE_SIZE;
		}
		if(key.equals(LONGVALUE_OBJECT)){
			return LONGVALUE_SIZE;
		}
		
		if(key.equals(FLOATVALUE_OBJECT)){
			return FLOATVALUE_SIZE;
		}
		if(key.equals(DOUBLEVALUE_OBJECT)){
			return DOUBLEVALUE_SIZE;
		}
		
		if(key.equals(DECIMALVALUE_OBJECT)){
			return DECIMALVALUE_SIZE;
		}
		
		if(key.equals(DATEVALUE_OBJECT)){
			return DATEVALUE_SIZE;
		}
		if(key.equals(TIMEVALUE_OBJECT)){
			return TIMEVALUE_SIZE;
		}
		if(key.equals(TIMESTAMPVALUE_OBJECT)){
			return TIMESTAMPVALUE_SIZE;
		}
		if(key.equals(INTERVALDAYTIME_VALUE_OBJECT)) {
			return INTERVALDAYTIMEVALUE_SIZE;
		}
		
		if(key.equals(BLOBVALUE_OBJECT)){
			return BLOBVALUE_SIZE;
		}
		
		if(key.equals(CLOBVALUE_OBJECT)){
			return CLOBVALUE_SIZE;
		}
		
		if(key.equals(XMLVALUE_OBJECT)){
			return XMLVALUE_SIZE;
		}
		
		if(key.equals(OBJECT)){
			return OBJECT_SIZE;
		}
		if(key.equals(OBJECT_REFERENCE)){
			return OBJECTREF_SIZE;
		}
		if(key.equals(ARRAYLIST_OBJECT)){
			return ARRAYLIST_SIZE;
		}
			
		
		return DEFAULT_SIZE; // best bet 
	}

	/**
	 * Dumps the Map
	 * Easy to debug
	 */
	public static void dump(){
		
		// Nothing is printed before setMemorySizes has loaded a map, and the built-in defaults are
		// never printed.
		if (map == null)
		  return;

		Iterator<Map.Entry<String, Integer>> entList = map.entrySet().iterator();

		while (entList.hasNext()) {
			Map.Entry<String, Integer> ent = entList.next();
		  // Each loaded entry is written as key=value on its own line, in the iteration order of
		  // the map.
		  XQEDebugLog.out.println(ent.getKey() +"="+ ent.getValue());
		}
	}
}
