package com.ibm.norbevia.aurora.api.query.queryspec.expression;

/**
 * Enum for all operators
 * 
 * Arithmetic: NEGATE, PLUS, MINUS, MULTIPLY, DIVIDE 
 * Arithmetic Comparison: EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL
 * Logical: AND, OR
 * Predicate: IN, BETWEEN, LIKE
 * 
 * 
 */

public enum EOperator {
    /**
     * NEGATE is the only arithmetic constant here that reads as taking one operand; the others
     * read as taking two.
     */
    NEGATE,
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,

    EQUALS,
    NOT_EQUALS,
    LESS_THAN,
    GREATER_THAN,
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL,

    IN,
    OR,
    AND,
    BETWEEN,
    LIKE,
    
    /**
     * CONCAT is left out of the list in the enum comment above, which does not cover every
     * constant.
     */
    CONCAT
}
