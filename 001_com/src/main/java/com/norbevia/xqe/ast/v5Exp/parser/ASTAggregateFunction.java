package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Abstract base for aggregate parse nodes; the SUBTYPE codes here are the ones
 * V5ValueSummaryFunction switches on.
 */
public abstract class ASTAggregateFunction extends SimpleNode {

    public static final String PROP_BOOLEAN_DISTINCT = "distinct";

    public static final String PROP_BOOLEAN_PREFILTER = "prefilter";

    /**
     * Code 3 is not defined here, yet V5ValueSummaryFunction treats it like COUNT.
     */
    final public static int SUBTYPE_AGGREGATE = 0; // Default Aggregate
    // Function

    final public static int SUBTYPE_AVERAGE = 1; // AVERAGE function

    final public static int SUBTYPE_COUNT = 2; // COUNT function

    final public static int SUBTYPE_MAXIMUM = 4; // MAX function

    final public static int SUBTYPE_MEDIAN = 5; // MEDIAN function

    final public static int SUBTYPE_MINIMUM = 6; // MIN function

    final public static int SUBTYPE_STDDEV = 7; // STDDEV function

    final public static int SUBTYPE_STDDEVPOP = 8; // STDDEVPOP function

    final public static int SUBTYPE_TOTAL = 9; // TOTAL function

    final public static int SUBTYPE_VARIANCE = 10; // VARIANCE function

    final public static int SUBTYPE_VARIANCEPOP = 11; // VARIANCEPOP function

    final public static int SUBTYPE_FIRST = 12; // FIRST function

    final public static int SUBTYPE_LAST = 13; // LAST function

    final public static int SUBTYPE_RANK = 14; // RANK function

    final public static int SUBTYPE_PERCENTAGE = 15; // PERCENTAGE function

    final public static int SUBTYPE_PERCENTILE = 16; // PERCENTILE function

    final public static int SUBTYPE_QUANTILE = 17; // QUANTILE function

    final public static int SUBTYPE_QUARTILE = 18; // QUARTILE function

    final public static int SUBTYPE_TERTILE = 19; // TERTILE function

    final public static int SUBTYPE_MOVING_AVERAGE = 20; // MOVING AVERAGE

    // function

    final public static int SUBTYPE_MOVING_TOTAL = 21; // MOVING TOTAL function

    final public static int SUBTYPE_RUNNING_AVERAGE = 22; // RUNNING AVERAGE

    // function

    final public static int SUBTYPE_RUNNING_COUNT = 23; // RUNNING COUNT

    // function

    final public static int SUBTYPE_RUNNING_DIFFERENCE = 24; // RUNNING DIFFERENCE

    // function

    final public static int SUBTYPE_RUNNING_MAX = 25; // RUNNING MAX function

    final public static int SUBTYPE_RUNNING_MIN = 26; // RUNNING MIN function

    final public static int SUBTYPE_RUNNING_TOTAL = 27; // RUNNING TOTAL

    // function

    final public static int SUBTYPE_FORECAST = 28; // FORECAST function

    public ASTAggregateFunction(int id) {
        super(id);
    }

    public ASTAggregateFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public void setDistinct(boolean isDistinct) {
        // The boolean is autoboxed before it is stored in the property map.
        setPropertyValue(PROP_BOOLEAN_DISTINCT, isDistinct);
    }

    public void setPrefilter(boolean isPrefilter) {
        // Autoboxed the same way as the distinct flag.
        setPropertyValue(PROP_BOOLEAN_PREFILTER, isPrefilter);
    }

}
