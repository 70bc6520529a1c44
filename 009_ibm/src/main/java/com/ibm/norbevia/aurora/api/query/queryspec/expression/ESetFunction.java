package com.ibm.norbevia.aurora.api.query.queryspec.expression;

/**
 * An Enum of all the set operations supported 
 * 
 * BottomCount, DrillDown, DrillUp, Head, LastPeriods, MTD, QTD, Tail, TopCount, Ytd
 * 
 */

public enum ESetFunction {
    /**
     * The constants are all upper case while the enum comment spells them in mixed case, so any
     * lookup by name through valueOf must use the upper-case form.
     */
    BOTTOMCOUNT,
    DRILLDOWN,
    DRILLUP,
    HEAD,
    LASTPERIODS,
    MTD,
    QTD,
    TAIL,
    TOPCOUNT,
	YTD;
}
