package com.norbevia.xqe.runtree.olap.decoration.rulesfactory;

/**
 * This is the central place for dynamic OLAPRule type decisions. 
 */
public class OLAPRuleTypeEnum {

    /**
     * Nesting rule type.
     */
    public static final int NESTING = 0;
    
    /** Rule Types used by OLAPDecorations */
    public static final int  ABSTRACT_OLAP = 1;
    
    /** 
     * Used by OLAPCalculatedMembers 
     */
    public static final int OLAP_CALCULATED_MEMBER = 2;

    /** 
     * Used by empty row decoration rules.
     */
    public static final int OLAP_EMPTY_ROW = 3;

    /** 
     * 
     * Used by OLAPHierarchy
     */
    public static final int OLAP_HIERARCHY = 6;
    
    /** 
     * Used by OLAPQueryCalculations
     */
    public static final int OLAP_QUERY_CALCULATION = 11;

    /** 
     * 
     * Used by OLAPSet
     */
    public static final int OLAP_SET = 12;
}
