package com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.StringSetComparator;

import java.util.List;
import java.util.TreeSet;

/**
 * Ordering used by the ranking set: fewer facts first when enabled, then by the sorted set of join
 * names.
 */
public class RQPPathInfo implements Comparable<RQPPathInfo> {

		List<IMetadata> mPath = null;
		boolean compareNumberOfFacts = true;
		int mFacts  = 0;
	    TreeSet<String> mJoinNames = null;

	    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",	LogLevel.ERROR);


		public RQPPathInfo(List<IMetadata> path) {
			mPath = path;
			populateJoinNameSet();
			computeFactsInPath(); //set the number of facts used by this path
		}

	    /**
	     * With the flag false, facts are never computed and mFacts stays 0.
	     */
	    public RQPPathInfo(List<IMetadata> path, boolean useNumberOfFactsAsCriteria) {
	    	mPath = path;
			populateJoinNameSet();
			if(useNumberOfFactsAsCriteria)
			{
				compareNumberOfFacts = useNumberOfFactsAsCriteria;
				computeFactsInPath();
			}
		}

		@Override
		public int compareTo(RQPPathInfo that) {
			// Only this side's flag is read; both sides must be built with the same flag for a
			// consistent order.
			if(this.compareNumberOfFacts)
			{
				// first compare number of facts in the path: fewer facts compare less than more facts
				if(this.mFacts < that.mFacts)
		    	 return -1;
		     else if(this.mFacts > that.mFacts)
		    	 return 1;
			}
			//If here, then facts are currently equal or are not being used in the comparison
			StringSetComparator strSetComparator = new StringSetComparator();
			// Equality here means the TreeSet treats two paths as duplicates.
			return strSetComparator.compare(this.mJoinNames, that.mJoinNames);
		}

		private void populateJoinNameSet() {
			mJoinNames=new TreeSet<String>();
			for (IMetadata join : mPath) {
				mJoinNames.add(join.getName());
			}
		}

		private void computeFactsInPath() {
			// A fact-finding failure is logged and the path counts as having 0 facts, which ranks
			// it ahead of paths with facts.
			FactFinder factFinder = new FactFinder(null);
			try {
				factFinder.addJoinPath(mPath);
			mFacts = factFinder.getNumberOfFacts();
			} catch (XQERuntimeException theException) {
				// log the failure and treat the path as having no facts
				mErrorLogger.log(theException);
				mFacts = 0;
			}
		}

		public int getNumberFacts() {
			return mFacts;
		}
	}
