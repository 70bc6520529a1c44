/*
 * Groups the constants used to describe SAP data and query metadata into nested static classes,
 * with three lookups that turn raw codes into these values. ABAP type letters and RFC numeric type
 * codes become human-readable description strings, and three-letter query component codes become
 * integer ids. The integer groups are plain int constants with no enum type behind them. Several
 * groups reuse the same small numbers, so a value alone does not tell which group it comes from.
 * The lookups keep no state and fall back to a default for unrecognised codes instead of throwing.
 */
package com.norbevia.xqe.conn.bapi;

public final class JBapiConstants {
	
	/**
	 * Descriptions for single-letter ABAP type codes, where an upper-case and a lower-case letter
	 * are different types, e.g. 'V' and 'v'.
	 */
	public static final class SAPABAPTypes {
		public static final String ATYPE_C = "Character string";
		public static final String ATYPE_N = "Digits only string";
		public static final String ATYPE_D = "Date: YYYYMMDD";
		public static final String ATYPE_T = "Time: HHMMSS";
		public static final String ATYPE_X = "Byte sequence (heXadecimal)";
		public static final String ATYPE_I = "Signed 4-byte integer";
		public static final String ATYPE_b = "1-byte integer";
		public static final String ATYPE_s = "2-byte integer";
		public static final String ATYPE_P = "Packed Number";
		public static final String ATYPE_F = "8-byte Floating pointer number";
		public static final String ATYPE_g = "Character string with var.len.";
		public static final String ATYPE_y = "Byte sequence with var.len.";
		public static final String ATYPE_u = "Structured type, flat";
		public static final String ATYPE_v = "Structured type, deep";
		public static final String ATYPE_h = "Table type";
		public static final String ATYPE_V	= "Character string (VARC)";
		public static final String ATYPE_r = "Reference to class/interface";
		public static final String ATYPE_l = "Reference to data object";


		/**
		 * Only the first character is examined, so "P" and "P16" both give the packed-number text.
		 * Null or empty input is returned as is, and an unmapped letter returns the input string
		 * itself rather than a description; for example, "c" comes back as "c" because only
		 * upper-case 'C' is mapped.
		 */
		public static String getTypeDesc(String typeID) {
			
			if (typeID == null || typeID.length() == 0)
				return typeID;

			switch (typeID.charAt(0)) {
				case 'C':
					return JBapiConstants.SAPABAPTypes.ATYPE_C;

				case 'N':
					return JBapiConstants.SAPABAPTypes.ATYPE_N;

				case 'D':
					return JBapiConstants.SAPABAPTypes.ATYPE_D;

				case 'T':
					return JBapiConstants.SAPABAPTypes.ATYPE_T;

				case 'X':
					return JBapiConstants.SAPABAPTypes.ATYPE_X;

				case 'I':
					return JBapiConstants.SAPABAPTypes.ATYPE_I;

				case 'b':
					return JBapiConstants.SAPABAPTypes.ATYPE_b;

				case 's':
					return JBapiConstants.SAPABAPTypes.ATYPE_s;

				case 'P':
					return JBapiConstants.SAPABAPTypes.ATYPE_P;

				case 'F':
					return JBapiConstants.SAPABAPTypes.ATYPE_F;

				case 'g':
					return JBapiConstants.SAPABAPTypes.ATYPE_g;

				case 'y':
					return JBapiConstants.SAPABAPTypes.ATYPE_y;

				case 'u':
					return JBapiConstants.SAPABAPTypes.ATYPE_u;

				case 'v':
					return JBapiConstants.SAPABAPTypes.ATYPE_v;

				case 'h':
					return JBapiConstants.SAPABAPTypes.ATYPE_h;

				case 'V':
					return JBapiConstants.SAPABAPTypes.ATYPE_V;

				case 'r':
					return JBapiConstants.SAPABAPTypes.ATYPE_r;

				case 'l':
					return JBapiConstants.SAPABAPTypes.ATYPE_l;

				default:
					return typeID;

			} // end switch


		}
	} // end SAPABAPTypes
	
	
	
	/**
	 * Short names for RFC field types, keyed by the BTYPE codes defined in JBapiFieldDesc.
	 */
	public static final class SAPRfcTypes {
		public static final String RFCTYPE_CHAR  		= "Char";
		public static final String RFCTYPE_DATE     	= "Date";
		public static final String RFCTYPE_BCD      	= "PackedNumber";
		public static final String RFCTYPE_TIME    		= "Time";
		public static final String RFCTYPE_BYTE 		= "Raw";
		public static final String RFCTYPE_TABLE  		= "Table";
		public static final String RFCTYPE_NUM    		= "NumChar";
		public static final String RFCTYPE_FLOAT   		= "Float";
		public static final String RFCTYPE_INT     		= "Int32";
		public static final String RFCTYPE_ABAPOBJ  	= "ABAP";
		public static final String RFCTYPE_STRUCTURE  	= "Structure";
		public static final String RFCTYPE_DECF16     	= "DecFloat16";
		public static final String RFCTYPE_DECF34   	= "DecFloat34";
		public static final String RFCTYPE_STRING   	= "String";
		public static final String RFCTYPE_XSTRING   	= "XString";
		public static final String RFCTYPE_INT8			= "Int64";
		public static final String RFCTYPE_UNKNOWN		= "Unknown";			
		

		/**
		 * The case labels are JBapiFieldDesc constants, which the compiler requires to be distinct
		 * compile-time constants; any code without a label maps to "Unknown" rather than throwing.
		 */
		public static String getTypeDesc(int nType) {
			
			switch (nType) {
				case JBapiFieldDesc.BTYPE_CHAR:
					return SAPRfcTypes.RFCTYPE_CHAR;

				case JBapiFieldDesc.BTYPE_DATE:
					return SAPRfcTypes.RFCTYPE_DATE;

				case JBapiFieldDesc.BTYPE_BCD:
					return SAPRfcTypes.RFCTYPE_BCD;

				case JBapiFieldDesc.BTYPE_TIME:
					return SAPRfcTypes.RFCTYPE_TIME;

				case JBapiFieldDesc.BTYPE_BYTE:
					return SAPRfcTypes.RFCTYPE_BYTE;

				case JBapiFieldDesc.BTYPE_TABLE:
					return SAPRfcTypes.RFCTYPE_TABLE;

				case JBapiFieldDesc.BTYPE_NUM:
					return SAPRfcTypes.RFCTYPE_NUM;

				case JBapiFieldDesc.BTYPE_FLOAT:
					return SAPRfcTypes.RFCTYPE_FLOAT;

				case JBapiFieldDesc.BTYPE_INT:
					return SAPRfcTypes.RFCTYPE_INT;

				case JBapiFieldDesc.BTYPE_ABAPOBJ:
					return SAPRfcTypes.RFCTYPE_ABAPOBJ;

				case JBapiFieldDesc.BTYPE_STRUCTURE:
					return SAPRfcTypes.RFCTYPE_STRUCTURE;

			    case JBapiFieldDesc.BTYPE_DECF16:
			    	return SAPRfcTypes.RFCTYPE_DECF16;

			    case JBapiFieldDesc.BTYPE_DECF34:
			    	return SAPRfcTypes.RFCTYPE_DECF34;

			    case JBapiFieldDesc.BTYPE_STRING:
			    	return SAPRfcTypes.RFCTYPE_STRING;

			    case JBapiFieldDesc.BTYPE_XSTRING:
			    	return SAPRfcTypes.RFCTYPE_XSTRING;

			    case JBapiFieldDesc.BTYPE_INT8:
			    	return SAPRfcTypes.RFCTYPE_INT8;

				default:
					return SAPRfcTypes.RFCTYPE_UNKNOWN;
			} // end switch 
		}
	}
	
	/****
	 * The SAPObjTypes values are used for object types, InfoObject types
	 * and key figure types.
	 *
	 * The SAPObjViews values identify the different object views.
	 *
	  */
	
	
	public static final class SAPObjTypes {
		/**
		 * Object type ids. The IOBJ_ and KYF_ groups below also start at 0, so e.g. 1 is
		 * OT_INFOCUBE, IOBJ_CHA and KYF_AMO alike, and the caller must know which group a value
		 * belongs to.
		 */
		public static final int OT_INFOAREA		= 0;
		public static final int OT_INFOCUBE		= 1;
		public static final int OT_INFOPROVIDER	= 2;
		public static final int OT_QUERY			= 3;
		public static final int OT_VIEW_3X       = 4;
		public static final int OT_VIEW_QV       = 5;
		public static final int OT_VIEW          = 6;										 

		/**
		 * In both this group and the key figure group, 0 is the unknown value.
		 */
		public static final int IOBJ_UNKNOWN     = 0;
		public static final int IOBJ_CHA         = 1;
		public static final int IOBJ_KYF         = 2;
		public static final int IOBJ_TIM         = 3;
		public static final int IOBJ_DPA         = 4;
		public static final int IOBJ_UNI         = 5;
		public static final int IOBJ_MTA         = 6;

		public static final int KYF_UNKNOWN		= 0;
		public static final int KYF_AMO			= 1;
		public static final int KYF_QUA			= 2;
		public static final int KYF_NUM			= 3;
		public static final int KYF_INT          = 4;
		public static final int KYF_FLO          = 5;
		public static final int KYF_DAT          = 6;
		public static final int KYF_TIM          = 7;
	}
	
	public static final class SAPObjViews {
		/**
		 * View ids run from 0 to 5 without gaps.
		 */
		public static final int OV_HISTORY		= 0;		
		public static final int OV_FAVORITES	= 1;
		public static final int OV_ROLES			= 2;
		public static final int OV_FOLDERS		= 3;
		public static final int OV_PROPERTIES	= 4;
		public static final int OV_SEARCH		= 5;
	}
	
	public static final class SAPSelect {
		/**
		 * SIGN_ and SEL_ values overlap at 0 and 1; they are two separate code sets, not one
		 * combined range.
		 */
		public static final int SIGN_INCL 	= 0;
		public static final int SIGN_EXCL 	= 1;
		public static final int SEL_EQ    	= 0;
		public static final int SEL_NE    	= 1;
		public static final int SEL_BT    	= 2;
		public static final int SEL_NB    	= 3;
		public static final int SEL_LE    	= 4;
		public static final int SEL_GT    	= 5;
		public static final int SEL_GE    	= 6;
		public static final int SEL_LT    	= 7;
		public static final int SEL_CP    	= 8;
		public static final int SEL_NP    	= 9;
	}
	
	public static final class SAPDisplayModes {
		/**
		 * Mode ids run from 0 to 3 and overlap the values of every other group here.
		 */
		public static final int OM_OPEN    		= 0;
		public static final int OM_SAVE		    = 1;
		public static final int OM_PUBLISH		= 2;
		public static final int OM_DELETE		= 3;
	}
		
	/**
	 *
	 * The SAPCompTypes values identify the component type of a query
	 * element. getCompID maps the three letter type code to these values;
	 * unknown or empty codes map to QCT_NUL.
	 */
	public static final class SAPCompTypes {

		
		/**
		 * QCT_ALL is what the code "*" maps to; QCT_NIL and QCT_NUL are distinct ids, reached by
		 * "NIL" and by "NUL", the empty string or any unknown code, respectively.
		 */
		public static final int QCT_ALL = 0;
		public static final int QCT_NIL = 1;

		public static final int QCT_REP = 2;
		public static final int QCT_SEL = 3;
		public static final int QCT_FML = 4;
		public static final int QCT_VAR = 5;
		public static final int QCT_STR = 6;
		public static final int QCT_CKF = 7;
		public static final int QCT_RKF = 8;
		public static final int QCT_FLT = 9;
		public static final int QCT_NUL = 10;
		public static final int QCT_SOB = 11;
		public static final int QCT_CHA = 12;
		public static final int QCT_SHT = 13;
		public static final int QCT_STM = 14;
		public static final int QCT_EXC = 15;
		public static final int QCT_CON = 16;
		public static final int QCT_CEL = 17;
		
		/**
		 * Matching uses equals, so it is exact and case-sensitive: "sel" or " SEL" give QCT_NUL.
		 * compType must not be null, because length() is called before any comparison. Each check
		 * tests a different string, so the order of the checks does not change any result.
		 */
		public static int getCompID (String compType) {
			
			if(compType.length() == 0)
				return SAPCompTypes.QCT_NUL;
			
			if (compType.equals("SEL")) 
				return SAPCompTypes.QCT_SEL;

			if (compType.equals("STM"))
				return SAPCompTypes.QCT_STM;

			if (compType.equals("SOB"))
				return SAPCompTypes.QCT_SOB;

			if (compType.equals("CHA"))
				return SAPCompTypes.QCT_CHA;

			if (compType.equals("SHT"))
				return SAPCompTypes.QCT_SHT;

			if (compType.equals("STR"))
				return SAPCompTypes.QCT_STR;

			if (compType.equals("FML"))
				return SAPCompTypes.QCT_FML;

			if (compType.equals("VAR"))
				return SAPCompTypes.QCT_VAR;

			if (compType.equals("REP"))
				return SAPCompTypes.QCT_REP;

			if (compType.equals("CKF"))
				return SAPCompTypes.QCT_CKF;

			if (compType.equals("NIL"))
				return SAPCompTypes.QCT_NIL;

			if (compType.equals("RKF"))
				return SAPCompTypes.QCT_RKF;

			if (compType.equals("EXC"))
				return SAPCompTypes.QCT_EXC;

			if (compType.equals("CON"))
				return SAPCompTypes.QCT_CON;

			if (compType.equals("CEL"))
				return SAPCompTypes.QCT_CEL;

			// This branch maps the code "FTL" to QCT_FLT; a code spelled "FLT" matches no branch
			// and ends at QCT_NUL.
			if (compType.equals("FTL"))
				return SAPCompTypes.QCT_FLT;

			if (compType.equals("NUL"))
				return SAPCompTypes.QCT_NUL;

			if (compType.equals("*"))
				return SAPCompTypes.QCT_ALL;
			
			// Unrecognised codes get the same result as "NUL" and the empty string, so callers
			// cannot tell these cases apart from the returned id.
			return SAPCompTypes.QCT_NUL;

		}
		
	}

}
