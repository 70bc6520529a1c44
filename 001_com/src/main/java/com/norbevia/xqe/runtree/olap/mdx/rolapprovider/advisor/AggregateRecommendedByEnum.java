package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

/**
 * Records how a recommended aggregate was found. toString returns the lower-case label, for
 * example "cube load", not the constant name.
 */
public enum AggregateRecommendedByEnum
{
	// the agg already exists
	EXISTING("existing"),

	// the agg was defined by the user
	USER("user"),

	// the agg's recommendation is based solely on using the model to identify the agg
	MODEL("model"),

	// the agg's recommendation is based solely on using workload to identify the agg
	WORKLOAD("workload"),

	// the agg's recommendation is based on using autonomic analysis to identify the agg
	AUTONOMIC("autonomic"),

	// the agg's recommendation is based on using load summary to identify the agg
	CUBE_LOAD("cube load"),

	// the agg's recommendation is based on using both model and workload to identify the agg
	HYBRID("hybrid"),

	// the source of the agg's recommendation is not known
	UNKNOWN("unknown");

	// ************************************************************************
	// Variables
	// ************************************************************************

	private String name;

	// ************************************************************************
	// Constructor
	// ************************************************************************
	AggregateRecommendedByEnum(String theName)
	{
		this.name = theName;
	}

	// ************************************************************************
	// Serializer
	// ************************************************************************

	public String toString()
	{
		// Callers that print or compare the value get the label, so renaming a label changes that
		// output while the constant name stays valid.
		return name;
	}
}
