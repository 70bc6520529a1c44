package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.io.File;
import java.util.List;

/**
 * Result of the command that returns recommendation files one page at a time. Each call to
 * determineRecommendationFilesToReturn moves the window [fromIndex, toIndex) forward over the same
 * file list.
 */
public class AdvisorRetrieveSubsequentRecommendationsResult extends AdvisorCommandResult
{

   /**
    * The logger used by this class.
    */
   private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor", LogLevel.TRACE);

   /**
    * The limit in bytes on the total file size of each page of recommendation
    * XML documents.
    */
   private static final long TOTAL_FILE_SIZE_LIMIT = 10L * 1024L * 1024L;

   /**
    * The files that store the recommendation XML documents.
    */
   private List<File> recommendationFiles;

   /**
    * The index of the start of the list of recommendation files to return.
    */
   private int fromIndex;

   /**
    * The index of the end of the list of recommendation files to return.
    */
   private int toIndex;

   /**
    * Creates an instance of this class with the given recommendation files.
    * 
    * @param theRecommendationFiles
    *           The recommendation files.
    */
   public AdvisorRetrieveSubsequentRecommendationsResult(List<File> theRecommendationFiles)
   {
      recommendationFiles = theRecommendationFiles;
   }

   /**
    * The method that determines the recommendation files to return.
    */
   public void determineRecommendationFilesToReturn()
   {
      LOGGER.log("Determining the recommendation files to return");
      int fileCount = recommendationFiles.size();
      LOGGER.log(String.format("Current state of the recommendation files: fromIndex = %,d, toIndex = %,d, diff = %,d, fileCount = %,d",
                               fromIndex, toIndex, toIndex - fromIndex, fileCount));
      // The new page starts where the last one ended; on the first call both indexes are 0, so
      // paging starts at the first file.
      fromIndex = toIndex;
      long totalFileSize = 0L;
      int index;
      for (index = fromIndex; index < fileCount; ++index)
      {
         File file = recommendationFiles.get(index);
         long fileSize = file.length();
         // The first file of a page is always included even when it alone exceeds the limit, so
         // every call makes progress. Example: sizes 6 MB, 5 MB, 3 MB give pages {6 MB} and {5 MB,
         // 3 MB}.
         if (index != fromIndex && totalFileSize + fileSize > TOTAL_FILE_SIZE_LIMIT)
         {
            break;
         }
         LOGGER.log(String.format("Including the recommendation file at index %,d with size %,d bytes and name %s",
                                  index, fileSize, file.getAbsoluteFile()));
         totalFileSize += fileSize;
      }
      toIndex = index;
      LOGGER.log(String.format("New state of the recommendation files: fromIndex = %,d, toIndex = %,d, diff = %,d, fileCount = %,d",
                               fromIndex, toIndex, toIndex - fromIndex, fileCount));
      // Files left over keep the command in EXECUTING so the caller asks for another page; only
      // the last page sets SUCCEEDED and adds the success message.
      if (toIndex < fileCount)
      {
         setState(AggregateAdvisorState.EXECUTING);
      }
      else
      {
         setState(AggregateAdvisorState.SUCCEEDED);
         addMessage(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "retrieveSubsequentAggregateAdvisorRecommendations"));
      }
      LOGGER.log(String.format("State of the command that retrieves recommendation files: %s", getState().toString()));
   }

   /**
    * Gets the files that store the recommendation XML documents.
    * 
    * @return The recommendation files to return.
    */
   public List<File> getRecommendationFilesToReturn()
   {
      // This is a view of the list covering the current page only; it is empty once every file has
      // been returned.
      return recommendationFiles.subList(fromIndex, toIndex);
   }

}
