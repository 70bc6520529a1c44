package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * The properties kept with an advisor run and its stored recommendations. The text of each
 * (toString) is the name used in requests, replies and the stored properties.
 */
public enum AggregateAdvisorPropertyName {
	/**
	 * These texts are stored with recommendations, so renaming one breaks reading earlier stored
	 * properties.
	 */
	CUBE_NAME("cubeName"),
	RECOMMENDATION_ID("recommendationID"),
	RECOMMENDATION_NAME("recommendationName"),
	RECOMMENDATION_SOURCE("recommendationSource"),
	SESSION_ID("sessionID"),
	START_TIME("startTime"),
	USER_ID("userID"),
	CLIENT_VERSION("clientVersion");

	private final String name;

	private AggregateAdvisorPropertyName(String theName) {
		name = theName;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the property whose name is the given text, or null if none matches.
	 */
	public static AggregateAdvisorPropertyName getValue(String text) {
		// Case-sensitive, unlike AggregateAdvisorState.getValue. A null text returns null.
		for (AggregateAdvisorPropertyName property : values()) {
			if (property.name.equals(text)) {
				return property;
			}
		}
		return null;
	}
}
