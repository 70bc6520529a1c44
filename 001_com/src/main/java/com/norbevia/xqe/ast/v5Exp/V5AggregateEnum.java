package com.norbevia.xqe.ast.v5Exp;

/**
 * Enumeration that defines all the values that can be found in a Framework model 
 * <dmInitInfo> for the  "aggregate" property.  This enumeration defines all the
 * possible aggregates.
 *
 */
public final class V5AggregateEnum
{
   /** Name of the "aggregate" property. */
   public static final String AGGREGATE = "aggregate";

   public static final int NONE = 0;
   public static final String NONE_NAME = "none";
   public static final int SUMMARIZE = 1;
   public static final String SUMMARIZE_NAME = "summarize";
   public static final int CALCULATED = 2;
   public static final String CALCULATED_NAME = "calculated";
   public static final int AUTOMATIC = 3;
   public static final String AUTOMATIC_NAME = "automatic";
   /** Equivalent to SUM aggregate function. */
   public static final int TOTAL = 4;
   public static final String TOTAL_NAME = "total";
   public static final int COUNT = 5;
   public static final String COUNT_NAME = "count";
   public static final int COUNT_DISTINCT = 6;
   public static final String COUNT_DISTINCT_NAME = "countDistinct";
   public static final int AVERAGE = 7;
   public static final String AVERAGE_NAME = "average";
   public static final int MINIMUM = 8;
   public static final String MINIMUM_NAME = "minimum";
   public static final int MAXIMUM = 9;
   public static final String MAXIMUM_NAME = "maximum";
   public static final int MEDIAN = 10;
   public static final String MEDIAN_NAME = "median";
   public static final int VARIANCE = 11;
   public static final String VARIANCE_NAME = "variance";
   public static final int STANDARD_DEVIATION = 12;
   public static final String STANDARD_DEVIATION_NAME = "standardDeviation";
   public static final int NOT_APPLICABLE = 13;
   public static final String NOT_APPLICABLE_NAME = "notApplicable";
   public static final int TRUE = 14;
   public static final String TRUE_NAME = "true";
   public static final int FALSE = 15;
   public static final String FALSE_NAME = "false";
   public static final int UNSUPPORTED = 16;
   public static final String UNSUPPORTED_NAME = "unsupported";
   public static final int UNKNOWN = -1;
   public static final String UNKNOWN_NAME = "unknown";

   // ---------------------------------------------------------------------
   // Class Methods
   // ---------------------------------------------------------------------
   /**
     * There is none of this enumeration constructed.
     */
   private V5AggregateEnum()
   {
   }

   /**
    * Returns the aggregate as an int.
    *
    * @param name the aggregate as a string.
    *
    * @return the aggregate as an int.  If the aggregate is not found, -1 is returned.
    */
   public static int getAggregate(String name)
   {
      // A null name throws NullPointerException. Matching is exact and case-sensitive, and
      // anything not listed gives UNKNOWN (-1).
      if (name.equals(NONE_NAME))
      {
         return NONE;
      }

      if (name.equals(CALCULATED_NAME))
      {
         return CALCULATED;
      }

      if (name.equals(SUMMARIZE_NAME))
      {
         return SUMMARIZE;
      }

      if (name.equals(AUTOMATIC_NAME))
      {
         return AUTOMATIC;
      }

      if (name.equals(TOTAL_NAME))
      {
         return TOTAL;
      }

      if (name.equals(COUNT_NAME))
      {
         return COUNT;
      }

      if (name.equals(COUNT_DISTINCT_NAME))
      {
         return COUNT_DISTINCT;
      }

      if (name.equals(AVERAGE_NAME))
      {
         return AVERAGE;
      }

      if (name.equals(MINIMUM_NAME))
      {
         return MINIMUM;
      }

      if (name.equals(MAXIMUM_NAME))
      {
         return MAXIMUM;
      }

      if (name.equals(MEDIAN_NAME))
      {
         return MEDIAN;
      }

      if (name.equals(VARIANCE_NAME))
      {
         return VARIANCE;
      }

      if (name.equals(STANDARD_DEVIATION_NAME))
      {
         return STANDARD_DEVIATION;
      }

      if (name.equals(NOT_APPLICABLE_NAME))
      {
         return NOT_APPLICABLE;
      }

      if (name.equals(TRUE_NAME))
      {
         return TRUE;
      }

      if (name.equals(FALSE_NAME))
      {
         return FALSE;
      }
      
      if (name.equals(UNSUPPORTED_NAME))
      {
         return UNSUPPORTED;
      }

      return UNKNOWN;
   }

   /**
     * Tests whether an aggregate is "sum" or one of the aggregates that map
     * to a standard aggregate function (total, count, countDistinct, average,
     * minimum, maximum, median, variance, standardDeviation).
     *
     * @param aggregateName the name to test
     *
     * @return true if the aggregate name is one of these values,
     *         false otherwise.
     */
   public static boolean isStandardAggregate(String aggregateName)
   {
      boolean answer = true;

      // "sum" has no constant of its own, so it is accepted here before the lookup.
      if (aggregateName.equals("sum"))
      {
         return true;
      }

      int aggregateType = getAggregate(aggregateName);

      // Only total, count, countDistinct, average, minimum, maximum, median, variance and
      // standardDeviation pass. Every other value, including UNKNOWN, gives false.
      switch (aggregateType)
      {
         case TOTAL:
         case COUNT:
         case COUNT_DISTINCT:
         case AVERAGE:
         case MINIMUM:
         case MAXIMUM:
         case MEDIAN:
         case VARIANCE:
         case STANDARD_DEVIATION:
            break;
         default:
            answer = false;
            break;
      } //end switch

      return answer;
   }

   /**
     * Tests whether the specified regularAggregate is defined (non-null) and is not
     * a value of "unknown", "unsupported", "automatic", "calculated", "none", or 
     * "notApplicable".
     *
     * @param regularAggregate the aggregate name to test, may be null
     *
     * @return true if the regularAggregate is defined and is not "none", "unknown",
     *              "unsupported", "automatic", "calculated", or "notApplicable".
     */
   public static boolean isDefinedRegularAggregate(String regularAggregate)
   {
      // Null is accepted and gives false. "true", "false" and every unrecognised name give true.
      if (regularAggregate == null 
            || regularAggregate.equals(NONE_NAME)
            || regularAggregate.equals(UNKNOWN_NAME)
            || regularAggregate.equals(UNSUPPORTED_NAME)
            || regularAggregate.equals(AUTOMATIC_NAME)
            || regularAggregate.equals(CALCULATED_NAME)
            || regularAggregate.equals(NOT_APPLICABLE_NAME))
      {
         return false;
      }
      return true;
   }

   /**
     * Tests whether an aggregate (of a data item or of a model calculation) names a real
     * aggregation: the same test as isDefinedRegularAggregate, so "none" is not defined.
     *
     * @param aggregateName the aggregate to test, may be null
     */
   public static boolean isDefinedAggregate(String aggregateName)
   {
      return isDefinedRegularAggregate(aggregateName);
   }

   /**
     * Tests whether the specified aggregateFunctionName is defined (non-null) and 
     * is not a value of "unknown", "unsupported", "automatic", "calculated", or 
     * "notApplicable".  Unlike isDefinedRegularAggregate, "none" is accepted.
     *
     * @param aggregateFunctionName the aggregateFunction to test, may be null
     *
     * @return true if the aggregateFunction is defined and is not "unknown",
     *              "unsupported", "automatic", "calculated", or "notApplicable".
     */
   public static boolean isDefinedAggregateFunction(String aggregateFunctionName)
   {
      // Same as isDefinedRegularAggregate except that "none" is accepted as defined.
      if (aggregateFunctionName == null 
            || aggregateFunctionName.equals(UNKNOWN_NAME)
            || aggregateFunctionName.equals(UNSUPPORTED_NAME)
            || aggregateFunctionName.equals(AUTOMATIC_NAME)
            || aggregateFunctionName.equals(CALCULATED_NAME)
            || aggregateFunctionName.equals(NOT_APPLICABLE_NAME))
      {
         return false;
      }
      return true;
   }

   /**
     * Tests whether an aggregate is AUTOMATIC.
     *
     * @param aggregateName the aggregate name.
     *
     * @return true if the aggregate is AUTOMATIC, false otherwise.
     */
   public static boolean isAutomaticAggregate(String aggregateName)
   {
      boolean answer = false;

      // A null name throws NullPointerException.
      if (aggregateName.equals(AUTOMATIC_NAME))
      {
         answer = true;
      }

      return answer;
   }

   /**
     * Returns the subtype of the V5 Aggregate function node for any aggregate
     * that can be calculated by a single aggregate function.
     *
     * @param v5AggregateEnum integer value representing the aggregate for 
     * this attachment's measure.
     * 
     * @return The corresponding V5 aggregate function subtype or -1 
     * if it cannot be represented by a single V5 aggregate function.
     */
   public static int convertToV5AggregateFunctionSubtype(int v5AggregateEnum)
   {
      int v5AggregateFunctionSubtype = -1;

      switch (v5AggregateEnum)
      {
         case TOTAL:
            v5AggregateFunctionSubtype = 9;
            break;

         // COUNT and COUNT_DISTINCT map to the same subtype, so the subtype alone cannot tell them
         // apart.
         case COUNT:
            v5AggregateFunctionSubtype = 2;
            break;

         case COUNT_DISTINCT:
            v5AggregateFunctionSubtype = 2;
            break;

         case AVERAGE:
            v5AggregateFunctionSubtype = 1;
            break;

         case MINIMUM:
            v5AggregateFunctionSubtype = 6;
            break;

         case MAXIMUM:
            v5AggregateFunctionSubtype = 4;
            break;

         case MEDIAN:
            v5AggregateFunctionSubtype = 5;
            break;

         case VARIANCE:
            v5AggregateFunctionSubtype = 10;
            break;

         case STANDARD_DEVIATION:
            v5AggregateFunctionSubtype = 7;
            break;

         // NONE, SUMMARIZE, AUTOMATIC, CALCULATED and every other value give -1.
         default:
            v5AggregateFunctionSubtype = -1;
      }

      return v5AggregateFunctionSubtype;

   }


}
