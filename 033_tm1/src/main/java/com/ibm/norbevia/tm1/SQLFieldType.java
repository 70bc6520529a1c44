/*
 * Column kinds held in SQLField and reported by SQLRowset getFieldType.
 */
package com.ibm.norbevia.tm1;

public enum SQLFieldType
{
	String,
	Integer,
	Double,
	Date,
	Time,
	Timestamp,
	Other
}
