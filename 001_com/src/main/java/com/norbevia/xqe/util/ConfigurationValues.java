/*
 * Reads integer, percentage and boolean settings by name. It prefers the current request's
 * multi-request context and falls back to the XQE service configuration when there is no current
 * execution environment or it has no such context. The string constants are setting names that
 * callers pass to these readers. An integer outside its allowed range, or a ConversionException
 * during any read, is replaced by the caller's default, so a bad setting degrades to the default
 * instead of failing the request.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import org.apache.commons.configuration.ConversionException;

/**
 * Manages getting values from configuration
 */

public class ConfigurationValues {
	public static final String GROUP_MEASURES_INTO_FEWER_DB_AGGREGATES = "GroupMeasuresIntoFewerDBAggregateQueries";

	public static final String MAX_CUBE_LOAD_THREADS_OVERRIDE = "MaxCubeLoadThreadsOverride";

	public static final String USE_STACKED_AGGREGATES = "UseStackedAggregates";

	public static final String MAX_DATACACHE_AGGREGATE_DEFINITIONS = "MaxDataCacheAggregateDefinitions";

	public static final String IN_MEM_AGGS_MUST_MATCH_IN_DB_AGGS = "qsAutomaticAggregateOptimizationMatchInDatabaseAggregates"; 

    public static final String ADVISOR_DELETE_AGGREGATE_PCT_SPACE_THRESHOLD = "qsAdvisorDeleteAggregatePctSpaceThreshold";
    
    public static final String ADVISOR_ADD_AGGREGATE_PCT_SPACE_THRESHOLD = "qsAdvisorAddAggregatePctSpaceThreshold";
    
    public static final String ADVISOR_MAX_PCT_SPACE_PER_AGGREGATE = "qsAdvisorMaxPctSpacePerAggregate";
    
    public static final String ADVISOR_REPLACE_AGGREGATES_RATING_PCT_THRESHOLD = "qsAdvisorReplaceAggregatesRatingPctThreshold";
    
    public static final String ADVISOR_IN_MEMORY_AGGREGATE_TO_FACT_CARDINALITY_PCT_THRESHOLD = "qsAdvisorInMemoryAggregateToFactCardinalityPctThreshold";
    
    public static final String ADVISOR_MAX_GET_SLICE_CARDINALITY_CALLS_WHEN_RECOMMENDING_INITIAL_AGGREGATES = "qsAdvisorMaxGetSliceCardinalityCallsWhenReccommendingInitialAggregates";
    
    public static final String ADVISOR_MAX_GET_SLICE_CARDINALITY_CALLS_WHEN_ADJUSTING_AGGREGATES = "qsAdvisorMaxGetSliceCardinalityCallsWhenAdjustingAggregates";
    
    public static final String ADVISOR_MAX_NUMBER_OF_INITIAL_AGGREGATES  = "qsAdvisorMaxNumberOfInitialAggregates";
    
    public static final String ADVISOR_SMART_SLICE_CARDINALITY_ESTIMATE = "qsAdvisorSmartSliceCardinalityEstimate";
    
    /**
     * Divisor that turns an integer percent setting in 0..100 into a fraction in 0.0..1.0.
     */
    private static final int ONE_HUNDRED = 100; 
    
    public static int getInt(String valueName, int defaultValue)
    	{
    	// The full int range means no value is rejected as out of range; only a
    	// ConversionException brings back the default.
    	return getInt(valueName, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    	}
    
    // .. for values that must be positive or zero
    public static int getZeroOrPositiveInt(String valueName, int defaultValue)
    	{
    	// Negative settings are replaced by the default, e.g. a configured -1 with default 8
    	// returns 8.
    	return getInt(valueName, defaultValue, 0, Integer.MAX_VALUE);
    	}

    /**
     * The range check is inclusive at both ends and applies only to the looked-up value, so a
     * default lying outside minValue..maxValue is still returned unchanged.
     */
    public static int getInt(String valueName, int defaultValue, int minValue, int maxValue)
	{
    	int value = defaultValue;
    	try
    	{

		IExecutionEnvironment ee = ExecutionEnvironmentContext.getExecutionEnvironment();

    		if (ee != null)
    		{
    			MultiRequestContext mrc = ee.getMultiRequestContextNoThrow();
    			if (mrc != null)
    			{
    				value = mrc.fetchgetIntConfiguration(valueName,defaultValue);
    			}
			else
			{
				value = getIntValueFromXQEConfiguration(valueName, defaultValue);
			}
     		}
		else
		{
			value = getIntValueFromXQEConfiguration(valueName, defaultValue);
		}

    		// correct bad values
    		if (value < minValue || value > maxValue)
    			value = defaultValue;
    		
    		} 
    	catch (ConversionException cx)
			{
			// If we cannot get a value, at least use the default
			value = defaultValue;
			}

    	return value;	
	}
    
	/**
	 * Example: a setting of 25 returns 0.25; a setting of 150 fails the 0..100 check, so a default
	 * of 10 is used and 0.10 is returned.
	 */
	public static double getPercentFromInt(String valueName, int defaultValue)
	{
		int intPct = getInt(valueName,defaultValue,0,ONE_HUNDRED);
		// The cast to double comes before the division; integer division would turn every value
		// below 100 into 0.
		double pct = ((double)intPct) / ONE_HUNDRED;
		return pct;
	}
	
    /**
     * Uses the same lookup order as getInt but has no range check; only a ConversionException
     * replaces the read value with the default.
     */
    public static boolean getBoolean(String valueName, boolean defaultValue)
    {
    	boolean value = defaultValue;
    	
    	try
    	{
	    IExecutionEnvironment ee = ExecutionEnvironmentContext.getExecutionEnvironment();
    		if (ee != null)
    		{
    			MultiRequestContext mrc = ee.getMultiRequestContextNoThrow();
    			if (mrc != null)
    			{
    				value = mrc.fetchBooleanConfiguration(valueName,defaultValue);
    			}
			else
			{
				value = getBooleanValueFromXQEConfiguration(valueName, defaultValue);
			}
     		}
		else
		{
			value = getBooleanValueFromXQEConfiguration(valueName, defaultValue);
		}
    	}
    	catch (ConversionException cx)
    	{
    		value = defaultValue;
    	}
    	
    	return value;
    }
    
	/**
	 * Fallback source used when no request-level context is available, read from the XQE service's
	 * configuration through the manager singleton.
	 */
	private static int getIntValueFromXQEConfiguration(String valueName, int defaultValue)
	{
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

			return configuration.getIntProperty(valueName, defaultValue );
	}
	
	private static boolean getBooleanValueFromXQEConfiguration(String valueName, boolean defaultValue)
	{
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

			return configuration.getBooleanProperty(valueName, defaultValue);
	}

}
