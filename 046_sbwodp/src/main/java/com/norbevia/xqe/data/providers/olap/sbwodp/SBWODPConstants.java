/*
 * Holds the shared constants of the SAP BW provider: pieces for building and splitting MDX unique
 * names, BAPI return codes, the restriction types each schema rowset accepts, and slot numbers for
 * BAPI result tables. Nothing here is computed at run time. SBWODPDataHandler pairs each
 * AxisInfoTables, AxisDataTables and CellTables index with the BAPI table of the same name when it
 * copies tables into an SBWODPSAPData. Changing an index therefore moves where that table is
 * stored for every reader of that slot.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.olap.RestrictionType;

/**
 * Declaration of various constants used by the SAP BW provider
 */
public final class SBWODPConstants {
	// String delimiters
	public static final String OPEN_DOT_CLOSE_SQUARE_BRACKET = "].[";
	public static final String DOT = ".";
	public static final String COMMA = ",";
	public static final String SPACE = " ";
	
	// String constants
	public static final String SAP_BUSINESS_KEY = "SAP_BUSINESS_KEY";
	
    // Cube Input Variables
    public static final String IO_CUBETYPE = "CUBETYPE";
    // The basic 'open square bracket', '.[' and key-identifier string
	public static final String MDX_OPEN_SBRACE = "[";
	/**
	 * Joined in order, "[" + "X" + "]" + ".[" + "Y" + "]" yields "[X].[Y]";
	 * OPEN_DOT_CLOSE_SQUARE_BRACKET is the inner "].[" seam of that same result.
	 */
	public static final String MDX_DOT_OPEN_SBRACE = ".[";
	public static final String MDX_KEY_IDENTIFIER = "2";
	public static final String MDX_CLOSE_SBRACE = "]";

    // Hierarchy Infoobject name/unique name decomposition characters
	public static final String MDX_FWD_SLASH = "/";
    /**
     * LETTER_I holds the same "I" as INCLUDE_CONSTRAINT, yet the two are separate constants, so
     * editing one leaves the other unchanged.
     */
    public static final String MDX_DOLLAR = "$";
	public static final String LETTER_A = "A";
	public static final String LETTER_I = "I";
        
    // Delimiter
    public static final String SEMI_COLON = ";";
        
    // Capable Membersets and wildcards used in selections
    public static final String ASTERISK = "*";
    /**
     * The double quotes are part of the value, so it matches only a quoted wildcard and never
     * equals ASTERISK.
     */
    public static final String QUOTED_ASTERISK = "\"*\"";
    public static final String INCLUDE_CONSTRAINT = "I";
        
    // reserved names for Measure dimension
    public static final String MEASURES = "Measures";
    public static final String MEASURES_LEVEL = "MeasuresLevel";
    public static final String KEY_FIGURES = "Key Figures";
    public static final String KEY = "Key";

    public static final String EMPTY_STRING = "";
    
// CONST used by api for overfetch of entries
    public static final int SAPBAPI_HRY_LDCHK = 9999999;
    
// constants for bapi return messages
	public static final String BAPI_DIM_NOT_EXIST_ERROR_CODE = "012";
	public static final String BAPI_ACCESS_DENIED_MEMBER = "520";	
	public static final String BAPI_SYS_FAILURE = "RFC_ERROR_SYSTEM_FAILURE";
	
	/**
	 * Codes are strings with leading zeros, such as "012", so compare them as text; parsing to int
	 * would make "012" and "12" equal.
	 */
	public static final String  BAPI_GET_CUBE_ERROR_CODE = "201";
	public static final String  BAPI_ACCESS_DENIED_ERROR_CODE = "887";
	public static final String  BAPI_ABAP_SYSTEM_ERROR_CODE = "299";
	public static final String  BAPI_INFOOBJ_ERROR_CODE = "037";

	/*
	 * list of generalised MDSCHEMA RESTRICTIONS for OLE DB for OLAP interface
	 */
	public static final RestrictionType[] CATALOG_RESTRICTIONS  = {
	};
	
	public static final RestrictionType[] CUBE_RESTRICTIONS  = {
		RestrictionType.CATALOG,
		RestrictionType.CUBE
	};
	
	/**
	 * The arrays grow by narrowing scope: HIERARCHY_RESTRICTIONS is DIMENSION_RESTRICTIONS plus
	 * HIERARCHY_UNIQUE_NAME, and LEVEL_RESTRICTIONS adds LEVEL_UNIQUE_NAME on top.
	 */
	public static final RestrictionType[] DIMENSION_RESTRICTIONS  = {
		RestrictionType.CUBE,
		RestrictionType.DIMENSION_UNIQUE_NAME
	};
	
	public static final RestrictionType[] HIERARCHY_RESTRICTIONS   = {
		RestrictionType.CUBE,
		RestrictionType.DIMENSION_UNIQUE_NAME,
		RestrictionType.HIERARCHY_UNIQUE_NAME
	};

	
	public static final RestrictionType[] LEVEL_RESTRICTIONS   = {
		RestrictionType.CUBE,
		RestrictionType.DIMENSION_UNIQUE_NAME,
		RestrictionType.HIERARCHY_UNIQUE_NAME,
		RestrictionType.LEVEL_UNIQUE_NAME
	};

	/**
	 * Eight entries: the level list plus LEVEL_NUMBER, MEMBER_UNIQUE_NAME, MEMBER_TYPE and TREEOP.
	 */
	public static final RestrictionType[] MEMBER_RESTRICTIONS   = {
		RestrictionType.CUBE,
		RestrictionType.DIMENSION_UNIQUE_NAME,
		RestrictionType.HIERARCHY_UNIQUE_NAME,
		RestrictionType.LEVEL_UNIQUE_NAME,
		RestrictionType.LEVEL_NUMBER,
		RestrictionType.MEMBER_UNIQUE_NAME,
		RestrictionType.MEMBER_TYPE,
		RestrictionType.TREEOP
	};

	public static final RestrictionType[] MEASURE_RESTRICTIONS   = {
		RestrictionType.CUBE,
		RestrictionType.MEASURE_UNIQUE_NAME
	};

	/**
	 * Unlike MEMBER_RESTRICTIONS, this list has no LEVEL_NUMBER, MEMBER_TYPE or TREEOP, and it
	 * adds PROPERTY and PROPERTY_TYPE.
	 */
	public static final RestrictionType[] PROPERTY_RESTRICTIONS   = {
		RestrictionType.CUBE,
		RestrictionType.DIMENSION_UNIQUE_NAME,
		RestrictionType.HIERARCHY_UNIQUE_NAME,
		RestrictionType.LEVEL_UNIQUE_NAME,
		RestrictionType.MEMBER_UNIQUE_NAME,
		RestrictionType.PROPERTY,
		RestrictionType.PROPERTY_TYPE
	};

	public static final RestrictionType[] VARIABLE_RESTRICTIONS   = {
		RestrictionType.CUBE 
	};
	
	/*
	 * indices of the axis information and axis data tables
	 */
    public final class AxisInfoTables {
		/**
		 * Contiguous slots 0 to 4, used by getAxisTables with the BAPI tables of the same names.
		 */
		public static final int AXIS_INFO          = 0;
		public static final int AXIS_DIMENSIONS    = 1;
		public static final int AXIS_LEVELS        = 2;
		public static final int DIM_PRPTYS         = 3;
		public static final int FLTCOLINFO         = 4;
    };
    
    public final class AxisDataTables {
		/**
		 * getAxisDataTables fetches MNDTRY_PRPTYS first but stores it in slot 2, so the slot
		 * numbers do not follow the fetch order.
		 */
		public static final int OPTION_PRPTYS_VALS = 0;
		public static final int OPTION_PRPTYS_KEYS = 1;
		/**
		 * The STR_ values spell the BAPI table names that the matching int slots hold.
		 */
		public static final String STR_OPTION_PRPTYS_KEYS = "OPTION_PRPTYS_KEYS";
		public static final String STR_OPTION_PRPTYS_VALS = "OPTION_PRPTYS_VALS";
		public static final int MNDTRY_PRPTYS      = 2;
    };

	/*
	 * cell Table indices used while executing cell API
	 */	
    public final class CellTables {
		/**
		 * Slots used by getCellTables; they start again at 0, so only the table group decides
		 * which table an index means.
		 */
		public static final int CELL_DATA          = 0;
		public static final int CELL_PROPS         = 1;
    };

   /*
    * descriptions of the cube types
    */
    public final class CubeTypes {
		public static final String UNKNOWN = "Unknown Cube Type";
		public static final String AGGREGATE = "Aggregate Cube";
		public static final String BASIC   = "Basic Cube";
		public static final String REMOTE  = "Remote Cube";
		public static final String MULTI   = "Multi-Provider";
		public static final String VIRTUAL = "Virtual Cube";
		public static final String ODS     = "Operational Data Store Item";
		public static final String ISET    = "Infoset";
		public static final String INFOOBJECT = "Infoobject";
    }
}
