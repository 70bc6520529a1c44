package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.types.IDataType;

/**
 * This enumeration identifies types of values in the system.  It is important
 * to note that the values typed here at this level are purely OLAP level.
 */
public enum ValueTypeEnum {
	UNKNOWN, // Value is the generic "unknown" value
	VARIANT, // Value is of a generic variant type.
	BOOLEAN,
	INT16,
	INT32, // Languages/databases generally refer to this just as INT
	INT64,
	BIG_INTEGER,
	FLOAT32,
	FLOAT64,
	BIG_DECIMAL,
	STRING,
	TIME_WITH_TZ,
	DATE_WITH_TZ,
	DATETIME_WITH_TZ;
	
	/**
	 * Always returns a value. Type codes that are not listed map to UNKNOWN. VARIANT, STRING,
	 * BIG_INTEGER and INT64 have no mapping from type codes other than the ones shown.
	 */
	public static ValueTypeEnum fromDataType(IDataType datatype){
		ValueTypeEnum type = null;
		// Cases are CCL type codes
        switch (datatype.getCCLTypeCode()) {
        case 51:
        	type = BOOLEAN;
        	break;
        case 2:
        case 3:
        case 4:
        case 5:
        	type = INT16;
        	break;
        case 6:
        case 7:
        	type = INT32;
        	break;
        case 8:
        case 9:
        	type = INT64;
        	break;
        case 10:
        	type = FLOAT32;
        	break;
        case 11:
        	type = FLOAT64;
        	break;
        // Maps to the same result as code 11.
        case 49:
        	type = FLOAT64;
        	break;
        case 12:
        	type = BIG_DECIMAL;
        	break;
        case 13:
        case 57:
        	type = DATE_WITH_TZ;
        	break;
        case 14:
        case 52:
        case 58:
        	type = TIME_WITH_TZ;
        	break;
        case 15:
        case 53:
        case 59:
        	type = DATETIME_WITH_TZ;
        	break;
        default:
        	type = UNKNOWN;
        }
        return type;
	}
}
