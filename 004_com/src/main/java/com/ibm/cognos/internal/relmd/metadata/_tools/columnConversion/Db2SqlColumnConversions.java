package com.ibm.cognos.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

/**
 * This is an implementation for Db2 conversions from SQL Data Types to FM
 * Data Types
 *
 */
public class Db2SqlColumnConversions implements SqlColumnConversionRules {
    
    /**
     * Map Db2 sql column data type to FM SqlColumnConversionRules data type.
     * The Db2 sql data type names are compared exactly (case sensitive) and
     * the corresponding FM data type name is returned.
     * 
     * @param nativeColumn
     * @return the mapped data type
     */
    public String mapDataType(SqlColumn nativeColumn) {
    	
    	// The result starts as unknown, so any name not matched below maps to unknown. This
    	// includes lowercase spellings, because every test uses case-sensitive equals.
    	String mappedType = FMColumnRule.FMDataType.unknown.toString();
    	String datatype = nativeColumn.datatype();
    	
    	
    	if ("BIGINT".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.int64.toString();
    	} else if ("BLOB".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.blob.toString();
    	} else if ("CHARACTER".equals(datatype) || "CHAR".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.character.toString();
    	} else if ("CLOB".equals(datatype) || "LONG VARCHAR".equals(datatype)
    			|| "XML".equals(datatype) || "DBCLOB".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.textBlob.toString();
    	} else if ("DECIMAL".equals(datatype) || "NUMERIC".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.decimal.toString();
    	} else if ("DATE".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.date.toString();
    	} else if ("FLOAT".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.float_.toString();
    	} else if ("DOUBLE".equals(datatype) || "DECFLOAT".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.float64.toString();
    	} else if ("REAL".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.float32.toString();
    	}  else if ("INTEGER".equals(datatype) || "INT".equals(datatype)) {    		
    		mappedType = FMColumnRule.FMDataType.int32.toString();
    	} else if ("SMALLINT".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.int16.toString();
    	} else if ("TIME".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.time.toString();
    	} else if ("TIMESTAMP".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.dateTime.toString();
    	} else if ("VARCHAR".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.characterLength16.toString();
    	} else if ("GRAPHIC".equals(datatype) || "NCHAR".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.nChar.toString();
    	} else if ("VARGRAPHIC".equals(datatype) || "LONG VARGRAPHIC".equals(datatype)
    			|| "NVARCHAR".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.nVarChar.toString();
    	} else if ("ROWID".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.binaryLength16.toString();
    	} else if ("DISTINCT".equals(datatype)) {
    		mappedType = FMColumnRule.FMDataType.unknown.toString();
    	} else if ("BINARY".equals(datatype) || "VARBINARY".equals(datatype)){
    		mappedType = FMColumnRule.FMDataType.binary.toString();
    	} else if (datatype.endsWith("_DOLLAR")) {
    		mappedType = FMColumnRule.FMDataType.decimal.toString();
    	}
    	
        return mappedType;       
    }

       
    /**
     * Map the size of a column on the query subject. 
     * 
     * @return the mapped size
     */
    public Integer mapSize(SqlColumn nativeColumn) {
        
    	// Types not listed below return the native size unchanged, and that size may be null.
    	Integer mappedLength = nativeColumn.size();
    	String datatype = nativeColumn.datatype();
    	
    	// For character and graphic types the length becomes (size + 1) * 2, so size 10 gives 22.
    	// A null size gives 0 rather than 2.
    	if ("CHARACTER".equals(datatype)) {
    		//add 1 for terminating null for UNICODE strings
        	mappedLength = mappedLength == null ? 0 : (mappedLength + 1) * 2;
    	} else if ("GRAPHIC".equals(datatype)) {
    		//add 1 for terminating null for GRAPHIC strings
        	mappedLength = mappedLength == null ? 0 : (mappedLength + 1) * 2;
    	} else if ("VARCHAR".equals(datatype)) {
    		//add 1 for terminating null for UNICODE strings
        	mappedLength = mappedLength == null ? 0 : (mappedLength + 1) * 2;
    	} else if ("VARGRAPHIC".equals(datatype)) {
    		//add 1 for terminating null for GRAPHIC strings
        	mappedLength = mappedLength == null ? 0 : (mappedLength + 1) * 2;
    	} else if ("DECIMAL".equals(datatype)) {
    		// This uses size(), not precision(), with integer division. Size 7 gives 4 and size 10
    		// gives 6. A null size gives 0.
    		mappedLength = mappedLength == null ? 0 : (mappedLength / 2) + 1;
    	} else if ("DECFLOAT".equals(datatype)) {
    		// The fixed sizes below ignore the native size entirely.
    		mappedLength = 8;
    	} else if ("LONG VARCHAR".equals(datatype)) {
    		mappedLength = 4;
    	} else if ("BLOB".equals(datatype)) {
    		mappedLength = 4;
    	} else if ("CLOB".equals(datatype)) {
    		mappedLength = 4;
    	} else if ("TIMESTAMP".equals(datatype)) {
    		mappedLength = 12;
    	} else if ("TIME".equals(datatype)) {
    		mappedLength = 8;
    	} else if ("XML".equals(datatype)) {
    		mappedLength = 4;
    	} else if (datatype.endsWith("_DOLLAR")) {
    		mappedLength = 5;
    	}
    	
        return mappedLength;
    }

    /**
     * Map the precision of a column on the query subject based on the FM data type.  
     * 
     * @return the mapped precision
     */
    public Integer mapPrecision(SqlColumn nativeColumn) {
        
        // Precision starts from size(), not precision(). Unlisted types such as DECIMAL, FLOAT,
        // CHARACTER and VARCHAR therefore report the column size as their precision.
        Integer mappedPrecision = nativeColumn.size();
        String datatype = nativeColumn.datatype();
    	
    	// The listed types get precision 0 whatever their native size.
    	if ("INTEGER".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("TIMESTAMP".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("SMALLINT".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("BIGINT".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("DOUBLE".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("DATE".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("BLOB".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("CLOB".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("LONG VARCHAR".equals(datatype)) {
    		mappedPrecision = 0;
    	}  else if ("REAL".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("DECFLOAT".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("TIME".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if ("XML".equals(datatype)) {
    		mappedPrecision = 0;
    	} else if (datatype.endsWith("_DOLLAR")) {
    		// With scale 2 from mapScale, this gives the _DOLLAR types a decimal of precision 9,
    		// scale 2.
    		mappedPrecision = 9;
    	}  
    	
        return mappedPrecision;
    }
    
    /**
     * Map Db2 sql column scale to FM scale
     * 
     * @return the mapped scale
     */
    public Integer mapScale(SqlColumn nativeColumn) {
		
		Integer mappedScale = nativeColumn.scale();
		String datatype = nativeColumn.datatype();

		// TIMESTAMP always reports scale 6 and overrides the native scale. Other types keep
		// scale(), which may be null. A null datatype that is not TIMESTAMP throws
		// NullPointerException at endsWith.
		if ("TIMESTAMP".equals(datatype)) {
			mappedScale = 6;
		} else if(datatype.endsWith("_DOLLAR")){
			mappedScale = 2;
		}
		
		// return scale
		return mappedScale;

	}
    
}
