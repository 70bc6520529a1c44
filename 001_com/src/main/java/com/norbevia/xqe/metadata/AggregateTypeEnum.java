package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.set.Any;
import com.norbevia.xqe.function.set.Avg;
import com.norbevia.xqe.function.set.Count;
import com.norbevia.xqe.function.set.FirstValue;
import com.norbevia.xqe.function.set.LastValue;
import com.norbevia.xqe.function.set.Max;
import com.norbevia.xqe.function.set.Min;
import com.norbevia.xqe.function.set.StdDevPop;
import com.norbevia.xqe.function.set.Sum;
import com.norbevia.xqe.function.set.VarPop;

/**
 * Summarize RULE ENUMerations
 *
 */
public enum AggregateTypeEnum implements IAggregateTypeEnumConstants {
	
	/** Summarize rule is automatic.
	 * 
	 */
	ANY("unknown", "ANY", "automatic") {
		// Each constant supplies its own result type and additive flag. Only MAX, MIN and SUM are
		// additive.
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Any.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is average.
	 * 
	 */
	AVG("average", "AVG", "average") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Avg.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is average calendar days
	 * 
	 */
	AVG_CALENDAR_DAYS("unknown", "AVG_CALENDAR_DAYS", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Avg.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},

	
	/** Summarize rule is average of children
	 * 
	 */
	AVG_CHILDREN("unknown", "UNKNOWN", "UNKNOWN") {
		// The three strings are the model, MDDS and V5 names; "unknown" and "UNKNOWN" are shared
		// by several constants.
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Avg.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is average of non zero values
	 * 
	 */
	AVG_NON_ZERO("unknown", "AVG_NON_ZERO", "automatic") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Avg.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is average period
	 * 
	 */
	AVG_PERIOD("unknown", "AVG_PERIOD", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Avg.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is by account
	 * 
	 */
	BY_ACCOUNT("unknown", "UNKNOWN", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	
	/** Summarize rule is calculated value
	 * 
	 */
	CALC("unknown", "CALC","UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is Calculated
	 * 
	 */
	CALCULATED("calculated", "Calculated", "calculated") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is count
	 * 
	 */
	COUNT("count", "COUNT", "count") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Count.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is count distinct
	 * 
	 */
	COUNT_DISTINCT("countDistinct", "COUNT_DISTINCT", "countDistinct") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Count.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is count non zero
	 * 
	 */
	COUNT_NON_ZERO("countNonZero", "COUNT_NON_ZERO", "automatic") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Count.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is current period
	 * 
	 */
	CURRENTPERIOD("currentPeriod", "CURRENT_PERIOD", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return LastValue.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is external data source
	 * 
	 */
	EXTERNAL("unknown", "UNKNOWN", "automatic") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is first
	 * 
	 */
	FIRST("firstPeriod", "FIRST", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return FirstValue.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is first non empty
	 * 
	 */
	FIRST_NON_EMPTY("unknown", "UNKNOWN", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return FirstValue.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is last
	 * 
	 */
	LAST("lastPeriod", "LAST", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return LastValue.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is last nonempty
	 * 
	 */
	LAST_NON_EMPTY("unknown", "UNKNOWN", "UNKNOWN") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return LastValue.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is maximum
	 * 
	 */
	MAX("maximum", "MAX", "maximum") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Max.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return true;
        } 
	},
	/** Summarize rule is median
	 * 
	 */
	MEDIAN("median", "MEDIAN", "median") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			// Median uses the average's output type.
			return Avg.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is minimum
	 * 
	 */
	MIN("minimum", "MIN", "minimum") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Min.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return true;
        } 
	},
	/** Summarize rule is none
	 * 
	 */
	NONE("none", "NONE", "none") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is unsupported
	 * 
	 */
	UNSUPPORTED("unsupported", "UNSUPPORTED", "unsupported") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is standard deviation
	 * 
	 */
	STDDEV("standardDeviation", "STDDEV", "standardDeviation") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return StdDevPop.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is sum
	 * 
	 */
	SUM("sum", "SUM", "total") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return Sum.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return true;
        } 
	},
	/** Summarize rule is unknown.  This is like a sentinel value.
	 * 
	 */
	UNKNOWN("unknown", "UNKNOWN", "automatic") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return preAggregationDataType;
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	},
	/** Summarize rule is variance
	 * 
	 */
	VAR("variance", "VAR", "variance") {
		@Override
		public IDataType getPostAggregationDataType(IDataType preAggregationDataType) {
			return VarPop.getOutputType(new IDataType[] { preAggregationDataType });
		}
		@Override
		public boolean isAdditive() {
            return false;
        } 
	}
	/**
	 * Ordinals follow this declaration order, so valueOf(int) breaks stored ordinals if constants
	 * are inserted or moved.
	 */
	;

	private String modelAggregateString;
	private final String mddsStringType;
	private final String v5StringType;
	
	AggregateTypeEnum(String modelName, String theMDDSString, String theV5StringType) {
		this.modelAggregateString = modelName;
		this.mddsStringType = theMDDSString;
		this.v5StringType = theV5StringType;
	}
	
    public String toMDDSType() {
        return (mddsStringType);
    }

    public String toV5Type() {
        return (v5StringType);
    }

	/**
	 * Out of range throws, e.g. valueOf(99).
	 */
	public static AggregateTypeEnum valueOf(int ordinal) throws IllegalArgumentException {
		for (AggregateTypeEnum e : AggregateTypeEnum.values()) {
			if (e.ordinal() == ordinal) return e;
		}
		StringBuilder buffer = new StringBuilder("Invalid ordinal: ");
		buffer.append(ordinal);
		throw new IllegalArgumentException(buffer.toString());
	}
	
	/**
	 * Returns the AggregateTypeEnum object based on the given model string
	 * 
	 * @param name - The model string name
	 * @return AggregateTypeEnum - The corresponding object for the modelString
	 */
	public static AggregateTypeEnum valueOfModelString(String name) {
		// Constants that share a model string resolve to the first one declared; e.g. "automatic"
		// is not a model name, so it returns UNKNOWN.
		if(name == null || name.equals("unknown") || name.equals("")){
			return UNKNOWN;
		}
		
		// Go through the list of enums and match the input with the given model string
		for(AggregateTypeEnum aggrType : values()){
			if(aggrType.getModelName().equals(name)){
				return aggrType;
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Returns the AggregateTypeEnum object based on the given mdds string
	 * 
	 * @param name - The mdds string name
	 * @return AggregateTypeEnum - The corresponding object for the mddsString
	 */
	public static AggregateTypeEnum valueOfMDDSString(String name){
		// Matching is case sensitive; "UNKNOWN" short-cuts even though other constants also carry
		// it.
		if(name == null || name.equals("UNKNOWN") || name.equals("")){
			return UNKNOWN;
		}
		
		// Go through the list of enums and match the input with the given mdds string
		for(AggregateTypeEnum aggrType : values()){
			if(aggrType.toMDDSType().equals(name)){
				return aggrType;
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Returns the AggregateTypeEnum object based on the given v5 string
	 * 
	 * @param name - The v5 string name
	 * @return AggregateTypeEnum - The corresponding object for the v5String
	 */
	public static AggregateTypeEnum valueOfV5String(String name){
		// Several constants share "automatic" (ANY first), so that string always returns ANY;
		// unmatched strings give UNKNOWN.
		if(name == null || name.equals("UNKNOWN") || name.equals("")){
			return UNKNOWN;
		}
		
		// Go through the list of enums and match the input with the given v5 string
		for(AggregateTypeEnum aggrType : values()){
			if(aggrType.toV5Type().equals(name)){
				return aggrType;
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Returns the model string of the enum object
	 * 
	 * @return String - The model string of the enum object
	 */
	public String getModelName(){
		return modelAggregateString;
	}

	/**
	 * Returns the post aggregation data type of the dataType based on the aggregation by this enum
	 * @param dataType 
	 * @return the post aggregation data type
	 */
	public abstract IDataType getPostAggregationDataType(IDataType dataType);
	

    public abstract boolean isAdditive();
}
