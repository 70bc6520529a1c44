/*
 * Maps each built-in aggregate function subtype code to the lowercase function name used for it,
 * through int and String constants and a single switch in getName.
 * V5AggregateFunction.getNativeName falls back on getName whenever no native name is stored.
 * V5AggregateFunction.setSubType drops the stored native name for every subtype other than
 * SUBTYPE_UDF, so for built-in aggregates this table alone supplies the name. The class holds only
 * static members.
 */
package com.norbevia.xqe.ast.v5Exp;

/**
 * V5AST Function Subtype.
 *
 */
public abstract class V5AggregateFunctionSubtype 
{
    /**
     * The user-defined aggregate code has no case in getName, so getName(43) falls to the default
     * and returns an empty string. A UDF node therefore needs its own native name, which
     * V5AggregateFunction.setSubType keeps only for this subtype;
     * V5AggregateFunction.isSameExpression also compares native names only for this subtype.
     */
    public static final int SUBTYPE_UDF                          = 43; // user-defined aggregate function
    
    /**
     * Subtype codes are stored on nodes as plain integers, so changing a value changes the name
     * getName returns for nodes already built with that number. Each value must stay unique,
     * because a duplicate case label in getName would not compile.
     */
    public static final int SUBTYPE_AGGREGATE                    = 0;
    public static final int SUBTYPE_AVERAGE                      = 1;
    public static final int SUBTYPE_COUNT                        = 2;
    /**
     * COUNTALL keeps its own code but shares the name "count" with SUBTYPE_COUNT in getName, so
     * the name alone cannot tell them apart: getName(2) and getName(3) both return "count".
     */
    public static final int SUBTYPE_COUNTALL                     = 3;
    public static final int SUBTYPE_MAXIMUM                      = 4;
    public static final int SUBTYPE_MEDIAN                       = 5;
    public static final int SUBTYPE_MINIMUM                      = 6;
    /**
     * The three standard deviation codes, 7, 8 and 41, map to three different names in getName, so
     * the plain, population and sample forms stay distinct; the variance codes 10, 11 and 42 work
     * the same way.
     */
    public static final int SUBTYPE_STDDEV                       = 7;
    public static final int SUBTYPE_STDDEVPOP                    = 8;
    public static final int SUBTYPE_TOTAL                        = 9;
    public static final int SUBTYPE_VARIANCE                     = 10;
    public static final int SUBTYPE_VARIANCEPOP                  = 11;
    public static final int SUBTYPE_FIRST                        = 12;
    public static final int SUBTYPE_LAST                         = 13;
    public static final int SUBTYPE_RANK                         = 14;
    public static final int SUBTYPE_PERCENTAGE                   = 15;
    public static final int SUBTYPE_PERCENTILE                   = 16;
    public static final int SUBTYPE_QUANTILE                     = 17;
    public static final int SUBTYPE_QUARTILE                     = 18;
    public static final int SUBTYPE_TERTILE                      = 19;
    public static final int SUBTYPE_MOVING_AVERAGE               = 20;
    public static final int SUBTYPE_MOVING_TOTAL                 = 21;
    public static final int SUBTYPE_RUNNING_AVERAGE              = 22;
    public static final int SUBTYPE_RUNNING_COUNT                = 23;
    public static final int SUBTYPE_RUNNING_DIFFERENCE           = 24;
    public static final int SUBTYPE_RUNNING_MAX                  = 25;
    public static final int SUBTYPE_RUNNING_MIN                  = 26;
    public static final int SUBTYPE_RUNNING_TOTAL                = 27;
    /**
     * Codes 29 through 42 each have their own name constant and their own case in getName.
     */
    public static final int SUBTYPE_CORR              = 29;
    public static final int SUBTYPE_COVARIANCE_POP    = 30;
    public static final int SUBTYPE_COVARIANCE_SAMP   = 31;
    public static final int SUBTYPE_REGR_AVGX         = 32;
    public static final int SUBTYPE_REGR_AVGY         = 33;
    public static final int SUBTYPE_REGR_COUNT        = 34;
    public static final int SUBTYPE_REGR_INTERCEPT    = 35;
    public static final int SUBTYPE_REGR_R2           = 36;
    public static final int SUBTYPE_REGR_SLOPE        = 37;
    public static final int SUBTYPE_REGR_SXX          = 38;
    public static final int SUBTYPE_REGR_SXY          = 39;
    public static final int SUBTYPE_REGR_SYY          = 40;
    public static final int SUBTYPE_STDDEVSAMP        = 41;
    public static final int SUBTYPE_VARIANCESAMP      = 42;
    // subtype 43 is used for UDF
    public static final int SUBTYPE_APPROX_COUNT_DISTINCT = 44;
    
    /**
     * These strings are what getName returns, and what V5AggregateFunction.getNativeName reports
     * for a node with no stored native name. Most are lowercase and hyphenated, but the
     * approximate distinct count name uses an underscore, so any comparison against these names
     * must use the exact string.
     */
    public static final String NAME_AGGREGATE                    = "aggregate";
    public static final String NAME_AVERAGE                      = "average";
    public static final String NAME_COUNT                        = "count";
    public static final String NAME_MAXIMUM                      = "maximum";
    public static final String NAME_MEDIAN                       = "median";
    public static final String NAME_MINIMUM                      = "minimum";
    /**
     * The population and sample names both begin with this plain name, so a prefix test on
     * "standard-deviation" matches all three.
     */
    public static final String NAME_STANDARD_DEVIATION           = "standard-deviation";
    public static final String NAME_STANDARD_DEVIATION_POP       = "standard-deviation-pop";
    public static final String NAME_STANDARD_DEVIATION_SAMP      = "standard-deviation-samp";
    public static final String NAME_TOTAL                        = "total";
    public static final String NAME_VARIANCE                     = "variance";
    public static final String NAME_VARIANCE_POP                 = "variance-pop";
    public static final String NAME_VARIANCE_SAMP                = "variance-samp";
    public static final String NAME_FIRST                        = "first";
    public static final String NAME_LAST                         = "last";
    public static final String NAME_RANK                         = "rank";
    public static final String NAME_PERCENTAGE                   = "percentage";
    public static final String NAME_PERCENTILE                   = "percentile";
    public static final String NAME_QUANTILE                     = "quantile";
    public static final String NAME_QUARTILE                     = "quartile";
    public static final String NAME_TERTILE                      = "tertile";
    public static final String NAME_MOVING_AVERAGE               = "moving-average";
    public static final String NAME_MOVING_TOTAL                 = "moving-total";
    public static final String NAME_RUNNING_AVERAGE              = "running-average";
    public static final String NAME_RUNNING_COUNT                = "running-count";
    public static final String NAME_RUNNING_DIFFERENCE           = "running-difference";
    public static final String NAME_RUNNING_MAXIMUM              = "running-maximum";
    public static final String NAME_RUNNING_MINIMUM              = "running-minimum";
    public static final String NAME_RUNNING_TOTAL                = "running-total";
    public static final String NAME_CORR                         = "corr";
    public static final String NAME_COVARIANCE_POP               = "covariance-pop";
    public static final String NAME_COVARIANCE_SAMP              = "covariance-samp"; 
    public static final String NAME_REGR_AVGX                    = "regression-average-x";
    public static final String NAME_REGR_AVGY                    = "regression-average-y";
    public static final String NAME_REGR_COUNT                   = "regression-count";
    public static final String NAME_REGR_INTERCEPT               = "regression-intercept";
    public static final String NAME_REGR_R2                      = "regression-r2";
    public static final String NAME_REGR_SLOPE                   = "regression-slope";
    public static final String NAME_REGR_SXX                     = "regression-sxx";    
    public static final String NAME_REGR_SXY                     = "regression-sxy";
    public static final String NAME_REGR_SYY                     = "regression-syy";
    /**
     * Returned for SUBTYPE_APPROX_COUNT_DISTINCT (44), the only declared code above the UDF code
     * of 43.
     */
    public static final String NAME_APPROX_COUNT_DISTINCT        = "approx_count_distinct";
    
    
    /**
     * Get the name of the aggregate function subtype.
     * 
     * @param subtype
     *   The subtype of the node
     * 
     * @return
     *   The function name, or an empty string for an unknown subtype
     * 
     */
    public static String getName(
        int     subtype)
    {
        // Resolves the name with one case per code. Codes with no case, including SUBTYPE_UDF and
        // any number outside the declared constants, return an empty string rather than null, so
        // callers get no null from here but must treat an empty result as unknown.
        switch (subtype) 
        {
            case SUBTYPE_AGGREGATE                     :
                return NAME_AGGREGATE;
            case SUBTYPE_AVERAGE                       :
                return NAME_AVERAGE;
            case SUBTYPE_COUNT                         :
            // Falls through to the COUNT case, which gives both codes the same name.
            case SUBTYPE_COUNTALL         	           :
                return NAME_COUNT;
            case SUBTYPE_MAXIMUM                       :
                return NAME_MAXIMUM;
            case SUBTYPE_MEDIAN                        :
                return NAME_MEDIAN;
            case SUBTYPE_MINIMUM                       :
                return NAME_MINIMUM;
            case SUBTYPE_STDDEV                        :
                return NAME_STANDARD_DEVIATION;
            case SUBTYPE_STDDEVPOP                     :
                return NAME_STANDARD_DEVIATION_POP;
            case SUBTYPE_STDDEVSAMP                    :
                return NAME_STANDARD_DEVIATION_SAMP;
            case SUBTYPE_TOTAL                         :
                return NAME_TOTAL;
            case SUBTYPE_VARIANCE                      :
                return NAME_VARIANCE;
            // Sample variance (42) is listed before population variance (11); the order of cases
            // in a switch does not affect which branch is taken.
            case SUBTYPE_VARIANCESAMP                    :
                return NAME_VARIANCE_SAMP;
            case SUBTYPE_VARIANCEPOP                    :
                return NAME_VARIANCE_POP;
            case SUBTYPE_FIRST                         :
                return NAME_FIRST;
            case SUBTYPE_LAST                          :
                return NAME_LAST;
            case SUBTYPE_RANK                          :
                return NAME_RANK;
            case SUBTYPE_PERCENTAGE                    :
                return NAME_PERCENTAGE;
            case SUBTYPE_PERCENTILE                    :
                return NAME_PERCENTILE;
            case SUBTYPE_QUANTILE                      :
                return NAME_QUANTILE;
            case SUBTYPE_QUARTILE                      :
                return NAME_QUARTILE;
            case SUBTYPE_TERTILE                       :
                return NAME_TERTILE;
            case SUBTYPE_MOVING_AVERAGE                :
                return NAME_MOVING_AVERAGE;
            case SUBTYPE_MOVING_TOTAL                  :
                return NAME_MOVING_TOTAL;
            case SUBTYPE_RUNNING_AVERAGE               :
                return NAME_RUNNING_AVERAGE;
            case SUBTYPE_RUNNING_COUNT                 :
                return NAME_RUNNING_COUNT;
            case SUBTYPE_RUNNING_DIFFERENCE            :
                return NAME_RUNNING_DIFFERENCE;
            // The running maximum and minimum codes use the short constant names RUNNING_MAX and
            // RUNNING_MIN, but they map to the longer names "running-maximum" and
            // "running-minimum".
            case SUBTYPE_RUNNING_MAX                   :
                return NAME_RUNNING_MAXIMUM; 
            case SUBTYPE_RUNNING_MIN                   :
                return NAME_RUNNING_MINIMUM; 
            case SUBTYPE_RUNNING_TOTAL                 :
                return NAME_RUNNING_TOTAL;
            case SUBTYPE_CORR                          :
                return NAME_CORR;
            case SUBTYPE_COVARIANCE_POP                :
                return NAME_COVARIANCE_POP;
            case SUBTYPE_COVARIANCE_SAMP               :
                return NAME_COVARIANCE_SAMP;
            case SUBTYPE_REGR_AVGX                     :
                return NAME_REGR_AVGX;
            case SUBTYPE_REGR_AVGY                     :
                return NAME_REGR_AVGY;
            case SUBTYPE_REGR_COUNT                    :
                return NAME_REGR_COUNT;
            case SUBTYPE_REGR_INTERCEPT                :
                return NAME_REGR_INTERCEPT;
            case SUBTYPE_REGR_R2                       :
                return NAME_REGR_R2;
            case SUBTYPE_REGR_SLOPE                    :
                return NAME_REGR_SLOPE;
            case SUBTYPE_REGR_SXX                      :
                return NAME_REGR_SXX;
            case SUBTYPE_REGR_SXY                      :
                return NAME_REGR_SXY;
            case SUBTYPE_REGR_SYY                      :
                return NAME_REGR_SYY;
            case SUBTYPE_APPROX_COUNT_DISTINCT         :
                return NAME_APPROX_COUNT_DISTINCT;
            // Reached for SUBTYPE_UDF and for every undeclared code; for example, getName(28) and
            // getName(-1) both return an empty string.
            default :
                return ""; 
            
        } // end of switch
        
    }
    
    
    /**
     * The private constructor blocks instantiation, so the class serves only as a holder for its
     * constants and getName.
     */
    private V5AggregateFunctionSubtype()
    {
    }
};
