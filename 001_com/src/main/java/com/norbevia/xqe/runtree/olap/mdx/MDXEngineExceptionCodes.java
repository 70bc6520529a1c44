/*
 * Holds two groups of string constants for error reporting: lookup keys whose values repeat their
 * own names, and error codes made of an X followed by five digits. The class has no methods, no
 * state and no instances; every member is a public static final String. Each one is therefore a
 * compile-time constant that Java copies into every class that uses it, so a changed value only
 * reaches callers once they are recompiled. Many names share one code, so a code alone does not
 * tell which condition was raised.
 */
package com.norbevia.xqe.runtree.olap.mdx;

/**
 * Declared final so it cannot be subclassed; members are reached through the class name alone.
 */
public final class MDXEngineExceptionCodes
{

	// ExceptionManager required prefixes/keys
	public static final String CDM_DEFAULT_MEMBER =  "CDM_DEFAULT_MEMBER";
	public static final String CDM_CALCULATED_MEMBER =  "CDM_CALCULATED_MEMBER";
	/**
	 * Sixteen keys follow, one for each kind of MDX object or value: cube, dimension, hierarchy,
	 * level, member, set, tuple, int, double, numeric, boolean, string, date, cell, calculated
	 * member and named set.
	 */
	public static final String CMP_TYPECUBE = "CMP_TYPECUBE";
	public static final String CMP_TYPEDIMENSION = "CMP_TYPEDIMENSION";
	public static final String CMP_TYPEHIERARCHY = "CMP_TYPEHIERARCHY";
	public static final String CMP_TYPELEVEL = "CMP_TYPELEVEL";
	public static final String CMP_TYPEMEMBER = "CMP_TYPEMEMBER";
	public static final String CMP_TYPESET = "CMP_TYPESET";
	public static final String CMP_TYPETUPLE = "CMP_TYPETUPLE";
	public static final String CMP_TYPEINT = "CMP_TYPEINT";
	public static final String CMP_TYPEDOUBLE = "CMP_TYPEDOUBLE";
	public static final String CMP_TYPENUMERIC = "CMP_TYPENUMERIC";
	public static final String CMP_TYPEBOOLEAN = "CMP_TYPEBOOLEAN";
	public static final String CMP_TYPESTRING = "CMP_TYPESTRING";
	public static final String CMP_TYPEDATE = "CMP_TYPEDATE";
	public static final String CMP_TYPECELL = "CMP_TYPECELL";
	public static final String CMP_TYPECALCMEMBER = "CMP_TYPECALCMEMBER";
	public static final String CMP_TYPENAMEDSET = "CMP_TYPENAMEDSET";
	
	
	// Cubics error codes
	public static final String LEVEL_NOT_FOUND = "X01426";
	public static final String SLICER_IS_NULL = "X01447";
	public static final String DIFFERENT_DIMENSIONS_FOR_SET_TUPLES = "X01444";
	public static final String INVALID_CALCULATED_MEMBER = "X01409";
	public static final String INVALID_GENERATE_ARG = "X01478";
	public static final String INVALID_EXPRESSION_ARG = "X01490";
	public static final String SUBSET_TOO_LARGE = "X01491";
	public static final String CALCULATED_MEMBER_PROP_OVERSPECIFIED = "X01492";
	public static final String CHILD_LOAD_ERROR = "X01493";
	public static final String DESCENDANT_LOAD_ERROR = "X01494";
	public static final String MEMBER_OPERATION_FAILURE = "X01495";
	public static final String CALCULATED_MEMBER_CREATION_ERROR = "X01496";
	public static final String CUBE_ALREADY_SET = "X01497";
	public static final String NULL_MEMBER_OBJECT_RETRIEVE_ERROR = "X01498";
	public static final String NULL_VALUE_MEMBER = "X01406";
	public static final String UNRESOLVED_PARAMETER = "X01461";
	/**
	 * X60000 is shared by INVALID_FUNCTION_ARG, SET_COUNT_MISMATCH and RESULT_SIZE_MISMATCH, so
	 * these three cannot be told apart by code.
	 */
	public static final String INVALID_FUNCTION_ARG = "X60000";
	public static final String AXIS_PROP_MISMATCH = "X01458";
	public static final String SET_COUNT_MISMATCH = "X60000";
	public static final String RESULT_SIZE_MISMATCH = "X60000";
	/**
	 * Same code as UNRESOLVED_PARAMETER above (X01461).
	 */
	public static final String TYPE_CONVERSION_ERROR = "X01461";
	/**
	 * X01498 is also used by NULL_MEMBER_OBJECT_RETRIEVE_ERROR and NULL_EXPRESSION_ARG.
	 */
	public static final String CANNOT_RETRIEVE_FROM_NULL_OBJECT = "X01498";
	public static final String DIMENSION_NOT_FOUND = "X01810";
	public static final String DUPLICATE_CALC_MEMBER_NAME = "X80001";
	public static final String DUPLICATE_SET_NAME = "X01428";
	public static final String NO_SUCH_MEMBER = "X01405";
	public static final String UNEXPECTED_EXPRESSION_ARG = "X01490";
	/**
	 * These three default-member names all resolve to X01408.
	 */
	public static final String DEFAULT_MEMBER_FETCH_ERROR = "X01408";
	public static final String INVALID_DEFAULT_MEMBER = "X01408";
	public static final String ERROR_FETCHING_DEFAULT_MEMBER = "X01408";
	/**
	 * X01427 covers these three names and also UNKNOWN_IDENTIFIER below.
	 */
	public static final String MEMBER_FETCH_ERROR = "X01427";
	public static final String NULL_IDENTIFIER = "X01427";
	public static final String ERROR_RESOLVING_MEMBER = "X01427";
	public static final String INVALID_RANGE_LEVELS = "X01430";
	public static final String BAD_MEMBER_ARG = "X01431";
	public static final String MEMBERS_NOT_SUPPORTED = "X01431";
	public static final String HIERARCHY_MISMATCH = "X01432";
	/**
	 * Every constant from here through SUBJECT_TYPE_NOT_VALID has the value X01434, sixteen names
	 * in all.
	 */
	public static final String DEFAULT_MEMBER_PROC_ERROR = "X01434";
	public static final String DIMENSION_PROC_ERROR = "X01434";
	public static final String MEMBER_MOD_PROC_ERROR = "X01434";
	public static final String INVALID_FUNCTION_ERROR = "X01434";
	public static final String INVALID_FUNCTION_NAME = "X01434";
	public static final String INVALID_OBJECT_NAME = "X01434";
	public static final String INVALID_OPERATOR = "X01434";
	public static final String INVALID_SUBJECT_TYPE = "X01434";
	public static final String MEM_NOT_SUPPORTED = "X01434";
	public static final String TOO_MANY_DIMENSIONS = "X01434";
	public static final String INVALID_FUNCTION = "X01434";
	public static final String INVALID_FUNCTION_PARAM = "X01434";
	public static final String NO_SUCH_FUNCTION = "X01434";
	public static final String UNHANDLED_SET_IDENTIFIER = "X01434";
	public static final String UNHANDLED_TYPE = "X01434";
	public static final String SUBJECT_TYPE_NOT_VALID = "X01434";
	/**
	 * Shared with SESSION_CUBE_NOT_FOUND on the next line.
	 */
	public static final String MEMBER_RETRIEVE_ERROR = "X01439";
	public static final String SESSION_CUBE_NOT_FOUND = "X01439";
	public static final String TOO_MANY_DIMENSIONS_ON_AXIS = "X01441";
	public static final String DIMENION_ALREADY_SEEN = "X01448";
	/**
	 * X01517 sits out of numeric order among the X014xx codes around it; the order of declarations
	 * carries no meaning.
	 */
	public static final String INVALID_NUMBER_OF_PARAMETERS = "X01517";
	public static final String TOO_MANY_CUBES = "X01450";
	public static final String CUBE_INIT_ERROR = "X01901";
	/**
	 * X60002 is shared with AXIS_EVAL_ERROR.
	 */
	public static final String INVALID_SET_SPEC = "X60002";
	public static final String AXIS_EVAL_ERROR = "X60002";
	public static final String INSUFFICIENT_SECURITY_CREDENTIALS = "X01043";
	public static final String NO_SUCH_CUBE = "X01425";
	public static final String UNKNOWN_IDENTIFIER = "X01427";
	/**
	 * X01432 is also used by HIERARCHY_MISMATCH and MEMBER_NOT_IN_SAME_HIERARCHY.
	 */
	public static final String BAD_FUNCTION_ARG = "X01432";
	public static final String UNABLE_TO_PROCESS_SET = "X01433";
	public static final String INVALID_IDENTIFIER = "X01433";
	public static final String DRILL_DIMENSION_NOT_IN_SET = "X01456";
	public static final String NOT_SUPPORTED_FOR_RAGGED_UNBALANCED_HIERARCHIES = "X01460";
	public static final String INVALID_HIER_ARG = "X01481";
	public static final String INVALID_DIMENSION_COUNT = "X01482";
	public static final String METHOD_NOT_SUPPORTED = "X01486";
	/**
	 * X01491 appears three times: SUBSET_TOO_LARGE, this name and EXPRESSION_EXCEEDS_MAX_SIZE.
	 */
	public static final String EXPRESSION_TOO_LARGE = "X01491";
        /**
         * Same code as MEMBER_OPERATION_FAILURE (X01495).
         */
        public static final String MEMBER_GET_ERROR = "X01495";
	/**
	 * X01508 is also ERROR_RETRIEVING_MEMBERS.
	 */
	public static final String MEMBER_FETCH_FAILURE = "X01508";
	public static final String SLICER_CONTAINS_NULL_MEMBERS = "X60003";
	public static final String ERROR_PARSING_MDX_STATEMENT = "X01499";
	public static final String ERROR_CREATING_CUBE_DIRECTORY = "X01500";
	public static final String NO_MEASURES_DIMENSION_FOR_CUBE = "X01501";
	public static final String MAX_MEMBERS_REACHED = "X01502";
	public static final String ERROR_RETRIEVING_MEMBERS = "X01508";
	public static final String METHOD_NOT_IMPLEMENTED = "X01509";
	public static final String ERROR_RETRIEVING_SIBLINGS = "X01510";
	public static final String MEMBER_NOT_IN_SAME_HIERARCHY = "X01432";
	public static final String NULL_EXPRESSION_ARG = "X01498";
        /**
         * Uses the X99xxx range rather than X01xxx, as CUBE_RETRIEVE_ERROR does too.
         */
        public static final String INVALID_CUBICS_PROVIDER = "X99004";
        public static final String PROVIDER_COULD_NOT_INSTANTIATE = "X01504";
        public static final String ERROR_EXECUTING_QUERY = "X01505";
        public static final String ERROR_INTERPRETING_MDX = "X01506";
	public static final String MEMBER_ID_DOES_NOT_EXIST = "X01507";
	public static final String TUPLE_NOT_FOUND = "X01511";
	public static final String UNEXPECTED_END_OF_IDENTIFIER = "X01512";
	public static final String UNEXPECTED_CHARACTER = "X01513";
	public static final String UNIQUE_NAME_IS_EMPTY = "X01514";
	public static final String EXPRESSION_EXCEEDS_MAX_SIZE = "X01491";
	/**
	 * Same code as CUBE_ALREADY_SET (X01497).
	 */
	public static final String UNABLE_TO_CLONE_TUPLE = "X01497";
	public static final String FAILED_TO_DRILL_MSG = "X01516";
	public static final String ERROR_PARSING_SET_MDX = "X01515";
	public static final String CUBE_RETRIEVE_ERROR = "X99008";
	public static final String TOO_MANY_CELLS = "X01487";
	public static final String TOO_MANY_NONEMPTY_CELLS = "X01488";
	public static final String MISSING_CUBE_NAME = "X01518";
	/**
	 * X59999 is a code of its own, used by no other name in this class.
	 */
	public static final String EXEC_CANCELLED = "X59999";
	public static final String DIM_MORE_THAN_ONCE_IN_TUPLE = "X01442";
	public static final String LEVEL_NUMBER_OUT_OF_RANGE = "X01520";
	public static final String LEVEL_NAME_NOT_FOUND = "X01521";
	/**
	 * The last and highest code in the X015xx run here; X01519 is not assigned to any name in this
	 * class.
	 */
	public static final String CANNOT_COMPARE_TUPLES = "X01522";
	
}
