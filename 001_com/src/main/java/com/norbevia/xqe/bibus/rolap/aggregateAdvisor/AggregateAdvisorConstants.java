package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;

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

	/**
	 * The date and the time of day as the workload log writes them; clients read and write the
	 * times of a workload time frame in these forms.
	 */
	public static final ThreadSafeDateFormat WORKLOAD_LOG_DATE_FORMAT = new ThreadSafeDateFormat("yyyy-MM-dd");
	/**
	 * Both formats are static and shared by every thread. A plain SimpleDateFormat keeps state per
	 * call and must not be shared across threads.
	 */
	public static final ThreadSafeDateFormat WORKLOAD_LOG_TIME_FORMAT = new ThreadSafeDateFormat("HH:mm:ss");

	/**
	 * Holds constants only and is never instantiated.
	 */
	private AggregateAdvisorConstants() {
	}
}
