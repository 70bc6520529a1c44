package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

/**
 * This class encapsulates the reply to the AggregateAdvisorStoreRecommendation request.
 */
public class AggregateAdvisorStoreRecommendationReply extends AggregateAdvisorReply {
	/**
	 * Stays null until setRecommendation is called.
	 */
	private AggregateAdvisorRecommendationsReply recommendation;
	
	/**
	 * @return the recommendations for the specified column combination
	 */
	public AggregateAdvisorRecommendationsReply getRecommendation() {
		return recommendation;
	}
	
	/**
	 * @param theRecommendation the recommendations for the specified column combination
	 */
	public void setRecommendation(AggregateAdvisorRecommendationsReply theRecommendation) {
		this.recommendation = theRecommendation;
	}

}
