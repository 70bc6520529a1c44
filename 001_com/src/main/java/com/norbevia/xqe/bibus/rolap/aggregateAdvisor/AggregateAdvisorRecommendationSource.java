package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * Who chose a stored recommendation: the server on its own (autonomic optimization), a client's
 * selection, or a client's selection taken over from a server run.
 */
public enum AggregateAdvisorRecommendationSource {
	/**
	 * The text is what gets stored. No lookup back from text is defined here.
	 */
	SERVER("server"),
	CLIENT("client"),
	CLIENT_SERVER("clientServer");

	private final String name;

	private AggregateAdvisorRecommendationSource(String theName) {
		name = theName;
	}

	@Override
	public String toString() {
		return name;
	}
}
