package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * Names shared by the aggregate advisor service and its clients.
 */
public final class AggregateAdvisorConstants {

	/**
	 * The commands the ROLAP advisor command adapter answers; the query handler routes each of
	 * them to that adapter.
	 */
	public static final String[] AGGREGATE_ADVISOR_COMMAND_NAMES = {
		"startAggregateAdvisor",
		"stopAggregateAdvisor",
		"getAggregateAdvisorRecommendations",
		"getCurrentWorkloadForAggregateAdvisor",
		"retrieveInitialAggregateAdvisorRecommendations",
		"retrieveSubsequentAggregateAdvisorRecommendations",
		"storeAggregateAdvisorRecommendation",
		"migrateAggregateAdvisorRecommendation",
		"updateAggregateAdvisorRecommendationName",
		"deleteAggregateAdvisorRecommendations",
		"replaceAggregateAdvisorSession"
	};

	private AggregateAdvisorConstants() {
	}
}
