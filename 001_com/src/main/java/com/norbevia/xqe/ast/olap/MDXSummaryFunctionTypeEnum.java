/*
 * Defines the MDX summary function kinds, each paired with the keyword it is written as in MDX,
 * and converts into them from keyword text, rollup aggregate values, integer aggregate subtypes
 * and metadata aggregate types. Each converter handles unmapped input its own way: keyword lookup
 * and subtype conversion fall back to UNDEFINED_SUMMARY_TYPE, metadata conversion falls back to
 * AGGREGATE, and rollup conversion throws for values it does not list.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

public enum MDXSummaryFunctionTypeEnum implements
		IMDXSummaryFunctionTypeEnumConstants {

	/**
	 * Keywords are upper case, except UNDEFINED_SUMMARY_TYPE, whose own keyword text also resolves
	 * back to it through valueOfMDXKeyword.
	 */
	UNDEFINED_SUMMARY_TYPE("undefined_aggregate_type"), AGGREGATE("AGGREGATE"), SUM(
			"SUM"), MINIMUM("MIN"), MAXIMUM("MAX"), AVERAGE("AVG"), MEDIAN(
			"MEDIAN"), STANDARD_DEVIATION("STDDEV"), STANDARD_DEVIATION_POPULATION(
			"STDDEVP"), VARIANCE("VAR"), VARIANCE_POPULATION("VARP"), UDF("UDF");

	private final String mdxKeyword;

	private MDXSummaryFunctionTypeEnum(final String aMdxKeyword) {
		this.mdxKeyword = aMdxKeyword;
	}

	public String getMDXKeyword() {
		return this.mdxKeyword;
	}

	public static MDXSummaryFunctionTypeEnum valueOfMDXKeyword(String name) {
		// Null and empty input stop here. The loop below uses a case-sensitive equals, so "AVG"
		// gives AVERAGE but "avg" falls through to UNDEFINED_SUMMARY_TYPE.
		if (name == null || name.equals("")) {
			return UNDEFINED_SUMMARY_TYPE;
		}

		for (MDXSummaryFunctionTypeEnum e : MDXSummaryFunctionTypeEnum.values())
			if (e.getMDXKeyword().equals(name))
				return e;

		return UNDEFINED_SUMMARY_TYPE;
	}

	public static MDXSummaryFunctionTypeEnum convertRollupAggregateToMDXSummaryFunctionType(
			V5RollupAggregateEnum rollupAggregate) {
		MDXSummaryFunctionTypeEnum summaryType = UNDEFINED_SUMMARY_TYPE;

		// Switching on a null enum reference throws NullPointerException, so rollupAggregate must
		// not be null.
		switch (rollupAggregate) {
		case UNDEFINED:
		case CALCULATED:
			summaryType = AGGREGATE;
			break;
		case TOTAL:
			summaryType = SUM;
			break;
		// NONE maps to the same kind as MINIMUM.
		case NONE:
			summaryType = MINIMUM;
			break;
		case MINIMUM:
			summaryType = MINIMUM;
			break;
		case MAXIMUM:
			summaryType = MAXIMUM;
			break;
		case AVERAGE:
			summaryType = AVERAGE;
			break;
		case MEDIAN:
			summaryType = MEDIAN;
			break;
		case STANDARD_DEVIATION:
			summaryType = STANDARD_DEVIATION;
			break;
		case VARIANCE:
			summaryType = VARIANCE;
			break;
		// COUNT has no summary kind here and yields UNDEFINED_SUMMARY_TYPE instead of reaching the
		// throwing default.
		case COUNT:
			summaryType = UNDEFINED_SUMMARY_TYPE;
			break;
		default:
			throw new XQEOlapUnsupportedQueryException(
					XQEMessageKeys.PLN_UnsupportedRollUpAggregateInMDX,
					rollupAggregate.getName());
		}
		return summaryType;
	}

	public static MDXSummaryFunctionTypeEnum convertV5SummaryFunctionTypeToMDXSummaryFunctionType(
			int v5SummaryFnType) {
		MDXSummaryFunctionTypeEnum summaryType = UNDEFINED_SUMMARY_TYPE;

		// Any integer not matched by a subtype constant, for example -1, yields
		// UNDEFINED_SUMMARY_TYPE rather than an exception.
		switch (v5SummaryFnType) {
		case V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE:
			summaryType = AGGREGATE;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
			summaryType = AVERAGE;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
			summaryType = MAXIMUM;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_MEDIAN:
			summaryType = MEDIAN;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
			summaryType = MINIMUM;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_STDDEV:
			summaryType = STANDARD_DEVIATION;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP:
			summaryType = STANDARD_DEVIATION_POPULATION;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
			summaryType = SUM;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_VARIANCE:
			summaryType = VARIANCE;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP:
			summaryType = VARIANCE_POPULATION;
			break;
		case V5AggregateFunctionSubtype.SUBTYPE_UDF:
			summaryType = UDF;
			break;
		default:
			summaryType = UNDEFINED_SUMMARY_TYPE;
			break;
		}

		return summaryType;
	}

	public static MDXSummaryFunctionTypeEnum getSummaryFunctionType(
			AggregateTypeEnum aggregate) {
		// Compares by identity. Null, or any aggregate type not tested below, yields AGGREGATE.
		if (aggregate == AggregateTypeEnum.AVG) {
			return AVERAGE;
		} else if (aggregate == AggregateTypeEnum.MAX) {
			return MAXIMUM;
		} else if (aggregate == AggregateTypeEnum.MIN) {
			return MINIMUM;
		} else if (aggregate == AggregateTypeEnum.MEDIAN) {
			return MEDIAN;
		} else if (aggregate == AggregateTypeEnum.STDDEV) {
			return STANDARD_DEVIATION;
		} else if (aggregate == AggregateTypeEnum.SUM) {
			return SUM;
		} else if (aggregate == AggregateTypeEnum.VAR) {
			return VARIANCE;
		}
		return AGGREGATE;
	}
}
