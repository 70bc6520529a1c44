package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * The states an aggregate advisor run passes through, as reported to the client in the
 * state element of an advisor command reply.
 */
public enum AggregateAdvisorState {
	/**
	 * Only the last three are end states; a client polls until isDone().
	 */
	STARTED,
	EXECUTING,
	OPTIMIZING,
	COMPLETED,
	SUCCEEDED,
	FAILED;

	/**
	 * True once a run has ended, whether it completed, succeeded or failed.
	 */
	public boolean isDone() {
		// COMPLETED counts as done but not as succeeded.
		return this == COMPLETED || this == SUCCEEDED || this == FAILED;
	}

	/**
	 * True while the advisor works out its recommendations.
	 */
	public boolean isOptimizing() {
		return this == OPTIMIZING;
	}

	/**
	 * True when a run, or a request that needs no run, ended well.
	 */
	public boolean isSucceeded() {
		return this == SUCCEEDED;
	}

	/**
	 * Returns the state whose text is the given reply text, or null if none matches.
	 */
	public static AggregateAdvisorState getValue(String text) {
		for (AggregateAdvisorState state : values()) {
			// Ignores case, so "completed" matches COMPLETED. A null text returns null.
			if (state.toString().equalsIgnoreCase(text)) {
				return state;
			}
		}
		return null;
	}
}
