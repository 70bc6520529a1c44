/*
 * Translates a SQL Server column description into a target data type name, size, precision and
 * scale, one method per property. Each method reads the column's datatype string and walks an
 * if/else chain of exact, case-sensitive string matches. The type and size methods return unknown
 * or null for datatypes they do not list, while precision and scale fall back to defaults. Only
 * the type mapping looks at length, precision and scale together, through sqlColumnMatch, to tell
 * max-length and float variants apart.
 */
package com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

public class SqlServerSqlColumnConversions implements SqlColumnConversionRules {
	/**
	 * Returns the enum constant's string form, so callers receive a name rather than the enum
	 * itself.
	 */
	@Override public String mapDataType(SqlColumn col) {
		// Stays unknown for any datatype not listed below, including a null datatype, since every
		// check is a string equals.
		String mappedType = FMColumnRule.FMDataType.unknown.toString();
		String datatype = col.datatype();

		if("int".equals(datatype)) { mappedType = FMColumnRule.FMDataType.int32.toString(); }
		else if("smallint".equals(datatype)) { mappedType = FMColumnRule.FMDataType.int16.toString(); }
		else if("tinyint".equals(datatype)) { mappedType = FMColumnRule.FMDataType.int16.toString(); }
		else if("bit".equals(datatype)) { mappedType = FMColumnRule.FMDataType.int16.toString(); }
		else if("float".equals(datatype)) { mappedType = FMColumnRule.FMDataType.float64.toString(); }
		else if("datetime".equals(datatype)) { mappedType = FMColumnRule.FMDataType.dateTime.toString(); }
		else if("smalldatetime".equals(datatype)) { mappedType = FMColumnRule.FMDataType.dateTime.toString(); }
		else if("numeric".equals(datatype)) { mappedType = FMColumnRule.FMDataType.decimal.toString(); }
		else if("decimal".equals(datatype)) { mappedType = FMColumnRule.FMDataType.decimal.toString(); }
		else if("text".equals(datatype)) { mappedType = FMColumnRule.FMDataType.textBlob.toString(); }
		else if("ntext".equals(datatype)) { mappedType = FMColumnRule.FMDataType.textBlob.toString(); }
		else if("bigint".equals(datatype)) { mappedType = FMColumnRule.FMDataType.int64.toString(); }
		else if("money".equals(datatype)) { mappedType = FMColumnRule.FMDataType.decimal.toString(); }
		else if("smallmoney".equals(datatype)) { mappedType = FMColumnRule.FMDataType.decimal.toString(); }
		else if("image".equals(datatype)) { mappedType = FMColumnRule.FMDataType.blob.toString(); }
		else if("sql_variant".equals(datatype)) { mappedType = FMColumnRule.FMDataType.characterLength16.toString(); }
		else if("real".equals(datatype)) {
			// Needs precision 24 with both size and scale null; a real column whose properties
			// differ in any way falls through and keeps unknown.
			if(sqlColumnMatch(col,null,24,null)) {
					mappedType = FMColumnRule.FMDataType.float32.toString(); 
			}
		}
		else if("char".equals(datatype)) { mappedType = FMColumnRule.FMDataType.character.toString(); }
		else if("nchar".equals(datatype)) { mappedType = FMColumnRule.FMDataType.nChar.toString(); }
		else if("uniqueidentifier".equals(datatype)) { mappedType = FMColumnRule.FMDataType.characterLength16.toString(); }
		else if("xml".equals(datatype)) { mappedType = FMColumnRule.FMDataType.textBlob.toString(); }
		else if("timestamp".equals(datatype)) { mappedType = FMColumnRule.FMDataType.binary.toString(); }
		// if varchar or nvarchar and max (-1) length matches, return textBlob
		// if nvarchar return nVarChar
		else if("nvarchar".equals(datatype) || "varchar".equals(datatype)) {
			// Matches only when size is -1 or null and both precision and scale are null, because
			// a null expected value matches only a null actual value.
			if(sqlColumnMatch(col,-1,null,null)) {
				mappedType  = FMColumnRule.FMDataType.textBlob.toString();
			} else if ("nvarchar".equals(datatype)) {
				mappedType= FMColumnRule.FMDataType.nVarChar.toString();
			} else {
				// Reached for varchar with a set length, or for a max length when precision or
				// scale is set.
				mappedType = FMColumnRule.FMDataType.characterLength16.toString();
			}
		}
		// if varbinary and max (-1) returns blob, otherwise binaryLength16.
		else if("varbinary".equals(datatype)) {
			// Same max-length test as the character types: size -1 or null with no precision or
			// scale gives blob.
			if(sqlColumnMatch(col,-1,null,null)) {
				mappedType = FMColumnRule.FMDataType.blob.toString();
			} else {
				mappedType = FMColumnRule.FMDataType.binaryLength16.toString();
			}
		}
		else if("binary".equals(datatype)) {
			if(sqlColumnMatch(col,-1,null,null)) {
				mappedType = FMColumnRule.FMDataType.blob.toString();
			} else {
				mappedType = FMColumnRule.FMDataType.binary.toString();
			}
		}
		else if("date".equals(datatype)) { mappedType  = FMColumnRule.FMDataType.date.toString(); }
		else if("time".equals(datatype)) { mappedType  = FMColumnRule.FMDataType.time.toString(); }
		else if("datetime2".equals(datatype)) { mappedType  = FMColumnRule.FMDataType.dateTime.toString(); }
		else if("datetimeoffset".equals(datatype)) { mappedType  = FMColumnRule.FMDataType.timeStampTZ.toString(); }
		return mappedType;
	}
	/**
	 * Returns null for datatypes not listed, and also for decimal without precision or money types
	 * whose precision and scale differ from the ones named below.
	 */
	@Override public Integer mapSize(SqlColumn col) {
		Integer mappedSize = null;
		Integer precision = col.precision();
		Integer length = col.size();
		Integer scale = col.scale();
		String datatype = col.datatype();

		// Doubles the length plus one, so char(10) gives (10+1)*2 = 22; a null or -1 length gives
		// 4.
		if("char".equals(datatype)) { mappedSize  = null != length && -1 != length ? ((length+1)*2) : 4; }
		else if("nchar".equals(datatype)) { mappedSize  = null != length && -1 != length ? ((length+1)*2) : 4; }
		else if("varchar".equals(datatype)) { mappedSize  = null != length && -1 != length ? ((length+1)*2) : 4; } 
		else if("nvarchar".equals(datatype)) { mappedSize  = null != length && -1 != length ? ((length+1)*2) : 4; }
		else if("numeric".equals(datatype)) { mappedSize  = null == precision ? null : ((precision /2) + 1); }
		else if("smallint".equals(datatype)) { mappedSize  = 2; }
		else if("tinyint".equals(datatype)) { mappedSize  = 2; }
		else if("int".equals(datatype)) { mappedSize  = 4; }
		else if("bigint".equals(datatype)) { mappedSize  = 8; }
		else if("float".equals(datatype)) { mappedSize  = 8; } 
		else if("decimal".equals(datatype) && null!= precision) { mappedSize  = ( precision /2) + 1; }
		else if("real".equals(datatype)) { mappedSize = 4; }
		else if("smallmoney".equals(datatype) && null!=precision && null!=scale) { 
			// Only precision 10 with scale 4 sets a size, 10/2+1 = 6; any other pair leaves null.
			// For money below, 19/2+1 = 10.
			if(10 == precision && 4 == scale) { mappedSize = (precision/2)+1; }
		} else if("money".equals(datatype) && null!=precision && null!=scale) { 
			if(19 == precision && 4 == scale) { mappedSize = (precision/2) + 1; }
		} else if("datetime".equals(datatype)) { mappedSize = 12; } 
		else if("date".equals(datatype)) { mappedSize = 4; } 
		else if("time".equals(datatype)) { mappedSize = 8; } 
		else if("datetime2".equals(datatype)) { mappedSize = 12; } 
		else if("datetimeoffset".equals(datatype)) { mappedSize = 16; } 
		else if("smalldatetime".equals(datatype)) { mappedSize  = 12; }
		else if("text".equals(datatype)) { mappedSize  = 4; }
		else if("ntext".equals(datatype)) { mappedSize  = 4; }
		else if("bit".equals(datatype)) { mappedSize  = 2; }
		else if("binary".equals(datatype)) { mappedSize  =  null != length && -1 != length ? col.size() : 4; }
		else if("varbinary".equals(datatype)) { mappedSize  =  null != length && -1 != length ? col.size()+2 : 4; }
		else if("timestamp".equals(datatype)) { mappedSize  =  8; }
		else if("sql_variant".equals(datatype)) { mappedSize  = 514; }
		else if("image".equals(datatype)) { mappedSize  = 4; }
		else if("xml".equals(datatype)) { mappedSize  = 4; }
		else if("uniqueidentifier".equals(datatype)) { mappedSize  = 78; }
		// A varbinary(50) gives 52 and binary(50) gives 50, while a null or -1 length gives 4 for
		// either.
		return mappedSize;
	}
	/**
	 * Starts from the column's size, so types with no branch below, such as int, report their size
	 * or 0.
	 */
	@Override public Integer mapPrecision(SqlColumn col) {
		Integer mappedPrecision = col.size();
		String datatype = col.datatype();

		if("numeric".equals(datatype) || "decimal".equals(datatype) || "money".equals(datatype) || "smallmoney".equals(datatype)) {
				// May be null here; the final null check then turns it into 0.
				mappedPrecision = col.precision();
		}
		else if("char".equals(datatype) || "nchar".equals(datatype) || "varchar".equals(datatype) || "nvarchar".equals(datatype)) {
			// A -1 length becomes 0, so varchar(max) reports precision 0 while varchar(30) reports
			// 30.
			if(null != mappedPrecision  && -1 == mappedPrecision) {
				mappedPrecision  = 0;
			}
		}
		else if("uniqueidentifier".equals(datatype)) {
			mappedPrecision = 38;
		}
		else if("binary".equals(datatype) || "varbinary".equals(datatype) || "text".equals(datatype) || "ntext".equals(datatype)|| "real".equals(datatype)|| "image".equals(datatype) || "xml".equals(datatype)) {
			mappedPrecision = 0;
		}
		else if("sql_variant".equals(datatype)) { mappedPrecision = 256;
		} else if("date".equals(datatype)|| "time".equals(datatype) || "datetime2".equals(datatype) || "datetimeoffset".equals(datatype) ) {
			// Returns early so these date and time types bypass the null-to-0 default and report
			// null.
			return null;
		}
		
		// Every path except the date and time branch ends here, so those results are never null.
		return null == mappedPrecision ? 0 :  mappedPrecision;
	}
	/**
	 * Defaults to 0 for unlisted types; the numeric and decimal branches return the column's scale
	 * unchanged, which may itself be null.
	 */
	@Override public Integer mapScale(SqlColumn col) {
		Integer mappedScale = 0;
		String datatype = col.datatype();

		if("numeric".equals(datatype)) { mappedScale = col.scale(); }
		else if("decimal".equals(datatype)) { mappedScale = col.scale(); }
		else if("money".equals(datatype)) { mappedScale = 4; }
		else if("smallmoney".equals(datatype)) { mappedScale = 4; }
		else if("date".equals(datatype)|| "time".equals(datatype) || "datetime2".equals(datatype) || "datetimeoffset".equals(datatype) ) {
				// Returns null instead of the default 0, matching the precision mapping for these
				// types.
				return null;
		}
		return mappedScale;
	}
	
	/**
	 * All three properties must match; a null argument here requires that property to be null on
	 * the column.
	 */
	private boolean sqlColumnMatch(SqlColumn column, Integer length,
			Integer precision, Integer scale) {
		boolean lengthMatch = this.numericPropMatch(length, column.size());
		boolean precisionMatch = this.numericPropMatch(precision, column.precision());
		boolean scaleMatch = this.numericPropMatch(scale, column.scale());
		return lengthMatch && precisionMatch && scaleMatch;
	}

	/**
	 * Private method to validate the sql column property with the expected values.
	 * A null actual value matches an expected null or undefined value, where
	 * undefined means -1.
	 * @param expectedValue the expected value.
	 * @param actualValue the actual value.
	 * @return true if the values match, else false.
	 */
	private boolean numericPropMatch(Integer expectedValue, Integer actualValue) {
		// An expected null does not act as a wildcard: with a non-null actual value it compares
		// null == actual and fails. Non-null values are compared with == on the Integer objects.
		return actualValue == null ? expectedValue == null || expectedValue == -1: expectedValue == actualValue;
	}
}
