/*
 * Holds the string, integer and array constants the SAP OLAP provider uses to call remote function
 * modules and to read the tables they return. These include function module names, parameter and
 * table names, column positions inside returned rows, numeric type and status codes, and fragments
 * for building MDX names. Nested classes group the constants by the call or table they belong to,
 * so the same number or letter often recurs with a different meaning in another group. The
 * restriction arrays fix, for each metadata table, which RestrictionType values are supplied and
 * in what order. BapiTypes.getTypeName is the one method; it turns a numeric data type code into
 * its short text name.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.data.providers.olap.RestrictionType;

/**
 * Class that has all SAP RFC Constants
 */
public final class SNWODPConstants
{
    // OLAP package related
    public static final String  OPEN_DOT_CLOSE_SQUARE_BRACKET = "].["; // should not change
    /**
     * Plain separators for joining names and lists. DOT is the bare period, while
     * MDX_DOT_OPEN_SBRACE below also opens a bracket, so the two are not interchangeable when
     * building member names.
     */
    public static final String  DOT            = ".";
    public static final String  COMMA          = ",";
    public static final String  SPACE          = " ";

    // Common message string constants
    public static final String  STRING_N       = "N";
    /**
     * Single letters compared against one-character status and flag fields. Other groups reuse the
     * same letters: STRING_A, LETTER_A, ALL_PROPS and SAPCubeTypes.AGGREGATE are all "A", and
     * STRING_E equals CellValueStatus.EMPTY. The group a constant comes from, not its letter,
     * tells which meaning a check has.
     */
    public static final String  STRING_A       = "A";
    public static final String  STRING_S       = "S";
    public static final String  STRING_E       = "E";
    public static final String  STRING_I       = "I";
    public static final String  STRING_X       = "X";
    public static final String  STRING_UNIT    = "UNIT";
    public static final String  PERCENT        = "%";
    /**
     * Boolean flags travel as one-character strings: "X" for true and a single blank for false.
     * False is a space, not an empty string, so comparing against "" never matches it. RFC_TRUE
     * equals STRING_X and RFC_FALSE equals SPACE.
     */
    public static final String   RFC_TRUE        = "X";
    public static final String   RFC_FALSE       = " ";
    
    // BAPI constants
    public static final String  DATASET_ID     = "DATASETID";
    /**
     * Field names used as keys in requests or results; DATASET_ID is written as one word,
     * "DATASETID", with no underscore.
     */
    public static final String  SAP_BUSINESS_KEY = "SAP_BUSINESS_KEY";
    /**
     * Choice between all properties and a selected subset, given as "A" and "S". These letters
     * equal STRING_A and STRING_S, so a test against either pair gives the same result.
     * BapiParams.ALL_PROPS has the same simple name but the value "ALL_PROPERTIES".
     */
    public static final String  ALL_PROPS            = "A";
    public static final String  SELECTED_PROPS       = "S";
    /**
     * Same text as BapiParams.IO_CUBETYPE; both name the field "CUBETYPE", so either can be used
     * when reading that field.
     */
    public static final String  IO_CUBETYPE = "CUBETYPE";

    /**
     * Pieces for building bracketed MDX names. Joining MDX_OPEN_SBRACE, a dimension,
     * MDX_CLOSE_SBRACE, MDX_DOT_OPEN_SBRACE, a member and MDX_CLOSE_SBRACE turns "Dim" and "Mem"
     * into "[Dim].[Mem]". OPEN_DOT_CLOSE_SQUARE_BRACKET is "]" followed by ".[", so "[" + "Dim" +
     * "].[" + "Mem" + "]" gives the same result.
     */
    public static final String  MDX_OPEN_SBRACE      = "[";
    public static final String  MDX_DOT_OPEN_SBRACE  = ".[";
    public static final String  MDX_KEY_IDENTIFIER   = "2";
    public static final String  MDX_CLOSE_SBRACE     = "]";
    /**
     * Single-character markers kept as strings so they can be passed to String methods such as
     * split, indexOf or concatenation without converting a char.
     */
    public static final String  MDX_FWD_SLASH        = "/";
    public static final String  MDX_DOLLAR           = "$";
    public static final String  LETTER_A             = "A";
    public static final String  LETTER_I             = "I";
    public static final String  SEMI_COLON           = ";";

    /**
     * QUOTED_ASTERISK is three characters, a star between double quotes, while ASTERISK is the
     * bare star. A string comparison against one never matches the other.
     */
    public static final String  ASTERISK             = "*";
    public static final String  QUOTED_ASTERISK      = "\"*\"";
    /**
     * INCLUDE_CONSTRAINT holds the same letter as STRING_I and LETTER_I. It sits near the wildcard
     * constants, and the restriction-row positions in BapiIndex include a SIGN column.
     */
    public static final String  INCLUDE_CONSTRAINT   = "I";
    
    // Define String constants for Measures
    public static final String  MEASURES             = "Measures";
    /**
     * Names of the measures dimension and its level. MEASURES here is "Measures", while
     * BapiTables.MEASURES is the upper-case table name "MEASURES", so the two must not be mixed.
     */
    public static final String  MEASURES_LEVEL       = "MeasuresLevel";
    /**
     * Contains a space. Wrapped with MDX_OPEN_SBRACE and MDX_CLOSE_SBRACE it reads "[Key
     * Figures]", and the brackets keep the space inside one name part.
     */
    public static final String  KEY_FIGURES          = "Key Figures";

    /**
     * KEY is the word "Key" used as a name part; EMPTY_STRING gives a named zero-length value for
     * comparisons and defaults.
     */
    public static final String  KEY                  = "Key";
    public static final String  EMPTY_STRING         = "";

    /**
     * Integer limits used in range and size checks; they are plain int values, not strings like
     * the message codes below.
     */
    public static final int     SAP_MAX_TDS_RANGES   = 16;
    public static final int     SAP_MAX_TDS_CARD     = 1000000;
    public static final int     SAPBAPI_HRY_LDCHK    = 9999999;

    /**
     * Message numbers are kept as three-character strings with leading zeros, so they must be
     * compared as text: "012" does not equal "12", and Integer.parseInt would drop the zero.
     * BAPI_SYS_FAILURE is a symbolic name rather than a number.
     */
    public static final String  BAPI_DIM_NOT_EXIST_ERROR_CODE 		= "012";
    public static final String  BAPI_ACCESS_DENIED_MEMBER    		= "520";
    public static final String  BAPI_SYS_FAILURE    		= "RFC_ERROR_SYSTEM_FAILURE";
    
    // moreinfo codes
   
    public static final String  BAPI_GET_CUBE_ERROR_CODE     = "201";
    /**
     * Keeps the three-character, zero-free form of its neighbours; compare with equals, never with
     * ==, because values read from a result are separate String objects.
     */
    public static final String  BAPI_ACCESS_DENIED_ERROR_CODE = "887";
    public static final String  BAPI_ABAP_SYSTEM_ERROR_CODE  = "299";
    
    // infoobject error
    public static final String  BAPI_INFOOBJ_ERROR_CODE  = "037";
    
    // restriction arrays
    // for ODPCatalogs
    public static final RestrictionType[] CATALOG_RESTRICTIONS =
      {};
   
    // for ODPCubes table
    // value of catalog, cube is passed when calling client.getPropertyValue
    public static final RestrictionType[] CUBE_RESTRICTIONS =
      {
        RestrictionType.CATALOG ,
        RestrictionType.CUBE
      };

    // for ODPDimensions table
    // values of cube, dimension unique name are passed when calling 
    // client.getPropertyValue
    public static final RestrictionType[] DIMENSION_RESTRICTIONS =
      {
        RestrictionType.CUBE, 
        RestrictionType.DIMENSION_UNIQUE_NAME
      };

    // for ODPHierarchies table
    // values of cube, dimension, hierarchy unique name are passed when calling 
    // client.getPropertyValue
    public static final RestrictionType[] HIERARCHY_RESTRICTIONS =
       {
        RestrictionType.CUBE,
        RestrictionType.DIMENSION_UNIQUE_NAME, 
        RestrictionType.HIERARCHY_UNIQUE_NAME,
      };

    // for ODPLevel table
    // values of cube, dimension , hierarchy, level unique name
    // are passed when calling client.getPropertyValue
    public static final RestrictionType[] LEVEL_RESTRICTIONS = 
     {
        RestrictionType.CUBE,
        RestrictionType.DIMENSION_UNIQUE_NAME, 
        RestrictionType.HIERARCHY_UNIQUE_NAME,
        RestrictionType.LEVEL_UNIQUE_NAME
      };

    // for ODPMembers table
    // values of cube, dimension , hierarchy, level unique name, level number,
    // member unique name, member type and tree operation
    // are passed when calling client.getPropertyValue
    public static final RestrictionType[] MEMBER_RESTRICTIONS =
    {
        RestrictionType.CUBE,
        RestrictionType.DIMENSION_UNIQUE_NAME, 
        RestrictionType.HIERARCHY_UNIQUE_NAME,
        RestrictionType.LEVEL_UNIQUE_NAME,
        RestrictionType.LEVEL_NUMBER,
        RestrictionType.MEMBER_UNIQUE_NAME,
        RestrictionType.MEMBER_TYPE,
        RestrictionType.TREEOP,
    };

    // for ODPMeasures table
    // values of cube, measure unique name are passed when calling client.getPropertyValue
    public static final RestrictionType[] MEASURE_RESTRICTIONS = 
    {
        RestrictionType.CUBE,
        RestrictionType.MEASURE_UNIQUE_NAME
    };
    
    // for ODPProperties table
    // values of cube, dimension , hierarchy, level unique name, 
    // member unique name, property and property type
    //  are passed when calling client.getPropertyValue
    public static final RestrictionType[] PROPERTY_RESTRICTIONS = 
    {
    	RestrictionType.CUBE,
        RestrictionType.DIMENSION_UNIQUE_NAME, 
        RestrictionType.HIERARCHY_UNIQUE_NAME,
        RestrictionType.LEVEL_UNIQUE_NAME,
        RestrictionType.MEMBER_UNIQUE_NAME,
        RestrictionType.PROPERTY,
        RestrictionType.PROPERTY_TYPE,
    };

    // for ODPVariables table
    // value of cube is passed when calling client.getPropertyValue
    public static final RestrictionType[] VARIABLE_RESTRICTIONS = 
    {
        RestrictionType.CUBE,
    };
        
    // constants to be set as cell values as strings
    public final static class CellValueStatus
    {
        /**
         * Distinguishes an empty cell ("E") from a null cell ("N") when a cell value is written as
         * a string. These letters equal STRING_E and STRING_N, so a check written with either pair
         * behaves the same.
         */
        public final static String EMPTY                   = "E";           // Value used by BAPI
        public final static String NULL                    = "N";           // Value used by BAPI
    }

    // Constants used in RFC: value format
    public final static class ValueFormatTypes
    {
        /**
         * Format codes run 0 to 5 with no gaps, NUMERIC first and UNKNOWN last. So a code is in
         * range when it lies between NUMERIC and UNKNOWN. AggregateTypes.UNKNOWN is 0, a different
         * value in a different group.
         */
        public final static int    NUMERIC                 = 0;
        public final static int    STRING                  = 1;
        public final static int    DATE                    = 2;
        public final static int    CURRENCY                = 3;
        public final static int    PERCENT                 = 4;
        public final static int    UNKNOWN                 = 5;
    }

    // Constants used in RFC: aggregate types
    public final static class AggregateTypes
    {
        /**
         * Aggregation codes run 0 to 14 without gaps, from UNKNOWN to NOP, and CALC stands apart
         * at 127. A range check written as 0 to NOP would exclude CALC, so CALC needs its own
         * test.
         */
        public  static final int  UNKNOWN                  = 0;
        public  static final int  SUM                      = 1;
        public  static final int  COUNT                    = 2;
        public  static final int  MIN                      = 3;
        public  static final int  MAX                      = 4;
        public  static final int  AVG                      = 5;
        public  static final int  VAR                      = 6;
        public  static final int  STDDEV                   = 7;
        public  static final int  AVG_NON_ZERO             = 8;
        public  static final int  AVG_CALENDAR_DAYS        = 9;
        public  static final int  AVG_PERIOD               = 10;
        public  static final int  COUNT_NON_ZERO           = 11;
        public  static final int  FIRST                    = 12;
        public  static final int  LAST                     = 13;
        public  static final int  NOP                      = 14;
        /**
         * Far above the rest of the sequence, so it stays distinct if codes are added after NOP.
         */
        public  static final int  CALC                     = 127;
    }
    // Variable type constants
    public static final class VariableTypes 
    {
        /**
         * Three independent code sets share this class: variable kind (MEMBER, NUMERIC, HIERARCHY:
         * 1 to 3), selection type (1 to 4) and entry type (0 to 2). Their values overlap, for
         * example MEMBER and SELECTION_TYPE_VALUE are both 1. So the column the number came from,
         * not the number, decides which set applies.
         */
        public static final int	MEMBER                     = 1;
        public static final int NUMERIC                    = 2;
        public static final int HIERARCHY                  = 3;
        /**
         * Selection types 1 to 4; SELECTION_TYPE_MULTI_SINGLES is 4, one above
         * SELECTION_TYPE_COMPLEX.
         */
        public static final int	SELECTION_TYPE_VALUE       = 1;
        public static final int SELECTION_TYPE_INTERVAL    = 2;
        public static final int SELECTION_TYPE_COMPLEX     = 3;
        public static final int SELECTION_TYPE_MULTI_SINGLES     = 4;
        /**
         * Entry types start at 0, unlike the other two sets in this class, so a default int of 0
         * reads as ENTRY_TYPE_OPTIONAL.
         */
        public static final int ENTRY_TYPE_OPTIONAL        = 0;
        public static final int ENTRY_TYPE_MANDATORY       = 1;
        public static final int ENTRY_TYPE_MANDATORY_NOT_DEFAULT = 2;
    };
                
    /**
     * Each dimension kind has an int code and a string holding the same digit: TIME_CD is 1 and
     * TIME_STR is "1". String.valueOf(TIME_CD) equals TIME_STR, so a value read as text can be
     * compared with the _STR form without parsing. CHARACTER_STRUCT is the int for code 4 even
     * though it lacks the _CD suffix.
     */
    public static final class DimensionTypes 
    {
        // for ODP Dimension
        public static final int KEY_FIGURE_STRUCT_CD         = 0;
        public static final String KEY_FIGURE_STRUCT_STR     = "0";
        public static final int TIME_CD                      = 1;
        public static final String TIME_STR                  = "1";
        public static final int MEASURE_CD                   = 2;
        public static final String MEASURE_STR               = "2";
        public static final int REGULAR_CD                   = 3;
        public static final String REGULAR_STR               = "3";
        public static final int CHARACTER_STRUCT             = 4;
        public static final String CHARACTER_STRUCT_STR      = "4";
        /**
         * A name string rather than a digit code, so it is compared with name fields, not with the
         * _CD or _STR codes above.
         */
        public static final String SAPTIME_STR               = "SAPTime";
        
        //RoleCodes
        public static final String DATE = "DAT";
        /**
         * Role codes are three-letter strings. CHAR here is "CHA", not "CHAR", so it never equals
         * BapiTypes.STR_CHAR, and DATE and TIME are strings in this group while other groups use
         * ints.
         */
        public static final String TIME = "TIM";
        public static final String NUM = "NUM";
        public static final String CHAR = "CHA";
    };
  
    // aggregate cube type constants
    // Please donot change these values.
    // used in comparison of CUBE_TYPE value in CubeTypes table
    public static final class SAPCubeTypes 
    {
        /**
         * One-letter cube type codes, matched against the CUBE_TYPE value. Their names line up
         * with labels in CubeTypes (AGGREGATE, BASIC, REMOTE, MULTIPROVIDER with MULTI, VIRTUAL);
         * CubeTypes also has labels with no letter here, such as ODS, ISET and INFOOBJECT.
         */
        public static final String AGGREGATE   = "A";
        public static final String BASIC       = "B";
		public static final String REMOTE      = "R";
		public static final String MULTIPROVIDER= "M";
		public static final String VIRTUAL     ="V";
    } 
    /**
     * Constants that defines indices of various fields  of  all bapi tables.
     * 
     */
    public static final class BapiIndex 
    {
        // index of the parameter name in bapi table :
        public final static int    PRPTY_NM_IDX        = 0;
    
        // index of line no. in a bapi table
        
        public static final int    LINE_IDX            = 0;

        // ******************* Index for MNDTRY_PRPTYS table 
		// index of member ordiinal
        public final static int    OPT_PRP_MEM_ORD_IDX	    = 0;        

        // index of property name
        public final static int    OPT_PRP_NM_IDX	    = 1;

        // index of property value
        public final static int    OPT_PRP_VAL_IDX	    = 2;

        // ******************* Indices for AXIS_INFO table *******************
        public final static int    AXIS_IDX            = 0;
        /**
         * AXIS_INFO row positions are 0, 1 and 2, the same numbers that AxisInfoFields holds as
         * NUM, DIMS and COORD, so either set reads the same column.
         */
        public final static int    DIMS_IDX            = 1;
        public final static int    COORD_IDX           = 2;

        // ******************* AXIS_DIMENSIONS table fields *******************
        public final static int    AXIS_DIM_UNAM_IDX   = 1;
        /**
         * AXIS_DIMENSIONS positions 1 and 2 hold the same numbers as AxisDimensionFields.DIM and
         * KEY. AXIS_DIM_PRP_CNT_IDX adds a fourth column at 3, which AxisDimensionFields has no
         * name for.
         */
        public final static int    AXIS_DIM_KEY_IDX    = 2;
         public final static int   AXIS_DIM_PRP_CNT_IDX = 3;

       // ******************* AXIS_LEVELS fields *******************
        public final static int    I_AXIS_IDX          = 0;
        /**
         * Two numberings share this block. I_AXIS_IDX through DIM_PRP_LVL_UNAM_IDX run 0 to 3,
         * then DIM_PRP_LVL_KEY_IDX restarts at 0 and is followed by DIM_PRP_PRP_NM_IDX 1,
         * DATA_TPYE_IDX 2 and CHR_MAX_LEN_IDX 3. A row must be read with the set that matches its
         * table, because the positions collide.
         */
        public final static int    AXIS_LVL_DIM_KEY_IDX = 1;
        public final static int    LVL_KEY_IDX         = 2;        
        public final static int    DIM_PRP_LVL_UNAM_IDX   = 3;
        /**
         * Restarts at 0 and opens the second numbering, even though it sits with the AXIS_LEVELS
         * fields.
         */
        public final static int    DIM_PRP_LVL_KEY_IDX   = 0;        
        
        // index of caption property
        public final static int    DIM_PRP_PRP_NM_IDX  = 1;

        // index of datatype property
        public final static int    DATA_TPYE_IDX       = 2;

        // index of char max length property
        public final static int    CHR_MAX_LEN_IDX     = 3;

        // ******************* AXIS_DATA_TABLES *******************
        // index of column ordinal
        public final static int    COL_ORD_IDX         = 0;

        // index of data type
        public final static int    FLTCOL_DATA_TYPE_IDX = 1;

        // index of char max length
        public final static int    FLTCOL_CHR_MAX_LEN_IDX = 2;
        
        // index of tuple ordinal
        public final static int    TPL_ORD_IDX         = 0;

        // index of dimension key
        public final static int    MND_PRP_DIM_KEY_IDX = 1;

        // index of member unique name
        public final static int    MND_PRP_MEM_UNAM_IDX = 2;

        /**
         * Caption position in the mandatory-property rows, which run from TPL_ORD_IDX 0 to
         * SAME_PARENT_IDX 8. The caption at 3 sits between the member unique name at 2 and the
         * level unique name at 4, so a row needs at least nine columns for SAME_PARENT_IDX to be
         * readable.
         */
        public final static int    MND_PRP_MEM_CAP_IDX = 3;

        // index of level unique name
        public final static int    MND_PRP_LVL_UNAM_IDX = 4;

        // index of level number
        public final static int    MND_PRP_LVL_NUM_IDX = 5;

        // index of children column
        public final static int    CHLDRN_IDX          = 6;

        // index of drilled down column
        public final static int    DRLD_DOWN_IDX       = 7;
        
        // index of same parent column
        public final static int    SAME_PARENT_IDX       = 8;

        // index of dimension key
        public final static int    OPT_PRP_KEY_DIM_KEY_IDX = 0;
        
        // index of property name
        public final static int    OPT_PRP_KEY_PRP_NAM_IDX = 1;
        
        // index of property key
        public final static int    OPT_PRP_KEY_PRP_KEY_IDX = 2;

        // index of tuple ordinal in ******************* OPTION_PRPTYS_VALS table
        public final static int    OPT_PRP_NAM_TPL_ORD_IDX = 0;
        
        // index of property key
        public final static int    OPT_PRP_NAM_PRP_KEY_IDX = 1;

        // index of property value
        public final static int    OPT_PRP_NAM_PRP_VAL_IDX = 2;

        // ******************* AXIS_CELL fields *******************
        // index of cell ordinal 
        public final static int    CELL_ORD_IDX        = 0;

        // index of value
        public final static int    VAL_IDX             = 1;

        // index of formatted value
        public final static int    FMTD_VAL_IDX        = 2;

        // index of type of value
        public final static int    VAL_TYPE_IDX        = 3;

        // index of currency code
        public final static int    CRNCY_IDX           = 4;
        
        // index of unit key
        public final static int    UNIT_IDX            = 5;

        // index of MKWZ
        public final static int    MKWZ_IDX            = 6;
        
        // index of number scale
        public final static int    NUM_SCALE_IDX       = 7;

        /**
         * Cell rows run from CELL_ORD_IDX 0 to BACK_COL_IDX 10, eleven positions. Precision at 8
         * follows scale at 7 here, the reverse of the measures group, where MSR_NUM_PREC_IDX 8
         * comes before MSR_NUM_SCALE_IDX 9.
         */
        public final static int    NUM_PREC_IDX        = 8;
		
        // index of cell status
        public final static int    CELL_STAT_IDX       = 9;
        
        // index of back color
        public final static int    BACK_COL_IDX        = 10;

        // ******************* Index for ******************* CELL_PROPS tables
        public final static int    CELL_PRP_PRP_NAM_IDX = 0;
        /**
         * In CELL_PROPS rows the property name comes first and the cell ordinal second. In cell
         * data rows the ordinal is first (CELL_ORD_IDX 0), so the two tables cannot share ordinal
         * constants.
         */
        public final static int    CELL_PRP_CELL_ORD_IDX = 1;
        public final static int    CELL_PRP_PRP_VAL_IDX  = 2;

        // Indices for ODP Catalogs
        // name of catalog 
        public  static final int  CAT_NAM_IDX        = 0; 

	 	/**
	 	 * Cube rows use positions 1 to 9, with the description last at 9. Position 0 has the same
	 	 * number as CAT_NAM_IDX, and this group defines no other constant for it.
	 	 */
	 	public  static final int  CUBE_NAM_IDX       = 1; // Indices for ODPCubes 
		public  static final int  CUBE_TYP_IDX       = 2;
		public  static final int  CUBE_UID_IDX       = 3;
		public  static final int  CREATED_ON_IDX     = 4;
		public  static final int  LST_SCHEMA_UPD_IDX = 5;
		public  static final int  SCHEMA_UPD_BY_IDX  = 6;
        public  static final int  LST_DATA_UPD_IDX   = 7;
        public  static final int  DATA_UPD_BY_IDX    = 8;
		public  static final int  CB_DSCRPTN_IDX     = 9;
        
        // Indices for ODPDimensions
        public  static final int  DIM_NAM_IDX        = 2;
        /**
         * Dimension rows are numbered 2 to 10. The dimension unique name is at 3 here, while
         * DIM_UNAM_IDX in the hierarchy group is 2. So the same field sits at different positions
         * in different tables, and the two constants cannot be swapped.
         */
        public  static final int  DIM_DIM_UNAM_IDX   = 3;
        public  static final int  DIM_UID_IDX        = 4;
        public  static final int  DIM_CAP_IDX        = 5;
        public  static final int  DIM_ORD_IDX        = 6;
        public  static final int  DIM_TYPE_IDX       = 7;
        public  static final int  DIM_CARD_IDX       = 8;
        public  static final int  DFLT_HRY_IDX       = 9;
        public  static final int  DIM_DSCRPTN_IDX    = 10;
        
        // Indices for ODPMeasures 
        public  static final int  MSR_NAM_IDX         = 2; // for ODPMeasures
        /**
         * Measure rows are numbered 2 to 11. Precision at 8 comes before scale at 9, the opposite
         * order from the cell data positions, and the description closes the row at 11.
         */
        public  static final int  MSR_UNAM_IDX        = 3;
        public  static final int  MSR_CAP_IDX         = 4;
        public  static final int  MSR_UID_IDX         = 5;
        public  static final int  MSR_AGGR_IDX        = 6;
        public  static final int  MSR_DATA_TYPE_IDX   = 7;
        public  static final int  MSR_NUM_PREC_IDX    = 8;
        public  static final int  MSR_NUM_SCALE_IDX   = 9;
        public  static final int  MSR_UNITS_IDX       = 10;
        public  static final int  MSR_DSCRPTN_IDX     = 11;

        // Indices for ODPMembers
        public  static final int  MEM_LVL_NUM_IDX    = 0; // for ODPMember
        /**
         * Member rows start at 0, with the level number first, unlike the dimension, measure and
         * variable groups, which start at 2. So member constants must not be mixed with those
         * groups.
         */
        public  static final int  MEM_NAM_IDX        = 1;
        public  static final int  MEM_UNAM_IDX       = 2;
        public  static final int  MEM_TYPE_IDX       = 3;
        public  static final int  MEM_UID_IDX        = 4;
        public  static final int  MEM_CAP_IDX        = 5;
        public  static final int  MEM_ORD_IDX        = 6;
        public  static final int  CHILDREN_IDX       = 7;
        public  static final int  PARENT_LVL_IDX     = 8;
        public  static final int  PARENT_UNAM_IDX    = 9;
        public  static final int  MEM_DSCRPTN_IDX    = 10;
    
        // Indices for AGGR_EXCEPTIONAL
      	public  static final int  AGGR_MES_UNAM_IDX  = 2;
        /**
         * Rows of the exceptional aggregation table use positions 2 to 5: measure unique name,
         * aggregation, exceptional aggregation and reference dimension.
         */
        public  static final int  AGGR_IDX           = 3;
        public  static final int  AGGR_EXCP_IDX      = 4;
        public  static final int  AGGR_REF_DIM_IDX   = 5;

        // Indices for ODPVariables
        public  static final int  VAR_NAM_IDX           = 2;
        /**
         * Variable rows are numbered 2 to 18, seventeen columns. The defaults sit together at 14
         * to 17: low, high, low caption and high caption, in that order. Entries in the selection
         * and entry type columns match the VariableTypes code names.
         */
        public  static final int  VAR_CAP_IDX           = 3;
        public  static final int  VAR_UID_IDX           = 4;
        public  static final int  VAR_ORD_IDX           = 5;
        public  static final int  VAR_TYPE_IDX          = 6;
        public  static final int  VAR_DATA_TYPE_IDX     = 7;
        public  static final int  VAR_CHR_MAX_LEN_IDX   = 8;
        public  static final int  PROC_TYPE_IDX         = 9;
        /**
         * Selection type at 10 precedes entry type at 11. The reference dimension and hierarchy
         * follow at 12 and 13.
         */
        public  static final int  SEL_TYPE_IDX          = 10;
        public  static final int  ENT_TYPE_IDX          = 11;
        public  static final int  VAR_REF_DIM_IDX       = 12;
        public  static final int  REF_HRY_IDX           = 13;
        public  static final int  DFLT_LO_IDX           = 14;
        public  static final int  DFLT_HI_IDX           = 15;
        public  static final int  DFLT_LO_CAP_IDX       = 16;
        public  static final int  DFLT_HI_CAP_IDX       = 17;
        public  static final int  VAR_DSCRPTN_IDX       = 18;
        // Indices for ODPHierarchies
        public  static final int  DIM_UNAM_IDX          = 2;
        public  static final int  HRY_NAM_IDX           = 3;
        public  static final int  HRY_HRY_UNAM_IDX      = 4;
        public  static final int  HRY_UID_IDX           = 5;
        public  static final int  HRY_CAP_IDX           = 6;
        public  static final int  HRY_DIM_TYPE_IDX      = 7;
        public  static final int  HRY_CARD_IDX          = 8;
        public  static final int  DFLT_MEM_IDX         = 9;
        public  static final int  ALL_MEM_IDX          = 10;
        public  static final int  HRY_DSCRPTN_IDX       = 11;

        // Indices for ODPLevels
        public  static final int  HRY_UNAM_IDX          = 3;
        /**
         * Level rows are numbered 3 to 11, with HRY_UNAM_IDX at 3. This group defines nothing for
         * position 2, whose number matches DIM_UNAM_IDX.
         */
        public  static final int  LVL_NAM_IDX           = 4;
        public  static final int  LVL_UNAM_IDX          = 5;
        public  static final int  LVL_UID_IDX           = 6;
        public  static final int  LVL_CAP_IDX           = 7;
        public  static final int  LVL_NUM_IDX           = 8;
        public  static final int  LVL_CARD_IDX          = 9;
        public  static final int  LVL_TYPE_IDX          = 10;
        public  static final int  LVL_DSCRPTN_IDX       = 11;

        // Indices for ODPProperties
        public  static final int  PRP_LVL_UNAM_IDX      = 4;
        /**
         * Property rows are numbered 4 to 14. Positions 2 and 3 have no constant in this group;
         * their numbers match DIM_UNAM_IDX and HRY_UNAM_IDX.
         */
        public  static final int  PRP_MEM_UNAM_IDX      = 5;
        public  static final int  PRP_TYPE_IDX          = 6;
        public  static final int  PRP_NAM_IDX           = 7;
        public  static final int  PRP_CAP_IDX           = 8;
        public  static final int  PRP_DATA_TYPE_IDX     = 9;
        public  static final int  PRP_CHR_MAX_LEN_IDX   = 10;
        public  static final int  PRP_CHR_OCT_LEN_IDX   = 11;
        public  static final int  PRP_NUM_PREC_IDX      = 12;
        public  static final int  PRP_NUM_SCALE_IDX     = 13;
        public  static final int  PRP_DSCRPTN_IDX       = 14;
        
        /**
         * These are the restriction table fields, each at its own position. Each value is the
         * column position within its own table.
         */
        public  static final int  RSTRCTN_PRP_NAM_IDX   = 0;
        /**
         * Restriction rows run from 0 to 4: property name, sign, option, low and high. BapiParams
         * has fields SIGN, OPTION, LOW and HIGH with the matching names.
         */
        public  static final int  SIGN_IDX              = 1;
        public  static final int  OPTION_IDX            = 2;
        public  static final int  LO_IDX                = 3;
        public  static final int  HI_IDX                = 4;
        
        /**
         * Positions 0 to 5 in an info-object row. OBJVERS_IDX here is 1, while ETHD_OBJVERS_IDX
         * below is 2 and E_T_HS_OBJVERS_IDX is 1, so each table keeps its own constant.
         */
        public  static final int  INFOCUBE_IDX          = 0;
        public  static final int  OBJVERS_IDX           = 1;
        public  static final int  POSIT_IDX             = 2;
        public  static final int  INFOOBJECT_IDX        = 3;
        public  static final int  IOBJTP_IDX            = 4;
        public  static final int  ATRNAVFL_IDX        	= 5;

        /**
         * Positions 2 to 4 of the dimension-to-info-object table.
         */
        public  static final int  DIMIO_DIM_IDX         = 2;
        public  static final int  DIMIO_POSIT_IDX       = 3;
        public  static final int  DIMIO_INFOOBJECT_IDX  = 4;

       /**
        * Reuses the numbers 2 to 4 of the DIMIO group for another table, so the prefix, not the
        * number, tells the two apart.
        */
       public  static final int  DIM_DIM_IDX         = 2;
       public  static final int  DIM_TXT_LNG_IDX         = 3;
       public  static final int  DIM_IOBJ_TYP_IDX         = 4;

        /**
         * Positions 0 to 5: language, hierarchy id, version, then the short, medium and long texts
         * in that order.
         */
        public  static final int  LANGU_IDX             = 0;
        public  static final int  HIEID_IDX             = 1;
        public  static final int  ETHD_OBJVERS_IDX            = 2;
        public  static final int  TXTSH_IDX             = 3;
        public  static final int  TXTMD_IDX             = 4;
        public  static final int  TXTLG_IDX             = 5;
        
        /**
         * Positions 0 to 8 of a parameter row. ITP_INFOCUBE_IDX is 6 here, while INFOCUBE_IDX is
         * 0, so the two infocube constants point to different columns.
         */
        public  static final int  CHANM_IDX             = 0;
        public  static final int  DATE_IDX              = 1;
        public  static final int  READ_ATR_IDX          = 2;
        public  static final int  ONLY_AUTH_IDX         = 3;
        public  static final int  ONLY_FACTS_IDX        = 4;
        public  static final int  ONLY_IC_IDX           = 5;
        public  static final int  ITP_INFOCUBE_IDX            = 6; 
        public  static final int  HANDLE_IDX            = 7; 
        public  static final int  CONTEXT_IDX           = 8;


        /**
         * Positions 0 to 6 of a value row. The external forms (CHAVL_EXT_IDX 1 and
         * CHAVL_EXT_NC_IDX 5) are not adjacent.
         */
        public  static final int  CHAVL_IDX             = 0;
        public  static final int  CHAVL_EXT_IDX         = 1;
        public  static final int  CHAVL_NC_IDX          = 2;
        public  static final int  TEXT_IDX              = 3;
        public  static final int  ICONID_IDX            = 4;
        public  static final int  CHAVL_EXT_NC_IDX      = 5;
        public  static final int  NODEID_IDX            = 6;


        /**
         * Hierarchy structure rows run 0 to 12. The parent, child and next ids at 7, 8 and 9 are
         * consecutive, and the date range takes 10 and 11.
         */
        public  static final int  E_T_HS_HIEID_IDX      = 0;       
        public  static final int  E_T_HS_OBJVERS_IDX    = 1;
        public  static final int  E_T_HS_NODEID_IDX     = 2;
        public  static final int  E_T_HS_IOBJNM_IDX     = 3;
        public  static final int  NODENAME_IDX          = 4;
        public  static final int  TLVL_IDX              = 5;
        public  static final int  LINK_IDX              = 6;
        public  static final int  PARENTID_IDX          = 7;
        public  static final int  CHILDID_IDX           = 8;
        public  static final int  NEXTID_IDX            = 9;
        public  static final int  DATEFROM_IDX          = 10;
        public  static final int  DATETO_IDX            = 11;
        public  static final int  INTERVL_IDX          = 12;
        
        /**
         * A single-column table, whose only field is at 0.
         */
        public  static final int  ZEILE_IDX             = 0;
        
        /**
         * Profile rows run 0 to 3. BapiParams has fields BAPIPROF, BAPITYPE and BAPIAKTPS with the
         * same names; the text column at 1 has no BapiParams counterpart.
         */
        public  static final int  BAPIPROF_IDX			= 0;
        public  static final int  BAPIPTXT_IDX			= 1;
        public  static final int  BAPITYPE_IDX			= 2;
        public  static final int  BAPIAKTPS_IDX			= 3;
    }

    /**
     * Constants which define indices of various fields used axis
     *  info method.
     */
    public static final class AxisInfoFields 
    {
        /**
         * Same numbers as BapiIndex AXIS_IDX, DIMS_IDX and COORD_IDX, under shorter names.
         */
        public final static int    NUM                 = 0;
        public final static int    DIMS                = 1;
        public final static int    COORD               = 2;
    };  
    
    public static final class AxisDimensionFields 
    {
        /**
         * AXIS, DIM and KEY are 0, 1 and 2. DIM and KEY equal BapiIndex.AXIS_DIM_UNAM_IDX and
         * AXIS_DIM_KEY_IDX.
         */
        public final static int    AXIS                = 0;
        public final static int    DIM                 = 1;
        public final static int    KEY                 = 2;

    };  

    /**
     * Constants that defines various tables of  bapi.
     */
    public final class AxisInfoTables 
    {
        /**
         * Positions 0 to 4 of the axis-info result tables, whose names appear as strings in
         * BapiTables (AXIS_INFO, AXIS_DIMENSIONS, AXIS_LEVELS, DIM_PRPTYS, FLTCOL_INFO). The
         * enclosing class is not static, but these constant fields are read through the class name
         * with no instance.
         */
        public static final int AXIS_INFO          = 0;
        public static final int AXIS_DIMENSIONS    = 1;
        public static final int AXIS_LEVELS        = 2;
        public static final int DIM_PRPTYS         = 3;
        /**
         * Named like BapiTables.FLTCOL_INFO, whose value "FLTCOLINFO" has no underscore.
         */
        public static final int FLTCOLINFO           = 4;
    }

    /**
	 * Constants that defines various tables of  bapi.
	 */
    public final class AxisDataTables
    {
        /**
         * Mixes int table positions (0 to 2) with table name strings. The STR_ values equal
         * BapiTables.OPTION_PRPTYS_KEYS and OPTION_PRPTYS_VALS, so either source gives the same
         * name.
         */
        public static final int OPTION_PRPTYS_VALS = 0;
        public static final int OPTION_PRPTYS_KEYS = 1;
        public static final String STR_OPTION_PRPTYS_KEYS = "OPTION_PRPTYS_KEYS";
        public static final String STR_OPTION_PRPTYS_VALS = "OPTION_PRPTYS_VALS";
        /**
         * Takes position 2 after the two option tables, although its name string is defined only
         * in BapiTables.
         */
        public static final int MNDTRY_PRPTYS      = 2;
    }

    /**
     * Constants that defines various tables of  bapi.
     */
    public final class CellTables
    {
        /**
         * CELL_DATA is 0 and CELL_PROPS is 1, matching the two table names in BapiTables.
         */
        public static final int CELL_DATA          = 0;
        public static final int CELL_PROPS         = 1;
    }
    // for ODPCubes
    public final class CubeTypes 
	{
        /**
         * Readable labels for cube types. UNKNOWN is a full phrase rather than a code, so it never
         * equals one of the one-letter SAPCubeTypes values.
         */
        public static final String  UNKNOWN         = "Unknown Cube Type";
        public static final String  AGGREGATE       = "Aggregate Cube";
        public static final String  BASIC           = "Basic Cube";
		public static final String  REMOTE          = "Remote Cube";
		public static final String  MULTI           = "Multi-Provider";
		public static final String  VIRTUAL         = "Virtual Cube";
        public static final String  ODS             = "Operational Data Store Item";
		public static final String  ISET            = "Infoset";
	    public static final String  INFOOBJECT      = "Infoobject";
	}

    // odp connection constants
    /**
     * MDX Tree Operation : indicating that the output rowset should contain
     * the immediate children of the set of members specified by MEMBER_SET. 
     */
    public static final class TreeOps 
    {
        /**
         * Each tree operation is its own power of two, from 0x01 to 0x20, so several can be
         * combined with | and tested with &. For example, CHILDREN | SIBLINGS is 0x03, and (ops &
         * PARENT) != 0 tests for PARENT. The SELF description limits what it may be joined with.
         */
        public static final int CHILDREN     = 0x00000001;	
        /**
     * MDX Tree Operation : indicating that the output rowset should contain
     * all siblings of the set of members specified by MEMBER_SET. This 
     * includes the member of the input set itself. 
     */
        public static final int SIBLINGS     = 0x00000002;	

        /**
     * MDX Tree Operation : indicating that the output rowset should contain
     * a single member, the parent of the member specified by MEMBER_SET. 
     */
        public static final int PARENT       = 0x00000004;	

        /**
     * MDX Tree Operation : indicating that the output rowset should contain
     * all members specified by MEMBER_SET. This may not be combined with
     * any operation other than the member properties. 
     */
        public static final int SELF         = 0x00000008;	
        
        /**
     * MDX Tree Operation : indicating that the output rowset should contain
     * all members that are descendants of the members specified by 
     * MEMBER_SET. The immediate children is a subset of descendants. 
     */
        public static final int DESCENDANTS = 0x00000010;	

      /**
     * MDX Tree Operation : indicating that the output rowset should contain
     * all members that are ancestors of the members specified by 
     * MEMBER_SET. 
     */
        public static final int ANCESTORS   = 0x00000020;	
    }

    /**
     * Parameter names used with the BAPI functions.
     */
    public static final class BapiParams 
    {
        /**
         * Field name for the key date, plus three eight-digit key date strings. Because all three
         * have the same length and hold only digits, compareTo orders them the same as their
         * numeric values, with MIN_KEY_DATE below MAX_KEY_DATE.
         */
        public static final String KEY_DATE              = "KEY_DATE";
        public static final String ZERO_KEY_DATE       = "00000000";     
		public static final String MIN_KEY_DATE          = "10000101";
        public static final String MAX_KEY_DATE          = "99991231";
        /**
         * Parameter and column names. Several match BapiIndex positions by name, for example
         * CUBE_NAM with CUBE_NAM_IDX 1 and CUBE_TYPE with CUBE_TYP_IDX 2.
         */
        public static final String CATALOG_NAM             = "CAT_NAM";     
		public static final String CUBE_NAM                = "CUBE_NAM";     
		public static final String CUBE_TYPE               = "CUBE_TYPE";     
        public static final String CREATED_DATE            = "CREATED_ON";
        public static final String LAST_SCHEMA_UPD         = "LST_SCHEMA_UPD";
        public static final String LAST_DATA_UPD           = "LST_DATA_UPD";
        public static final String DIM_NAM                 = "DIM_NAM";
		public static final String DIM_UNAM                = "DIM_UNAM";
		public static final String DIM_TYPE                = "DIM_TYPE";
		public static final String DIM_KEY                 = "DIM_KEY";
        /**
         * DIM_CAPTION is "DIM_CAP", the constant name spelled out and the value short. Search by
         * value when matching these against returned field names.
         */
        public static final String DIM_ORDINAL             = "DIM_ORDINAL";
        public static final String DIM_CAPTION             = "DIM_CAP";
        public static final String DIM_CARDINALITY         = "DIM_CARDINALITY";
        public static final String TYPE                    = "TYPE";
        public static final String MSG                     = "MESSAGE";
        public static final String DFLT_HRY                = "DFLT_HRY";
        public static final String INFOCUBE	                = "INFOCUBE";
        public static final String OBJVERS	                = "OBJVERS";
        public static final String VERSION	                = "VERSION";
        public static final String DETAILS	                = "DETAILS";
        public static final String INFOOBJECT	            = "INFOOBJECT";
        /**
         * Duplicates the outer IO_CUBETYPE. Inside BapiParams the unqualified name refers to this
         * field, which holds the same text.
         */
        public static final String IO_CUBETYPE     = "CUBETYPE"; 
        public static final String IS_NAV_ATTR	               = "ATRNAVFL";
		public static final String ODSOBJECT	            = "ODSOBJECT";
		public static final String INFOSET	                = "INFOSET";
		public static final String IOBJTP	                = "IOBJTP";
        public static final String INTIOBJNM	            = "INTIOBJNM";
		public static final String TALIAS                   = "TALIAS";
        public static final String MES_NAM                  = "MES_NAM";
        public static final String MES_UNAM                 = "MES_UNAM";
        public static final String MES_CAP                  = "MES_CAP";
        public static final String MES_UNITS                = "MES_UNITS";
        public static final String MES_AGGREGATOR           = "MES_AGGREGATOR";
        /**
         * The parameter value is "MES_AGGR_EXCEPTIONAL", while the table name
         * BapiTables.AGGREXCEPT is "AGGR_EXCEPTIONAL". These two strings name different things and
         * are not interchangeable.
         */
        public static final String AGGR_EXCEPTIONAL         = "MES_AGGR_EXCEPTIONAL";
      	public static final String MES_AGGR_REF_DIM         = "MES_AGGR_REF_DIM"; 
		public static final String DFLT_MEM                	= "DFLT_MEM";
		public static final String ALL_MEM                	= "ALL_MEM";
		public static final String ONLY_STRUCTS             = "ONLY_STRUCTURES";
        public static final String HRY_NAM                  = "HRY_NAM";
		public static final String HRY_UNAM                 = "HRY_UNAM";
		public static final String HRY_CAPTION              = "HRY_CAP";
		public static final String HRY_UID                  = "HRY_UID";
		public static final String HRY_CARDINALITY          = "HRY_CARDINALITY";
		public static final String LVL_NAM                  = "LVL_NAM";
		public static final String LVL_UNAM                 = "LVL_UNAM";
		public static final String LVL_TYPE                 = "LVL_TYPE";
		/**
		 * The value is "LVL_NUMBER", longer than the constant name suggests.
		 */
		public static final String LVL_NUM                  = "LVL_NUMBER";
		public static final String LVL_CARDINALITY          = "LVL_CARDINALITY";
		public static final String LVL_CAPTION              = "LVL_CAP";
        public static final String MEM_NAM                	= "MEM_NAM";
		public static final String MEM_UNAM                 = "MEM_UNAM";
		public static final String MEM_CAPTION              = "MEM_CAP";
		public static final String MEM_ORDINAL              = "MEM_ORDINAL";
        public static final String MEM_TYPE                	= "MEM_TYPE";
        /**
         * MEM_CHILDREN is "CHILDREN" and PARENT_LEVEL is "PARENT_LVL"; the values do not follow
         * the constant names.
         */
        public static final String MEM_CHILDREN         	= "CHILDREN";
        public static final String PARENT_UNAM             	= "PARENT_UNAM";
        public static final String PARENT_LEVEL	            = "PARENT_LVL";
		public static final String TREEOP	    			= "TREEOP";
        public static final String START_ROW		    	= "START_ROW";
		public static final String END_ROW  		    	= "END_ROW";
		/**
		 * Same simple name as the outer ALL_PROPS but the value "ALL_PROPERTIES" instead of "A".
		 * Code inside BapiParams that writes ALL_PROPS gets this value, while outside code gets
		 * the outer one unless it qualifies the name.
		 */
		public static final String ALL_PROPS               	= "ALL_PROPERTIES";
		public static final String DESC                    	= "DSCRPTN";
		public static final String PRPTY_NAM            	= "PRPTY_NAM";
        public static final String PRPTY_TYPE            	= "PRPTY_TYPE";
		/**
		 * PRPTY_VAL and PRPTY_VALUE are different strings; a field read with the wrong one is not
		 * found.
		 */
		public static final String PRPTY_VAL               	= "PRPTY_VAL";
   		public static final String PRPTY_VALUE             	= "PRPTY_VALUE";
		public static final String PRPTY_KEY               	= "PRPTY_KEY";
		public static final String PRPTY_CAP				= "PRPTY_CAP";
        /**
         * The same two table names are also defined in BapiTables and AxisDataTables with
         * identical values.
         */
        public static final String OPTION_PRPTYS_KEYS = "OPTION_PRPTYS_KEYS";
        public static final String OPTION_PRPTYS_VALS = "OPTION_PRPTYS_VALS";
		public static final String TUPLE_ORDINAL        	= "TUPLE_ORDINAL";
		public static final String AXIS                    	= "AXIS";
		public static final String CELL              		= "CELL";
		public static final String START_TUPLE	    		= "START_TUPLE";
		public static final String END_TUPLE    		    = "END_TUPLE";
		public static final String START_CELL  		    	= "START_CELL";
		public static final String END_CELL             	= "END_CELL";
		public static final String START_ORDINAL        	= "START_ORDINAL";
		public static final String CELL_ORDINAL         = "CELL_ORDINAL";
		/**
		 * The constant name is CELL_VALUE but the value is "VALUE"; the other CELL_ names here
		 * also drop the prefix in their values.
		 */
		public static final String CELL_VALUE            	= "VALUE";
        public static final String CELL_FORMATTED_VALUE 	= "FORMATTED_VALUE";
		public static final String CELL_CURRENCY           	= "CURRENCY";
		public static final String CELL_VALUE_TYPE         	= "VALUE_TYPE";
        public static final String CELL_UNIT            	= "UNIT";
        public static final String NUM_SCALE      	       	= "NUM_SCALE";
        public static final String NUM_PREC	                = "NUM_PREC";
		public static final String CELL_STATUS             	= "CELL_STATUS";
		public static final String CELL_BACK_COLOR         	= "BACK_COLOR";
		/**
		 * CELL_PRPTY_NAM and CELL_PRPTY_VALUE have the same values as PRPTY_NAM and PRPTY_VALUE
		 * above.
		 */
		public static final String CELL_PRPTY_NAM          	= "PRPTY_NAM";
        public static final String CELL_PRPTY_VALUE        	= "PRPTY_VALUE";
        public static final String CELL_FORMAT_STRING      	= "FORMAT_STRING";
        public static final String CELL_FORMAT_VALUE       	= "FORMAT_VALUE";
        public static final String CELL_LANGUAGE           	= "LANGUAGE";
		public static final String TUPLE                   	= "TUPLE";
		/**
		 * These values already carry square brackets, unlike the other names here, so they should
		 * not be wrapped with MDX_OPEN_SBRACE again.
		 */
		public static final String MEMBER_NAME             	= "[MEMBER_NAME]";
		public static final String MDX_PARENT_NAME         	= "[MEMBER_NAME]";
		public static final String MDX_PARENT_UNIQUE_NAME  	= "[PARENT_UNIQUE_NAME]";
		public static final String MDX_PARENT_LEVEL    		= "[PARENT_LEVEL]";
		public static final String MDX_DESCRIPTION         	= "[DESCRIPTION]";
		public static final String MDX_UNIQUE_NAME         	= "[MEMBER_UNIQUE_NAME]";
        public static final String DATATP                   = "DATATP";
       	public static final String TXTTIMFL			        = "TXTTIMFL";
        public static final String TXTTAB			        = "TXTTAB";
        public static final String DIMENSION			    = "DIMENSION";
        public static final String TEXTLONG			        = "TEXTLONG";
       	public static final String HIEID			        = "HIEID";
        public static final String HIENM			        = "HIENM";
        public static final String DATETO			        = "DATETO";
		public static final String DATEFROM			        = "DATEFROM";
		/**
		 * Parameter names with an I_ prefix, kept exactly as the remote side names them; the
		 * prefix is part of the string.
		 */
		public static final String I_OBJVERS				= "I_OBJVERS";
		public static final String I_IOBJNM				    = "I_IOBJNM";
		public static final String I_LANGU				    = "I_LANGU";
		public static final String IOBJNM				    = "IOBJNM";
		public static final String I_S_HIEKEY				= "I_S_HIEKEY";
		public static final String I_NO_NODENM_TABLE	    = "I_NO_NODENM_TABLE";
		public static final String I_S_HIESEL				= "I_S_HIESEL";
		public static final String I_S_SUBTREESEL			= "I_S_SUBTREESEL";
		public static final String I_T_NODENAME				= "I_T_NODENAME";
		/**
		 * The VAR_ constants for defaults and references drop the prefix in their values:
		 * VAR_DFLT_LOW is "DFLT_LOW" and VAR_REF_DIM is "REF_DIM".
		 */
		public static final String VAR_NAM				    = "VAR_NAM";
		public static final String VAR_CAP				    = "VAR_CAP";
		public static final String VAR_UID				    = "VAR_UID";
		public static final String VAR_DFLT_LOW				= "DFLT_LOW";
		public static final String VAR_DFLT_HIGH			= "DFLT_HIGH";
		public static final String VAR_DFLT_LOW_CAP		    = "DFLT_LOW_CAP";
		public static final String VAR_DFLT_HIGH_CAP		= "DFLT_HIGH_CAP";
		public static final String VAR_REF_DIM				= "REF_DIM";
		public static final String VAR_REF_HRY				= "REF_HRY";
		public static final String VAR_TYPE				    = "VAR_TYPE";
		public static final String DATA_TYPE				= "DATA_TYPE";
		public static final String VAR_SELC_TYPE			= "VAR_SELC_TYPE";
		public static final String VAR_ENTRY_TYPE			= "VAR_ENTRY_TYPE";
		public static final String LA_ISO				    = "LAISO";
		public static final String NUMBER				    = "NUMBER";
		public static final String MODE				        = "MODE";
		public static final String PROGRAMNAME				= "PROGRAMNAME";
		public static final String ERRORMESSAGE 			= "ERRORMESSAGE";
		public static final String LINE					    = "LINE";
		public static final String USERNAME				    = "USERNAME";
		
		/**
		 * Field names with the same spelling as the BapiIndex profile positions BAPIPROF_IDX,
		 * BAPITYPE_IDX and BAPIAKTPS_IDX.
		 */
		public static final String BAPIPROF				    = "BAPIPROF";
		public static final String BAPIAKTPS				= "BAPIAKTPS";
		public static final String BAPITYPE					= "BAPITYPE";
		
		/**
		 * Restriction field names; their row positions are SIGN_IDX 1, OPTION_IDX 2, LO_IDX 3 and
		 * HI_IDX 4.
		 */
		public static final String SIGN					    = "SIGN";
		public static final String OPTION					= "OPTION";
		public static final String LOW						= "LOW";
		public static final String HIGH					    = "HIGH";
            
		/**
		 * The only int in BapiParams; every other member of this class is a String.
		 */
		public static final int    ERROR_GROUP			    = 101;
    }
    
    /**
     * Constants that defines various BAPI tables.
     */
    public static final class BapiTables 
    {
        /**
         * Table names used in calls and results. Each must match the remote table name exactly,
         * including case and underscores.
         */
        public static final String SELECTED_PROPERTIES     = "SELECTED_PROPERTIES";
        public static final String COMMAND_TEXT            = "COMMAND_TEXT";
        public static final String OPTIONAL_PROPERTIES     = "OPTIONAL_PROPERTIES";
        public static final String AXIS_INFO               = "AXIS_INFO";
        public static final String AXIS_DIMENSIONS         = "AXIS_DIMENSIONS";
        public static final String AXIS_LEVELS             = "AXIS_LEVELS";
        public static final String DIM_PRPTYS              = "DIM_PRPTYS";

        /**
         * The value "FLTCOLINFO" has no underscore, though the constant is named FLTCOL_INFO.
         */
        public static final String FLTCOL_INFO             = "FLTCOLINFO";
        public static final String MNDTRY_PRPTYS           = "MNDTRY_PRPTYS";
        public static final String OPTION_PRPTYS_KEYS      = "OPTION_PRPTYS_KEYS";
        public static final String OPTION_PRPTYS_VALS      = "OPTION_PRPTYS_VALS";
        public static final String CELL_DATA               = "CELL_DATA";
        public static final String CELL_PROPS              = "CELL_PROPS";
        public static final String CATALOGS                = "CATALOGS";
		public static final String CUBES                   = "CUBES";
		public static final String DIMENSIONS              = "DIMENSIONS";
		public static final String MEASURES                = "MEASURES";
		public static final String MEMBERS                 = "MEMBERS";
        /**
         * AGGREXCEPT is "AGGR_EXCEPTIONAL", which differs from BapiParams.AGGR_EXCEPTIONAL
         * ("MES_AGGR_EXCEPTIONAL").
         */
        public static final String AGGREXCEPT              = "AGGR_EXCEPTIONAL";
            
		public static final String VARIABLES               = "VARIABLES";
		public static final String HIERARCHIES             = "HIERARCHIES";
        public static final String LEVELS                  = "LEVELS";
        public static final String PROPERTIES              = "PROPERTIES";
        public static final String RESTRICTIONS            = "RESTRICTIONS";

        public static final String INFOOBJECTS             = "INFOOBJECTS";
        public static final String DIM_INFOOBJECTS         = "DIMENSIONINFOOBJECTS";
        public static final String FIELDOBJECTS            = "FIELDOBJECTS";
		public static final String TABLEOBJECTS            = "TABLEOBJECTS";
        /**
         * Table names with E_T_ and I_T_ prefixes; the prefix is part of the string and must be
         * kept.
         */
        public static final String HIER_DIR                = "E_T_HIEDIR";
        public static final String LOCALES                 = "E_T_LANGU";
        public static final String PARAMS                 = "I_T_PARAMS";
        public static final String VALUES                 = "E_T_VALUES";
        public static final String HIERSTRUC                 = "E_T_HIERSTRUC";
		public static final String WRITES                 = "WRITES";
		public static final String PROGRAM                 = "PROGRAM";
		public static final String PROFILES                 = "PROFILES";
        
    }
   
    // SAP data type classes
    public final static class BapiTypes 
    {

        // mask applied to a type code before it is looked up
        public final static int BITMASK_FF           = 0xFF;
    
        public final static int UNDEF                = 0xFFFFFFFF;// -1: undefined / unknown type
        public final static int EMPTY                = 0;
        public final static int NULL                 = 1;
        /**
         * Type codes from 0 to 23, one per data type, each with a matching STR_ name below. The
         * letter comments give the ABAP symbol, which is shared by several codes: QUAN, UNIT, CURR
         * and DEC all show P.
         */
        public final static int INT1                 = 2;         // b  (ABAP: INTEGER(1))
        public final static int INT2                 = 3;         // s  (ABAP: INTEGER(2))
        public final static int INT4                 = 4;         // I  (ABAP: INTEGER)
        public final static int QUAN                 = 5;         // P  (ABAP: PACKED DECIMAL QUANTITY)
        public final static int UNIT                 = 6;         // P  (ABAP: PACKED DECIMAL UNIT)
        public final static int CURR                 = 7;         // P  (ABAP: PACKED DECIMAL CURRENCY)
        public final static int DEC                  = 8;         // P  (ABAP: PACKED DECIMAL)
        public final static int FLTP                 = 9;         // F  (ABAP: FLOAT)
        public final static int STRG                 = 10;        // (ABAP: STRING)
        public final static int ACCP                 = 11;
        public final static int CHAR                 = 12;        // C  (ABAP: CHAR)
        public final static int CLNT                 = 13;        // C (ABAP: LIKE CHAR)
        public final static int CUKY                 = 14;        // C (ABAP: LIKE CHAR)
        public final static int DATS                 = 15;        // D  (ABAP: DATE)
        public final static int LANG                 = 16;        // C (ABAP: LIKE CHAR)
        public final static int LCHR                 = 17;        // C (ABAP: LIKE CHAR)
        public final static int LRAW                 = 18;        // X (ABAP: LIKE RAW)
        public final static int NUMC                 = 19;        // N  (ABAP: NUMC)
        public final static int PREC                 = 20;
        public final static int TIMS                 = 21;        // T
        public final static int RAW                  = 22;
        public final static int RSTR                 = 23;        // X (ABAP: LIKE RAW)

        /**
         * Text names returned by getTypeName, one for each code above; STR_UNDEFINED goes with
         * UNDEF.
         */
        public final static String STR_UNDEFINED     = "UNDEFINED";
        public final static String STR_EMPTY         = "EMPTY";
        public final static String STR_NULL          = "NULL";
        public final static String STR_INT1          = "INT1";
        public final static String STR_INT2          = "INT2";
        public final static String STR_INT4          = "INT4";
        public final static String STR_QUAN          = "QUAN";
        public final static String STR_UNIT          = "UNIT";
        public final static String STR_CURR          = "CURR";
        public final static String STR_DEC           = "DEC";
        public final static String STR_FLTP          = "FLTP";
        public final static String STR_STRG          = "STRG";
        public final static String STR_ACCP          = "ACCP";
        public final static String STR_CHAR          = "CHAR";
        public final static String STR_CLNT          = "CLNT";
        public final static String STR_CUKY          = "CUKY";
        public final static String STR_DATS          = "DATS";
        public final static String STR_LANG          = "LANG";
        public final static String STR_LCHR          = "LCHR";
        public final static String STR_LRAW          = "LRAW";
        public final static String STR_NUMC          = "NUMC";
        public final static String STR_PREC          = "PREC";
        public final static String STR_TIMS          = "TIMS";
        public final static String STR_RAW           = "RAW";
        public final static String STR_RSTR          = "RSTR";

        /**
         * Maps a numeric type code to its STR_ name. Only the low eight bits count, so codes that
         * differ only above bit 7 give the same name: 0x0103 & 0xFF is 3, which returns "INT2".
         * The result is never null, because every branch, including the default, assigns a string.
         */
        public static String getTypeName(int aType)
        {
            // only the low byte of the type code is looked up
            String aTypeName    = "";
            // Clears every bit above the low byte, leaving a value from 0 to 255 for the switch.
            aType               = aType & BITMASK_FF;

            switch(aType)
            {
                case UNDEF       : aTypeName = STR_UNDEFINED;break;
                case EMPTY       : aTypeName = STR_EMPTY;break;
                case NULL        : aTypeName = STR_NULL;break;
                case INT1        : aTypeName = STR_INT1;break;
                case INT2        : aTypeName = STR_INT2;break;
                case INT4        : aTypeName = STR_INT4;break;
                case QUAN        : aTypeName = STR_QUAN;break;
                case UNIT        : aTypeName = STR_UNIT;break;
                case CURR        : aTypeName = STR_CURR;break;
                case DEC         : aTypeName = STR_DEC;break;
                case FLTP        : aTypeName = STR_FLTP;break;
                case STRG        : aTypeName = STR_STRG;break;
                case ACCP        : aTypeName = STR_ACCP;break;
                case CHAR        : aTypeName = STR_CHAR;break;
                case CLNT        : aTypeName = STR_CLNT;break;
                case CUKY        : aTypeName = STR_CUKY;break;
                case DATS        : aTypeName = STR_DATS;break;
                case LANG        : aTypeName = STR_LANG;break;
                case LCHR        : aTypeName = STR_LCHR;break;
                case LRAW        : aTypeName = STR_LRAW;break;
                case NUMC        : aTypeName = STR_NUMC;break;
                case PREC        : aTypeName = STR_PREC;break;
                case TIMS        : aTypeName = STR_TIMS;break;
                case RAW         : aTypeName = STR_RAW;break;
                case RSTR        : aTypeName = STR_RSTR;break;
                // Any masked value with no matching case returns this fixed phrase. For example,
                // 24 (one past RSTR) lands here.
                default          : aTypeName = "Unknown Type Code";break;
            }

            return aTypeName;
        }
    };

    /**
     * Constants that defines various types returned from destination.
     */
    public static final class ABAPTypes 
    {
        // constants passed in the description of ABAPRecordFields returned
        // by ABAPStructureDescriptor.getABAPRecordField(int index) 

        //description of byte
        public final static String INT1 = "b";

        //description of short
        public final static String INT2 = "s";

        //description of int (4 Bytes)
        public final static String INT = "I";

        //symbol indicating character 
        public final static String CHAR = "C";

        //symbol indicating number 
        public final static String NUM_CHAR = "N";

        //symbol indicating unicode string (unlimited length)
        public final static String STRING = "g";

        // symbol indicating BCDECIMAL 
        public final static String BCDECIMAL = "P";

        // symbol indicating Date 
        public final static String DATE = "D";

        // symbol indicating Time 
        public final static String TIME  = "T";

        // symbol indicating float 
        public final static String FLOAT = "F";

        // symbol indicating byte 
        public final static String BYTE  = "X";

        // symbol indicating String of Bytes(unlimited length)
        public final static String XSTRING = "y";

        // symbol indicating Table
        public final static String TABLE = "h";

        // symbol indicating Structure
        public final static String STRUCTURE = "u";

    };


    /**
	 * Names of the BAPI function modules.
	 */
    public static final class BapiNames
    {
        /**
         * Remote function module names, passed as strings and matched exactly. The GET_HIERARCHIES
         * value is spelled "BAPI_MDPROVIDER_GET_HIERARCHYS", so searches should use the value, not
         * the constant name.
         */
        public static final String GET_CATALOGS   = "BAPI_MDPROVIDER_GET_CATALOGS";      
        public static final String GET_CUBES      = "BAPI_MDPROVIDER_GET_CUBES";      
        public static final String GET_DIMENSIONS      = "BAPI_MDPROVIDER_GET_DIMENSIONS";      
        public static final String GET_HIERARCHIES      = "BAPI_MDPROVIDER_GET_HIERARCHYS";      
        public static final String GET_LEVELS	= "BAPI_MDPROVIDER_GET_LEVELS";	
        public static final String GET_MEASURES	= "BAPI_MDPROVIDER_GET_MEASURES";	
        public static final String GET_MEMBERS	= "BAPI_MDPROVIDER_GET_MEMBERS";	
        public static final String GET_PROPERTIES	= "BAPI_MDPROVIDER_GET_PROPERTIES";	
        public static final  String GET_VARIABLES  = "BAPI_MDPROVIDER_GET_VARIABLES"; 
        /**
         * Provider-level calls for name resolution, refresh and the key date. The key date is
         * exchanged through BapiParams.KEY_DATE.
         */
        public static final String RESOLVE_NAMES   = "BAPI_MDPROVIDER_RESOLVE_NAMES";
        public static final String REFRESH	= "BAPI_MDPROVIDER_REFRESH";	
        public static final String SET_KEY_DATE	= "BAPI_MDPROVIDER_SET_KEY_DATE";	
        public static final String GET_KEY_DATE	= "BAPI_MDPROVIDER_GET_KEY_DATE";	
        /**
         * Dataset calls; these names share the BAPI_MDDATASET_ prefix, unlike the BAPI_MDPROVIDER_
         * metadata calls above.
         */
        public static final String CREATE_OBJECT	= "BAPI_MDDATASET_CREATE_OBJECT";	
        public static final String CHECK_SYNTAX	= "BAPI_MDDATASET_CHECK_SYNTAX";	
        public static final String SELECT_DATA	= "BAPI_MDDATASET_SELECT_DATA";	
        public static final String GET_AXIS_INFO	= "BAPI_MDDATASET_GET_AXIS_INFO";	
        public static final String GET_AXIS_DATA	= "BAPI_MDDATASET_GET_AXIS_DATA";	
        public static final String GET_CELL_INFO	= "BAPI_MDDATASET_GET_CELL_INFO";	
        public static final String GET_CELL_DATA	= "BAPI_MDDATASET_GET_CELL_DATA";	
        public static final String DELETE_OBJECT	= "BAPI_MDDATASET_DELETE_OBJECT";
        public static final String FIND_CELL		= "BAPI_MDDATASET_FIND_CELL";
        public static final String FIND_TUPLE		= "BAPI_MDDATASET_FIND_TUPLE";
        /**
         * Detail lookups for cubes, DataStore objects, InfoSets and InfoObjects, paired in name
         * with the cube type labels in CubeTypes.
         */
        public static final String CUBE_GETDETAIL	= "BAPI_CUBE_GETDETAIL" ;
        public static final String ODSO_GETDETAIL	= "BAPI_ODSO_GETDETAIL" ;
        public static final String ISET_GETDETAIL	= "BAPI_ISET_GETDETAIL" ;
	 	public static final String IOBJ_GETDETAIL     = "BAPI_IOBJ_GETDETAIL"; 
        /**
         * Module names without the BAPI_ prefix. Their parameters and tables use the I_ and E_T_
         * names in BapiParams and BapiTables.
         */
        public static final String HIER_TD_INFO     = "RSNDI_SHIE_CATALOG_GET"; 
        public static final String HIER_TD_STRUCT   = "RSNDI_SHIE_STRUCTURE_GET3"; 
        public static final String GET_LANGS        = "RS_UNI_INSTALLED_LANGU_GET"; 
        public static final String RSZ_X_VALUES_GET = "RSZ_X_VALUES_GET";
        public static final String USER_CACHE_CLEAR = "RSCR_API_USER_CACHE_CLEAR";
        /**
         * The constants start with RSOB_ but their values start with "RSR_MDX_". Search by value
         * when tracing a call.
         */
        public static final String RSOB_CREATE_OBJECT = "RSR_MDX_CREATE_OBJECT";
        public static final String RSOB_GET_AXIS_INFO = "RSR_MDX_GET_AXIS_INFO";
        public static final String RSOB_GET_AXIS_DATA = "RSR_MDX_GET_AXIS_DATA";
        public static final String RSOB_GET_CELL_DATA = "RSR_MDX_GET_CELL_DATA";
        public static final String TLS_RUN_ABAP = "RFC_ABAP_INSTALL_AND_RUN";
        public static final String USER_GET_DETAILS = "BAPI_USER_GET_DETAIL";

    };        

    /**
     * Log levels rise from NONE 0 to ALL 6 in steps of one, so they can be compared by number. The
     * class is not static, but its constants are read through the class name.
     */
    public class BapiLogLevel {
        public static final int  NONE = 0;
        public static final int  FATAL = 1;
        public static final int  ERROR = 2;
        public static final int  WARN = 3;
        public static final int  INFO = 4;
        public static final int  DEBUG = 5;
        public static final int  ALL = 6;
    };


};
