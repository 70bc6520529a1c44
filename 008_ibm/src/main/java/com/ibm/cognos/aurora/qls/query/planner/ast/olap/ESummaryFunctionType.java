/*
 * Summary functions paired with their MDX keywords; the keyword serves as both toString and the
 * lookup key.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Summary functions.
 */
public enum ESummaryFunctionType {
    AGGREGATE("aggregate"), 
    SUM("SUM"), 
    MINIMUM("MIN"), 
    MAXIMUM("MAX"), 
    AVERAGE("AVG"), 
    MEDIAN("MEDIAN"), 
    STANDARD_DEVIATION("STDDEV"), 
    STANDARD_DEVIATION_POPULATION("STDDEVP"), 
    VARIANCE("VAR"), 
    VARIANCE_POPULATION("VARP");

    private final String mdxKeyword;

    ESummaryFunctionType(String aMdxKeyword){
        this.mdxKeyword = aMdxKeyword;
    }

    public String toString() {
        return mdxKeyword;
    }

    /**
     * Matches the exact, case-sensitive keyword, not the constant name: "MIN" gives MINIMUM, while
     * "min", "MINIMUM", null or an empty string fall back to AGGREGATE.
     */
    public static ESummaryFunctionType getSummaryFunction(String name) 
    {
        if ( name != null && !name.equals("") )
        {
            for (ESummaryFunctionType e : values())
            {
                if (e.toString().equals(name))
                {
                    return e;
                }
            }
        }
        return AGGREGATE;
    }
}
