package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the data for a list of recommended aggregates.<br>
 * 
 * This result always returns the recommendations that have been requested in
 * AggregateAdvisorGetRecommendations
 */
public class AggregateAdvisorRecommendedAggregates {
	private String metaInfoAsText;
	private String metaInfoAsXML;
	/**
	 * Set independently of the list, so it need not equal recommendedAggregates.size(); for
	 * example, it holds the number of exceptions when there are no recommendations.
	 */
	private int count;
	/**
	 * An int percentage built as a sum of per-aggregate coverages; no bound is enforced here, so a
	 * value above 100 is stored unchanged.
	 */
	private int estimatedCoverage;
	private long estimatedSpaceRequired;
	/**
	 * Starts empty and is never replaced, so callers may iterate without a null check.
	 */
	private List<AggregateAdvisorRecommendedAggregate> recommendedAggregates =
                   new ArrayList<AggregateAdvisorRecommendedAggregate> ();

	/**
	 * @return the meta information for aggregates as text if it is not empty,
	 *  otherwise the meta information as XML
	 */
	public String getMetaInfo() {
		// An empty text string counts as absent, so getMetaInfo falls back to the XML form, which
		// may itself be null.
		if (metaInfoAsText != null && metaInfoAsText.length() > 0) {
			return metaInfoAsText;
		}
		else {
			return metaInfoAsXML;
		}
	}
	
	/**
	 * @return the meta information for aggregates as text,
	 *  or if not recommendations then the comma separated list of messages
	 *  for the returned exceptions
	 */
	public String getMetaInfoAsText() {
		return metaInfoAsText;
	}
	
	/**
	 * Sets the meta information for aggregates as text
	 * 
	 * @param theMetaInfoAsText the meta information for aggregates as text,
	 *  or if not recommendations then the comma separated list of messages
	 *  for the returned exceptions
	 */
	public void setMetaInfoAsText(String theMetaInfoAsText) {
		this.metaInfoAsText = theMetaInfoAsText;
	}
	
	/**
	 * @return the meta information for aggregates as XML,
	 *  or if not recommendations then the comma separated list of messages
	 *  for the returned exceptions
	 */
	public String getMetaInfoAsXML() {
		return metaInfoAsXML;
	}

	/**
	 * Sets the meta information for aggregates as XML
	 * 
	 * @param theMetaInfoAsXML the meta information for aggregates as XML,
	 *  or if not recommendations then the comma separated list of messages
	 *  for the returned exceptions
	 */
	public void setMetaInfoAsXML(String theMetaInfoAsXML) {
		this.metaInfoAsXML = theMetaInfoAsXML;
	}
	
	/**
	 * @return the number of aggregates recommended or if not recommendations
	 *  then the number of exceptions returned
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * @param theCount the number of aggregates recommended or if not 
	 *  recommendations then the number of exceptions returned
	 */
	public void setCount(int theCount) {
		this.count = theCount;
	}
	
	/**
	 * @return the coverage as the sum of the coverages of the aggregates,
	 *  that is the percentage of the fact table entries that is included
	 *  in the aggregates
	 */
	public int getEstimatedCoverage() {
		return estimatedCoverage;
	}
	
	/**
	 * @param theEstimatedCoverage the coverage as the sum of the coverages
	 *  of the aggregates, that is the percentage of the fact table entries
	 *  that is included in the aggregates
	 */
	public void setEstimatedCoverage(int theEstimatedCoverage) {
		this.estimatedCoverage = theEstimatedCoverage;
	}
	
	/**
	 * @return the estimated disk space in kilo bytes required for all
	 *  aggregates
	 */
	public long getEstimatedSpaceRequired() {
		return estimatedSpaceRequired;
	}
	
	/**
	 * @param theEstimatedSpaceRequired the estimated disk space in kilo bytes
	 *  required for all aggregates
	 */
	public void setEstimatedSpaceRequired(long theEstimatedSpaceRequired) {
		this.estimatedSpaceRequired = theEstimatedSpaceRequired;
	}

	/**
	 * @return the list with the recommended aggregates
	 */	
	public List<AggregateAdvisorRecommendedAggregate> getRecommendedAggregates() {
		// Returns the live list; adding through it has the same effect as addRecommendedAggregate.
		return recommendedAggregates;
	}

	/**
	 * @param recommendedAggregate a recommended aggregate
	 */	
	public void addRecommendedAggregate(AggregateAdvisorRecommendedAggregate recommendedAggregate) {
		this.recommendedAggregates.add(recommendedAggregate);
	}
}
