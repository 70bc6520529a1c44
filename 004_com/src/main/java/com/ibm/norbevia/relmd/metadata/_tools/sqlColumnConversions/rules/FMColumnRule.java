/*
 * Gives the XML tag and attribute names for a data type mapping rule, and the closed set of FM
 * data types that such a rule returns through fmDataType.
 */
package com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules;

public interface FMColumnRule {

	public static final String TAGNAME = "dataTypeMapping";
	
	public static final String ATTRIBUTE_fmType = "fmType";

	public enum FMDataType {
		unknown,
		unsupported,
		int16,
		int32,
		int64,
		decimal,
		numeric,
		/**
		 * float and boolean are Java keywords, so these two constants carry their text and
		 * toString returns "float" or "boolean"; every other constant returns its own name.
		 */
		float_("float"),
		float32,
		float64,
		binary,
		binaryLength16,
		date,
		time,
		dateTime,
		timeInterval,
		character,
		characterLength16,
		characterLength32,
		blob,
		textBlob,
		databaseKey,
		varBit,
		bit,
		boolean_("boolean"),
		timeTZ,
		timeStampTZ,
		intervalYM,
		nChar,
		nVarChar,
		timeStamp,
		date2,
		time2,
		timestamp2,
		interval2,
		xml;
		
		private String m_value;
		private FMDataType() {
			m_value = null;
		}
		private FMDataType(String value) {
			m_value = value;
		}
		public String toString () {
			name();
			return (m_value != null) ? m_value : super.toString();
		}
	}
	
	public FMDataType fmDataType();
}
