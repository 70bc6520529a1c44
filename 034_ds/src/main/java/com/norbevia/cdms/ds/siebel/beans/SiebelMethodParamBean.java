/*
 * Holds metadata for one method parameter: its name, direction, required flag and data type,
 * stored as strings and turned into numeric codes on read. getDirection compares the direction
 * text exactly. getParameterType lowercases the type before looking it up in a static table keyed
 * by lowercase names.
 */
package com.norbevia.cdms.ds.siebel.beans;

import java.util.HashMap;
import java.util.Map;

public class SiebelMethodParamBean {

	public static final byte DIRECTION_IN =1;
	public static final byte DIRECTION_INOUT =2;
	public static final byte DIRECTION_OUT=4;
	private String mName;
	private String mDirection;
	private boolean isRequired;
	private String mNativeDataType;
	
	public static final int PARAM_TYPE_STRING = 0;
	public static final int PARAM_TYPE_NUMBER = 1;
	public static final int PARAM_TYPE_DATE = 2;
	public static final int PARAM_TYPE_HIERARCHY = 3;
	public static final int PARAM_TYPE_INTG_OBJ = 4;
	
	public static final String STR_PARAM_TYPE_STRING = "String";
	public static final String STR_PARAM_TYPE_NUMBER = "Number";
	public static final String STR_PARAM_TYPE_DATE = "Date";
	public static final String STR_PARAM_TYPE_HIERARCHY = "Hierarchy";
	public static final String STR_PARAM_TYPE_INTG_OBJ = "Integration Object";
	
	
	
	
	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * @param name the mName to set
	 */
	public void setName(String name) {
		mName = name;
	}
	
	/**
	 * @return the mDirection
	 */
	public byte getDirection() {
		// The match is case-sensitive: "Input" gives 1 and "Output" gives 4, while any other text,
		// including null or "input", falls through to DIRECTION_INOUT, 2.
		if("Input".equals(mDirection)){
			return DIRECTION_IN;
		}else if("Output".equals(mDirection)){
			return DIRECTION_OUT;
		}else{
			return DIRECTION_INOUT;
		}
		
	}
	
	/**
	 * @param direction the mDirection to set
	 */
	public void setDirection(String direction) {
		mDirection = direction;
	}
	
	/**
	 * @return the isRequired
	 */
	public boolean isRequired() {
		return isRequired;
	}
	
	/**
	 * @param isRequired the isRequired to set
	 */
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	
	/**
	 * @return the mNativeDataType
	 */
	public String getNativeDataType() {
		return mNativeDataType;
	}
	
	/**
	 * @param nativeDataType the mNativeDataType to set
	 */
	public void setNativeDataType(String nativeDataType) {
		mNativeDataType = nativeDataType;
	}
	
	/**
	 * @return the PARAM_TYPE_* constant for the native data type
	 */
	public int getParameterType(){
		// Precondition: the type must be one of the five listed names in any letter case, e.g.
		// "NUMBER" gives 1; a null type or an unlisted name ends in NullPointerException.
		return paramTypeMap.get(getNativeDataType().toLowerCase()).intValue();
	}
	
	
	/**
	 * Keys are lowercased to pair with the toLowerCase call in getParameterType; the table is
	 * filled once in the static block.
	 */
	private static Map<String, Integer> paramTypeMap = new HashMap<String, Integer>();
	
	static{
		paramTypeMap.put(STR_PARAM_TYPE_STRING.toLowerCase(), Integer.valueOf(PARAM_TYPE_STRING));
		paramTypeMap.put(STR_PARAM_TYPE_DATE.toLowerCase(), Integer.valueOf(PARAM_TYPE_DATE));
		paramTypeMap.put(STR_PARAM_TYPE_NUMBER.toLowerCase(), Integer.valueOf(PARAM_TYPE_NUMBER));
		paramTypeMap.put(STR_PARAM_TYPE_HIERARCHY.toLowerCase(), Integer.valueOf(PARAM_TYPE_HIERARCHY));
		paramTypeMap.put(STR_PARAM_TYPE_INTG_OBJ.toLowerCase(), Integer.valueOf(PARAM_TYPE_INTG_OBJ));
	}

}
