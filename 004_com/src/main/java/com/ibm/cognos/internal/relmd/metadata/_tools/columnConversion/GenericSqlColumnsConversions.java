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
        Integer scale   = nativeColumn.scale();
        Integer precision = nativeColumn.precision();
        // Only this mapper trims the name. The other mappers pass it untrimmed, so a name with
        // surrounding spaces resolves to 0 there and falls to their default branch.
        String strJdbcSqlType = nativeColumn.datatype().trim();
        // A name that matches no AdaptorJDBCTypes constant resolves to 0, which maps to unknown.
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        
        switch (jdbcSqlType) {
        
            // These unknown cases give the same result as the default branch.
            case -1020:
            case -1019:
            case -1018:
            case -1017:
            case -1016:
                mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();
                break;
                
            case -1015:
            case -1014:
            case -1013:
            case -1012:
            case -1011:
            case -1010:
            case -1009:
            case -1008:
            case -1007:
            case -1006:
            	mappedFMDataType = FMColumnRule.FMDataType.timeInterval.toString();
            	break;
                
            case -1005:
            case -1004:
            case -1003:
            	mappedFMDataType = FMColumnRule.FMDataType.intervalYM.toString();
            	break;
            	
            case -1002:
            	mappedFMDataType = FMColumnRule.FMDataType.timeTZ.toString();
            	break;
            	
            case -1001:
            	mappedFMDataType = FMColumnRule.FMDataType.timeStampTZ.toString();
            	break;
                
            case -16:
            case -9:
            	mappedFMDataType = FMColumnRule.FMDataType.nVarChar.toString();
            	break;
                
            case -15:
                mappedFMDataType = FMColumnRule.FMDataType.nChar.toString();
                break;                
                
            case -8:
                mappedFMDataType = FMColumnRule.FMDataType.databaseKey.toString();
                break;
                
            case -7:
            case -6:
            	mappedFMDataType = FMColumnRule.FMDataType.int16.toString();
            	break;
                
            case -5:
            	mappedFMDataType = FMColumnRule.FMDataType.int64.toString();
            	break;    
              
            case -4:
            	mappedFMDataType = FMColumnRule.FMDataType.binaryLength16.toString();
            	break;
                
            case -3:
            case -2:
                mappedFMDataType = FMColumnRule.FMDataType.binary.toString();
                break;
 
            case -1:
                mappedFMDataType = FMColumnRule.FMDataType.characterLength16.toString();
                break;
                
            case 0:
                mappedFMDataType = FMColumnRule.FMDataType.unknown.toString();
                break;
            
            case 1:
            	mappedFMDataType = FMColumnRule.FMDataType.character.toString();
            	break;
                
            // For this code the choice between float64 and decimal depends on scale and precision.
            // If either is null, the result is decimal.
            case 2:
                if(scale!= null)
                {
 		       		// A negative scale always maps to float64, e.g. scale -127.
 		       		if(scale < 0 )
		       		{
	                	mappedFMDataType = FMColumnRule.FMDataType.float64.toString();
		       		}
		       		else if(precision!= null)
		       		{
		       			// A precision smaller than the scale maps to float64, e.g. precision 5
		       			// with scale 8. Precision 10 with scale 2 maps to decimal.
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
                
            case 3:
                mappedFMDataType = FMColumnRule.FMDataType.decimal.toString();
                break;
            	
            case 4: 
                mappedFMDataType = FMColumnRule.FMDataType.int32.toString();
                break;
                
            case 5:
                mappedFMDataType = FMColumnRule.FMDataType.int16.toString();
                break;
                
            case 6:
            case 8:
                mappedFMDataType = FMColumnRule.FMDataType.float64.toString();
                break;
                
            case 7:
                mappedFMDataType = FMColumnRule.FMDataType.float32.toString();
                break;
            
            case 12:
            	mappedFMDataType = FMColumnRule.FMDataType.characterLength16.toString();
            	break;
                
            case 16: 
                mappedFMDataType = FMColumnRule.FMDataType.boolean_.toString();
                break;
                
            case 91:
                mappedFMDataType = FMColumnRule.FMDataType.date.toString();
                break;
                
            case 92:
                mappedFMDataType = FMColumnRule.FMDataType.time.toString();
                break;
                
            case 93: 
                mappedFMDataType = FMColumnRule.FMDataType.dateTime.toString();
                break;
                
            case 2002:
                mappedFMDataType = FMColumnRule.FMDataType.character.toString();
                break;
            
            case 2004:
                mappedFMDataType = FMColumnRule.FMDataType.blob.toString();
                break;
                
            case 2005:
            case 2009:
            case 2011:
                mappedFMDataType = FMColumnRule.FMDataType.textBlob.toString();
                break;
                
            case 70:
            case 1111:
            case 2000:
            case 2001:
            case 2003:
            case 2006:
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
        
        // A null size becomes 0 first, so this method never returns null.
        Integer mappedFMLength   = nativeColumn.size();
        if(mappedFMLength==null)
        {
        	mappedFMLength = 0 ;
        }
        String strJdbcSqlType = nativeColumn.datatype();
        Integer precision = nativeColumn.precision();
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        
        switch (jdbcSqlType) {

            case -1020:
            case -1018:
            case -1002:
            case -1001:
            case -1:
            case 1:
            case 12:
                // These codes become (size + 1) * 2, so size 20 gives 42. A null size gives 2,
                // unlike Db2, which gives 0.
                mappedFMLength = (mappedFMLength+1) * 2;
                break;
                
            case -6:
            case 5:
            	mappedFMLength =  2;
                
                break;
                
            case -5:
            	mappedFMLength =  8;
                
                break;
                
            case 2:
            case 3:
            case 8:
                // The size is derived from precision, not size: precision 10 gives 6 and precision
                // 7 gives 4. A null precision keeps the size.
                if(null != precision)
                {
                	mappedFMLength =  (precision / 2) + 1;
                }
                                
                break;
                
            case 4:
            	mappedFMLength =  4;
                
                break;

            case 6:
            case 91:
            case 2004:      
            case 2005:      
            	mappedFMLength =  4;
                break;

            case 93:
            	mappedFMLength = 12;
                break; 
  
            default:
                // Unlisted codes, including 0 for an unmatched name, keep the size or the 0
                // substituted for null.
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
        
        // Precision starts from size(). Null becomes 0, and unlisted codes keep that value.
        Integer mappedFMPrecision     = nativeColumn.size();
        if(mappedFMPrecision==null)
        {
        	mappedFMPrecision = 0 ;
        }
        String strJdbcSqlType = nativeColumn.datatype();
        int jdbcSqlType = getJdbcSqlType(strJdbcSqlType);
        switch (jdbcSqlType) {
            
            case -8:
            case -7:
            case -6:
            case -5:
            case -3:
            case -2:
            case 4:
            case 5:
            case 7:
            case 16:
            case 70:
            case 91:
            case 92:
            case 93:
	        case 2000:
	        case 2001:
	        case 2002:
	        case 2003:
	        case 2004:      
	        case 2005:      
	        case 2011:
	        	mappedFMPrecision =  0;
	        	break;
            case 2:
            case 3:
            case 6:
            case 8:
            	// These codes take precision(), which may be null even though a null size was
            	// replaced by 0 above.
            	mappedFMPrecision =  nativeColumn.precision();
            	break;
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
        // Code 93 always reports scale 6, whatever the native scale.
        if (jdbcSqlType == 93) {
        	return 6;
        }

        // All other codes return the native scale unchanged, including null.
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
    	
    	int jdbcSqlType = 0;
    	// getFields returns only public fields, inherited ones included.
    	Field fieldList[] = AdaptorJDBCTypes.class.getFields();
		for (int index = 0; index < fieldList.length; index++) {
			Field thisField = fieldList[index];
			try {
				String name = thisField.getName();
				// The name match is exact and case-sensitive, and the first matching field wins. A
				// null jdbcType throws NullPointerException here once there is at least one field.
				if (name.compareTo(jdbcType) == 0) {
					// The null receiver reads a static field. A matching field whose value is not
					// an Integer throws ClassCastException, which is not caught.
					Integer iVal = (Integer) thisField.get(null);
					jdbcSqlType = iVal.intValue();
					break;
				}
			} catch (IllegalAccessException ex) {

			}
		}
    	// The result is 0 when no name matches or the field could not be read.
    	return jdbcSqlType;
    }
}
