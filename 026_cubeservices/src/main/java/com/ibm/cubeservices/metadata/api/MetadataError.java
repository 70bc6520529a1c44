/*
 * Defines the integer error IDs used by MetadataException and turns an ID, with optional format
 * arguments, into message text through MetadataMessageID.getMessage. The IDs fall into numeric
 * bands: 21xx for API calls, 2850 for the repository, 29xx for XML input, 3105 to 4104 for named
 * validation rules, and 5000 to 5013 for model derivation and general validation.
 * MetadataException's main constructor calls getErrorMessage with one of these IDs and keeps the
 * returned text as its message.
 */
package com.ibm.cubeservices.metadata.api;

public class MetadataError {

	/**
	 * Delegates to the two-argument form with null args, for messages built without substitution
	 * values.
	 */
	protected static String getErrorMessage(int errorID) {
		return getErrorMessage(errorID, null);
	}

	/**
	 * Being protected static, this is callable from any class in this package, which is how
	 * MetadataException reaches it; the result is whatever MetadataMessageID returns for this ID
	 * and args.
	 */
	protected static String getErrorMessage(int errorID, Object[] args) {
		return MetadataMessageID.getMessage(errorID, args);
	}

	/**
	 * These are compile-time constants, so Java copies their values into calling classes;
	 * renumbering one needs those callers recompiled. Because the number is the lookup key for the
	 * message text, two constants sharing a value would read the same message.
	 */
	public static final int MD_ERROR_API_DB_CONNECTION_NOT_EXIST = 2100;

	public static final int MD_ERROR_API_FILE_NAME_EMPTY = 2101;

	public static final int MD_ERROR_API_EMPTY_NAME = 2102;

	public static final int MD_ERROR_API_INVALID_ATTRIBUTEJOIN = 2103;

	/**
	 * Raised through MetadataException.MergeOperationFailed, which appends the cause's own message
	 * after this text.
	 */
	public static final int MD_ERROR_API_MERGE_FAILED = 2104;

	public static final int MD_ERROR_API_OBJECT_REFERENCED = 2105;

	public static final int MD_ERROR_API_NAME_COLLISION = 2106;

	public static final int MD_ERROR_API_OBJECT_NOT_FOUND = 2107;

	public static final int MD_ERROR_API_UNKNOWN_DATA_TYPE = 2108;

	public static final int MD_ERROR_API_UNSUPPORTED_OPTION = 2109;

	public static final int MD_ERROR_API_NULL_OBJECT = 2110;

	public static final int MD_ERROR_API_PARENT_OBJECT_NOT_FOUND = 2111;

	/**
	 * Raised through MetadataException.UnexpectedError, which wraps any Throwable and chains it as
	 * the cause.
	 */
	public static final int MD_ERROR_API_UNEXPECTED_ERROR = 2112;

	public static final int MD_ERROR_API_INCOMPATIBLE_CUBESLICE = 2113;

	public static final int MD_ERROR_API_CUBE_NOT_UNIQUE = 2114;

	public static final int MD_ERROR_API_DEPENDENT_OBJECT_NOT_FOUND = 2115;

	/**
	 * Raised by NegativeSolveOrderValue; 2117 below is the separate ID for InvalidSolveOrderValue.
	 */
	public static final int MD_ERROR_API_NEGATIVE_SOLVEORDER_VALUE = 2116;

    public static final int MD_ERROR_API_INVALID_SOLVEORDER_VALUE = 2117;

    public static final int MD_ERROR_API_INVALID_INPUT_FILE_TYPE = 2118;

	/**
	 * The repository band starts at 2850; DisabledRepository is the only exception here that uses
	 * it.
	 */
	public static final int MD_ERROR_RP_DISABLED_REPOSITORY = 2850;

	/**
	 * The XML parse band starts at 2900; these IDs are raised by the XML exception classes in
	 * MetadataException, such as ClosingTagNotFound and SyntaxError.
	 */
	public static final int MD_ERROR_XML_CLOSING_TAG_NOT_FOUND = 2900;

	public static final int MD_ERROR_XML_SYNTAX_ERROR = 2901;

	public static final int MD_ERROR_XML_UNSUPPORTED_VERSION = 2903;

	public static final int MD_ERROR_XML_EMPTY_INPUT_XML_STRING = 2904;

	public static final int MD_ERROR_XML_CONSTRUCT_NOT_FOUND = 2905;
	
	/***************validation rule*******************************/

	/**
	 * Cube Model Rule
	 */
	public static final int MD_ERROR_VALIDATION_RULE_CM05 = 3105;

	/**
	 * Validation rule values follow their labels: the band gives the rule family and the last
	 * digits the rule number, so CM06 is 3106. CMC rules start at 3110, so CMC02 is 3112.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_CM06 = 3106;

	public static final int MD_ERROR_VALIDATION_RULE_CM07 = 3107;

	public static final int MD_ERROR_VALIDATION_RULE_CMC02 = 3112;

	public static final int MD_ERROR_VALIDATION_RULE_CMC03 = 3113;

	public static final int MD_ERROR_VALIDATION_RULE_CMC04 = 3114;

	/**
	 * Rules labelled C start at 3200, so C02 is 3202 and C14 is 3214.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_C02 = 3202;

	public static final int MD_ERROR_VALIDATION_RULE_C05 = 3205;

	public static final int MD_ERROR_VALIDATION_RULE_C11 = 3211;

	public static final int MD_ERROR_VALIDATION_RULE_C12 = 3212;

	public static final int MD_ERROR_VALIDATION_RULE_C13 = 3213;

	public static final int MD_ERROR_VALIDATION_RULE_C14 = 3214;

	/**
	 * Fact Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_F01 = 3301;

	/**
	 * Fact rules use 3300 plus the rule number, so F02 is 3302.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_F02 = 3302;
	
	public static final int MD_ERROR_VALIDATION_RULE_F03 = 3303;

	public static final int MD_ERROR_VALIDATION_RULE_F04 = 3304;

	/**
	 * Dimension Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_D01 = 3401;
	
	/**
	 * Dimension rules use 3400 plus the rule number, so D02 is 3402.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_D02 = 3402;
	
	public static final int MD_ERROR_VALIDATION_RULE_D03 = 3403;

	public static final int MD_ERROR_VALIDATION_RULE_D04 = 3404;
	
	

	/**
	 * Hierarchy Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_H01 = 3501;

	/**
	 * Hierarchy rules use 3500 plus the rule number, so H02 is 3502 and H11 is 3511.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_H02 = 3502;
	
	public static final int MD_ERROR_VALIDATION_RULE_H04 = 3504;

	public static final int MD_ERROR_VALIDATION_RULE_H07 = 3507;
	
	public static final int MD_ERROR_VALIDATION_RULE_H09 = 3509;
	
	public static final int MD_ERROR_VALIDATION_RULE_H10 = 3510;
	
	public static final int MD_ERROR_VALIDATION_RULE_H11 = 3511;

	/**
	 * Level Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_L01 = 3601;
	
    /**
     * Level rules use 3600 plus the rule number, so L05 is 3605.
     */
    public static final int MD_ERROR_VALIDATION_RULE_L05 = 3605;

	/**
	 * Measure Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_M02 = 3702;

	/**
	 * Measure rules use 3700 plus the rule number, so M03 is 3703 and M15 is 3715.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_M03 = 3703;

	public static final int MD_ERROR_VALIDATION_RULE_M04 = 3704;

	public static final int MD_ERROR_VALIDATION_RULE_M05 = 3705;

	public static final int MD_ERROR_VALIDATION_RULE_M06 = 3706;

	public static final int MD_ERROR_VALIDATION_RULE_M07 = 3707;
	
	public static final int MD_ERROR_VALIDATION_RULE_M08 = 3708;

	public static final int MD_ERROR_VALIDATION_RULE_M09 = 3709;

	public static final int MD_ERROR_VALIDATION_RULE_M10 = 3710;

	public static final int MD_ERROR_VALIDATION_RULE_M11 = 3711;
	
	public static final int MD_ERROR_VALIDATION_RULE_M12 = 3712;
	
	public static final int MD_ERROR_VALIDATION_RULE_M13 = 3713;
	
	public static final int MD_ERROR_VALIDATION_RULE_M15 = 3715;

	/**
	 * Named Set and Calculated Member Validation Rules
	 */

	public static final int MD_ERROR_VALIDATION_RULE_A02 = 3802;
	
	/**
	 * Named set and calculated member rules use 3800 plus the rule number, so A03 is 3803.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_A03 = 3803;

	public static final int MD_ERROR_VALIDATION_RULE_A04 = 3804;
	
	public static final int MD_ERROR_VALIDATION_RULE_A05 = 3805;
	
	public static final int MD_ERROR_VALIDATION_RULE_A06 = 3806;

	/**
	 * Join Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_J01 = 3901;
	
	public static final int MD_ERROR_VALIDATION_RULE_J02 = 3902;
	
	public static final int MD_ERROR_VALIDATION_RULE_J03 = 3903;
	
	public static final int MD_ERROR_VALIDATION_RULE_J04 = 3904;
	
	/**
	 * The join cardinality error takes 3905, the next value after J04, although it has no rule
	 * label of its own.
	 */
	public static final int MD_ERROR_VALIDATION_JOIN_CARDINALITY_ERROR = 3905;

	/**
	 * Optimization Slice Validation Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_OPT03 = 4003;

	/**
	 * Optimization slice rules use 4000 plus the rule number, so OPT04 is 4004.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_OPT04 = 4004;

	public static final int MD_ERROR_VALIDATION_RULE_OPT07 = 4007;

	/**
	 * Virtualization Rules
	 */
	public static final int MD_ERROR_VALIDATION_RULE_VIRTUAL_NAME = 4101;

	/**
	 * The virtualization IDs are named by subject rather than by rule number and run from 4101 to
	 * 4104 in order.
	 */
	public static final int MD_ERROR_VALIDATION_RULE_VIRTUAL_BASE = 4102;

	public static final int MD_ERROR_VALIDATION_RULE_VIRTUAL_MEMBER = 4103;

	public static final int MD_ERROR_VALIDATION_RULE_BASE_CUBES = 4104;
     
	/***************validation rule*******************************/
     
    /**
     * Column should exist in all/dim/fact table, when derive model 
     */
    public static final int MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST = 5000;
    
    /**
     * Hierarchy name should be unique
     */
    public static final int MD_ERROR_VALIDATION_HIERARCHY_NOT_UNIQUE = 5001;

    /**
     * Level name should be unique when derive model
     */
    public static final int MD_ERROR_VALIDATION_LEVEL_NOT_UNIQUE = 5002;

    /**
     * Fact name should be unique 
     */
    public static final int MD_ERROR_VALIDATION_FACTS_NOT_UNIQUE = 5003;

    /**
     * Cube Fact name should be defined once and only once 
     */
    public static final int MD_ERROR_VALIDATION_CUBEFACTS_NOT_UNIQUE = 5004;

    /**
     * Measure name should be unique 
     */
    public static final int MD_ERROR_VALIDATION_MEASURE_NOT_UNIQUE = 5005;
    
    /**
     * General validation error
     */
    public static final int MD_ERROR_VALIDATION_GENERAL = 5006;
    
    /**
     * Parsing error on calculated member
     */
    public static final int MD_ERROR_VALIDATION_PARSING_ERROR_IN_CALC_MBR = 5007;
    
    /**
     * Invalid expression
     */
    public static final int MD_ERROR_VALIDATION_INVALID_EXPRESSION = 5008;
    
    /**
     * Unsupported data type
     */
    public static final int MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE = 5009;
    
    /**
     * Invalid all level
     */
    public static final int MD_ERROR_VALIDATION_INVALID_ALL_LEVEL = 5010;
    
    /**
     * Name should be unique
     */
    public static final int MD_ERROR_VALIDATION_NAME_NOT_UNIQUE = 5011;
    /**
     * Dimension Name should be unique 
     */
    public static final int MD_ERROR_VALIDATION_DIMENSION_NOT_UNIQUE = 5012;

    /**
     * Dimension name should be defined once and only once 
     */
    public static final int MD_ERROR_VALIDATION_DIMENSIONINFO_DUPLICATED = 5013;

}
