/*
 * Translates a Siebel field bean's numeric data type code into JDBC column metadata: a
 * java.sql.Types constant, its type name, a column size and a decimal-digit count. Each method
 * resolves the type through the static code table via getSQLType, so an unmapped code becomes
 * Types.NULL, which getTypeName reports as "NULL".
 */
package com.norbevia.jdbc.driver.siebel;

import com.norbevia.cdms.ds.siebel.beans.SiebelFieldBean;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class SiebelDataTypeHelper {
	
	// Siebel field data type code -> java.sql.Types value
	private static Map<Integer, Integer> map = new HashMap<Integer, Integer>();
	static
	{
	    map.put(1, Types.VARCHAR); 
		map.put(3, Types.BOOLEAN);
		map.put(6, Types.FLOAT); 
		map.put(7, Types.DATE);
		map.put(10, Types.TIMESTAMP);
		map.put(4, Types.BIGINT);
		map.put(12, Types.VARCHAR);
		map.put(5, Types.FLOAT);
		map.put(2, Types.VARCHAR);
		map.put(0, Types.VARCHAR);
		map.put(11, Types.TIMESTAMP);
		map.put(8, Types.TIME);
	}
	
	public static String getTypeName(SiebelFieldBean fieldBean) 
	{
		String typeName = "";
		
		switch(getSQLType(fieldBean)) {
		case Types.BIGINT: 
			typeName = "BIGINT";
			break;
		case Types.BOOLEAN:
			typeName = "BOOLEAN"; 
			break;
		case Types.DATE: 
			typeName = "DATE";
			break;
		case Types.DECIMAL: 
			typeName = "DECIMAL";
			break;
		case Types.FLOAT: 
			typeName = "FLOAT";
			break;
		case Types.TIME: 
			typeName = "TIME";
			break;
		case Types.TIMESTAMP: 
			typeName = "TIMESTAMP";
			break;
		case Types.VARCHAR: 
			typeName = "VARCHAR";
			break;
		default:
			typeName = "NULL";
		}
		
		return typeName;
	}
	
	public static int getSQLType(SiebelFieldBean fieldBean) 
	{
		Integer sqlType = map.get(fieldBean.getDType());
		return (sqlType != null) ? sqlType : Types.NULL;
	}
	
	public static int getColumnSize(SiebelFieldBean fieldBean)
	{
		int columnSize = 0;
		int sqlType = getSQLType(fieldBean);
		
		switch(sqlType){
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.BIGINT:
			int precision = fieldBean.getPrecision();
			int textLength = fieldBean.getTextLength();

			// Numeric types prefer precision, then text length, then 38; for example, precision 0
			// with text length 15 gives 15, and both 0 gives 38.
			if(precision == 0){
				if(textLength == 0){
					columnSize = 38;
				}
				else{
					columnSize = textLength;
				}
			}
			else {
				columnSize = precision;
			}

			break;
		default:
			// Every other type, including Types.NULL for unmapped codes, reports the field's text
			// length unchanged.
			columnSize = fieldBean.getTextLength();
			break;
		}

		return columnSize;
	}
	
	public static int getDecimalDigits(SiebelFieldBean fieldBean){
		// Scale is reported only for the two types tested here; BIGINT and all other types give 0.
		return (getSQLType(fieldBean) == Types.DECIMAL || getSQLType(fieldBean) == Types.FLOAT) ? fieldBean.getScale() : 0;
	}
}
