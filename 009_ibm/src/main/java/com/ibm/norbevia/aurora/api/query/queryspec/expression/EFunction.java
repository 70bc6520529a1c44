/*
 * Names the scalar functions an expression may call, grouped by comments into string and date-time
 * kinds, with each date operation and date part as its own constant.
 */
package com.ibm.norbevia.aurora.api.query.queryspec.expression;

/**
 * Enum for all available Scalar functions
 * 
 */
public enum EFunction {
    // String functions
    CAST,
    CHARACTER_LENGTH,
    LOWER,
    POSITION,
    SUBSTRING,
    TRIM,
    UPPER,

    // Datetime functions
    CURRENT_DATE,
    CURRENT_TIME,
    CURRENT_TIMESTAMP,
    LOCAL_TIME,
    LOCAL_TIMESTAMP,
    
    ADD_DAYS,
    ADD_MONTHS,
    ADD_YEARS,
	SUBTRACT_DAYS,
	SUBTRACT_MONTHS,
	SUBTRACT_YEARS,
	
	DAY_OF_WEEK,
	DAY_OF_MONTH,
	DAY_OF_YEAR,
	WEEK_OF_YEAR,
    
    YEAR,
    MONTH,
    DAY,
    HOUR,
    MINUTE,
    SECOND;
}
