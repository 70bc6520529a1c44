package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

/**
 * Holds only static constants and nested constant holders; being final it cannot be subclassed,
 * and it is never instantiated for its values.
 */
public final class JBapiConstants {
	// Various single letter strings
	public static final String STRING_N = "N"; //$NON-NLS-1$
	/**
	 * Same value as ALL_PROPS; changing either one does not update the other.
	 */
	public static final String STRING_A = "A"; //$NON-NLS-1$
	/**
	 * Same value as SELECTED_PROPS; the two names can drift apart if only one is changed.
	 */
	public static final String STRING_S = "S"; //$NON-NLS-1$
	/**
	 * Same value as CellValueStatus.EMPTY, but the two constants are independent.
	 */
	public static final String STRING_E = "E"; //$NON-NLS-1$
	/**
	 * Same value as ABAPTypes.INT only in text; the two names carry different meanings.
	 */
	public static final String STRING_I = "I"; //$NON-NLS-1$
	/**
	 * Same text as RFC_TRUE; use RFC_TRUE where a boolean flag is meant.
	 */
	public static final String STRING_X = "X"; //$NON-NLS-1$
	/**
	 * Same text as SAPTypes.STR_UNIT and BapiParams.CELL_UNIT; each can be changed without
	 * affecting the others.
	 */
	public static final String STRING_UNIT = "UNIT"; //$NON-NLS-1$
	/**
	 * Same text as RFC_FALSE; use RFC_FALSE where a boolean flag is meant.
	 */
	public static final String SPACE = " "; //$NON-NLS-1$
	/**
	 * Only the single percent sign; no escaping is applied here.
	 */
	public static final String PERCENT = "%"; //$NON-NLS-1$
	
	/**
	 * An RFC flag is true when it holds "X"; it has the same value as STRING_X, but the two are
	 * separate names, so changing one does not change the other.
	 */
	public static final String RFC_TRUE = "X"; //$NON-NLS-1$
	/**
	 * A false RFC flag is a single blank rather than an empty string; it has the same value as
	 * SPACE.
	 */
	public static final String RFC_FALSE = " "; //$NON-NLS-1$
	
	/**
	 * Parameter name under which a data set is identified between the data set calls.
	 */
	public static final String DATASET_ID = "DATASETID"; //$NON-NLS-1$
	/**
	 * Selects all properties; only the letter is sent, so it must match what the receiving side
	 * expects.
	 */
	public static final String ALL_PROPS = "A"; //$NON-NLS-1$
	/**
	 * Selects only the listed properties, as opposed to ALL_PROPS.
	 */
	public static final String SELECTED_PROPS = "S"; //$NON-NLS-1$
	
	// Structure indexes in the axis info returned for a data set.
	public static final class AxisInfoFields {
		/**
		 * These three positions match AXIS_IDX, DIMS_IDX and COORD_IDX in BapiIndex; keep both
		 * sets in step if the order changes.
		 */
		public static final int NUM = 0; // Structure index of axis number
		/**
		 * This position holds a table, not a scalar, in the returned axis row.
		 */
		public static final int DIMS = 1; // Structure index of dimension table returned
		/**
		 * This position is also a table of coordinates, read after the dimensions.
		 */
		public static final int COORD = 2; // Structure index of coordinates table returned
	}

	// Structure indexes in the axis dimensions returned for a data set.
	public static final class AxisDimensionFields {
		/**
		 * Positions 1 and 2 line up with AXIS_DIM_UNAM_IDX and AXIS_DIM_KEY_IDX in BapiIndex,
		 * which give position 1 as the unique name; keep both classes consistent when editing.
		 */
		public static final int AXIS = 0; // Axis number
		/**
		 * The dimension number counts within the axis named in position 0.
		 */
		public static final int DIM = 1; // Dimension number
		/**
		 * This key links axis rows to the per-dimension rows of other result tables.
		 */
		public static final int KEY = 2; // Dimension key
	}

	/**
	 Field type values for returned SAP fields
	 */
	public static final class SAPTypes {
		/**
		 * Codes 0 to 23 run in unbroken order and all fit in the low byte that getTypeName keeps;
		 * a new code must stay below 256 to survive that mask.
		 */
		public static final int 
		BITMASK_FF = 0x00FF,
		// Following are fully supported
		UNDEF = -1, // This type code is supported.
		EMPTY = 0, // This type code is supported.
		NULL = 1, // This type code is supported.
		INT1 = 2, // This type code is supported.
		INT2 = 3, // This type code is supported.
		INT4 = 4, // This type code is supported.
		QUAN = 5, // This type code is supported.
		UNIT = 6, // This type code is supported.
		CURR = 7, // This type code is supported.
		DEC = 8, // This type code is supported.
		FLTP = 9, // This type code is supported.
		STRG = 10, // This type code is supported.
		ACCP = 11, // This type code is supported.
		CHAR = 12, // This type code is supported.
		CLNT = 13, // This type code is supported.
		CUKY = 14, // This type code is supported.
		DATS = 15, // This type code is supported.
		LANG = 16, // This type code is supported.
		LCHR = 17, // This type code is supported.
		LRAW = 18, // This type code is supported.
		NUMC = 19, // This type code is supported.
		PREC = 20, // This type code is supported.
		TIMS = 21, // This type code is supported.
		RAW = 22, // This type code is supported.
		RSTR = 23; // This type code is supported.
		
				// Type strings to go with the supported codes
			public static final String
				STR_UNDEFINED = "UNDEFINED", //$NON-NLS-1$
				STR_EMPTY = "EMPTY", //$NON-NLS-1$
				STR_NULL = "NULL", //$NON-NLS-1$
				STR_INT1 = "INT1", //$NON-NLS-1$
				STR_INT2 = "INT2", //$NON-NLS-1$
				STR_INT4 = "INT4", //$NON-NLS-1$
				STR_QUAN = "QUAN", //$NON-NLS-1$
				STR_UNIT = "UNIT", //$NON-NLS-1$
				STR_CURR = "CURR", //$NON-NLS-1$
				STR_DEC = "DEC", //$NON-NLS-1$
				STR_FLTP = "FLTP", //$NON-NLS-1$
				STR_STRG = "STRG", //$NON-NLS-1$
				STR_ACCP = "ACCP", //$NON-NLS-1$
				STR_CHAR = "CHAR", //$NON-NLS-1$
				STR_CLNT = "CLNT", //$NON-NLS-1$
				STR_CUKY = "CUKY", //$NON-NLS-1$
				STR_DATS = "DATS", //$NON-NLS-1$
				STR_LANG = "LANG", //$NON-NLS-1$
				STR_LCHR = "LCHR", //$NON-NLS-1$
				STR_LRAW = "LRAW", //$NON-NLS-1$
				STR_NUMC = "NUMC", //$NON-NLS-1$
				STR_PREC = "PREC", //$NON-NLS-1$
				STR_TIMS = "TIMS", //$NON-NLS-1$
				STR_RAW = "RAW", //$NON-NLS-1$
				STR_RSTR = "RSTR"; //$NON-NLS-1$
			
			
			/**
			 Get the type name given the type code.
			 @param <code>type</code> The internal type number. Only the low 8 bits are used; codes
			 without a known type are returned as "Unknown Type Code"
			 @return The type name as a string.
			 */
			public static String getTypeName(int type) {
				// Stays "" only if no branch assigns it; every case, including default, sets a
				// value, so callers always get a non-empty name.
				String result = ""; //$NON-NLS-1$
				// Only the low byte picks the type, so flag bits above it are ignored: 0x10C masks
				// to 0x0C (12) and yields "CHAR".
				type &= BITMASK_FF; // Mask off anything higher than 0xFF
				// The case labels must stay distinct compile-time constants; two codes sharing a
				// value would not compile.
				switch (type) {
				// This case is compared after masking, so it is matched against the masked value,
				// not the raw argument.
				case UNDEF: result = STR_UNDEFINED; break; // Undefined - no idea what the SAP type is, or it wasn't passed in
				// Code 0 reports "EMPTY", and it is reached by any input whose low byte is zero,
				// such as 0x100.
				case EMPTY: result = STR_EMPTY; break; // Empty - not sure what this means
				case NULL: result = STR_NULL; break; // Null - not sure what this means
				// Each of the remaining cases maps a code to the string constant of the same
				// suffix; a new code needs both a constant here and a string above.
				case INT1: result = STR_INT1; break; // 8-bit (single byte) integer
				case INT2:result = STR_INT2; break; // 16-bit (two byte) integer
				case INT4: result = STR_INT4; break; // 32-bit (four byte) integer
				case QUAN: result = STR_QUAN; break;
				case UNIT: result = STR_UNIT; break;
				case CURR: result = STR_CURR; break;
				case DEC: result = STR_DEC; break;
				case FLTP: result = STR_FLTP; break;
				case STRG: result = STR_STRG; break;
				case ACCP: result = STR_ACCP; break;
				case CHAR: result = STR_CHAR; break;
				case CLNT: result = STR_CLNT; break;
				case CUKY: result = STR_CUKY; break;
				case DATS: result = STR_DATS; break;
				case LANG: result = STR_LANG; break;
				case LCHR: result = STR_LCHR; break;
				case LRAW: result = STR_LRAW; break;
				case NUMC: result = STR_NUMC; break;
				case PREC: result = STR_PREC; break;
				case TIMS: result = STR_TIMS; break;
				case RAW: result = STR_RAW; break;
				case RSTR: result = STR_RSTR; break;
				// Any masked code from 24 to 255 has no case here and lands in this branch.
				default: // All other values are as yet unsupported
					// This literal is a plain marker and not one of the STR_ constants, so callers
					// cannot compare it against a named constant.
					result = "Unknown Type Code"; //$NON-NLS-1$
					break;
				}
				// The returned name always comes from the STR_ constants above or the fallback
				// text, never from the input.
				return result;
			}
	}

	/**
	 * abap types for function module parameter values.
	 *
	 */
	public static final class ABAPTypes {
		/**
		 * These are one-letter type tags, and case matters: "b" and "s" differ from "I", and "g"
		 * differs from "C".
		 */
		public static final String INT1 = "b"; //$NON-NLS-1$
		/**
		 * Lower case "s" is a two-byte integer; INT1 uses "b".
		 */
		public static final String INT2 = "s"; //$NON-NLS-1$
		/**
		 * Upper case "I" here differs from STRING_I only in meaning; the values are equal.
		 */
		public static final String INT = "I"; //$NON-NLS-1$
		/**
		 * "C" is fixed-length character text; STRING ("g") is the variable-length form.
		 */
		public static final String CHAR = "C"; //$NON-NLS-1$
		/**
		 * Numeric text is carried as characters, so leading zeros stay in the value.
		 */
		public static final String NUM_CHAR = "N"; //$NON-NLS-1$
		/**
		 * Lower case "g" differs from upper case letters used for other types, so comparisons here
		 * must be case-sensitive.
		 */
		public static final String STRING = "g"; //$NON-NLS-1$
		/**
		 * Packed decimal; its tag "P" is not related to the PERCENT string.
		 */
		public static final String BCDECIMAL = "P"; //$NON-NLS-1$
		/**
		 * A date tag; the date value itself is an eight-digit text in the same form as the key
		 * date constants, such as "99991231".
		 */
		public static final String DATE = "D"; //$NON-NLS-1$
		/**
		 * A time tag; it has the same first letter as TIME_STR in DimensionTypes, but the two are
		 * unrelated.
		 */
		public static final String TIME = "T"; //$NON-NLS-1$
		/**
		 * A floating-point tag; it differs from BCDECIMAL, which keeps exact decimal digits.
		 */
		public static final String FLOAT = "F"; //$NON-NLS-1$
		/**
		 * "X" here is a byte type tag and has the same text as RFC_TRUE; the two must not be
		 * confused where flags and types are both read.
		 */
		public static final String BYTE = "X"; //$NON-NLS-1$
		/**
		 * Lower case "y" is the variable-length byte form, while "X" is the fixed-length one.
		 */
		public static final String XSTRING = "y"; //$NON-NLS-1$
		/**
		 * Tables and structures get their own tags so they are not mistaken for scalar field
		 * types.
		 */
		public static final String TABLE = "h"; //$NON-NLS-1$
		/**
		 * A single structure; table parameters use "h" instead.
		 */
		public static final String STRUCTURE = "u"; //$NON-NLS-1$
	}
	
	/**
	 Field status for cell values.
	 NULL - nonexistent data
	 EMPTY - no data
	 Only non-OK values are specified.
	 */
	public static final class CellValueStatus {
		/**
		 * Only the non-OK statuses are defined; any other status text is treated by callers as an
		 * ordinary value, if at all.
		 */
		public static final String
		EMPTY = "E", //$NON-NLS-1$
		NULL = "N"; //$NON-NLS-1$
	}

	/**
	 Data format types in the face of various ways to handle type-dependent
	 data formatting.
	 */
	public static final class ValueFormatTypes {
		/** 0 - Use General Number Format @see ValueFormatTypes */
		public static final int NUMERIC = 0; // Use General Number Format
		/** 1 - Use String Format @see ValueFormatTypes */
		public static final int STRING = 1; // Use String Format
		/** 2 - Use Chart's Date Format @see ValueFormatTypes */
		public static final int DATE = 2; // Use Chart's Date Format
		/** 3 - Use Currency Format Property @see ValueFormatTypes */
		public static final int CURRENCY = 3; // Use Currency Format Property
		/** 4 - Use Percent Format @see ValueFormatTypes */
		public static final int PERCENT = 4; // Use Percent Format
		/** 5 - Unknown type @see ValueFormatTypes */
		public static final int UNKNOWN = 5; // Unknown type
	}

	/**
	 * AggregateTypes
	 * This class holds the various possible aggregate types
	 */
	public static final class AggregateTypes {
		// 	Value	Description
		/** AggregateTypes.UNKNOWN - No or unknown aggregate type (value = 0) @see AggregateTypes */
		public static final int UNKNOWN = 0x00; //No or unknown aggregate type
		/** AggregateTypes.SUM - SUM (value = 1) @see AggregateTypes */
		public static final int SUM = 0x01; //SUM
		/** AggregateTypes.COUNT - Count (value = 2) @see AggregateTypes */
		public static final int COUNT = 0x02; //Count
		/** AggregateTypes.MIN - Min (value = 3) @see AggregateTypes */
		public static final int MIN = 0x03; //Min
		/** AggregateTypes.MAX - Max (value = 4) @see AggregateTypes */
		public static final int MAX = 0x04; //Max
		/** AggregateTypes.AVG - Average (value = 5) @see AggregateTypes */
		public static final int AVG = 0x05; //Average
		/** AggregateTypes.VAR - Variance (value = 6) @see AggregateTypes */
		public static final int VAR = 0x06; //Variance
		/** AggregateTypes.STDDEV - Standard Deviation (value = 7) @see AggregateTypes */
		public static final int STDDEV = 0x07; //Standard Deviation
		/** AggregateTypes.AVG_NON_ZERO - Average without zeros (value = 8) @see AggregateTypes */
		public static final int AVG_NON_ZERO = 0x08; //Average without zeros
		/** AggregateTypes.AVG_CALENDAR_DAYS - Average Calendar Days (value = 9) @see AggregateTypes */
		public static final int AVG_CALENDAR_DAYS = 0x09; //Average Calendar Days
		/** AggregateTypes.AVG_PERIOD - Average in the period (value = 10) @see AggregateTypes */
		public static final int AVG_PERIOD = 0x0A; //Average in the period
		/** AggregateTypes.COUNT_NON_ZERO - Count without zeros (value = 11) @see AggregateTypes */
		public static final int COUNT_NON_ZERO = 0x0B; //Count without zeros
		/** AggregateTypes.FIRST - Value from the first period / Value from the minimum key date (value = 12) @see AggregateTypes */
		public static final int FIRST = 0x0C; //Value from the first period / Value from the minimum key date
		/** AggregateTypes.LAST - Value from the last period / Value from the maximum key date (value = 13) @see AggregateTypes */
		public static final int LAST = 0x0D; //Value from the last period / Value from the maximum key date
		/** AggregateTypes.NOP - Exception aggregation: NOP (value = 14) @see AggregateTypes */
		public static final int NOP = 0x0E; //Exception aggregation: NOP
		/** AggregateTypes.CALC - Calculated member (value = 127) @see AggregateTypes */
		public static final int CALC = 0x7F; //Calculated member

	}

	/**
	 Bapi_Variables.i_s_process_type constants
	 */
	public static final class VariableTypes {
		/** Member selection (value = 1) @see VariableTypes */
		public static final int MEMBER = 1; // Member selection
		/** Numerical variable (value = 2) @see VariableTypes */
		public static final int NUMERIC = 2; // Numerical variable
		/** Hierarchy selection (value = 3) @see VariableTypes */
		public static final int HIERARCHY = 3; // Hierarchy selection
		
		/**
		 Selection type for variables - values
		 */
		public static final int SELECTION_TYPE_VALUE = 1;
		/**
		 Selection type for variables - interval
		 */
		public static final int SELECTION_TYPE_INTERVAL = 2;
		/**
		 Selection type for variables - complex interval
		 */
		public static final int SELECTION_TYPE_COMPLEX = 3;
		/**
		 Selection type for variables - multiple values
		 */
		public static final int SELECTION_TYPE_MULTI_SINGLES = 4;
		
		/**
		 Mentry type for variables - optional
		 */
		public static final int ENTRY_TYPE_OPTIONAL = 0;
		/**
		 Mentry type for variables - mandatory
		 */
		public static final int ENTRY_TYPE_MANDATORY = 1;
		/**
		 Mentry type for variables - flagged, but not graphically
		 */
		public static final int ENTRY_TYPE_MANDATORY_NOT_DEFAULT = 2;

	}

	/**
	 *	DimensionTypes
	 * Dimension types.
	 */
	public static final class DimensionTypes {
		// type codes
		/** KEY_FIGURE_STRUCT_CD - 0 (value = 0) @see DimensionTypes */
		public static final int KEY_FIGURE_STRUCT_CD = 0;
		/** KEY_FIGURE_STRUCT_STR - "0" (value = "0") @see DimensionTypes */
		public static final String KEY_FIGURE_STRUCT_STR = "0"; //$NON-NLS-1$
		/** TIME_CD - 1 (value = 1) @see DimensionTypes */
		public static final int TIME_CD = 1;
		/** TIME_STR - "1" (value = "1") @see DimensionTypes */
		public static final String TIME_STR = "1"; //$NON-NLS-1$
		/** MEASURE_CD - 2 (value = 2) @see DimensionTypes */
		public static final int MEASURE_CD = 2;
		/** MEASURE_STR - "2" (value = "2") @see DimensionTypes */
		public static final String MEASURE_STR = "2"; //$NON-NLS-1$
		/** REGULAR_CD - 3 (value = 3) @see DimensionTypes */
		public static final int REGULAR_CD = 3;
		/** REGULAR_STR - "3" (value = "3") @see DimensionTypes */
		public static final String REGULAR_STR = "3"; //$NON-NLS-1$
		/** CHARACTER_STRUCT - 4 (value = 4) @see DimensionTypes */
		public static final int CHARACTER_STRUCT = 4;
		/** CHARACTER_STRUCT_STR - "4" (value = "4") @see DimensionTypes */
		public static final String CHARACTER_STRUCT_STR = "4"; //$NON-NLS-1$
		
		/** SAPTIME_STR - "SAPTime" (value = "SAPTime") @see DimensionTypes */
		public static final String SAPTIME_STR = "SAPTime"; //$NON-NLS-1$

		// type string attributes
		/** DATE - "DAT" (value = "DAT") @see DimensionTypes */
		public static final String DATE = "DAT"; //$NON-NLS-1$
		/** TIME - "TIM" (value = "TIM") @see DimensionTypes */
		public static final String TIME = "TIM"; //$NON-NLS-1$
		/** NUM - "NUM" (value = "NUM") @see DimensionTypes */
		public static final String NUM = "NUM"; //$NON-NLS-1$
		/** CHAR - "CHA" (value = "CHA") @see DimensionTypes */
		public static final String CHAR = "CHA"; //$NON-NLS-1$
	}

	/**
	 * 	SAPCubeTypes
	 *  SAP Cube Types
	 */
	public static final class SAPCubeTypes {
		/** AGGREGATE - "A" (value = "A") @see SAPCubeTypes */
		public static final String AGGREGATE = "A";
		/** BASIC - "B" (value = "B") @see SAPCubeTypes */
		public static final String BASIC = "B";
		/** REMOTE - "R" (value = "R") @see SAPCubeTypes */
		public static final String REMOTE = "R";
		/** MULTIPROVIDER - "M" (value = "M") @see SAPCubeTypes */
		public static final String MULTIPROVIDER = "M";
		/** VIRTUAL - "V" (value = "V") @see SAPCubeTypes */
		public static final String VIRTUAL = "V";
	}


	/**
	 Table names that are used with IDs that are not based on index numbers are defined here.
	 These names are for both input and output.
	 */
	public static final class Tables {
		/** Table rfc param name for listing selected properties. */
		public static final String SELECTED_PROPERTIES = "SELECTED_PROPERTIES"; //$NON-NLS-1$
		/** Table rfc param name for command text */
		public static final String COMMAND_TEXT = "COMMAND_TEXT"; //$NON-NLS-1$
		/** Table rfc param name for optinal properties */
		public static final String OPTIONAL_PROPERTIES = "OPTIONAL_PROPERTIES"; //$NON-NLS-1$
		/** Table rfc param name for axis information */
		public static final String AXIS_INFO = "AXIS_INFO"; //$NON-NLS-1$
		/** Table rfc param name for axis dimensions */
		public static final String AXIS_DIMENSIONS = "AXIS_DIMENSIONS"; //$NON-NLS-1$
		/** Table rfc param name for axis levels */
		public static final String AXIS_LEVELS = "AXIS_LEVELS"; //$NON-NLS-1$
		/** Table rfc param name for dimension properties */
		public static final String DIM_PRPTYS = "DIM_PRPTYS"; //$NON-NLS-1$
		/** Table rfc param name for slicer axis informations */
		public static final String FLTCOL_INFO = "FLTCOLINFO"; //$NON-NLS-1$
		/** Table rfc param name for mandatory properties */
		public static final String MNDTRY_PRPTYS = "MNDTRY_PRPTYS"; //$NON-NLS-1$
		/** Table rfc param name for optional property keys */
		public static final String OPTION_PRPTYS_KEYS = "OPTION_PRPTYS_KEYS"; //$NON-NLS-1$
		/** Table rfc param name for optional property values */
		public static final String OPTION_PRPTYS_VALS = "OPTION_PRPTYS_VALS"; //$NON-NLS-1$
		/** Table rfc param name for cell data */
		public static final String CELL_DATA = "CELL_DATA"; //$NON-NLS-1$
		/** Table rfc param name for cell properties */
		public static final String CELL_PROPS = "CELL_PROPS"; //$NON-NLS-1$
		/** Table rfc param name for catalogs */
		public static final String CATALOGS = "CATALOGS"; //$NON-NLS-1$
		/** Table rfc param name for cubes */
		public static final String CUBES = "CUBES"; //$NON-NLS-1$
		/** Table rfc param name for dimensions */
		public static final String DIMENSIONS = "DIMENSIONS"; //$NON-NLS-1$
		/** Table rfc param name for measures */
		public static final String MEASURES = "MEASURES"; //$NON-NLS-1$
		/** Table rfc param name for members */
		public static final String MEMBERS = "MEMBERS"; //$NON-NLS-1$
		/** Table rfc param name for aggregated exception */
		public static final String AGGREXCEPT = "AGGR_EXCEPTIONAL"; //$NON-NLS-1$
		/** Table rfc param name for variables */
		public static final String VARIABLES = "VARIABLES"; //$NON-NLS-1$
		/** Table rfc param name for hierarchies */
		public static final String HIERARCHIES = "HIERARCHIES"; //$NON-NLS-1$
		/** Table rfc param name for levels */
		public static final String LEVELS = "LEVELS"; //$NON-NLS-1$
		/** Table rfc param name for properties */
		public static final String PROPERTIES = "PROPERTIES"; //$NON-NLS-1$
		/** Table rfc param name for restrictions */
		public static final String RESTRICTIONS = "RESTRICTIONS"; //$NON-NLS-1$
		
		/**
		 * The names from here down have no Javadoc; each is the exact parameter text sent or read,
		 * so the spelling must not be changed.
		 */
		public static final String INFOOBJECTS = "INFOOBJECTS"; //$NON-NLS-1$
		/**
		 * The value differs from the constant name, so search by value when tracing where it is
		 * used.
		 */
		public static final String DIM_INFOOBJECTS = "DIMENSIONINFOOBJECTS"; //$NON-NLS-1$
		/**
		 * Field list name; the spelling must match the returned table name exactly.
		 */
		public static final String FIELDOBJECTS = "FIELDOBJECTS"; //$NON-NLS-1$
		/**
		 * Table object list name; the spelling must match the returned table name exactly.
		 */
		public static final String TABLEOBJECTS = "TABLEOBJECTS"; //$NON-NLS-1$
		/**
		 * The E_T_ prefix on these values marks exported tables and I_T_ marks imported ones; keep
		 * the prefix exactly as written.
		 */
		public static final String HIER_DIR = "E_T_HIEDIR"; //$NON-NLS-1$
		/**
		 * Returns languages; rows are read through LA_ISO for date format lookup.
		 */
		public static final String LOCALES = "E_T_LANGU"; //$NON-NLS-1$
		/**
		 * This is the one input table in this group; the others begin with E_T_.
		 */
		public static final String PARAMS = "I_T_PARAMS"; //$NON-NLS-1$
		/**
		 * Returned value table; its rows are read through the CHAVL_ to NODEID_ positions in
		 * BapiIndex.
		 */
		public static final String VALUES = "E_T_VALUES"; //$NON-NLS-1$
		/**
		 * Rows of this table are read through the E_T_HS_ positions and the following entries in
		 * BapiIndex.
		 */
		public static final String HIERSTRUC = "E_T_HIERSTRUC"; //$NON-NLS-1$
		
		/**
		 * These three names are read through ZEILE_IDX and the BAPIPROF_ positions in BapiIndex.
		 */
		public static final String WRITES = "WRITES"; //$NON-NLS-1$
		/**
		 * Program lines are sent one per row, read and written through ZEILE_IDX.
		 */
		public static final String PROGRAM = "PROGRAM"; //$NON-NLS-1$
		/**
		 * Profile rows are read through BAPIPROF_IDX to BAPIAKTPS_IDX.
		 */
		public static final String PROFILES = "PROFILES"; //$NON-NLS-1$

	}

	/**
	 Names of Bapi input/output / table/ structure fields.
	 */
	public static final class BapiParams {
		/** Keydate name for function import. */
		public static final String KEY_DATE="KEY_DATE"; //$NON-NLS-1$
		/** Default zero key date */
		public static final String ZERO_KEY_DATE="00000000"; //$NON-NLS-1$ // Default zero key date
		/** Minimal key date */
		public static final String MIN_KEY_DATE="10000101"; //$NON-NLS-1$ // Minimal key date
		/** Maximum key date */
		public static final String MAX_KEY_DATE="99991231"; //$NON-NLS-1$ // Maximum key date
		
		// --------------------------------------
		// Various input parameter names for Bapis
		/** Catalog name in function import */
		public static final String CATALOG_NAM="CAT_NAM"; //$NON-NLS-1$
		/** Cube name in function import */
		public static final String CUBE_NAM="CUBE_NAM"; //$NON-NLS-1$
		/** Cube type in function import */
		public static final String CUBE_TYPE="CUBE_TYPE"; //$NON-NLS-1$
		/** Cube created date */
		public static final String CREATED_DATE="CREATED_ON"; //$NON-NLS-1$
		/** Last schema update */
		public static final String LAST_SCHEMA_UPD="LST_SCHEMA_UPD"; //$NON-NLS-1$
		/** Last data update */
		public static final String LAST_DATA_UPD="LST_DATA_UPD"; //$NON-NLS-1$
		/** Dimension name */
		public static final String DIM_NAM = "DIM_NAM"; //$NON-NLS-1$
		/** Dimension unique name */
		public static final String DIM_UNAM = "DIM_UNAM"; //$NON-NLS-1$
		/** Dimension type */
		public static final String DIM_TYPE = "DIM_TYPE"; //$NON-NLS-1$
		/** Dimension key */
		public static final String DIM_KEY = "DIM_KEY"; //$NON-NLS-1$
		/** Dimension ordinal */
		public static final String DIM_ORDINAL = "DIM_ORDINAL"; //$NON-NLS-1$
		/** Dimension caption */
		public static final String DIM_CAPTION = "DIM_CAP"; //$NON-NLS-1$		
		/** Dimension cardinality */
		public static final String DIM_CARDINALITY = "DIM_CARDINALITY"; //$NON-NLS-1$
		
		/** Type of e.g. Dindim.TYPE */
		public static final String TYPE = "TYPE"; //$NON-NLS-1$
		/** Message MSG */
		public static final String MSG = "MESSAGE"; //$NON-NLS-1$
		
		/** Default hierarchy name. */
		public static final String DFLT_HRY = "DFLT_HRY"; //$NON-NLS-1$ // Default hierarchy name
		
		/* For BAPI_CUBE_GETDETAIL */
		/** InfoDetail field for infocube(s) */
		public static final String INFOCUBE = "INFOCUBE"; //$NON-NLS-1$
		/** InfoDetail field for object version */
		public static final String OBJVERS = "OBJVERS"; //$NON-NLS-1$
		/** InfoDetail field for version */
		public static final String VERSION = "VERSION"; //$NON-NLS-1$
		/** InfoDetail field for details */
		public static final String DETAILS = "DETAILS"; //$NON-NLS-1$
		
		/** InfoObject - hierarchy from BAPI table */
		public static final String INFOOBJECT = "INFOOBJECT"; //$NON-NLS-1$
		/** Cube type field from BAPI table */
		public static final String IO_CUBETYPE = "CUBETYPE"; //$NON-NLS-1$
		/** Navigation attribute flag from BAPI table */
		public static final String IS_NAV_ATTR = "ATRNAVFL"; //$NON-NLS-1$
		/** ODSO object - from BAPI table */
		public static final String ODSOBJECT = "ODSOBJECT"; //$NON-NLS-1$
		/** InfoSet */
		public static final String INFOSET = "INFOSET"; //$NON-NLS-1$
		/** IOBJ and ISET object type */
		public static final String IOBJTP = "IOBJTP"; //$NON-NLS-1$
		/** ISET internal object name */
		public static final String INTIOBJNM = "INTIOBJNM"; //$NON-NLS-1$
		/** ISET table alias */
		public static final String TALIAS = "TALIAS"; //$NON-NLS-1$

		
		/** Measure name */
		public static final String MES_NAM = "MES_NAM"; //$NON-NLS-1$
		/** Measure unique name */
		public static final String MES_UNAM = "MES_UNAM"; //$NON-NLS-1$
		/** Measure caption */
		public static final String MES_CAP = "MES_CAP"; //$NON-NLS-1$
		/** Measure units */
		public static final String MES_UNITS = "MES_UNITS"; //$NON-NLS-1$
		/** Measure aggregator */
		public static final String MES_AGGREGATOR = "MES_AGGREGATOR"; //$NON-NLS-1$
		/** Aggregation exception */
		public static final String AGGR_EXCEPTIONAL = "MES_AGGR_EXCEPTIONAL"; //$NON-NLS-1$
		/** Aggregation Exception Reference Dimension */
		public static final String MES_AGGR_REF_DIM = "MES_AGGR_REF_DIM"; //$NON-NLS-1$
		
		/** Default member */
		public static final String DFLT_MEM = "DFLT_MEM"; //$NON-NLS-1$
		/** All members */
		public static final String ALL_MEM = "ALL_MEM"; //$NON-NLS-1$
		/** Flag for structure only variables provided in get variables */
		public static final String ONLY_STRUCTS = "ONLY_STRUCTURES"; //$NON-NLS-1$
		/** Hierarchy name */
		public static final String HRY_NAM = "HRY_NAM"; //$NON-NLS-1$
		/** Hierarchy unique name */
		public static final String HRY_UNAM = "HRY_UNAM"; //$NON-NLS-1$
		/** Hierarchy caption */
		public static final String HRY_CAPTION = "HRY_CAP"; //$NON-NLS-1$
		/** Hierarchy unique id */
		public static final String HRY_UID = "HRY_UID"; //$NON-NLS-1$		
		/** Hierarchy cardinality */
		public static final String HRY_CARDINALITY = "HRY_CARDINALITY"; //$NON-NLS-1$
		
		/** Level name */
		public static final String LVL_NAM = "LVL_NAM"; //$NON-NLS-1$
		/** Level unique name */
		public static final String LVL_UNAM = "LVL_UNAM"; //$NON-NLS-1$
		/** Level type */
		public static final String LVL_TYPE = "LVL_TYPE"; //$NON-NLS-1$
		/** Level number */
		public static final String LVL_NUM = "LVL_NUMBER"; //$NON-NLS-1$
		/** Level cardinality */
		public static final String LVL_CARDINALITY = "LVL_CARDINALITY"; //$NON-NLS-1$
		/** Level caption */
		public static final String LVL_CAPTION = "LVL_CAP"; //$NON-NLS-1$
		
		/** Member name */
		public static final String MEM_NAM = "MEM_NAM"; //$NON-NLS-1$
		/** Member unique name */
		public static final String MEM_UNAM = "MEM_UNAM"; //$NON-NLS-1$
		/** Member caption */
		public static final String MEM_CAPTION = "MEM_CAP"; //$NON-NLS-1$
		/** Member ordinal */
		public static final String MEM_ORDINAL = "MEM_ORDINAL"; //$NON-NLS-1$
		/** Member type */
		public static final String MEM_TYPE = "MEM_TYPE"; //$NON-NLS-1$
		/** Member children */
		public static final String MEM_CHILDREN = "CHILDREN"; //$NON-NLS-1$
		/** Member parent unique name */
		public static final String PARENT_UNAM = "PARENT_UNAM"; //$NON-NLS-1$
		/** Member parent level */
		public static final String PARENT_LEVEL = "PARENT_LVL"; //$NON-NLS-1$
		/** Tree operation used to get member data */
		public static final String TREEOP = "TREEOP"; //$NON-NLS-1$
		/** Starting row */
		public static final String START_ROW = "START_ROW"; //$NON-NLS-1$
		/** Ending row */
		public static final String END_ROW = "END_ROW"; //$NON-NLS-1$

		/** Indicator to retrieve all properties (for GET_PROPERTIES) */
		public static final String ALL_PROPS = "ALL_PROPERTIES"; //$NON-NLS-1$
		/** Property description */
		public static final String DESC = "DSCRPTN"; //$NON-NLS-1$
		/** Property name */
		public static final String PRPTY_NAM = "PRPTY_NAM"; //$NON-NLS-1$
		/** Property type */
		public static final String PRPTY_TYPE = "PRPTY_TYPE"; //$NON-NLS-1$
		/** Property value */
		public static final String PRPTY_VAL = "PRPTY_VAL"; //$NON-NLS-1$
		/** Property value */
		public static final String PRPTY_VALUE = "PRPTY_VALUE"; //$NON-NLS-1$
		/** Property key */
		public static final String PRPTY_KEY = "PRPTY_KEY"; //$NON-NLS-1$
		/** Property caption */
		public static final String PRPTY_CAP = "PRPTY_CAP"; //$NON-NLS-1$
		/** Optional property keys */
		public static final String OPTION_PRPTYS_KEYS = "OPTION_PRPTYS_KEYS"; //$NON-NLS-1$
		/** Optional property values */
		public static final String OPTION_PRPTYS_VALS = "OPTION_PRPTYS_VALS"; //$NON-NLS-1$

		/** Tuple ordinal */
		public static final String TUPLE_ORDINAL = "TUPLE_ORDINAL"; //$NON-NLS-1$
		/** Axis */
		public static final String AXIS = "AXIS"; //$NON-NLS-1$
		/** Cell */
		public static final String CELL = "CELL"; //$NON-NLS-1$
		
		/** Start tuple */
		public static final String START_TUPLE = "START_TUPLE"; //$NON-NLS-1$
		/** End tuple */
		public static final String END_TUPLE = "END_TUPLE"; //$NON-NLS-1$
		/** Start cell */
		public static final String START_CELL = "START_CELL"; //$NON-NLS-1$
		/** End cell */
		public static final String END_CELL = "END_CELL"; //$NON-NLS-1$
		/** Start ordinal */
		public static final String START_ORDINAL = "START_ORDINAL"; //$NON-NLS-1$

		/** Cell ordinal */
		public static final String CELL_ORDINAL = "CELL_ORDINAL"; //$NON-NLS-1$
		/** Cell value */
		public static final String CELL_VALUE = "VALUE"; //$NON-NLS-1$
		/** Cell formatted value */
		public static final String CELL_FORMATTED_VALUE = "FORMATTED_VALUE"; //$NON-NLS-1$
		/** Cell currency */
		public static final String CELL_CURRENCY = "CURRENCY"; //$NON-NLS-1$
		/** Cell value type */
		public static final String CELL_VALUE_TYPE = "VALUE_TYPE"; //$NON-NLS-1$
		/** Cell unit */
		public static final String CELL_UNIT = "UNIT"; //$NON-NLS-1$
		/** Number scale */
		public static final String NUM_SCALE = "NUM_SCALE"; //$NON-NLS-1$
		/** Number precision */
		public static final String NUM_PREC = "NUM_PREC"; //$NON-NLS-1$
		/** Cell status */
		public static final String CELL_STATUS = "CELL_STATUS"; //$NON-NLS-1$
		/** Cell background color */
		public static final String CELL_BACK_COLOR = "BACK_COLOR"; //$NON-NLS-1$
		/** Cell property name */
		public static final String CELL_PRPTY_NAM = "PRPTY_NAM"; //$NON-NLS-1$
		/** Cell property value */
		public static final String CELL_PRPTY_VALUE = "PRPTY_VALUE"; //$NON-NLS-1$
		/** Cell format string */
		public static final String CELL_FORMAT_STRING = "FORMAT_STRING"; //$NON-NLS-1$
		/** Cell format value */
		public static final String CELL_FORMAT_VALUE = "FORMAT_VALUE"; //$NON-NLS-1$
		/** Cell language */
		public static final String CELL_LANGUAGE = "LANGUAGE"; //$NON-NLS-1$
				
		/** Tuples */
		public static final String TUPLE = "TUPLE"; //$NON-NLS-1$
		
		// MDX ---------------------------------------------------
		/** MDX member name */
		public static final String MEMBER_NAME = "[MEMBER_NAME]"; //$NON-NLS-1$
		/** MDX parent member name */
		public static final String MDX_PARENT_NAME = "[MEMBER_NAME]"; //$NON-NLS-1$
		/** MDX parent unique name */
		public static final String MDX_PARENT_UNIQUE_NAME = "[PARENT_UNIQUE_NAME]"; //$NON-NLS-1$
		/** MDX parent level */
		public static final String MDX_PARENT_LEVEL = "[PARENT_LEVEL]"; //$NON-NLS-1$
		/** MDX description */
		public static final String MDX_DESCRIPTION = "[DESCRIPTION]"; //$NON-NLS-1$
		/** MDX unique name */
		public static final String MDX_UNIQUE_NAME = "[MEMBER_UNIQUE_NAME]"; //$NON-NLS-1$
		

		// --------------------------------------
		// Additional values
		// --------------------------------------
		/** Rfc DATATP field */
		public static final String DATATP = "DATATP"; //$NON-NLS-1$
		/** Flag denoting a time-dependent text */
		public static final String TXTTIMFL = "TXTTIMFL"; //$NON-NLS-1$
		/** Text table field */
		public static final String TXTTAB = "TXTTAB"; //$NON-NLS-1$
		/** Dimension field */
		public static final String DIMENSION = "DIMENSION"; //$NON-NLS-1$
		/** Text tablen length field */
		public static final String TEXTLONG = "TEXTLONG"; //$NON-NLS-1$
		
		/** Hierarchy id field */
		public static final String HIEID = "HIEID"; //$NON-NLS-1$
		/** Hierarchy name field */
		public static final String HIENM = "HIENM"; //$NON-NLS-1$
		/** Date to field */
		public static final String DATETO = "DATETO"; //$NON-NLS-1$
		/** Date from field */
		public static final String DATEFROM = "DATEFROM"; //$NON-NLS-1$

		/** I_OBJVERS - parameter for RSZ_X_VALUES_GET function module */
		public static final String I_OBJVERS = "I_OBJVERS"; //$NON-NLS-1$
		/** I_IOBJNM - parameter for RSZ_X_VALUES_GET function module */
		public static final String I_IOBJNM = "I_IOBJNM"; //$NON-NLS-1$
		/** I_LANGU - parameter for RSZ_X_VALUES_GET function module */
		public static final String I_LANGU = "I_LANGU"; //$NON-NLS-1$
		/** InfoObject name field */
		public static final String IOBJNM = "IOBJNM"; //$NON-NLS-1$
		/**
		 * These hierarchy selection names are used exactly as written, and each value equals its
		 * constant name.
		 */
		public static final String I_S_HIEKEY = "I_S_HIEKEY";
		/**
		 * Unlike its neighbours, this name carries no structure or table prefix after the I_.
		 */
		public static final String I_NO_NODENM_TABLE = "I_NO_NODENM_TABLE"; 
		/**
		 * Structure parameter for the hierarchy selection; the I_S_ prefix marks a single
		 * structure, not a table.
		 */
		public static final String I_S_HIESEL = "I_S_HIESEL";
		/**
		 * Structure parameter that limits the selection to a subtree.
		 */
		public static final String I_S_SUBTREESEL = "I_S_SUBTREESEL";
		/**
		 * Table parameter for node names; the I_T_ prefix matches PARAMS in Tables.
		 */
		public static final String I_T_NODENAME = "I_T_NODENAME";
		// Variables
		/** Variable name */
		public static final String VAR_NAM = "VAR_NAM"; // Variable name
		/** Variable caption */
		public static final String VAR_CAP = "VAR_CAP"; // Variable caption 		
		/** Variable unique id */
		public static final String VAR_UID = "VAR_UID"; // Variable unique id 		
		/** Variable default low value */
		public static final String VAR_DFLT_LOW = "DFLT_LOW"; // Variable default low value
		/** Variable default high value */
		public static final String VAR_DFLT_HIGH = "DFLT_HIGH"; // Variable default high value
		/** Variable default low value caption */
		public static final String VAR_DFLT_LOW_CAP = "DFLT_LOW_CAP"; // Variable default low caption
		/** Variable default high value caption */
		public static final String VAR_DFLT_HIGH_CAP = "DFLT_HIGH_CAP"; // Variable default high caption
		/** Variable referenced dimension */
		public static final String VAR_REF_DIM = "REF_DIM"; // Variable referenced dimension
		/** Variable referenced hierarchy */
		public static final String VAR_REF_HRY = "REF_HRY"; // Variable referenced hierarchy
		/** Variable type (structure, node, etc) */
		public static final String VAR_TYPE = "VAR_TYPE"; // Variable type (structure, node, etc)
		/** Variable data type */
		public static final String DATA_TYPE = "DATA_TYPE"; // Variable data type
		/** Selection type */
		public static final String VAR_SELC_TYPE = "VAR_SELC_TYPE"; // Selection type
		/** Entry type */
		public static final String VAR_ENTRY_TYPE = "VAR_ENTRY_TYPE"; // Entry type

		// Dates and locales
		/** table field for bapi return */
		public static final String LA_ISO = "LAISO"; // ISO 2 character language code for date format lookup

		// Errors
		/** error table: abap program number */
		public static final String NUMBER = "NUMBER"; // abap program number
		/** error table: Unspecified abap server mode used */
		public static final String MODE = "MODE"; // Unspecified abap server mode used
		/** error table: Unspecified abap program name */
		public static final String PROGRAMNAME = "PROGRAMNAME"; // Unspecified abap program name
		/** error table: Unspecified abap program error message */
		public static final String ERRORMESSAGE = "ERRORMESSAGE"; // Unspecified abap program error message
		/** error table: where the error occured */
		public static final String LINE = "LINE"; //where the error occured
		/** error table: User name */
		public static final String USERNAME = "USERNAME"; // User name
		/** error table: BAPI  msg field */
		public static final String BAPIPROF = "BAPIPROF"; // BAPI  msg field
		/** error table: Bapi profile text */
		public static final String BAPIAKTPS = "BAPIAKTPS"; // Bapi profile text
		/** error table: BAPI type field */
		public static final String BAPITYPE = "BAPITYPE"; // BAPI type field
		
		// restriction properties
		public static final String SIGN = "SIGN"; // 1 character sign for restriction
		/**
		 * Together SIGN, OPTION, LOW and HIGH make up one restriction row; a range needs both LOW
		 * and HIGH, while a single value uses only LOW.
		 */
		public static final String OPTION = "OPTION"; // 2 character option for restriction
		/**
		 * Read by position through LO_IDX (3) in BapiIndex.
		 */
		public static final String LOW = "LOW"; // low value for restriction
		/**
		 * Read by position through HI_IDX (4) in BapiIndex.
		 */
		public static final String HIGH = "HIGH"; // high value for restriction
		
		// Other static info
		/** Error level for BAPI field in return */
		public static final int ERROR_GROUP = 101; // Error level for BAPI field in return
	}

	/**
	 Index values for tables and structures that don't have names retrieved by
	 parsing the metadata xml.
	 */
	public static final class BapiIndex {
		// Various single structures
		/** Property name */
		public static final int PRPTY_NM_IDX = 0; // property name

		/** return index error messages in the 'line' field */
		public static final int LINE_IDX = 0; // Error message line

		/** optional property key */
		public static final int OPT_PRP_MEM_ORD_IDX = 0; // Property member ordinal
		/** optional property key */
		public static final int OPT_PRP_NM_IDX = 1; // Property name
		/** optional property key */
		public static final int OPT_PRP_VAL_IDX = 2; // Property value

		/** Axis info */
		public static final int AXIS_IDX = 0; // Axis index

		/** Axis info */
		public static final int DIMS_IDX = 1; // Axis dimension index

		/** Axis info */
		public static final int COORD_IDX = 2; // Axis coordinate index. DImension index 

		/** Axis dimension */
		public static final int AXIS_DIM_UNAM_IDX = 1; // Dimension unique name

		/** Axis dimension */
		public static final int AXIS_DIM_KEY_IDX = 2; // Dimension key/index

		/** Axis dimension */
		public static final int AXIS_DIM_PRP_CNT_IDX = 3; // Dimension property count for this dimension (AKA DIM_PRPTYS_CTN)

		/** Axis level */
		public static final int I_AXIS_IDX = 0; // Axis number

		/** Axis level */
		public static final int AXIS_LVL_DIM_KEY_IDX = 1; // Dimension key

		/** Axis level */
		public static final int LVL_KEY_IDX = 2; // Level key

		/** Axis level */
		public static final int DIM_PRP_LVL_UNAM_IDX = 3; // Level unique name

		/** Dimension property */
		public static final int DIM_PRP_LVL_KEY_IDX = 0; // Level key

		/** Dimension property */
		public static final int DIM_PRP_PRP_NM_IDX = 1; // Property name
		
		/** Dimension property type */
		public static final int DATA_TPYE_IDX = 2; // Property type
		
		/** Dimension property bytes length */
		public static final int CHR_MAX_LEN_IDX = 3; // Property bytes length
		
		/** Fltcol info - column ordinal */
		public static final int COL_ORD_IDX = 0; // Cross Sel Column Ordinal

		/** Fltcol info - data type */
		public static final int FLTCOL_DATA_TYPE_IDX = 1; // Data Type

		/** Fltcol info - max bytes length */
		public static final int FLTCOL_CHR_MAX_LEN_IDX = 2; // Max bytes length

		/** Mandatory properties */
		public static final int TPL_ORD_IDX = 0; // Tuple ordinal

		/** Mandatory properties */
		public static final int MND_PRP_DIM_KEY_IDX = 1; // Dimension key

		/** Mandatory properties */
		public static final int MND_PRP_MEM_UNAM_IDX = 2; // Member unique name

		/** Mandatory properties */
		public static final int MND_PRP_MEM_CAP_IDX = 3; // Member caption

		/** Mandatory properties */
		public static final int MND_PRP_LVL_UNAM_IDX = 4; // Member level unique name
		
		/** Mandatory properties */
		public static final int MND_PRP_LVL_NUM_IDX = 5; // Member level number

		/** Mandatory properties */
		public static final int CHLDRN_IDX = 6; // Member children count

		/** Mandatory properties */
		public static final int DRLD_DOWN_IDX = 7; // Member has drill down flag (= there is a hierarchy)

		/** Mandatory properties */
		public static final int SAME_PARENT_IDX = 8; // Member has same parent flag

		/** Optional property keys */
		public static final int OPT_PRP_KEY_DIM_KEY_IDX = 0; // Dimension key
		
		/** Optional property keys */
		public static final int OPT_PRP_KEY_PRP_NAM_IDX = 1; // Property key
		
		/** Optional property keys */
		public static final int OPT_PRP_KEY_PRP_KEY_IDX = 2; // Property key value
		
		/** Optional property names and/or values */
		public static final int OPT_PRP_NAM_TPL_ORD_IDX = 0; // Tuple ordinal for property name/value pair

		/** Optional property names and/or values */
		public static final int OPT_PRP_NAM_PRP_KEY_IDX = 1; // Property key
		
		/** Optional property names and/or values */
		public static final int OPT_PRP_NAM_PRP_VAL_IDX = 2; // Property value
		
		/** Cell data */
		public static final int CELL_ORD_IDX = 0; // Ordinal of cell;
		
		/** Cell data */
		public static final int VAL_IDX = 1; // Value of cell
		
		/** Cell data */
		public static final int FMTD_VAL_IDX = 2; // Formatted value of the cell
		
		/** Cell data */
		public static final int VAL_TYPE_IDX = 3; // value type - unclear what is stored here
		
		/** Cell data */
		public static final int CRNCY_IDX = 4; // currency value
		
		/** Cell data */
		public static final int UNIT_IDX = 5; // display values
		
		/** Cell data */
		public static final int MKWZ_IDX = 6; // min/max = 1 what this means
		
		/** Cell data */
		public static final int NUM_SCALE_IDX = 7; // decimal scale
		
		/** Cell data */
		public static final int NUM_PREC_IDX = 8; // decimal precision
		
		/** Cell data */
		public static final int CELL_STAT_IDX = 9; // cell status
		
		/** Cell data */
		public static final int BACK_COL_IDX = 10; // cell background colour
		
		/** Cell properties */
		public static final int CELL_PRP_PRP_NAM_IDX = 0; // Cell property name 
		
		/** Cell properties */
		public static final int CELL_PRP_CELL_ORD_IDX = 1; // Cell property Ordinal 
		
		/** Cell properties */
		public static final int CELL_PRP_PRP_VAL_IDX = 2; // Cell property value 

		//-------------------------------------------
		// Catalog data
		//-------------------------------------------

		/** Catalog Name field */
		public static final int CAT_NAM_IDX = 0; // Catalog Name field
		
		/** Cube name field */
		public static final int CUBE_NAM_IDX = 1; // Cube name field

		/** Cube type field */
		public static final int CUBE_TYP_IDX = 2; // Cube type 
		
		/** Cube uid */
		public static final int CUBE_UID_IDX = 3; // Cube Unique id 
		
		/** Catalog created on date */
		public static final int CREATED_ON_IDX = 4; // Catalog Created on
		
		/** Catalog last schema update */
		public static final int LST_SCHEMA_UPD_IDX = 5; // Catalog last schema update
		
		/** Catalog last schema update by */
		public static final int SCHEMA_UPD_BY_IDX = 6; // Catalog last schema update by
		
		/** Catalog last data update */
		public static final int LST_DATA_UPD_IDX = 7; // Catalog last data update
		
		/** Catalog last update by */
		public static final int DATA_UPD_BY_IDX = 8; // Catalog last data update by
		
		/** Catalog description */
		public static final int CB_DSCRPTN_IDX = 9; // Catalog description
		
		/** Dimension name field */
		public static final int DIM_NAM_IDX = 2; // Dimension name field
		
		/** Dimension unique name field */
		public static final int DIM_DIM_UNAM_IDX = 3; // Dimension unique name field
		
		/** Dimension UID field */
		public static final int DIM_UID_IDX = 4; // Dimension UID field
		
		/** Dimension caption field */
		public static final int DIM_CAP_IDX = 5; // Dimension caption field
		
		/** Dimension ordinal field */
		public static final int DIM_ORD_IDX = 6; // Dimension ordinal field
		
		/** Dimension type field */
		public static final int DIM_TYPE_IDX = 7; // Dimension type field
		
		/** Dimension cardinality field */
		public static final int DIM_CARD_IDX = 8; // Dimension cardinality field
		
		/** Dimension default hierarchy field */
		public static final int DFLT_HRY_IDX = 9; // Dimension default hierarchy field
		
		/** Dimension description field */
		public static final int DIM_DSCRPTN_IDX = 10; // Dimension description field

		/** Measure name field */
		public static final int MSR_NAM_IDX = 2; // Measure name field
		
		/** Measure unique name field */
		public static final int MSR_UNAM_IDX = 3; // Measure unique name field
		
		/** Measure caption field */
		public static final int MSR_CAP_IDX = 4; // Measure caption field
		
		/** Measure UID field */
		public static final int MSR_UID_IDX = 5; // Measure UID field
		
		/** Measure aggregation type field */
		public static final int MSR_AGGR_IDX = 6; // Measure aggregation type field
		
		/** Measure data type field */
		public static final int MSR_DATA_TYPE_IDX = 7; // Measure data type field
		
		/** Measure number precision field */
		public static final int MSR_NUM_PREC_IDX = 8; // Measure number precision field
		
		/** Measure number scale field */
		public static final int MSR_NUM_SCALE_IDX = 9; // Measure number scale field
		
		/** Measure units field */
		public static final int MSR_UNITS_IDX = 10; // Measure units field
		
		/** Measure description field */
		public static final int MSR_DSCRPTN_IDX = 11; // Measure description field

		/** Member level number field */
		public static final int MEM_LVL_NUM_IDX = 0; // Member level number field

		/** Member name field */
		public static final int MEM_NAM_IDX = 1; // Member name field
		
		/** Member unique name field */
		public static final int MEM_UNAM_IDX = 2; // Member unique name field
		
		/** Member type field */
		public static final int MEM_TYPE_IDX = 3; // Member type field
		
		/** Member UID field */
		public static final int MEM_UID_IDX = 4; // Member UID field
		
		/** Member caption field */
		public static final int MEM_CAP_IDX = 5; // Member caption field
		
		/** Member ordinal field */
		public static final int MEM_ORD_IDX = 6; // Member ordinal field
		
		/** Member children flag field */
		public static final int CHILDREN_IDX = 7; // Member children flag field
		
		/** Member parent level field */
		public static final int PARENT_LVL_IDX = 8; // Member parent level field
		
		/** Member parent unique name field */
		public static final int PARENT_UNAM_IDX = 9; // Member parent unique namefield
		
		/** Member description field */
		public static final int MEM_DSCRPTN_IDX = 10; // Member description field

		/** Aggregated exception unique name field */
		public static final int AGGR_MES_UNAM_IDX = 2; // Aggregated exception unique name field
		
		/** Aggregated exception aggregator field */
		public static final int AGGR_IDX = 3; // Aggregated exception aggregator field
		
		/** Aggregated exception excpetion field */
		public static final int AGGR_EXCP_IDX = 4; // Aggregated exception excpetion field
		
		/** Aggregated exception reference dimension field */
		public static final int AGGR_REF_DIM_IDX = 5; // Aggregated exception reference dimension field

		/** Variables name field */
		public static final int VAR_NAM_IDX = 2; // Variables name field
		
		/** Variables caption field */
		public static final int VAR_CAP_IDX = 3; // Variables caption field
		
		/** Variables UID field */
		public static final int VAR_UID_IDX = 4; // Variables UID field
		
		/** Variables ordinal field */
		public static final int VAR_ORD_IDX = 5; // Variables ordinal field
		
		/** Variables type field */
		public static final int VAR_TYPE_IDX = 6; // Variables type field
		
		/** Variables data type field */
		public static final int VAR_DATA_TYPE_IDX = 7; // Variables data type field
		
		/** Variables character max length field */
		public static final int VAR_CHR_MAX_LEN_IDX = 8; // Variables character max length field
		
		/** Variables process type field */
		public static final int PROC_TYPE_IDX = 9; // Variables process type field
		
		/** Variables selection type field */
		public static final int SEL_TYPE_IDX = 10; // Variables selection type field
		
		/** Variables entry type field */
		public static final int ENT_TYPE_IDX = 11; // Variables entry type field
		
		/** Variables referenced dimension field */
		public static final int VAR_REF_DIM_IDX = 12; // Variables referenced dimension field
		
		/** Variables referenced hierarchy field */
		public static final int REF_HRY_IDX = 13; // Variables referenced hierarchy field
		
		/** Default low value field */
		public static final int DFLT_LO_IDX = 14; // Default low value field
		
		/** Default high value field */
		public static final int DFLT_HI_IDX = 15; // Default high value field
		
		/** Default low value caption field */
		public static final int DFLT_LO_CAP_IDX = 16; // Default low value caption field
		
		/** Default high value caption field */
		public static final int DFLT_HI_CAP_IDX = 17; // Default high value caption field
		
		/** Variables description field */
		public static final int VAR_DSCRPTN_IDX = 18; // Variables description field

		/** Hierarchy dimension unique name field */
		public static final int DIM_UNAM_IDX = 2; // Hierarchy dimension unique name field
		
		/** Hierarchy name field */
		public static final int HRY_NAM_IDX = 3; // Hierarchy name field
		
		/** Hierarchy unique name field */
		public static final int HRY_HRY_UNAM_IDX = 4; // Hierarchy unique name field
		
		/** Hierarchy uid field */
		public static final int HRY_UID_IDX = 5; // Hierarchy uid field
		
		/** Hierarchy caption field */
		public static final int HRY_CAP_IDX = 6; // Hierarchy caption field
		
		/** Hierarchy dimension type field */
		public static final int HRY_DIM_TYPE_IDX = 7; // Hierarchy dimension type field
		
		/** Hierarchy cardinality field */
		public static final int HRY_CARD_IDX = 8; // Hierarchy cardinality field
		
		/** Default member field */
		public static final int DFLT_MEM_IDX = 9; // Default member field
		
		/** All members field */
		public static final int ALL_MEM_IDX = 10; // All members  field
		
		/** Hierarchy description field */
		public static final int HRY_DSCRPTN_IDX = 11; // Hierarchy description field

		/** Hierarchy unique name field */
		public static final int HRY_UNAM_IDX = 3; // Hierarchy unique name field
		
		/** Level name field */
		public static final int LVL_NAM_IDX = 4; // Level name field
		
		/** Level unique name field */
		public static final int LVL_UNAM_IDX = 5; // Level unique name field
		
		/** Level UID field */
		public static final int LVL_UID_IDX = 6; // Level UID field
		
		/** Level caption name field */
		public static final int LVL_CAP_IDX = 7; // Level caption name field
		
		/** Level number field */
		public static final int LVL_NUM_IDX = 8; // Level number field
		
		/** Level cardinality field */
		public static final int LVL_CARD_IDX = 9; // Level cardinality field
		
		/** Level type field */
		public static final int LVL_TYPE_IDX = 10; // Level type field
		
		/** Level description field */
		public static final int LVL_DSCRPTN_IDX = 11; // Level description field

		/** Level unique name field */
		public static final int PRP_LVL_UNAM_IDX = 4; // Level unique name field
		
		/** Member unique name field */
		public static final int PRP_MEM_UNAM_IDX = 5; // Member unique name field
		
		/** Property type field */
		public static final int PRP_TYPE_IDX = 6; // Property type field
		
		/** Property name field */
		public static final int PRP_NAM_IDX = 7; // Property name field
		
		/** Property caption field */
		public static final int PRP_CAP_IDX = 8; // Property caption field
		
		/** Property data type field */
		public static final int PRP_DATA_TYPE_IDX = 9; // Property data type field
		
		/** Property character max length field */
		public static final int PRP_CHR_MAX_LEN_IDX = 10; // Property character max length field
		
		/** Property character oct length field */
		public static final int PRP_CHR_OCT_LEN_IDX = 11; // Property character oct length field
		
		/** Property number precision field */
		public static final int PRP_NUM_PREC_IDX = 12; // Property number precision field
		
		/** Property number scale field */
		public static final int PRP_NUM_SCALE_IDX = 13; // Property number scale field
		
		/** Property description field */
		public static final int PRP_DSCRPTN_IDX = 14; // Property description field

		/** Restriction property name field */
		public static final int RSTRCTN_PRP_NAM_IDX = 0; // Restricted property name field

		/** restriction table structure data values */
		public static final int SIGN_IDX = 1; // Restriction sign

		/** restriction table structure data values */
		public static final int OPTION_IDX = 2; // Restriction option

		/** restriction table structure data values */
		public static final int LO_IDX = 3; // Restriction low value

		/** restriction table structure data values */
		public static final int HI_IDX = 4; // Restriction high value
		
		/** infocubes field idx */
		public static final int INFOCUBE_IDX = 0; // infocubes field idx

		/** infocubes field idx */
		public static final int OBJVERS_IDX = 1; // objvers	field idx

		/** infocubes field idx */
		public static final int POSIT_IDX = 2; // posit field idx

		/** infocubes field idx */
		public static final int INFOOBJECT_IDX = 3; // infoobjec field idx

		/** infocubes field idx */
		public static final int IOBJTP_IDX = 4; // iobjtp field idx

		/** infocubes field idx */
		public static final int ATRNAVFL_IDX = 5; // atrnavfl field idx

		/** dimension infoobjects field idx */
		public static final int DIMIO_DIM_IDX = 2; // dim field idx

		/** dimension infoobjects field idx */
		public static final int DIMIO_POSIT_IDX = 3; // posit field idx

		/** dimension infoobjects field idx */
		public static final int DIMIO_INFOOBJECT_IDX = 4; // infoobject field idx

		/** dimstruc field idx */
		public static final int DIM_DIM_IDX = 2; // dim field idx

		/** dimstruc field idx */
		public static final int DIM_TXT_LNG_IDX = 3; // txtlng field idx

		/** dimstruc field idx */
		public static final int DIM_IOBJ_TYP_IDX = 4; // dim_ioj_tp field idx

		/** Hierhead field idx */
		public static final int LANGU_IDX = 0; // Hierhead language

		/** Hierhead field idx */
		public static final int HIEID_IDX = 1; // Hierhead hieid

		/** Hierhead field idx */
		public static final int ETHD_OBJVERS_IDX = 2; // Hierhead objvers

		/** Hierhead field idx */
		public static final int TXTSH_IDX = 3; // Hierhead txtsh

		/** Hierhead field idx */
		public static final int TXTMD_IDX = 4; // Hierhead txtmd

		/** Hierhead field idx */
		public static final int TXTLG_IDX = 5; // Hierhead txtlg

		/** infosources field idx */
		public static final int CHANM_IDX = 0; // Channm (info object) row index

		/** infosources field idx */
		public static final int DATE_IDX = 1; // Lkdate (key date) row index

		/** infosources field idx */
		public static final int READ_ATR_IDX = 2; // Rdattr (read attribute) row index

		/** infosources field idx */
		public static final int ONLY_AUTH_IDX = 3; // Authi (authority relevance) row index

		/** infosources field idx */
		public static final int ONLY_FACTS_IDX = 4; // Onlfa (only facts) row index

		/** infosources field idx */
		public static final int ONLY_IC_IDX = 5; // Onlic (only inoinfocube) row index

		/** infosources field idx */
		public static final int ITP_INFOCUBE_IDX = 6; // Itp (info cube type) row index

		/** infosources field idx */
		public static final int HANDLE_IDX = 7; // Vlh1 (0-9 handle) row index

		/** infosources field idx */
		public static final int CONTEXT_IDX = 8; // Context (context string) row index

		/** Selection value field idx */
		public static final int CHAVL_IDX = 0; // sel_descr : value

		/** Selection value field idx */
		public static final int CHAVL_EXT_IDX = 1; // sel_descr_ext - value ext 

		/** Selection value field idx */
		public static final int CHAVL_NC_IDX = 2; // sel_descr_nc - value 

		/** Selection value field idx */
		public static final int TEXT_IDX = 3; // sel_descr_text - value desc

		/** Selection value field idx */
		public static final int ICONID_IDX = 4; // sel_descr_iconid - icon id

		/** Selection value field idx */
		public static final int CHAVL_EXT_NC_IDX = 5; // sel_descr_ext_nc -  ext

		/** Selection value field idx */
		public static final int NODEID_IDX = 6; // sel_descr_nodeid - node id 

		/** hierstruc field idx */
		public static final int E_T_HS_HIEID_IDX = 0; // HIE_ID

		/** hierstruc field idx */
		public static final int E_T_HS_OBJVERS_IDX = 1; // OBJ_VERS (should be ACT)

		/** hierstruc field idx */
		public static final int E_T_HS_NODEID_IDX = 2; // NODE_ID (integer)

		/** hierstruc field idx */
		public static final int E_T_HS_IOBJNM_IDX = 3; // IOBJ_NM

		/** hierstruc field idx */
		public static final int NODENAME_IDX = 4; // NODE_NAME

		/** hierstruc field idx */
		public static final int TLVL_IDX = 5; // TLVL

		/** hierstruc field idx */
		public static final int LINK_IDX = 6; // LINK (ex Y)

		/** hierstruc field idx */
		public static final int PARENTID_IDX = 7; // PARENTID (integer)

		/** hierstruc field idx */
		public static final int CHILDID_IDX = 8; // CHILDID (integer)

		/** hierstruc field idx */
		public static final int NEXTID_IDX = 9; // NEXTID (integer)

		/** hierstruc field idx */
		public static final int DATEFROM_IDX = 10; // date from 

		/** hierstruc field idx */
		public static final int DATETO_IDX = 11; // date to: 

		/** hierstruc field idx */
		public static final int INTERVL_IDX = 12; // interval

		/** Program line field idx */
		public static final int ZEILE_IDX = 0; // zeile : program line

		/** Profile field idx */
		public static final int BAPIPROF_IDX = 0; // bapiprof : ex "INSERT"

		/** Profile field idx */
		public static final int BAPIPTXT_IDX = 1; // bapiptxt : ex "INTO"

		/** Profile field idx */
		public static final int BAPITYPE_IDX = 2; // bapitype : ex "BC"

		/** Profile field idx */
		public static final int BAPIAKTPS_IDX = 3; // bapiaktps : some long string

	}

	/**
	 Bapi function module names
	 */
	public static final class BapiNames {
		// Category BAPIs
		/** BAPI mda call name */
		public static final String GET_CATALOGS = "BAPI_MDPROVIDER_GET_CATALOGS"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_CUBES = "BAPI_MDPROVIDER_GET_CUBES"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_DIMENSIONS = "BAPI_MDPROVIDER_GET_DIMENSIONS"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_HIERARCHIES = "BAPI_MDPROVIDER_GET_HIERARCHYS"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_LEVELS = "BAPI_MDPROVIDER_GET_LEVELS"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_MEASURES = "BAPI_MDPROVIDER_GET_MEASURES"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_MEMBERS = "BAPI_MDPROVIDER_GET_MEMBERS"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_PROPERTIES = "BAPI_MDPROVIDER_GET_PROPERTIES"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_VARIABLES = "BAPI_MDPROVIDER_GET_VARIABLES"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String RESOLVE_NAMES = "BAPI_MDPROVIDER_RESOLVE_NAMES"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String REFRESH = "BAPI_MDPROVIDER_REFRESH"; //$NON-NLS-1$

		/** Setting key date */
		public static final String SET_KEY_DATE = "BAPI_MDPROVIDER_SET_KEY_DATE"; //$NON-NLS-1$

		/** Getting key date */
		public static final String GET_KEY_DATE = "BAPI_MDPROVIDER_GET_KEY_DATE"; //$NON-NLS-1$

		// Data set BAPIs
		/** BAPI mda call name */
		public static final String CREATE_OBJECT = "BAPI_MDDATASET_CREATE_OBJECT"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String CHECK_SYNTAX = "BAPI_MDDATASET_CHECK_SYNTAX"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String SELECT_DATA = "BAPI_MDDATASET_SELECT_DATA"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_AXIS_INFO = "BAPI_MDDATASET_GET_AXIS_INFO"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_AXIS_DATA = "BAPI_MDDATASET_GET_AXIS_DATA"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_CELL_INFO = "BAPI_MDDATASET_GET_CELL_INFO"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String GET_CELL_DATA = "BAPI_MDDATASET_GET_CELL_DATA"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String DELETE_OBJECT = "BAPI_MDDATASET_DELETE_OBJECT"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String FIND_CELL = "BAPI_MDDATASET_FIND_CELL"; //$NON-NLS-1$

		/** BAPI mda call name */
		public static final String FIND_TUPLE = "BAPI_MDDATASET_FIND_TUPLE"; //$NON-NLS-1$

		// Metadata details
		/** Cube detail */
		public static final String CUBE_GETDETAIL = "BAPI_CUBE_GETDETAIL"; //$NON-NLS-1$

		/** ODSO detail */
		public static final String ODSO_GETDETAIL = "BAPI_ODSO_GETDETAIL"; //$NON-NLS-1$

		/** ISet detail */
		public static final String ISET_GETDETAIL = "BAPI_ISET_GETDETAIL"; //$NON-NLS-1$

		/** IOBJECT detail */
		public static final String IOBJ_GETDETAIL = "BAPI_IOBJ_GETDETAIL"; //$NON-NLS-1$

		// Hierarchies
		/** Hierarchy catalog */
		public static final String HIER_TD_INFO = "RSNDI_SHIE_CATALOG_GET"; //$NON-NLS-1$

		/** Hierarchy structure */
		public static final String HIER_TD_STRUCT = "RSNDI_SHIE_STRUCTURE_GET3"; //$NON-NLS-1$

		// Date formats and locales
		/** Language and date formatting */
		public static final String GET_LANGS = "RS_UNI_INSTALLED_LANGU_GET"; // Language and date formatting

		// Get member keys from member values
		/** Resolve member key */
		public static final String RSZ_X_VALUES_GET = "RSZ_X_VALUES_GET"; // Get key values from text/display values

		/** Flush SAP cache */
		public static final String USER_CACHE_CLEAR = "RSCR_API_USER_CACHE_CLEAR"; // Clear cache

		// MDX execution
		/** MDX execution */
		public static final String RSOB_CREATE_OBJECT = "RSR_MDX_CREATE_OBJECT"; // MDX execution

		/** MDX axis info */
		public static final String RSOB_GET_AXIS_INFO = "RSR_MDX_GET_AXIS_INFO"; // MDX axis info

		/** MDX axis data */
		public static final String RSOB_GET_AXIS_DATA = "RSR_MDX_GET_AXIS_DATA"; // MDX axis data

		/** MDX cell data */
		public static final String RSOB_GET_CELL_DATA = "RSR_MDX_GET_CELL_DATA"; // MDX cell data

		/** ABAP call */
		public static final String TLS_RUN_ABAP = "RFC_ABAP_INSTALL_AND_RUN"; // ABAP call

		/** user detail */
		public static final String USER_GET_DETAILS = "BAPI_USER_GET_DETAIL";


	}

	/**
	 Flags used to denote different types of tree navigations.
	 */
	public static final class TreeOps {
		/** Get child members. */
		public static final int CHILDREN = 0x01;
		/** Get members on the same level/same parent. */
		public static final int SIBLINGS = 0x02;
		/** Get the unique name of the parent member. */
		public static final int PARENT = 0x04;
		/** Get the member itself. */
		public static final int SELF = 0x08;
		/** Get all descendants. */
		public static final int DESCENDANTS = 0x10;
		/** Get all ancestors. */
		public static final int ANCESTORS = 0x20;
	}


}
