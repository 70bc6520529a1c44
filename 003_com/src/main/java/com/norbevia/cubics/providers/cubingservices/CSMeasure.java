/*
 * Presents a measure as a member with no business key or level keys, and maps its metadata
 * aggregation function to a Cubing Services aggregation code. The constructor resolves the
 * aggregation once, caches the code in aggregationType and records the normalized name in the
 * "AggregationType" property. setDefaultProperties repeats the call, but the cached code stops any
 * recomputation.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaAggregation;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.sapi.IServerMeasure;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.util.ULocale;

public class CSMeasure extends CSMember implements IServerMeasure {

	CSMetaMeasure csMeasure = null;

	/**
	 * -1 means the aggregation is not resolved yet; setCSAggrType computes only while it holds -1.
	 */
	private int aggregationType = -1;

	public CSMeasure(String caption, Level level, CSMetaMeasure csMeasure) {
		super(caption, null, level, null);
		this.csMeasure = csMeasure;
		// Must follow the csMeasure assignment, because setCSAggrType reads it.
		setCSAggrType();
	}

	public OrderedMap fetchChildMembers() throws MetadataException,
	ProviderException {
		// Overrides the base version, which throws, so a measure reports null instead of failing.
		return null;
	}

	public int getCSType() {
		return 3; // measure
	}

	public boolean isMeasure() {
		return true;
	}

	public int getCSAggrType() {
		return aggregationType;
	}

	protected void setDefaultProperties() {
		super.setDefaultProperties();
		setCSAggrType();
		setProperty("display format", "Standard");
	}

	/**
	 * This sets the CS type of aggregation for this Member, once, and stores
	 * the normalized aggregation name in the "AggregationType" property.
	 */
	protected void setCSAggrType() {

		if (aggregationType == -1) {
			int retVal = CubeServerConstants.AGGR_UNKNOWN;
			CSMetaAggregation csAgg = csMeasure.getBaseAggregation();

			String aggType = null;

			// The base aggregation's function takes priority when present. Either name is
			// upper-cased with the US locale, so the matching does not depend on the default
			// locale.
			if (csAgg != null && csAgg.getAggrFunction() != null) {
				aggType = UCharacter.toUpperCase(ULocale.US, csAgg
						.getAggrFunction());
			} else {
				aggType = UCharacter.toUpperCase(ULocale.US, csMeasure
						.getAggregationFunction());
			}
			// Any name starting with SUM maps to SUM; the others need an exact match. For example,
			// "variance" becomes "VARIANCE", then "VAR" with AGGR_VAR. An unmatched name keeps its
			// upper-cased text and AGGR_UNKNOWN.
			if (aggType.startsWith("SUM")) {
				aggType = "SUM";
				retVal = CubeServerConstants.AGGR_SUM; // sum
			} else if (aggType.equalsIgnoreCase("COUNT")) {
				aggType = "COUNT";
				retVal = CubeServerConstants.AGGR_COUNT; // count
			} else if (aggType.equalsIgnoreCase("MIN")) {
				aggType = "MIN";
				retVal = CubeServerConstants.AGGR_MIN; // min
			} else if (aggType.equalsIgnoreCase("MAX")) {
				aggType = "MAX";
				retVal = CubeServerConstants.AGGR_MAX; // max
			} else if (aggType.equalsIgnoreCase("AVG")) {
				aggType = "AVG";
				retVal = CubeServerConstants.AGGR_AVG; // average
			}

			else if (aggType.equalsIgnoreCase("VAR")
					|| aggType.equalsIgnoreCase("VARIANCE")) {
				aggType = "VAR";
				retVal = CubeServerConstants.AGGR_VAR; // variance
			} else if (aggType.equalsIgnoreCase("STD")
					|| aggType.equalsIgnoreCase("STDDEV")) {
				aggType = "STD";
				retVal = CubeServerConstants.AGGR_STD; // standard deviation
			}

			setProperty("AggregationType", aggType);
			aggregationType = retVal;
		}
	}

	public boolean hasNullAggregation() {
		// Checks only the measure's own function, not the base aggregation.
		if (csMeasure.getAggregationFunction().equals("")) {
			return true;
		}
		return false;
	}

}
