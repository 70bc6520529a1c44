/*
 * Holds the metadata of one field: its name, required flag, native data type string, size figures,
 * multi-valued link and link-mapping details. The raw type string feeds two derived views.
 * getDType maps it through a static table, filled once at class load, to a DTYPE_* code.
 * getNativeDataType appends a MULTI_VALUED or LINK_SPECIFICATION suffix to it. Length, scale and
 * precision arrive as strings and keep their earlier value when parsing fails.
 */
package com.norbevia.cdms.ds.siebel.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the meta data pertaining to a siebel object field
 *
 */
public class SiebelFieldBean {
	public boolean isUsePrimaryJoin() {
		return usePrimaryJoin;
	}

	public void setUsePrimaryJoin(boolean usePrimaryJoin) {
		this.usePrimaryJoin = usePrimaryJoin;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public String getLinkSourceField() {
		return linkSourceField;
	}

	public void setLinkSourceField(String linkSourceField) {
		this.linkSourceField = linkSourceField;
	}

	public String getLinkDestField() {
		return linkDestField;
	}

	public void setLinkDestField(String linkDestField) {
		this.linkDestField = linkDestField;
	}

	/**
	 * Since setMVLinkName drops null and empty names, the field is either null or non-empty, so
	 * this agrees with the plain null check in getNativeDataType.
	 */
	public boolean isMultiValued() {
		return mMVLinkName != null && mMVLinkName.length() > 0;
	}
	
	
	public String getDestBusCompName() {
		return mDestBusCompName;
	}

	public void setDestBusCompName(String destBusCompName) {
		mDestBusCompName = destBusCompName;
	}

	private String mName = null;
	
	private boolean isRequired   = false;
	/**
	 * Raw type string as given to setNativeDataType; it stays null if that setter is never called,
	 * which makes getDType return DTYPE_UNDEFINED.
	 */
	private String mNativeDataType = null;
	
	
	private boolean isNoAssociate = false;
	
	/**
	 * A non-empty value here marks the field as multi-valued for both isMultiValued and
	 * getNativeDataType.
	 */
	private String mMVLinkName = null;

	
	//The below 2 fields are only valid if the field is for a Multi Valued Link
	private String mDestBusCompName = null;
	private String mDestFieldName = null;
	
	
	/**
	 * Sizes start at 0 and change only when their string setters receive a parsable integer.
	 */
	private int mTextLength = 0;
	private int mScale = 0;
	private int mPrecision = 0;
	
	private boolean isLinkSpec = false;
	
	
	//field mapping
	private String linkSourceField = null;
	private String linkDestField = null;
	private boolean isReadOnly = false;
	private boolean usePrimaryJoin = false;
	
	public static final int DTYPE_TEXT = 0;
	public static final int DTYPE_ID   = 1;
	public static final int DTYPE_PHONE = 2;
	public static final int DTYPE_BOOL = 3;
	public static final int DTYPE_INTEGER = 4;
	public static final int DTYPE_NUMBER = 5;
	public static final int DTYPE_CURRENCY = 6;
	public static final int DTYPE_DATE = 7;
	public static final int DTYPE_TIME = 8;
	public static final int DTYPE_DATETIME = 10;
	public static final int DTYPE_UTCDATETIME = 11;
	public static final int DTYPE_NOTE = 12;
	static final int DTYPE_UNDEFINED = -1;
	
	public static final String STR_SIEBEL_DATATYPE_TEXT = "DTYPE_TEXT";
	public static final String STR_SIEBEL_DATATYPE_ID   = "DTYPE_ID";
	public static final String STR_SIEBEL_DATATYPE_PHONE = "DTYPE_PHONE";
	public static final String STR_SIEBEL_DATATYPE_NOTE = "DTYPE_NOTE";
	public static final String STR_SIEBEL_DATATYPE_BOOL = "DTYPE_BOOL";
	public static final String STR_SIEBEL_DATATYPE_NUMBER = "DTYPE_NUMBER";
	public static final String STR_SIEBEL_DATATYPE_INTEGER = "DTYPE_INTEGER";
	public static final String STR_SIEBEL_DATATYPE_DATE = "DTYPE_DATE";
	public static final String STR_SIEBEL_DATATYPE_TIME = "DTYPE_TIME";
	public static final String STR_SIEBEL_DATATYPE_DATETIME = "DTYPE_DATETIME";
	public static final String STR_SIEBEL_DATATYPE_UTCDATETIME = "DTYPE_UTCDATETIME";
	public static final String STR_SIEBEL_DATATYPE_CURRENCY = "DTYPE_CURRENCY";
	public static final String STR_SIEBEL_DATATYPE_LINK_SPECIFICATION = "LINK_SPECIFICATION";
        public static final String STR_SIEBEL_DATATYPE_MULTI_VALUED = "MULTI_VALUED";
	
	
	/**
	 * Maps each type string to its DTYPE_* code; it is filled in the static block and afterwards
	 * only read, by getDType. The LINK_SPECIFICATION and MULTI_VALUED suffixes are not keys.
	 */
	private static Map<String, Integer> dTypeMap = new HashMap<String, Integer>();
	
	static{
		dTypeMap.put(STR_SIEBEL_DATATYPE_TEXT, DTYPE_TEXT);
		dTypeMap.put(STR_SIEBEL_DATATYPE_ID, DTYPE_ID);
		dTypeMap.put(STR_SIEBEL_DATATYPE_PHONE, DTYPE_PHONE);
		dTypeMap.put(STR_SIEBEL_DATATYPE_NOTE, DTYPE_NOTE);
		dTypeMap.put(STR_SIEBEL_DATATYPE_BOOL, DTYPE_BOOL);
		dTypeMap.put(STR_SIEBEL_DATATYPE_NUMBER, DTYPE_NUMBER);
		dTypeMap.put(STR_SIEBEL_DATATYPE_INTEGER, DTYPE_INTEGER);
		dTypeMap.put(STR_SIEBEL_DATATYPE_DATE, DTYPE_DATE);
		dTypeMap.put(STR_SIEBEL_DATATYPE_TIME, DTYPE_TIME);
		dTypeMap.put(STR_SIEBEL_DATATYPE_DATETIME, DTYPE_DATETIME);
		dTypeMap.put(STR_SIEBEL_DATATYPE_UTCDATETIME, DTYPE_UTCDATETIME);
		dTypeMap.put(STR_SIEBEL_DATATYPE_CURRENCY, DTYPE_CURRENCY);
	}
	
	
	/**
	 * @return the DTYPE_* constant for the native data type, or DTYPE_UNDEFINED
	 */
	public int getDType(){
		// A null or empty raw type only occurs if setNativeDataType was never called, since that
		// setter replaces blanks with DTYPE_TEXT.
		if( mNativeDataType == null || mNativeDataType.length() == 0){
			return DTYPE_UNDEFINED;
		}
		// Lookup is exact and case-sensitive: DTYPE_DATE gives 7, while dtype_date is unknown, so
		// it is printed to standard output with the field name and yields DTYPE_UNDEFINED.
		if(dTypeMap.containsKey(mNativeDataType)){
			return dTypeMap.get(mNativeDataType).intValue();
		}else{
			System.out.println("Strange Native Data Type found -- " + mNativeDataType + " field name = " + mName);
			return DTYPE_UNDEFINED;
		}
		
	}

	/**
	 * Sets only the name and required flag; the native type stays null until setNativeDataType
	 * runs.
	 */
	public SiebelFieldBean(String name,boolean required){
		mName = name;
		isRequired = required;
	}
	
	/**
	 * @return the mTextLength
	 */
	public int getTextLength() {
		return mTextLength;
	}
	
	/**
	 * @param textLength the mTextLength to set
	 */
	public void setTextLength(String textLength) {
		// new Integer parses a decimal string: "255" gives 255, while "12abc" or a value with
		// spaces throws NumberFormatException, which is swallowed so mTextLength keeps its
		// previous value; null is skipped the same way.
		if (textLength !=null){
			try{
				Integer len = new Integer(textLength);
				mTextLength = len.intValue();
			}catch(Exception e){
				//TODO: log the error;
			}
		}
	}
	
	/**
	 * @return the mScale
	 */
	public int getScale() {
		return mScale;
	}
	
	/**
	 * @param scale the mScale to set
	 */
	public void setScale(String scale) {
		// Same rule as setTextLength: a null or unparsable string leaves the scale unchanged.
		if(scale != null){
			try{
				Integer scaleInteger = new Integer(scale);
				mScale = scaleInteger.intValue();
			}catch(Exception e){
				//TODO: log
			}
		}
	}
	
	/**
	 * @return the mPrecision
	 */
	public int getPrecision() {
		return mPrecision;
	}
	
	/**
	 * @param precisionStr the mPrecision to set
	 */
	public void setPrecision(String precisionStr) {
		if(precisionStr != null){
			try{
				Integer precision = new Integer(precisionStr);
				mPrecision = precision.intValue();
			}catch(Exception e){
				//TODO log
			}
		
		}
	}
	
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
	 * @param type the mNativeDataType to set
	 */
	public void setNativeDataType(String type) {
		
		// Blank input is stored as DTYPE_TEXT, so after any call getDType maps it to 0 rather than
		// DTYPE_UNDEFINED.
		if (type != null && type.length() > 0){
			mNativeDataType = type;
			
		}else{
			//default it to text
			
			mNativeDataType = STR_SIEBEL_DATATYPE_TEXT ;
		}
	}

	/**
	 * @return the mNativeDataType
	 */
	public String getNativeDataType() {
		
		// The multi-valued check comes first, so a field with both an MV link name and the
		// link-spec flag gets only the MULTI_VALUED suffix; for example DTYPE_ID becomes "DTYPE_ID
		// MULTI_VALUED".
		if(mMVLinkName != null){
			return mNativeDataType + " " + STR_SIEBEL_DATATYPE_MULTI_VALUED;
		}
		
		if(isLinkSpec){
			// For link-spec fields a null raw type is reported as DTYPE_TEXT, giving "DTYPE_TEXT
			// LINK_SPECIFICATION".
			if ( mNativeDataType == null){
				return STR_SIEBEL_DATATYPE_TEXT + " " + STR_SIEBEL_DATATYPE_LINK_SPECIFICATION;
			}else{
				return mNativeDataType + " " + STR_SIEBEL_DATATYPE_LINK_SPECIFICATION;
			}
		}else{
			return mNativeDataType;
		}
	}

	/**
	 * @return the isNoAssociate
	 */
	public boolean isNoAssociate() {
		return isNoAssociate;
	}
	
	/**
	 * @param isNoAssociate the isNoAssociate to set
	 */
	public void setNoAssociate(boolean isNoAssociate) {
		this.isNoAssociate = isNoAssociate;
	}

	public String getMVLinkName() {
		return mMVLinkName;
	}

	public void setMVLinkName(String linkName) {
		// Null or empty names are ignored, so once set, the link name cannot be cleared through
		// this setter.
		if(linkName != null && linkName.length() > 0){			
			this.mMVLinkName = linkName;
		}
	}

	/**
	 * @return the mDestFieldName
	 */
	public String getDestFieldName() {
		return mDestFieldName;
	}

	/**
	 * @param destFieldName the mDestFieldName to set
	 */
	public void setDestFieldName(String destFieldName) {
		// Same guard as setMVLinkName: blank values leave the current destination field in place.
		if(destFieldName != null && destFieldName.length() > 0){
			mDestFieldName = destFieldName;
		}
		
	}
	/**
	 * @param isLinkSpec the isLinkSpec to set
	 */
	public void setLinkSpec(boolean isLinkSpec) {
		this.isLinkSpec = isLinkSpec;
	}

	/**
	 * @return the isLinkSpec
	 */
	public boolean isLinkSpec() {
		return isLinkSpec;
	}	
}
