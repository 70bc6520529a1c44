package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates the reply to the AggregateAdvisorRetrieveRecommendations request.
 */
public class AggregateAdvisorRetrieveRecommendationsReply extends AggregateAdvisorReply {
	/**
	 * Entries keep the order of addRecommendation calls, and the list is empty, never null, when
	 * none were added.
	 */
	private List<AggregateAdvisorRecommendationsReply> recommendations = 
                                  new ArrayList<AggregateAdvisorRecommendationsReply> ();
	
	/**
	 * @return the list of recommendations for the specified column combinations,
	 *   contains one entry for each of the recommendations requested in the
	 *   RetrieveAggregates call
	 */
	public List<AggregateAdvisorRecommendationsReply> getRecommendations() {
		// Returns the live list, not a copy.
		return recommendations;
	}
	
	/**
	 * @param recommendation a recommendation for a specified column combination to add
	 */
	public void addRecommendation(AggregateAdvisorRecommendationsReply recommendation) {
		this.recommendations.add(recommendation);
	}
}
