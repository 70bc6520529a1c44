/*
 * Converts Oracle column metadata into FM type names and Integer size, precision and scale. Each
 * of the four methods reads the column's datatype string and tests exact names first.
 * Regular-expression patterns for parameterised names such as TIMESTAMP and INTERVAL forms come
 * after them. NUMBER is split further by its precision and scale, and mapSize applies thresholds
 * similar to mapDataType's. mapPrecision and mapScale turn an absent result into 0, and no method
 * keeps state between calls.
 */
package com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule.FMDataType;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

/**
 * The rules to be used to convert Oracle column types to the FM types.
 */
public class OracleSqlColumnConversions implements SqlColumnConversionRules {
	public OracleSqlColumnConversions() {
		;
	}

	/**
	 * NUMBER tests a null precision first, then scale 127, then precision bands. For example,
	 * NUMBER(4) gives int16, NUMBER(9,0) gives int32, and NUMBER(9,10) gives float64 because the
	 * scale exceeds the precision. NUMBER(18) gives int64 and NUMBER(20) gives decimal. NUMBER
	 * with neither precision nor scale gives float64.
	 */
	public String mapDataType(SqlColumn nativeColumn) {
		String mappedType = FMDataType.unknown.toString();
		String datatype = nativeColumn.datatype();
		Integer precision = nativeColumn.precision();
		Integer scale = nativeColumn.scale();
		
		if ("NUMBER".equals(datatype)) {
			if (null == precision) {
				mappedType = (null != scale ) ? FMDataType.decimal.toString() : FMDataType.float64.toString();
			}
			else if (null != scale && scale == 127) {
				mappedType = FMDataType.float64.toString();
			}
			else if (precision < 5) {
				mappedType = FMDataType.int16.toString();	        	
			}
			else if (precision < 10) {
				boolean hasDecimal = null != scale && scale > precision;
				mappedType = (hasDecimal) ? FMDataType.float64.toString() : FMDataType.int32.toString();
			}
			else if (precision <= 18) {
				mappedType = FMDataType.int64.toString();
			}
			else {
				mappedType = FMDataType.decimal.toString();
			}
		} 
		else if ("LONG".equals(datatype)) {
			mappedType = FMDataType.textBlob.toString();
		} 
		else if ("CHARACTER".equals(datatype) || "NCHAR".equals(datatype)) {
			mappedType = FMDataType.nChar.toString();
		} 
		else if ("NVARCHAR".equals(datatype) || "NVARCHAR2".equals(datatype)) {
			mappedType = FMDataType.nVarChar.toString();
		} 
		else if ("VARCHAR".equals(datatype)) {
			mappedType = FMDataType.characterLength16.toString();
		}          
		else if ("FLOAT".equals(datatype)) {
			mappedType = FMDataType.float64.toString();
		} 
		else if ("BINARY_FLOAT".equals(datatype)) {
			mappedType = FMDataType.float64.toString();
		} 
		else if ("BINARY_DOUBLE".equals(datatype)) {
			mappedType = FMDataType.float64.toString();
		} 
		else if ("CHAR".equals(datatype)) {
			mappedType = FMDataType.character.toString();
		} 
		else if ("NCHAR".equals(datatype)) {
			mappedType = FMDataType.float64.toString();
		} 
		else if ("VARCHAR2".equals(datatype)) {
			mappedType = FMDataType.characterLength16.toString();
		} 
		else if ("RAW".equals(datatype)) {
			mappedType = FMDataType.binaryLength16.toString();
		} 
		else if ("LONG RAW".equals(datatype)) {
			mappedType = FMDataType.blob.toString();
		} 
		else if ("BLOB".equals(datatype)) {
			mappedType = FMDataType.blob.toString();
		} 
		else if ("BFILE".equals(datatype)) {
			mappedType = FMDataType.blob.toString();
		} 
		else if ("CLOB".equals(datatype)) {
			mappedType = FMDataType.textBlob.toString();
		} 
		else if ("NCLOB".equals(datatype)) {
			mappedType = FMDataType.textBlob.toString();
		} 
		else if ("ROWID".equals(datatype)) {
			mappedType = FMDataType.databaseKey.toString();
		}          
		else if (datatype.matches("TIMESTAMP.* WITH TIME ZONE")) {
			mappedType = FMDataType.timeStampTZ.toString();
		} 
		else if ("DATE".equals(datatype)) {
			mappedType = FMDataType.dateTime.toString();
		} 
		else if (datatype.matches(".*TIMESTAMP.*")) {
			mappedType = FMDataType.dateTime.toString();
		}             
		else if (datatype.matches(".*INTERVAL YEAR.*")) {
			mappedType = FMDataType.intervalYM.toString();
		} 
		else if (datatype.matches(".*INTERVAL DAY.*")) {
			mappedType = FMDataType.timeInterval.toString();
		} 
		else if (datatype.matches(".*UROWID.*")) {
			mappedType = FMDataType.binary.toString();
		}             

		return mappedType;
	}

	/**
	 * Character and RAW types derive their length from the declared size, and a null size gives 0.
	 * For example, VARCHAR2 size 10 gives (10 + 1) * 2 = 22, NCHAR size 10 gives 12, and RAW size
	 * 16 gives 18. Most other types get a constant, and unmatched types keep their native size.
	 */
	public Integer mapSize(SqlColumn nativeColumn) {
		Integer mappedLength = nativeColumn.size();
		Integer precision = nativeColumn.precision();
		String datatype = nativeColumn.datatype();

		if ("DATE".equals(datatype)) {
			mappedLength = 12;
		}
		else if ("FLOAT".equals(datatype)) {
			mappedLength = 8;
		}
		else if ("NUMBER".equals(datatype) && null != mappedLength) {
			if (22 == mappedLength) {
				Integer scale = nativeColumn.scale();
				if (null != scale && 127 == scale.intValue()) {
					mappedLength = 8;	        	
				} else if (null == precision ) {
					mappedLength = (null == scale ) ? 8 : 20;
				} else if (precision.intValue() < 5) {
					mappedLength = 2;
				} else if (precision.intValue() < 10) {
					boolean hasDecimal = null != scale && scale > precision;
					mappedLength = (hasDecimal) ? 8 : 4;
				} else if (precision.intValue() <= 18) {
					mappedLength = 8;
				} else {
					mappedLength =  precision / 2 + 1;
				}
			}       	
		} 
		else if ("CHAR".equals(datatype)) {
			mappedLength = (mappedLength == null) ? 0 : (mappedLength + 1) * 2;
		} 
		else if ("VARCHAR".equals(datatype)) {
			mappedLength = (mappedLength == null) ? 0 : (mappedLength + 1) * 2;
		}
		else if ("VARCHAR2".equals(datatype)) {
			mappedLength = (mappedLength == null) ? 0 : (mappedLength + 1) * 2;
		}
		else if ("CLOB".equals(datatype)) {
			mappedLength = 4;
		} 
		else if ("NCLOB".equals(datatype)) {
			mappedLength = 4;
		}
		else if ("NCHAR".equals(datatype)) {
			mappedLength = (mappedLength == null) ? 0 : (mappedLength + 2);
		} 
		else if ("NVARCHAR2".equals(datatype)) {
			mappedLength = (mappedLength == null) ? 0 : (mappedLength + 2);
		} 
		else if ("BLOB".equals(datatype)) {
			mappedLength = 4;
		}          
		else if ("BINARY_DOUBLE".equals(datatype)) {
			mappedLength = 8;
		} 
		else if ("BINARY_FLOAT".equals(datatype)) {
			mappedLength = 8;
		}         
		else if ("BFILE".equals(datatype)) {
			mappedLength = 4;
		} 
		else if ("LONG".equals(datatype)) {
			mappedLength = 4;
		} 
		else if ("ROWID".equals(datatype)) {
			mappedLength = 19;
		} 
		else if ("RAW".equals(datatype)) {
			mappedLength = (mappedLength == null) ? 0 : (mappedLength + 2);
		} 
		else if ("LONG RAW".equals(datatype)) {
			mappedLength = 4;
		}
		else if (datatype.matches("TIMESTAMP.* WITH TIME ZONE")) {
			mappedLength = 16;
		} 
		else if (datatype.matches(".*TIMESTAMP.*")) {
			mappedLength = 12;
		}              
		else if (datatype.matches(".*INTERVAL YEAR.*")) {
			mappedLength = 12;
		} 
		else if (datatype.matches(".*INTERVAL DAY.*")) {
			mappedLength = 24;
		} 
		else if (datatype.matches(".*UROWID.*")) {
			mappedLength = 12;
		} 

		return mappedLength;
	}

	/**
	 * The starting value is the column's size, not its precision, so unmatched types such as CHAR
	 * or VARCHAR2 report their size. NCHAR and NVARCHAR2 halve it, so size 20 gives 10.
	 */
	public Integer mapPrecision(SqlColumn nativeColumn) {
		Integer mappedPrecision = nativeColumn.size();
		String datatype = nativeColumn.datatype();
		
		if ("DATE".equals(datatype)) {
			mappedPrecision = 0;
		}
		else if ("NUMBER".equals(datatype)) {
			Integer precision = nativeColumn.precision();

			// A null precision gives 0 without a scale and 38 with one. A precision above 18 is
			// kept as it is, for example 25 stays 25, and any other precision gives 0.
			if (precision == null){
				mappedPrecision =  (nativeColumn.scale() == null) ? 0 : 38;
			}
			else if (precision > 18){
				mappedPrecision =  precision;
	        }
			else {
				mappedPrecision =  0;
	        }
		}
		else if ("FLOAT".equals(datatype)) { 	
			mappedPrecision = 0;
		} 
		else if ("BINARY_FLOAT".equals(datatype)) {
			mappedPrecision = 0;	        	
		}         
		else if ("BINARY_DOUBLE".equals(datatype)) {
			mappedPrecision = 0;
		} 
		else if ("BLOB".equals(datatype)) {
			mappedPrecision = 0;
		} 
		else if ("BFILE".equals(datatype)) {
			mappedPrecision = 0;
		} 
		else if ("CLOB".equals(datatype)) {
			mappedPrecision = 0;
		}        
		else if ("NCLOB".equals(datatype)) {
			mappedPrecision = 0;
		}        
		else if ("NCHAR".equals(datatype)) {
			mappedPrecision = (null == mappedPrecision) ? 0 : (mappedPrecision / 2);
		} 
		else if ("NVARCHAR2".equals(datatype)) {
			mappedPrecision = (null == mappedPrecision) ? 0 : (mappedPrecision / 2);
		} 
		else if ("LONG".equals(datatype)) {
			mappedPrecision = 0;
		} 
		else if ("RAW".equals(datatype)) {
			mappedPrecision = 0;
		} 
		else if ("LONG RAW".equals(datatype)) {
			mappedPrecision = 0;
		} 
		else if ("ROWID".equals(datatype)) {
			mappedPrecision = 0;
		}
		else if (datatype.matches(".*TIMESTAMP.*")) {
			mappedPrecision = 0;
		}        
		else if (datatype.matches(".*INTERVAL YEAR.*")) {
			mappedPrecision = 48;
		} 
		else if (datatype.matches(".*INTERVAL DAY.*")) {
			mappedPrecision = 15;
		}

		return (mappedPrecision == null) ? 0 : mappedPrecision.intValue();
	}
	
	/**
	 * For NUMBER, only scale 127 is reset to 0, so NUMBER(10,2) keeps 2. TIMESTAMP and INTERVAL
	 * types are always 0, and a missing scale becomes 0 on return.
	 */
	public Integer mapScale(SqlColumn nativeColumn) {
		Integer mappedScale = nativeColumn.scale();
		String datatype = nativeColumn.datatype();
		
		if ("NUMBER".equals(datatype)) {
			if (null != mappedScale && mappedScale == 127) {
				mappedScale = 0;
	        }
		}
		else if (datatype.matches(".*TIMESTAMP.*")) {
			mappedScale = 0;
		}        
		else if (datatype.matches(".*INTERVAL.*")) {
			mappedScale = 0;
		}        

		return (mappedScale == null) ? 0 : mappedScale.intValue();
	}

}
