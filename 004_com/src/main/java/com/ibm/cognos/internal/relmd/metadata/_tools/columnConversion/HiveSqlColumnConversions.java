package com.ibm.cognos.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

/**
 * This is an implementation for Hive conversions from SQL Data Types to FM
 * Data Types
 *
 */
public class HiveSqlColumnConversions implements SqlColumnConversionRules {
    
    /**
     * Map Hive sql column data type to FM SqlColumnConversionRules data type.
     * This method tests the Hive sql data type names for equality ignoring
     * case and returns the corresponding FM data type name; unknown names
     * are returned unchanged.
     * 
     * @param nativeColumn
     * @return the mapped data type
     */
    public String mapDataType(SqlColumn nativeColumn) {
    	
    	String mappedType = FMColumnRule.FMDataType.unknown.toString();
    	String datatype = nativeColumn.datatype();
    	
    	// Names are compared ignoring case, so "string" and "String" both match.
    	if ("STRING".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.characterLength16.toString();
    	} else if ("TINYINT".equalsIgnoreCase(datatype) || "SMALLINT".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.int16.toString();
    	} else if ("INT".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.int32.toString();
    	} else if ("BIGINT".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.int64.toString();
    	} else if ("BOOLEAN".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.boolean_.toString();
    	} else if ("FLOAT".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.float32.toString();
    	} else if ("DOUBLE".equalsIgnoreCase(datatype)) {
    		mappedType = FMColumnRule.FMDataType.float64.toString();
    	} else {
    		// Any other name is returned as is, so the result may be a raw Hive name rather than
    		// an FM type name. A null datatype fails every equalsIgnoreCase test and comes back as
    		// null.
    		mappedType = datatype;
    	}
    	
        return mappedType;       
    }

       
    /**
     * Map the size of the column. The column's size is returned unchanged.
     * 
     * @return the column size
     */
    public Integer mapSize(SqlColumn nativeColumn) {
    	// Size, precision and scale pass through unchanged with no null substitution.
    	Integer mappedLength = nativeColumn.size();
        return mappedLength;
    }

    /**
     * Map the precision of the column. The column's precision is returned unchanged.
     * 
     * @return the column precision
     */
    public Integer mapPrecision(SqlColumn nativeColumn) {
    	Integer mappedPrecision = nativeColumn.precision();
        return mappedPrecision;
    }
    
    /**
     * Map Hive sql column scale to FM scale
     * 
     * @return the column scale
     */
    public Integer mapScale(SqlColumn nativeColumn) {
    	Integer mappedScale = nativeColumn.scale();
		return mappedScale;

	}
    
}
