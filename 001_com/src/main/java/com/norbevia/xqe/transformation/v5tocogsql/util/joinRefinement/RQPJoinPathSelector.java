package com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.ResponseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Ranks candidate join paths and keeps the last ranking so a warning listing the alternatives can
 * be built afterwards; not safe to share between concurrent rankings.
 */
public class RQPJoinPathSelector {

	private static final String NEWLINE = "\n";

	private boolean doRankingBasedOnNumberOfFacts= true;

	/**
	 * Must be called before ranking to take effect; paths then sort by join names only.
	 */
	public void doNotRankBasedOnNumberOfFact()
	{
		doRankingBasedOnNumberOfFacts = false;
	}

	// keep this treemap of rankedJoinPaths as we may need to notify user of alternative join paths
	private TreeSet<RQPPathInfo> rankedJoinPaths = null;

	/***************************************************************
	 *  select the best join path using the default algorithm
	 *
	 *  @param joinPaths
	 *  @return the best joinpath In IMetadata form
	 *****************************************************************/
	public List<IMetadata> selectBestJoinPath(List<List<IMetadata>> joinPaths) {

		// An empty input yields null rather than an empty path; the list itself must not be null.
		if (joinPaths.size() == 0)
			return null;

		int bestPathIndex = 0; //default to picking join path with highest rank

		// Rebuilds rankedJoinPaths as a side effect, so the warning reflects this call.
		List<List<IMetadata>> rankedJoinPathsList = rankJoinPaths(joinPaths);

		return rankedJoinPathsList.get(bestPathIndex);

	}

	/***************************************************************
	 *  rank all join paths using the default algorithm
	 *
	 *  @param joinPaths
	 *  @return null or the list of join paths that have been ranked
	 *****************************************************************/
	public List<List<IMetadata>> getAllRankedJoinPaths(List<List<IMetadata>> joinPaths) {

		if (joinPaths.size() == 0)
			return null;

		return rankJoinPaths(joinPaths);
	}

	/***************************************************************
	 * Rank the join paths and return ranked collection
	 *
	 * @param joinPaths
	 * @return the join paths in ranked order
	 * *************************************************************/
	private List<List<IMetadata>> rankJoinPaths(List<List<IMetadata>> joinPaths) {
		// Paths whose join name sets compare equal collapse into one entry, so the ranked list can
		// be shorter than the input.
		rankedJoinPaths = new TreeSet<RQPPathInfo>();
		for (List<IMetadata> path : joinPaths) {
			RQPPathInfo pathInfo = new RQPPathInfo(path, doRankingBasedOnNumberOfFacts);
			rankedJoinPaths.add(pathInfo);
		}

		List<List<IMetadata>> rankedJoinPathsList = new ArrayList<List<IMetadata>>();
		for(RQPPathInfo pInfo : rankedJoinPaths) {
			rankedJoinPathsList.add(pInfo.mPath);
		}

		return rankedJoinPathsList;
	}

	/**
	 * Generates the warning message text for the ranked join paths.
	 *
	 * A warning is produced whenever more than one join path was ranked; it names
	 * the selected path and all candidate paths, and states whether the selection
	 * was based on the number of facts as well as the alphabetical order.
	 *
	 * @param qsName The query set identifier used in warning message construction.
	 * @return ResponseMessage containing warning. Null if no warnings.
	 */
	public ResponseMessage getRankedJoinPathWarning(String qsName)
	{
		ResponseMessage rm = null;

		// selector enumerates over all join paths
		if(rankedJoinPaths.size() <= 1)
		{
			// no warning for single join path found
			return rm;
		}

		// Prepare warning for over 1 paths found.
		// NOTE: there is a counter and boolean to check if the facts are equivalent between all paths
		int numFacts = -1;
		boolean differentNumberOfFacts = false;
		String bestPath = null;
		StringBuilder sb = new StringBuilder();
		// The set iterates in ranked order, so the first entry is the selected path.
		for (RQPPathInfo pathInfo: rankedJoinPaths)
		{
			if(numFacts == -1)
			{
				bestPath = "\n" + pathInfo.mPath;
				numFacts = pathInfo.getNumberFacts();
			}
			// Only the last path's fact count is compared with the first, so this records whether
			// the last path differs from the best one.
			differentNumberOfFacts = numFacts != pathInfo.getNumberFacts();
			sb.append(RQPJoinPathSelector.NEWLINE);
			sb.append(pathInfo.mPath.toString());
		}

		// we have now the facts differ boolean and path info, now to select which warning to use
		// the warnings will describe that the join path was selected based on the token sort alone
		// or the number of facts plus the token sort.

		if(doRankingBasedOnNumberOfFacts && differentNumberOfFacts)
		{
			// The query set name adds an extra message argument, so the key with the QS variant is
			// chosen.
			if (qsName != null)
				rm = new ResponseMessage( 1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, XQEMessageKeys.WRN_UseQSJoinPathBasedOnNumFactsAndAlphabeticallyFirst, qsName, bestPath, sb.toString());
			else
				rm = new ResponseMessage( 1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, XQEMessageKeys.WRN_UseJoinPathBasedOnNumFactsAndAlphabeticallyFirst, bestPath, sb.toString());
		}
		else
		{
			if (qsName != null)
				rm = new ResponseMessage( 1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, XQEMessageKeys.WRN_UseQSJoinPathBasedOnAndAlphabeticallyFirst, qsName, bestPath, sb.toString());
			else
				rm = new ResponseMessage( 1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, XQEMessageKeys.WRN_UseJoinPathBasedOnAndAlphabeticallyFirst, bestPath, sb.toString());

		}

		return rm;
	}
}
