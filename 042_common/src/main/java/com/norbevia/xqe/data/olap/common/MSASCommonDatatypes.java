package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;

/**
 * Constants and conversions that turn OLE DB type codes reported by the cube into XQE data types
 * and values.
 */
public final class MSASCommonDatatypes
{
	//Note: The DBTYPE_XXX equivalents are defined in MSASTypeGroupEnum.

	public static final int OLEDB_DATATYPE_EMPTY          = 0;
	public static final int OLEDB_DATATYPE_NULL           = 1;
	public static final int OLEDB_DATATYPE_INT1           = 16;
	public static final int OLEDB_DATATYPE_INT2           = 2;
	public static final int OLEDB_DATATYPE_INT4           = 3;
	public static final int OLEDB_DATATYPE_INT8           = 20;
	public static final int OLEDB_DATATYPE_UINT1          = 17;
	public static final int OLEDB_DATATYPE_UINT2          = 18;
	public static final int OLEDB_DATATYPE_UINT4          = 19;
	public static final int OLEDB_DATATYPE_UINT8          = 21;
	public static final int OLEDB_DATATYPE_R4             = 4;
	public static final int OLEDB_DATATYPE_R8             = 5;
	public static final int OLEDB_DATATYPE_CURRENCY       = 6;
	public static final int OLEDB_DATATYPE_DECIMAL        = 14;
	public static final int OLEDB_DATATYPE_VARNUMERIC     = 139;
	public static final int OLEDB_DATATYPE_ARRAY          = 0x2000;
	public static final int OLEDB_DATATYPE_VECTOR         = 0x1000;
	public static final int OLEDB_DATATYPE_BOOLEAN        = 11;
	public static final int OLEDB_DATATYPE_DATE           = 7;
	public static final int OLEDB_DATATYPE_DBDATE         = 133;
	public static final int OLEDB_DATATYPE_DBTIME         = 134;
	public static final int OLEDB_DATATYPE_DBTIMESTAMP    = 135;
	public static final int OLEDB_DATATYPE_FILETIME       = 64;
	public static final int OLEDB_DATATYPE_GUID           = 72;
	public static final int OLEDB_DATATYPE_BYTES          = 508;
	public static final int OLEDB_DATATYPE_STR            = 129;
	public static final int OLEDB_DATATYPE_WSTR           = 130;
	public static final int OLEDB_DATATYPE_NUMERIC        = 131;
	public static final int OLEDB_DATATYPE_UDT            = 132;
	public static final int OLEDB_DATATYPE_XML            = 141;	
	public static final int OLEDB_DATATYPE_ERROR          = 10;    
	public static final int OLEDB_DATATYPE_VARIANT        = 12;    

	public static final int OLEDB_DATATYPE_BSTR           = 8;
	public static final int OLEDB_DATATYPE_HCHAPTER       = 136;
	public static final int OLEDB_DATATYPE_BYREF          = 0x4000;//16384;
	public static final int OLEDB_DATATYPE_IDISPATCH      = 9;
	public static final int OLEDB_DATATYPE_RESERVED       = 0x8000;//'BC' in all OLEDB datatypes (except variants)
	                                       //'CB' in variants (so it is in one less byte)
	public static final int OLEDB_DATATYPE_IUNKNOWN       = 13;
	public static final int OLEDB_DATATYPE_PROPVARIANT    = 138;

	
	
//  ----- OLEDB type codes for reference:

//	DBTYPE_EMPTY:          0x0000  // BYTE [0,255] (Empty is 0)
//	DBTYPE_NULL:           0x0001  // DBTYPE_NULL -  [empty] [empty]
//	DBTYPE_I1:             0x0010  // char [-128,127] (signed char)
//	DBTYPE_I2:             0x0002  // short [-32768,32767]
//	DBTYPE_I4:             0x0003  // int [-2147483648,2147483647] (long)
//	DBTYPE_I8:             0x0014  // [-9223372036854775808,9223372036854775807] (__int64)
//	DBTYPE_UI1:            0x0011  // unsigned char [0..255]
//	DBTYPE_UI2:            0x0012  // unsigned short [0,65535]
//	DBTYPE_UI4:            0x0013  // unsigned int [0,4294967295] (unsigned long)
//
//	DBTYPE_UI8:            0x0015  // [0,18446744073709551615] (unsigned __int64)
//
//	DBTYPE_R4:             0x0004  // float single-precision float
//	DBTYPE_R8:             0x0005  // double double-precision float
//	DBTYPE_CY:             0x0006  // __currency Currency: 64-bit integer, four decimal digits right
//	DBTYPE_DECIMAL:        0x000E  // DBDECIMAL - 17 bytes
//	DBTYPE_VARNUMERIC:     0x008B  // VARNUMERIC up to 46 bytes - [empty] [empty]
//	DBTYPE_ARRAY:          0x2000  // SAFEARRAY (variable length structure) Fortran-based arrays
//	DBTYPE_VECTOR:         0x1000  // DBVECTOR (variable length structure)
//	DBTYPE_BOOL:           0x000B  // VARIANT_BOOL signed short : false = zero, true = -1
//	DBTYPE_DATE:           0x0007  // double date (OA date/time format)
//	DBTYPE_DBDATE:         0x0085  // DBDATE - Struct (6) year,month,day
//	DBTYPE_DBTIME:         0x0086  // DBTIME - Struct (6) hour,min,sec
//	DBTYPE_DBTIMESTAMP:    0x0087  // DBTIMESTAMP - Struct (9) year,month,day,hour,min,sec,fraction
//	DBTYPE_FILETIME:       0x0040  // FILETIME: 64 bits representing number of 100ns intervals since January 1, 1601
//	DBTYPE_GUID:           0x0048  // GUID - 32'8-16-8'16 - [empty] [empty]
//	DBTYPE_BYTES:          0x01FC
//	DBTYPE_STR:            0x0081  // char array of character data - [empty] [empty]
//	DBTYPE_WSTR:           0x0082  // wchar_t array of character data - [empty] [empty]
//	DBTYPE_NUMERIC:        0x0083  // DB_NUMERIC (no min,max) - 19 bytes
//	DBTYPE_UDT:            0x0084  // User-defined Type
//	DBTYPE_IDISPATCH:      0x0009  // IDISPATCH 4-byte Object pointer (interface)
//	DBTYPE_IUNKNOWN:       0x000D  // IUNKNOWN 4-byte Object pointer (interface)
//	DBTYPE_HCHAPTER:       0x0088  // DBTYPE_HCHAPTER - [empty] [empty]
//	DBTYPE_VARIANT:        0x000C  // 16 bytes:  0     Type code (2 bytes - VARENUM)
//									                //  2-8 Reserved (6 bytes)
//								                  	//  8-16 96-bit variable data
//	DBTYPE_PROPVARIANT:    0x008A  // PROPVARIANT - VarType,Reserved,Var1,Var2,Var3,Var4
//	DBTYPE_BYREF:          0x4000  // BitMask - Applied to previous bitmasks when they actually refer
//	                                  //           to the address of the key
//
//		DBTYPE_RESERVED:       0x8000  //'BC' in all but variants
//									     //'CB' in variants
//
///------
//
// Currency: DBTYPE_CY: the "int" value displayed is actually a
//                      multiple of 10000 greater. That is, 153 = "0.0153"
//                      Essentially, it is an integer representation of
//                      0.4 decimal digits.
// DBTYPE_ARRAY... Fortran language. Indices are reversed (left to right).
	
	
	public static final int MAX_SCALE = 255;
	public static final int DATATYPE_CURRENCY_SCALE = 4;
	public static final int MAX_PRECISION = 65535;

	private MSASCommonDatatypes()
	{
	}
	
	/**
	 * Given the information obtained from the OLEDB call for
	 * information in the SQL generation phase, provide the best
	 * translation of the equivalent IDataType measure.
	 * 
	 * @param intValue  the OLEDB translation
	 * @param precision the total number of digits
	 * @param scale     number of digits to the right of the decimal point
	 * @return          the corresponding IDataType object
	 */
	public static IDataType convertMSASDatatype(long intValue,
			int precision,
			int scale)
	{
		// Every case and the default assign over this value, so this first value is never the one
		// returned.
		IDataType translatedMeasureDataType = DataTypeFactory.getDoubleType();

		// The code is narrowed to int before switching, so only its low 32 bits pick the case.
		switch ((int)intValue)
		{
		case OLEDB_DATATYPE_UINT1:
		case OLEDB_DATATYPE_INT1:
		case OLEDB_DATATYPE_INT2:
		case OLEDB_DATATYPE_UINT2:
		case OLEDB_DATATYPE_BOOLEAN:
			// A precision of 0 means none was reported, so only the scale is passed on.
			if (0 != precision)
			{
				translatedMeasureDataType = DataTypeFactory
						.getSmallintType(precision, scale);
			}
			else
			{
				translatedMeasureDataType = DataTypeFactory
						.getSmallintType(scale);
			}
			break;
		// ERROR codes are 32-bit integers, so they take the integer type like INT4.
		case OLEDB_DATATYPE_ERROR:
		case OLEDB_DATATYPE_INT4:
		case OLEDB_DATATYPE_UINT4:
			if (0 != precision)
			{
				translatedMeasureDataType = DataTypeFactory
						.getIntegerType(precision, scale);
			}
			else
			{
				translatedMeasureDataType = DataTypeFactory
						.getIntegerType(scale);
			}
			break;
		// CURRENCY is a 64-bit integer scaled by 10000, so it shares the long type with INT8 and
		// FILETIME; for example 153 stands for 0.0153.
		case OLEDB_DATATYPE_CURRENCY:
			// The four implied decimal places are kept as the scale when none was reported.
			if (0 == scale)
			{
				scale = DATATYPE_CURRENCY_SCALE;
			}
			// fall through
		case OLEDB_DATATYPE_INT8:
		case OLEDB_DATATYPE_UINT8:
		case OLEDB_DATATYPE_FILETIME:
			if (0 != precision)
			{
				translatedMeasureDataType = DataTypeFactory.getLongType(
						precision, scale);
			}
			else if (0 == scale)
			{
				translatedMeasureDataType = DataTypeFactory.getLongType();
			}
			else
			// 0 != scale
			{
				translatedMeasureDataType = DataTypeFactory.getLongType(scale);
			}
			break;
		case OLEDB_DATATYPE_DECIMAL:
		case OLEDB_DATATYPE_VARNUMERIC:
		case OLEDB_DATATYPE_NUMERIC: 
			// Unlike the integer cases, precision is passed here even when it is 0; only the scale
			// decides which overload is used.
			if (0 != scale)
			{
				// decimal(precision, scale)
				translatedMeasureDataType = DataTypeFactory.getDecimalType(
						precision, scale);
			}
			else
			{
				// decimal(precision)
				translatedMeasureDataType = DataTypeFactory
						.getDecimalType(precision);
			}
			break;
		case OLEDB_DATATYPE_R4:
			translatedMeasureDataType = DataTypeFactory.getFloatType();
			break;
		case OLEDB_DATATYPE_R8:
			// Both branches give the same double type, so the scale has no effect for R8.
			if (0 == scale)
			{
				translatedMeasureDataType = DataTypeFactory.getDoubleType();
			}
			else
			// 0 != scale
			{
				translatedMeasureDataType = DataTypeFactory.getDoubleType();
			}
			break;
		case OLEDB_DATATYPE_DATE: 
		case OLEDB_DATATYPE_DBTIMESTAMP:
			translatedMeasureDataType = DataTypeFactory.getTimestampType();
			break;
		case OLEDB_DATATYPE_DBDATE:
			translatedMeasureDataType = DataTypeFactory.getDateType();
			break;
		case OLEDB_DATATYPE_DBTIME:
			translatedMeasureDataType = DataTypeFactory.getTimeType();
			break;
		// A VARIANT measure is always read as a double, whatever its scale.
		case OLEDB_DATATYPE_VARIANT:
			if (0 == scale)
			{
				translatedMeasureDataType = DataTypeFactory.getDoubleType();
			}
			else
			// 0 != scale
			{
				translatedMeasureDataType = DataTypeFactory.getDoubleType();
			}
			break;
			
		// GUID and BYTES values come back as strings rather than as binary types.
		case OLEDB_DATATYPE_STR:
		case OLEDB_DATATYPE_WSTR:
		case OLEDB_DATATYPE_GUID:
		case OLEDB_DATATYPE_BSTR:
		case OLEDB_DATATYPE_BYTES:
			translatedMeasureDataType = DataTypeFactory.getStringType();
			break;
			
		// Any unlisted code, including EMPTY, NULL and BYREF or ARRAY combinations, falls back to
		// float, not to the double set at the top.
		default:
			translatedMeasureDataType = DataTypeFactory.getFloatType();
			break;
		}
		return translatedMeasureDataType;
	}
	
	
	/**
	 * Given the date as a string and whether or not that string is NULL or not,
	 * convert that string into the proper Timestamp Value
	 * 
	 * @param ts     the String timestamp
	 * @param isNull true if the String is NULL
	 * 
	 * @return DateTimeValue a properly constructed timestamp value
	 */
	public static DateTimeValue convertTimestampToDateTime(String ts, boolean isNull)
	{
		DateTimeValue result = null;
		result = DataValueFactory.createTimestampValue();
		if (!isNull)
		{
			if (null != ts)
			{
				result.set(ts);
				// Parsing and then re-setting from the milliseconds stores the value in its
				// millisecond form.
				long millis = result.getMilliseconds();
				result.set(millis);  // re-set the value from its milliseconds
			}
			else
			{
				result.setNull();
			}
		}
		else
		{
			result.setNull();
		}
		
		return result;
	}
	
}
