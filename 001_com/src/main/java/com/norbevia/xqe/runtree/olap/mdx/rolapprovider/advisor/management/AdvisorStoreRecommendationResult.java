package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.File;

/**
 * Command result that also carries the recommendation file that was stored.
 */
public class AdvisorStoreRecommendationResult extends AdvisorCommandResult
{

   /**
    * The recommendation file that was stored.
    */
   private File recommendationFile;

   /**
    * Creates an instance of this class with the given state and message and
    * with the recommendation file that was stored.
    * 
    * @param theState
    *           The execution state.
    * @param theMessage
    *           The optional exception that occurred during the execution.
    * @param theRecommendationFile
    *           The recommendation file that was stored.
    */
   public AdvisorStoreRecommendationResult(AggregateAdvisorState theState, XQERuntimeException theMessage, File theRecommendationFile)
   {
      // The message may be null when the store gave no exception.
      super(theState, theMessage);
      recommendationFile = theRecommendationFile;
   }

   /**
    * Gets the recommendation file that was stored.
    * 
    * @return The recommendation file that was stored.
    */
   public File getRecommendationFile()
   {
      return recommendationFile;
   }

}
