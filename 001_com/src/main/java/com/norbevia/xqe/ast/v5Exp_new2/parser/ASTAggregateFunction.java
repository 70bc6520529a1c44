/*
 * Base parse-tree node for aggregate functions such as total, average, rank, the running and
 * moving summaries, and the regression statistics. Each node's kind is an integer subtype code.
 * setSubType stores the code and derives the node's native name from getSubTypeName at the same
 * time, so the code and the name stay in step. getFDSDataType uses the same code to pick the
 * result type: eight kinds report the type of their first child, and all others report numeric.
 * The distinct, all and prefilter flags are kept as boolean node properties.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public abstract class ASTAggregateFunction extends ASTFunction {

	/**
	 * Property keys for the boolean modifiers written by setDistinct, setAll and setPrefilter.
	 */
	public static final String PROP_BOOLEAN_DISTINCT = "distinct";

	public static final String PROP_BOOLEAN_ALL = "all";
	
	public static final String PROP_BOOLEAN_PREFILTER = "prefilter";
    
    /**
     * Subtype codes are plain ints, compared with == in getFDSDataType and switched on in
     * getSubTypeName, so each one must keep a distinct value.
     */
    public static final int SUBTYPE_AGGREGATE = 0;

    public static final int SUBTYPE_AVERAGE = 1;

    public static final int SUBTYPE_COUNT = 2;

    public static final int SUBTYPE_MAXIMUM = 4;

    public static final int SUBTYPE_MEDIAN = 5;

    public static final int SUBTYPE_MINIMUM = 6;

    public static final int SUBTYPE_STDDEV = 7;
    
    public static final int SUBTYPE_STDDEVPOP = 8;        

    public static final int SUBTYPE_TOTAL = 9;

    public static final int SUBTYPE_VARIANCE = 10;
    
    public static final int SUBTYPE_VARIANCEPOP = 11;

    public static final int SUBTYPE_FIRST = 12;

    public static final int SUBTYPE_LAST = 13;
    
    public static final int SUBTYPE_RANK = 14;
    
    public static final int SUBTYPE_PERCENTAGE = 15;

    public static final int SUBTYPE_PERCENTILE = 16;
    
    public static final int SUBTYPE_QUANTILE = 17;
    
    public static final int SUBTYPE_QUARTILE = 18;
    
    public static final int SUBTYPE_TERTILE = 19;
    
    public static final int SUBTYPE_MOVING_AVERAGE = 20;

    public static final int SUBTYPE_MOVING_TOTAL = 21;

    public static final int SUBTYPE_RUNNING_AVERAGE = 22;
    
    public static final int SUBTYPE_RUNNING_COUNT = 23;

    public static final int SUBTYPE_RUNNING_DIFFERENCE = 24;
    
    public static final int SUBTYPE_RUNNING_MAX = 25;

    public static final int SUBTYPE_RUNNING_MIN = 26;

    public static final int SUBTYPE_RUNNING_TOTAL = 27;

    public static final int SUBTYPE_FORECAST = 28;
    
    public static final int SUBTYPE_CORR = 29;

    public static final int SUBTYPE_COVARIANCEPOP = 30;

    public static final int SUBTYPE_COVARIANCESAMP = 31;

    public static final int SUBTYPE_REGR_AVGX = 32;

    public static final int SUBTYPE_REGR_AVGY = 33;

    public static final int SUBTYPE_REGR_COUNT = 34;
    
    public static final int SUBTYPE_REGR_INTERCEPT = 35;    
    
    public static final int SUBTYPE_REGR_R2 = 36;
    
    public static final int SUBTYPE_REGR_SLOPE = 37;    
    
    public static final int SUBTYPE_REGR_SXX = 38;

    public static final int SUBTYPE_REGR_SXY = 39;
    
    public static final int SUBTYPE_REGR_SYY = 40;        
    
    public static final int SUBTYPE_STDDEVSAMP = 41;
    
    public static final int SUBTYPE_VARIANCESAMP = 42;        

	/**
	 * No case in getSubTypeName handles 43, so setSubType(43) sets the native name to the empty
	 * string; getFDSDataType still treats it like SUBTYPE_AGGREGATE.
	 */
	public static final int SUBTYPE_AGGREGATE_UDF = 43;
	
	public static final int SUBTYPE_APPROX_COUNT_DISTINCT = 44;

    public ASTAggregateFunction(int id) {
        super(id);
    }

    public ASTAggregateFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    // Property Accessors
    public void setAll(boolean all) {
        setPropertyValue(PROP_BOOLEAN_ALL, all);
    }

    public void setDistinct(boolean distinct) {
        setPropertyValue(PROP_BOOLEAN_DISTINCT, distinct);
    }
    
    public void setPrefilter(boolean prefilter) {
        setPropertyValue(PROP_BOOLEAN_PREFILTER, prefilter);
    }

    /**
     * Most of the aggregate functions have
     * FDSDataTypeEnum.NUMERIC for their FDS types. So
     * we establish that as default, and override in the
     * few places where this is not correct. 
     * 
     *  @return FDSDataTypeEnum
     */
    public FDSDataTypeEnum getFDSDataType() {
    	 
        // These eight kinds take their type from the set expression rather than defaulting to
        // numeric. For example, subtype 6 (minimum) whose first child reports a string type
        // returns that string type, while subtype 9 (total) returns NUMERIC without reading any
        // child.
        if (getSubType() == SUBTYPE_AGGREGATE ||
        	getSubType() == SUBTYPE_AGGREGATE_UDF ||
            getSubType() == SUBTYPE_MAXIMUM ||
            getSubType() == SUBTYPE_MINIMUM ||
            getSubType() == SUBTYPE_FIRST ||
            getSubType() == SUBTYPE_LAST ||
            getSubType() == SUBTYPE_RUNNING_MAX ||
            getSubType() == SUBTYPE_RUNNING_MIN) {

           // Get datatype from the set expression
           // Common code for min, max, aggregate
           if (children.isEmpty()==false) {
                   // The cast assumes children are SimpleNode instances, since getFDSDataType is
                   // called on the child.
                   SimpleNode firstChild = ((SimpleNode)jjtGetChild(0));
                   return firstChild.getFDSDataType();
           }    
           else
           {
               return FDSDataTypeEnum.ANY;   
           }

       }
       else
       {
                // Every other code falls through to here, including any int that matches no
                // declared constant.
                return FDSDataTypeEnum.NUMERIC;   
       }
    }

    /**
     * Overridden so that every subtype change also refreshes the native name; for example,
     * setSubType(12) stores 12 and sets the native name to "first".
     */
    public void setSubType(int theSubType) {
        super.setSubType(theSubType);

        // set the string based on this value
        setNativeName(getSubTypeName(theSubType));
    }
    
    
    /**
     * Returns string representation of the provided sub-type value.
     * @param theSubType
     * @return String
     */
    public String getSubTypeName(int theSubType)
    {
        // Starting from "" means any code with no case, such as 43 or an undeclared value, yields
        // the empty string rather than null.
        String result = "";
        // Names are lower-case words joined by hyphens and do not always echo the constant, e.g.
        // SUBTYPE_STDDEV gives "standard-deviation", SUBTYPE_RUNNING_MAX gives "running-maximum"
        // and SUBTYPE_CORR gives "corr".
        switch (theSubType) {
            case SUBTYPE_AVERAGE:
                    result = "average";
                    break;
            case SUBTYPE_AGGREGATE:
                    result = "aggregate";
                    break;
            case SUBTYPE_COUNT:
                    result = "count";
                    break;
            case SUBTYPE_FIRST:
                    result = "first";
                    break;
            case SUBTYPE_LAST:
                    result = "last";
                    break;
            case SUBTYPE_MAXIMUM:
                    result = "maximum";
                    break;
            case SUBTYPE_MEDIAN:
                    result = "median";
                    break;
            case SUBTYPE_MINIMUM:
                    result = "minimum";
                    break;
            case SUBTYPE_MOVING_AVERAGE:
                    result = "moving-average";
                    break;
            case SUBTYPE_MOVING_TOTAL:
                    result = "moving-total";
                    break;
            case SUBTYPE_PERCENTAGE:
                    result = "percentage";
                    break;
            case SUBTYPE_PERCENTILE:
                    result = "percentile";
                    break;
            case SUBTYPE_QUANTILE:
                    result = "quantile";
                    break;
            case SUBTYPE_QUARTILE:
                    result = "quartile";
                    break;
            case SUBTYPE_TERTILE:
                    result = "tertile";
                    break;
            case SUBTYPE_RANK:
                    result = "rank";
                    break;
            case SUBTYPE_RUNNING_AVERAGE:
                    result = "running-average";
                    break;
            case SUBTYPE_RUNNING_COUNT:
                    result = "running-count";
                    break;
            case SUBTYPE_RUNNING_DIFFERENCE:
                    result = "running-difference";
                    break;
            case SUBTYPE_RUNNING_MAX:
                    result = "running-maximum";
                    break;
            case SUBTYPE_RUNNING_MIN:
                    result = "running-minimum";
                    break;
            case SUBTYPE_RUNNING_TOTAL:
                    result = "running-total";
                    break;
            case SUBTYPE_FORECAST:
                    result = "forecast";
                    break;
            // Standard deviation and variance each have three names: plain, "-pop" (codes 8 and
            // 11) and "-samp" (codes 41 and 42).
            case SUBTYPE_STDDEV:
                    result = "standard-deviation";
                    break;
            case SUBTYPE_STDDEVPOP:
                    result = "standard-deviation-pop";
                    break;
            case SUBTYPE_TOTAL:
                    result = "total";
                    break;
            case SUBTYPE_VARIANCE:
                    result = "variance";
                    break;
            case SUBTYPE_VARIANCEPOP:
                    result = "variance-pop";
                    break;
	        case SUBTYPE_CORR:
	                result = "corr";
	                break;
	        case SUBTYPE_COVARIANCEPOP:
	                result = "covariance-pop";
	                break;
	        case SUBTYPE_COVARIANCESAMP:
	                result = "covariance-samp";
	                break;
	        // All regression kinds, codes 32 to 40, share the "regression-" prefix.
	        case SUBTYPE_REGR_AVGX:
	                result = "regression-average-x";
	                break;
	        case SUBTYPE_REGR_AVGY:
	                result = "regression-average-y";
	                break;
	        case SUBTYPE_REGR_COUNT:
	                result = "regression-count";
	                break;
	        case SUBTYPE_REGR_INTERCEPT:
	                result = "regression-intercept";
	                break;
	        case SUBTYPE_REGR_R2:
	                result = "regression-r2";
	                break;
	        case SUBTYPE_REGR_SLOPE:
	                result = "regression-slope";
	                break;
	        case SUBTYPE_REGR_SXX:
	                result = "regression-sxx";
	                break;
	        case SUBTYPE_REGR_SXY:
	                result = "regression-sxy";
	                break;
	        case SUBTYPE_REGR_SYY:
	                result = "regression-syy";
	                break;
	        case SUBTYPE_STDDEVSAMP:
	                result = "standard-deviation-samp";
	                break;
	        case SUBTYPE_VARIANCESAMP:
	                result = "variance-samp";
	                break;
			case SUBTYPE_APPROX_COUNT_DISTINCT:
					result = "approx-count-distinct";
					break;
        }
        // When called from setSubType, this string goes straight to setNativeName.
        return result;
    }



}
