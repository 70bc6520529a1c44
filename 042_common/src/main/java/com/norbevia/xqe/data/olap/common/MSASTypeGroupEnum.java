package com.norbevia.xqe.data.olap.common;

/**
 * Format type groups, with the OLE DB DBTYPE codes that map onto them.
 */
public enum MSASTypeGroupEnum
{
	TYPE_GROUP_UNKNOWN,
	TYPE_GROUP_NUMERIC,
	TYPE_GROUP_CURRENCY,
	TYPE_GROUP_DATE,
	TYPE_GROUP_STRING;

	//	/////////////////
	//	From MS-SQL 
	//	Data Type Enum Values
	public static final int       DBTYPE_UNDEFINED        = -1;               // UNKNOWN Datatype
	// DO NOT REGISTER DATATYPE ID 255, THIS MAY BE USED INTERNALLY     
	// FOR PROVIDER SPECIFIC DATATYPES.                               

	public static final int		DBTYPE_EMPTY          = 0x0000;  // BYTE [0,255] (Empty is 0)
	public static final int		DBTYPE_NULL           = 0x0001;  // DBTYPE_NULL -  [empty] [empty]
	public static final int		DBTYPE_I2             = 0x0002;  // short [-32768,32767]
	public static final int		DBTYPE_I4             = 0x0003;  // int [-2147483648,2147483647] (long)
	public static final int		DBTYPE_R4             = 0x0004;  // float single-precision float
	public static final int		DBTYPE_R8             = 0x0005;  // double double-precision float
	public static final int		DBTYPE_CY             = 0x0006;  // __currency Currency: 64-bit integer, four decimal digits right
	public static final int		DBTYPE_DATE           = 0x0007;  // double date (OA date/time format)
	public static final int		DBTYPE_BSTR           = 0x0008;  // 4-byte length followed by null terminated string
	public static final int       DBTYPE_IDISPATCH      = 0x0009;  // IDISPATCH 4-byte Object pointer (interface)
	public static final int       DBTYPE_ERROR          = 0x000A;  // int 32 bit error code
	public static final int       DBTYPE_BOOL           = 0x000B;  // VARIANT_BOOL signed short : false = zero, true = -1
	public static final int       DBTYPE_VARIANT        = 0x000C;  // 16 bytes:  0     Type code (2 bytes - VARENUM)
	// 2-8 Reserved (6 bytes)
	// 8-16 96-bit variable data
	public static final int       DBTYPE_IUNKNOWN       = 0x000D;  // IUNKNOWN 4-byte Object pointer (interface)
	public static final int       DBTYPE_DECIMAL        = 0x000E;  // DBDECIMAL - 17 bytes
	public static final int       DBTYPE_UI1            = 0x0011;  // unsigned char [0..255]
	public static final int       DBTYPE_ARRAY          = 0x2000;  // SAFEARRAY (variable length structure) Fortran-based arrays
	public static final int       DBTYPE_BYREF          = 0x4000;  // BitMask - Applied to previous bitmasks when they actually refer
	// to the address of the key
	public static final int       DBTYPE_I1             = 0x0010;  // char [-128,127] (signed char)
	public static final int       DBTYPE_UI2            = 0x0012;  // unsigned short [0,65535]
	public static final int       DBTYPE_UI4            = 0x0013;  // unsigned int [0,4294967295] (unsigned long)
	public static final int       DBTYPE_I8             = 0x0014;  // [-9223372036854775808,9223372036854775807] (__int64)
	public static final int       DBTYPE_UI8            = 0x0015;  // [0,18446744073709551615] (unsigned __int64)
	public static final int       DBTYPE_GUID           = 0x0048;  // GUID - 32'8-16-8'16 - [empty] [empty]
	public static final int       DBTYPE_VECTOR         = 0x1000;  // DBVECTOR (variable length structure)
	public static final int       DBTYPE_RESERVED       = 0x8000;  //'BC' in all but variants //'CB' in variants
	                                             //
	public static final int       DBTYPE_BYTES          = 0x0080;  // DBTYPE_BYTES is valid as a setting of DBTYPE in bindings. When a
	                                                                    // row or parameter accessor has a binding of DBTYPE_BYTES and a destination
	                                                                    // length in the binding structure that is greater than 0, then it is
	                                                                    // intended to access the data on a field in the row as unformatted byte data.
	                                                                    // In the case of reading, the length of the field is read in "as-is",
	                                                                    // irrespective of any information about the data that may or may not
	                                                                    // be present in the field. On writing, the field is truncated or padded
	                                                                    // with zeros as necessary to ensure that it is the exact number of bytes
	                                                                    // as was indicated in the length field of the binding.
	                                                                    
	public static final int       DBTYPE_STR            = 0x0081;  // char array of character data - [empty] [empty]
	public static final int       DBTYPE_WSTR           = 0x0082;  // wchar_t array of character data - [empty] [empty]
	public static final int       DBTYPE_NUMERIC        = 0x0083;  // DB_NUMERIC (no min,max) - 19 bytes
	public static final int       DBTYPE_UDT            = 0x0084;  // User-defined Type
	public static final int       DBTYPE_DBDATE         = 0x0085;  // DBDATE - Struct (6) year,month,day
	public static final int       DBTYPE_DBTIME         = 0x0086;  // DBTIME - Struct (6) hour,min,sec
	public static final int       DBTYPE_DBTIMESTAMP    = 0x0087;  // DBTIMESTAMP - Struct (9) year,month,day,hour,min,sec,fraction

    
    
	/**
	 * Maps an MSAS datatype code to its type group.
	 *
	 * @param typeCode the MSAS datatype code
	 * @return         the corresponding type group, TYPE_GROUP_UNKNOWN if none
	 */
	public static MSASTypeGroupEnum getTypeGroup(int typeCode)
	{
		// Only the listed codes have a group; DECIMAL, NUMERIC, BOOL, DBDATE, DBTIMESTAMP and all
		// other codes give TYPE_GROUP_UNKNOWN.
		MSASTypeGroupEnum typeGroup = TYPE_GROUP_UNKNOWN;
		
		   switch (typeCode)
		   {
		   case DBTYPE_I1:
		   case DBTYPE_I2:
		   case DBTYPE_I4:
		   case DBTYPE_I8:
		   case DBTYPE_UI1:
		   case DBTYPE_UI2:
		   case DBTYPE_UI4:
		   case DBTYPE_UI8:
		   case DBTYPE_R4:
		   // R4 and R8 are numeric, while CY alone is a currency even though it is also a number.
		   case DBTYPE_R8:
			   typeGroup = TYPE_GROUP_NUMERIC;
			   break;
		   case DBTYPE_CY:
			   typeGroup = TYPE_GROUP_CURRENCY;
			   break;
		   // Only the OA DATE code is in the date group; the DBDATE, DBTIME and DBTIMESTAMP
		   // structs are not.
		   case DBTYPE_DATE:
			   typeGroup = TYPE_GROUP_DATE;
			   break;
		   case DBTYPE_BSTR:
		   case DBTYPE_STR:
		   case DBTYPE_WSTR:
			   typeGroup = TYPE_GROUP_STRING;
			   break;
		   default :
			   typeGroup = TYPE_GROUP_UNKNOWN;
			   break;
		   }

		return typeGroup;
	}

	
}
