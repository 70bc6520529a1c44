/*
 * Converts a generic JDBC column description into FM column properties: data type, size, precision
 * and scale. Each of the four mapping methods reads the column's type name and turns it into an
 * integer code through getJdbcSqlType. That method scans the public fields of AdaptorJDBCTypes by
 * reflection for one with exactly that name, and the mapping method then switches on the code. The
 * class keeps no state, so the methods may be called in any order, and every call repeats the
 * reflective lookup. A name that matches no constant yields code 0, which reaches whichever case
 * has that value, if any, or else the default branch.
 */
package com.ibm.cognos.internal.relmd.metadata._tools.columnConversion;

import com.ibm.cognos.jdbc.adaptor.AdaptorJDBCTypes;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

import java.lang.reflect.Field;

/**
 * This is an implementation for generic JDBC conversions from SQL Data Types
 * to FM Data Types. The type codes are the values of the AdaptorJDBCTypes
 * constants.
 */
public class GenericSqlColumnsConversions implements SqlColumnConversionRules {
    
    /**
     * Map JDBC sql column data type to FM SqlColumnConversionRules data type
     * 
     * @return the mapped data type
     */
    public String mapDataType(SqlColumn nativeColumn) {
        
        String mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();
        // Scale and precision are read up front but only the NUMERIC branch consults them; every
        // other case decides from the type code alone.
        Integer scale   = nativeColumn.scale();
        Integer precision = nativeColumn.precision();
        // Surrounding whitespace is removed before the lookup, so " VARCHAR " resolves like
        // "VARCHAR"; the other mapping methods pass the name untrimmed.
        String strJdbcSqlType = nativeColumn.datatype().trim();
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        
        switch (jdbcSqlType) {
        
            // Period types are set to unknown explicitly, which gives the same result as the
            // default branch.
            case AdaptorJDBCTypes.PERIOD_TIMESTAMP_WITH_TIME_ZONE:
            case AdaptorJDBCTypes.PERIOD_TIMESTAMP:
            case AdaptorJDBCTypes.PERIOD_TIME_WITH_TIME_ZONE:
            case AdaptorJDBCTypes.PERIOD_TIME:
            case AdaptorJDBCTypes.PERIOD_DATE:
                mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();
                break;
                
            // Day-time intervals, from seconds up to whole days, all collapse into the single
            // timeInterval type.
            case AdaptorJDBCTypes.INTERVAL_SECOND:
            case AdaptorJDBCTypes.INTERVAL_MINUTE_TO_SECOND:
            case AdaptorJDBCTypes.INTERVAL_MINUTE:
            case AdaptorJDBCTypes.INTERVAL_HOUR_TO_SECOND:
            case AdaptorJDBCTypes.INTERVAL_HOUR_TO_MINUTE:
            case AdaptorJDBCTypes.INTERVAL_HOUR:
            case AdaptorJDBCTypes.INTERVAL_DAY_TO_SECOND:
            case AdaptorJDBCTypes.INTERVAL_DAY_TO_MINUTE:
            case AdaptorJDBCTypes.INTERVAL_DAY_TO_HOUR:
            case AdaptorJDBCTypes.INTERVAL_DAY:
            	mappedFMDataType = FMColumnRule.FMDataType.timeInterval.toString();
            	break;
                
            // Year-month intervals are kept apart from day-time intervals and map to intervalYM.
            case AdaptorJDBCTypes.INTERVAL_MONTH:
            case AdaptorJDBCTypes.INTERVAL_YEAR_TO_MONTH:
            case AdaptorJDBCTypes.INTERVAL_YEAR:
            	mappedFMDataType = FMColumnRule.FMDataType.intervalYM.toString();
            	break;
            	
            case AdaptorJDBCTypes.TIME_WITH_TIME_ZONE:
            	mappedFMDataType = FMColumnRule.FMDataType.timeTZ.toString();
            	break;
            	
            case AdaptorJDBCTypes.TIMESTAMP_WITH_TIME_ZONE:
            	mappedFMDataType = FMColumnRule.FMDataType.timeStampTZ.toString();
            	break;
                
            case AdaptorJDBCTypes.LONGNVARCHAR:
            case AdaptorJDBCTypes.NVARCHAR:
            	mappedFMDataType = FMColumnRule.FMDataType.nVarChar.toString();
            	break;
                
            case AdaptorJDBCTypes.NCHAR:
                mappedFMDataType = FMColumnRule.FMDataType.nChar.toString();
                break;                
                
            case AdaptorJDBCTypes.ROWID:
                mappedFMDataType = FMColumnRule.FMDataType.databaseKey.toString();
                break;
                
            // BIT and TINYINT are widened to int16, the smallest integer type this mapping uses.
            case AdaptorJDBCTypes.BIT:
            case AdaptorJDBCTypes.TINYINT:
            	mappedFMDataType = FMColumnRule.FMDataType.int16.toString();
            	break;
                
            case AdaptorJDBCTypes.BIGINT:
            	mappedFMDataType = FMColumnRule.FMDataType.int64.toString();
            	break;    
              
            // The long binary variant gets the length-16 binary type, while plain BINARY and
            // VARBINARY below map to binary.
            case AdaptorJDBCTypes.LONGVARBINARY:
            	mappedFMDataType = FMColumnRule.FMDataType.binaryLength16.toString();
            	break;
                
            case AdaptorJDBCTypes.VARBINARY:
            case AdaptorJDBCTypes.BINARY:
                mappedFMDataType = FMColumnRule.FMDataType.binary.toString();
                break;
 
            // LONGVARCHAR and VARCHAR both end up as characterLength16, whereas CHAR maps to
            // character.
            case AdaptorJDBCTypes.LONGVARCHAR:
                mappedFMDataType = FMColumnRule.FMDataType.characterLength16.toString();
                break;
                
            case AdaptorJDBCTypes.NULL:
                mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();
                break;
            
            case AdaptorJDBCTypes.CHAR:
            	mappedFMDataType = FMColumnRule.FMDataType.character.toString();
            	break;
                
            // NUMERIC falls back to float64 when its scale cannot fit a fixed decimal. Examples:
            // scale null gives decimal; scale -2 gives float64; precision 5 with scale 7 gives
            // float64; precision 10 with scale 2 gives decimal; scale 2 with precision null gives
            // decimal.
            case AdaptorJDBCTypes.NUMERIC:
                if(scale!= null)
                {
 		       		// A negative scale means the value is rounded to the left of the decimal
 		       		// point, and that case is mapped to float64.
 		       		if(scale < 0 )
		       		{
	                	mappedFMDataType = FMColumnRule.FMDataType.float64.toString();
		       		}
		       		else if(precision!= null)
		       		{
		       			// Scale larger than precision, as with precision 5 and scale 7, is also
		       			// sent to float64.
		       			if(precision < scale)
		       			{
			                mappedFMDataType = FMColumnRule.FMDataType.float64.toString();
		       			}
                        else
                        {
                            mappedFMDataType = FMColumnRule.FMDataType.decimal.toString();
                        }
		       		}
                    else
                    {
                        mappedFMDataType = FMColumnRule.FMDataType.decimal.toString();
                    }
                }
                else
                {
                    mappedFMDataType = FMColumnRule.FMDataType.decimal.toString();
                }
            	break;
                
            // DECIMAL maps to decimal whatever its scale and precision, unlike NUMERIC above.
            case AdaptorJDBCTypes.DECIMAL:
                mappedFMDataType = FMColumnRule.FMDataType.decimal.toString();
                break;
            	
            case AdaptorJDBCTypes.INTEGER: 
                mappedFMDataType = FMColumnRule.FMDataType.int32.toString();
                break;
                
            case AdaptorJDBCTypes.SMALLINT:
                mappedFMDataType = FMColumnRule.FMDataType.int16.toString();
                break;
                
            case AdaptorJDBCTypes.FLOAT:
            case AdaptorJDBCTypes.DOUBLE:
                mappedFMDataType = FMColumnRule.FMDataType.float64.toString();
                break;
                
            case AdaptorJDBCTypes.REAL:
                mappedFMDataType = FMColumnRule.FMDataType.float32.toString();
                break;
            
            case AdaptorJDBCTypes.VARCHAR:
            	mappedFMDataType = FMColumnRule.FMDataType.characterLength16.toString();
            	break;
                
            case AdaptorJDBCTypes.BOOLEAN: 
                mappedFMDataType = FMColumnRule.FMDataType.boolean_.toString();
                break;
                
            case AdaptorJDBCTypes.DATE:
                mappedFMDataType = FMColumnRule.FMDataType.date.toString();
                break;
                
            case AdaptorJDBCTypes.TIME:
                mappedFMDataType = FMColumnRule.FMDataType.time.toString();
                break;
                
            case AdaptorJDBCTypes.TIMESTAMP: 
                mappedFMDataType = FMColumnRule.FMDataType.dateTime.toString();
                break;
                
            // STRUCT values are exposed as plain character data.
            case AdaptorJDBCTypes.STRUCT:
                mappedFMDataType = FMColumnRule.FMDataType.character.toString();
                break;
            
            case AdaptorJDBCTypes.BLOB:
                mappedFMDataType = FMColumnRule.FMDataType.blob.toString();
                break;
                
            case AdaptorJDBCTypes.CLOB:
            case AdaptorJDBCTypes.SQLXML:
            case AdaptorJDBCTypes.NCLOB:
                mappedFMDataType = FMColumnRule.FMDataType.textBlob.toString();
                break;
                
            // These explicit unknown cases give the same result as the default branch.
            case AdaptorJDBCTypes.DATALINK:
            case AdaptorJDBCTypes.OTHER:
            case AdaptorJDBCTypes.JAVA_OBJECT:
            case AdaptorJDBCTypes.DISTINCT:
            case AdaptorJDBCTypes.ARRAY:
            case AdaptorJDBCTypes.REF:
                mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();            
                break;         
                
            default:
                mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();
                break;
        }
        
        return mappedFMDataType;
    }
    
    /**
     * Mapping of sql data type sizes to a column on the query subject.
     * 
     *  The sizes contain roundings for any trailing NULL characters.
     *  
     * @return the mapped size
     */
    public Integer mapSize(SqlColumn nativeColumn)  {
        
        // A missing size becomes 0 so the arithmetic below never unboxes null; for example, a CHAR
        // with no size ends up with length (0+1)*2 = 2.
        Integer mappedFMLength   = nativeColumn.size();
        if(mappedFMLength==null)
        {
        	mappedFMLength = 0 ;
        }
        String strJdbcSqlType = nativeColumn.datatype();
        Integer precision = nativeColumn.precision();
        // Unlike mapDataType, the name is not trimmed here, so it must match a constant name
        // exactly.
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        
        switch (jdbcSqlType) {

            case AdaptorJDBCTypes.PERIOD_TIMESTAMP_WITH_TIME_ZONE:
            case AdaptorJDBCTypes.PERIOD_TIME_WITH_TIME_ZONE:
            case AdaptorJDBCTypes.TIME_WITH_TIME_ZONE:
            case AdaptorJDBCTypes.TIMESTAMP_WITH_TIME_ZONE:
            case AdaptorJDBCTypes.LONGVARCHAR:
            case AdaptorJDBCTypes.CHAR:
            case AdaptorJDBCTypes.VARCHAR:
                // Character-like types reserve one extra position and double the count; a VARCHAR
                // of size 20 maps to (20+1)*2 = 42.
                mappedFMLength = (mappedFMLength+1) * 2;
                break;
                
            // Integer types get fixed byte widths that ignore the column size: 2 here, 8 for
            // BIGINT and 4 for INTEGER.
            case AdaptorJDBCTypes.TINYINT:
            case AdaptorJDBCTypes.SMALLINT:
            	mappedFMLength =  2;
                
                break;
                
            case AdaptorJDBCTypes.BIGINT:
            	mappedFMLength =  8;
                
                break;
                
            case AdaptorJDBCTypes.NUMERIC:
            case AdaptorJDBCTypes.DECIMAL:
            case AdaptorJDBCTypes.DOUBLE:
                // With a precision, the length is precision/2 + 1 in integer division, so
                // precision 15 gives 8 and precision 4 gives 3. Without a precision, the column
                // size, or 0, is kept.
                if(null != precision)
                {
                	mappedFMLength =  (precision / 2) + 1;
                }
                                
                break;
                
            case AdaptorJDBCTypes.INTEGER:
            	mappedFMLength =  4;
                
                break;

            // These types get a fixed length of 4 whatever size the column reports.
            case AdaptorJDBCTypes.FLOAT:
            case AdaptorJDBCTypes.DATE:
            case AdaptorJDBCTypes.BLOB:      
            case AdaptorJDBCTypes.CLOB:      
            	mappedFMLength =  4;
                break;

            // TIMESTAMP gets a fixed length of 12.
            case AdaptorJDBCTypes.TIMESTAMP:
            	mappedFMLength = 12;
                break; 
  
            // Any other type keeps the column's own size, or 0 when the size was missing.
            default:
                break;
        
        }
        
        return mappedFMLength;
    }

    /**
     * Mapping of precisions based on the JDBC SQL data type.
     * 
     * @return the mapped precision
     */
    public Integer mapPrecision(SqlColumn nativeColumn)  {
        
        // The default precision is taken from the column size rather than its precision, and a
        // missing size becomes 0.
        Integer mappedFMPrecision     = nativeColumn.size();
        if(mappedFMPrecision==null)
        {
        	mappedFMPrecision = 0 ;
        }
        String strJdbcSqlType = nativeColumn.datatype();
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        switch (jdbcSqlType) {
            
            // Integer, binary, boolean, date/time, object and large-object types report precision
            // 0 regardless of size.
            case AdaptorJDBCTypes.ROWID:
            case AdaptorJDBCTypes.BIT:
            case AdaptorJDBCTypes.TINYINT:
            case AdaptorJDBCTypes.BIGINT:
            case AdaptorJDBCTypes.VARBINARY:
            case AdaptorJDBCTypes.BINARY:
            case AdaptorJDBCTypes.INTEGER:
            case AdaptorJDBCTypes.SMALLINT:
            case AdaptorJDBCTypes.REAL:
            case AdaptorJDBCTypes.BOOLEAN:
            case AdaptorJDBCTypes.DATALINK:
            case AdaptorJDBCTypes.DATE:
            case AdaptorJDBCTypes.TIME:
            case AdaptorJDBCTypes.TIMESTAMP:
	        case AdaptorJDBCTypes.JAVA_OBJECT:
	        case AdaptorJDBCTypes.DISTINCT:
	        case AdaptorJDBCTypes.STRUCT:
	        case AdaptorJDBCTypes.ARRAY:
	        case AdaptorJDBCTypes.BLOB:      
	        case AdaptorJDBCTypes.CLOB:      
	        case AdaptorJDBCTypes.NCLOB:
	        	mappedFMPrecision =  0;
	        	break;
            case AdaptorJDBCTypes.NUMERIC:
            case AdaptorJDBCTypes.DECIMAL:
            case AdaptorJDBCTypes.FLOAT:
            case AdaptorJDBCTypes.DOUBLE:
            	// Numeric types take the column's real precision, which may be null and then
            	// replaces the 0 default.
            	mappedFMPrecision =  nativeColumn.precision();
            	break;
            // Types not listed keep the size as precision; a VARCHAR of size 50 reports precision
            // 50.
            default:
                break;
        
        }
        return mappedFMPrecision;
    }
    /**
     * Mapping of scales based on the JDBC SQL data type.
     * 
     * @return the mapped scale
     */
    public Integer mapScale(SqlColumn nativeColumn)   {
        
        String strJdbcSqlType = nativeColumn.datatype();
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        // TIMESTAMP always reports scale 6, ignoring the scale the column carries.
        if (jdbcSqlType == AdaptorJDBCTypes.TIMESTAMP) {
        	return 6;
        }

        // Every other type returns the column's scale as is, including null.
        return  nativeColumn.scale();
    }
    
    /**
     * 
     * Returns the JDBC SQL type value of the AdaptorJDBCTypes constant with
     * the given name, or 0 if there is none.
     * 
     * @param jdbcType
     * 
     * @return jdbcSqlType
     */    
    public int getJdbcSqlType(String jdbcType) {
    	
    	// 0 is returned when no field name matches.
    	int jdbcSqlType = 0;
    	// getFields lists only public fields, inherited ones included, so only public constants
    	// can match.
    	Field fieldList[] = AdaptorJDBCTypes.class.getFields();
		for (int index = 0; index < fieldList.length; index++) {
			Field thisField = fieldList[index];
			// An IllegalAccessException on one field is swallowed and the scan moves on to the
			// next field.
			try {
				String name = thisField.getName();
				// The comparison is exact and case sensitive, and the loop stops at the first
				// match.
				if (name.compareTo(jdbcType) == 0) {
					// A null target reads the field as a static value, which is then unboxed to an
					// int.
					Integer iVal = (Integer) thisField.get(null);
					jdbcSqlType = iVal.intValue();
					break;
				}
			} catch (IllegalAccessException ex) {

			}
		}
    	return jdbcSqlType;
    }
}
