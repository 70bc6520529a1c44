package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.DataTypeCode;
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
        case DataTypeCode.CCLDTYPEBOOLEAN:
        	type = BOOLEAN;
        	break;
        case DataTypeCode.CCLDTYPEINT8:
        case DataTypeCode.CCLDTYPEUINT8:
        case DataTypeCode.CCLDTYPEINT16:
        case DataTypeCode.CCLDTYPEUINT16:
        	type = INT16;
        	break;
        case DataTypeCode.CCLDTYPEINT32:
        case DataTypeCode.CCLDTYPEUINT32:
        	type = INT32;
        	break;
        case DataTypeCode.CCLDTYPEINT64:
        case DataTypeCode.CCLDTYPEUINT64:
        	type = INT64;
        	break;
        case DataTypeCode.CCLDTYPEFLOAT:
        	type = FLOAT32;
        	break;
        case DataTypeCode.CCLDTYPEDOUBLE:
        	type = FLOAT64;
        	break;
        // Maps to the same result as code 11.
        case DataTypeCode.CCLDTYPECURRENCY:
        	type = FLOAT64;
        	break;
        case DataTypeCode.CCLDTYPEDECIMAL:
        	type = BIG_DECIMAL;
        	break;
        case DataTypeCode.CCLDTYPEDATE:
        case DataTypeCode.CCLDTYPEDATE2:
        	type = DATE_WITH_TZ;
        	break;
        case DataTypeCode.CCLDTYPETIME:
        case DataTypeCode.CCLDTYPETIMETZ:
        case DataTypeCode.CCLDTYPETIME2:
        	type = TIME_WITH_TZ;
        	break;
        case DataTypeCode.CCLDTYPEDATETIME:
        case DataTypeCode.CCLDTYPETIMESTAMPTZ:
        case DataTypeCode.CCLDTYPETIMESTAMP2:
        	type = DATETIME_WITH_TZ;
        	break;
        default:
        	type = UNKNOWN;
        }
        return type;
	}
}
