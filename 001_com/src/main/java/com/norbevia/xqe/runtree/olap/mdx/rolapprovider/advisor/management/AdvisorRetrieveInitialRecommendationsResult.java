/*
 * Bundles the recommendation results of several advisor runs into one command result. It is
 * created with state EXECUTING and a single success message naming the
 * retrieveInitialAggregateAdvisorRecommendations command. The list passed in is kept by reference,
 * not copied.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.List;

public class AdvisorRetrieveInitialRecommendationsResult extends AdvisorCommandResult
{
    private List<AdvisorGetRecommendationResult> recommendationResults;

    public AdvisorRetrieveInitialRecommendationsResult(List<AdvisorGetRecommendationResult> theRecommendationResults)
    {
        super(AggregateAdvisorState.EXECUTING, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "retrieveInitialAggregateAdvisorRecommendations"));
        this.recommendationResults = theRecommendationResults;
    }

    public List<AdvisorGetRecommendationResult> getRecommendationResults()
    {
        return this.recommendationResults;
    }
}
