/*
 * Groups the aggregates recommended for the database and those recommended for memory as two
 * independent slots. storeAggregateAdvisorRecommendation passes this object into its request.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

/**
 * This is the set of optimizations recommended by the AggregateAdvisor.
 */
public class AggregateAdvisorRecommendations
{
	/**
	 * Both slots are null until they are set, and the setters accept null, so readers must handle
	 * either group being absent.
	 */
	private AggregateAdvisorRecommendedAggregates recommendedAggregatesInDatabase;
	private AggregateAdvisorRecommendedAggregates recommendedAggregatesInMemory;

	public AggregateAdvisorRecommendations()
	{
	}

	public AggregateAdvisorRecommendedAggregates getRecommendedAggregatesInDatabase()
	{
		return recommendedAggregatesInDatabase;
	}

	public void setRecommendedAggregatesInDatabase(
			AggregateAdvisorRecommendedAggregates recommendedAggregates)
	{
		this.recommendedAggregatesInDatabase = recommendedAggregates;
	}

	public AggregateAdvisorRecommendedAggregates getRecommendedAggregatesInMemory()
	{
		return recommendedAggregatesInMemory;
	}

	public void setRecommendedAggregatesInMemory(
			AggregateAdvisorRecommendedAggregates recommendedAggregates)
	{
		this.recommendedAggregatesInMemory = recommendedAggregates;
	}
}
