package com.ibm.norbevia.xqe.resultsdk;

/**
 * Indicates the value state of items for states such as OK, NULL, and ERROR. 
 * Some possible values include, but are not limited to:  
 * 0 = Valid value. 
 * 1 = Missing Value/NULL value. 
 * 2 = Error value. For example, a crosstab cell overflowed.
 */
public enum ValueStateEnum
{
        /// Valid value
        OK,
        
        /// Missing Value/NULL value
        NULL,
        
        /// Error value
        ERROR,
        
        /// Security violation
        SECURITY_VIOLATION
};
