/*
 * Translates Salesforce field type names into java.sql.Types codes and derives JDBC column
 * metadata (type name, size, decimal digits) from an SForceTableColumn. A static table built once
 * at class load feeds getSQLType. The other three methods each route the column's data type
 * through that table before choosing a value.
 */
package com.norbevia.jdbc.driver.sfdc;

import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableColumn;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class SFDCDataTypeHelper {

	/**
	 * Keyed by the Salesforce type constants from SFDCJdbcResultSet; it is written only in the
	 * static block below.
	 */
	private static Map<String,Integer> map = new HashMap<String, Integer>();
	
	 static {
		// Mapping Salesforce type names to SQL Types
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_ID, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_REFERENCE, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_STRING, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_PHONE, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_URL, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_EMAIL, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_COMBOBOX, Types.VARCHAR);
		 // Multi-select picklists are the only type mapped to NVARCHAR; the other text-like types
		 // become VARCHAR.
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_MULTIPICKLIST, Types.NVARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_PICKLIST, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_ANYTYPE, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_TIME, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_TEXTAREA, Types.VARCHAR);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_BASE64, Types.VARCHAR);
		 
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_BOOLEAN, Types.BOOLEAN);
		 // The fractional numeric types all map to DECIMAL, so getColumnSize and getDecimalDigits
		 // use precision and scale for them.
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_DOUBLE, Types.DECIMAL);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_CURRENCY, Types.DECIMAL);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_PERCENT, Types.DECIMAL);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_INT, Types.BIGINT);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_DATETIME, Types.TIMESTAMP);
		 map.put(SFDCJdbcResultSet.SFORCE_DATATYPE_DATE, Types.DATE);
	 }
	
	
	public static String getTypeName(SForceTableColumn field) {
		String typeName;
		
		// A Salesforce type missing from the table comes back from getSQLType as Types.NULL, falls
		// to the default and gets the name 'NULL'.
		switch(getSQLType(field.getDataType())) {
			case Types.VARCHAR:
				typeName="VARCHAR";
				break;
			case Types.NVARCHAR:
				typeName="NVARCHAR";
				break;
			case Types.DECIMAL:
				typeName="DECIMAL";
				break;
			case Types.BIGINT:
				typeName="BIGINT";
				break;
			case Types.CHAR:
				typeName="CHAR";
				break;
			case Types.DATE:
				typeName="DATE";
				break;
			case Types.BIT:
				typeName="BIT";
				break;
			case Types.TIMESTAMP:
				typeName="TIMESTAMP";
				break;
			case Types.BOOLEAN:
				typeName="BOOLEAN";
				break;
			case Types.OTHER:
				typeName="OTHER";
				break;
			default:
				typeName="NULL";
		}
		
		return typeName;
	}
	
	public static int getSQLType(String fieldType) {
		// An unregistered type name finds no entry, and HashMap accepts a null lookup key, so a
		// null name also yields Types.NULL.
		Integer sqlType = map.get(fieldType);
		if (sqlType!=null) {
			return sqlType;
		} else {
			return Types.NULL;
		}
	}
	
	public static int getColumnSize(SForceTableColumn field) {
		// The field length is the size for VARCHAR, NVARCHAR, DATE, TIMESTAMP, BOOLEAN and
		// unmapped types alike. A currency field, for example, maps to DECIMAL and reports its
		// precision instead.
		int size = field.getLength();
		
		switch(getSQLType(field.getDataType())) {	
		case Types.DECIMAL:
			size = field.getPrecision();
			break;
		case Types.CHAR:
			if (field.getDataType().equals(SFDCJdbcResultSet.SFORCE_DATATYPE_BOOLEAN))
				size = 5;			// "False".length
			break;
		case Types.BIGINT:
			// For integer fields the digit count stands in for the size.
			size = field.getDigits();
			break;
		default:	
		}

		return size;
		
	}
	
	public static int getDecimalDigits(SForceTableColumn field) {
		// Only DECIMAL columns report a scale; every other type reports 0 fractional digits.
		if ( getSQLType(field.getDataType())==Types.DECIMAL )
			return field.getScale();
		else
			return 0;
	}

}
